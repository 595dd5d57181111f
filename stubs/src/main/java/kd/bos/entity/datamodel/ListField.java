/*
 * Stand-in for the host's list field: a field of a list query, totalled when its summary is 1.
 */
package kd.bos.entity.datamodel;

public class ListField {

    private String key;

    private String listFieldKey;

    private String fieldName;

    private int summary;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
