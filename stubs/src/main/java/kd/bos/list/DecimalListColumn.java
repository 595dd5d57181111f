/*
 * Stand-in for the host's list column of a number: zero values shown or blank, totalled or not.
 */
package kd.bos.list;

public class DecimalListColumn extends ListColumn {

    private boolean zeroShow;

    private int summary;

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
