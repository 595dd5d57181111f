/*
 * SDK event in which extensions may add column values to an entry row of the bases page: the rows being
 * built, the stored base of the row's welfare type and the row's index.
 */
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.util.Map;

import kd.bos.entity.datamodel.TableValueSetter;

public class SinSurFileBaseAddPageAttributeEvent {

    private final TableValueSetter tableValueSetter;

    private final Map<String, Object> sinSurFileBase;

    private final int rowIndex;

    public SinSurFileBaseAddPageAttributeEvent(TableValueSetter tableValueSetter, Map<String, Object> sinSurFileBase, int rowIndex) {
        this.tableValueSetter = tableValueSetter;
        this.sinSurFileBase = sinSurFileBase;
        this.rowIndex = rowIndex;
    }

    public TableValueSetter getTableValueSetter() {
        return tableValueSetter;
    }

    public Map<String, Object> getSinSurFileBase() {
        return sinSurFileBase;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
