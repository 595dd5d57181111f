/*
 * Stand-in for the maker's parameters of a text column: its maximum length.
 */
package kd.sit.sitbp.business.dynamic.grid;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.TextProp;

public class TextFieldParamContainer extends EntryParamContainer {

    private int maxLength;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    protected String getFieldType() {
        return "text";
    }

    @Override
    protected void addAttributes(Map<String, Object> column) {
        column.put("maxlength", maxLength);
    }

    @Override
    protected DynamicProperty newProperty() {
        TextProp prop = new TextProp();
        prop.setMaxLenth(maxLength);
        return prop;
    }
}
