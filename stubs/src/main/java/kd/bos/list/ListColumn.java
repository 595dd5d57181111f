/*
 * Stand-in for the host's list column of a field.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {

    private String listFieldKey;

    private LocaleString caption;

    private boolean visible = true;

    private String key;

    private String fieldName;

    private boolean fixed;

    private int seq;

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getCaption() {
        return caption == null ? listFieldKey : caption.toString();
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public void setSeq(int seq) {
        this.seq = seq;
    }
}
