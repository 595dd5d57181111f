/*
 * Stand-in for the maker's parameters of a decimal column: scale, precision, whether zero shows and null
 * is allowed, alignment.
 */
package kd.sit.sitbp.business.dynamic.grid;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DecimalProp;

public class DecimalFieldParamContainer extends EntryParamContainer {

    private int scale;

    private int precision;

    private boolean zeroShow;

    private boolean enableNull;

    private String textAlign;

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    @Override
    protected String getFieldType() {
        return "decimal";
    }

    @Override
    protected void addAttributes(Map<String, Object> column) {
        column.put("scale", scale);
        column.put("precision", precision);
        column.put("zeroshow", zeroShow);
        column.put("enablenull", enableNull);
        column.put("textalign", textAlign);
    }

    @Override
    protected DynamicProperty newProperty() {
        DecimalProp prop = new DecimalProp();
        prop.setScale(scale);
        prop.setPrecision(precision);
        prop.setZeroShow(zeroShow);
        prop.setEnableNull(enableNull);
        return prop;
    }
}
