/*
 * A node of the tree of fields a display scheme can show: a group, or a field (an insurance item, a sum
 * item or a preset field) whose id is the id of its object; the field value is unique in the tree.
 */
package kd.sit.hcsi.business.scheme.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RptDisplayColumnEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    private final String fieldValue;

    private final String fieldTreeNodeText;

    private final String itemClassType;

    private final List<RptDisplayColumnEntity> children = new ArrayList<>();

    public RptDisplayColumnEntity(String id, String fieldValue, String fieldTreeNodeText, String itemClassType) {
        this.id = id;
        this.fieldValue = fieldValue;
        this.fieldTreeNodeText = fieldTreeNodeText;
        this.itemClassType = itemClassType;
    }

    public String getId() {
        return id;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public String getFieldTreeNodeText() {
        return fieldTreeNodeText;
    }

    public String getItemClassType() {
        return itemClassType;
    }

    public boolean hasChild() {
        return !children.isEmpty();
    }

    public List<RptDisplayColumnEntity> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return fieldValue + children;
    }
}
