/*
 * Stand-in for the host's style of one cell of a list or report: row, field and fore colour.
 */
package kd.bos.entity.report;

public class CellStyle {

    private String fieldKey;

    private String foreColor;

    private int row;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }
}
