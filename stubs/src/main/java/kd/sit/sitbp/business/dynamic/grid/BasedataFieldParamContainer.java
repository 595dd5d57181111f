/*
 * Stand-in for the maker's parameters of a base-data column: the entity, the property shown and whether
 * its detail can be viewed.
 */
package kd.sit.sitbp.business.dynamic.grid;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class BasedataFieldParamContainer extends EntryParamContainer {

    private String baseEntityId;

    private String displayProp;

    private boolean viewDetail;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setViewDetail(boolean viewDetail) {
        this.viewDetail = viewDetail;
    }

    @Override
    protected String getFieldType() {
        return "basedata";
    }

    @Override
    protected void addAttributes(Map<String, Object> column) {
        column.put("baseentity", baseEntityId);
        column.put("displayprop", displayProp);
        column.put("viewdetail", viewDetail);
    }

    @Override
    protected DynamicProperty newProperty() {
        BasedataProp prop = new BasedataProp();
        prop.setRefEntity(baseEntityId);
        return prop;
    }
}
