/*
 * The preset fields of display schemes (hcsi_displayfield) of a usage, e.g. "1020_S" for calculation
 * details: one group whose fields have the list key as value.
 */
package kd.sit.hcsi.formplugin.web.declare.scheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.scheme.dto.RptDisplayColumnEntity;
import kd.sit.hcsi.formplugin.web.declare.scheme.common.IDisplaySchemeHandler;

public class DclDisplaySchemeHandler implements IDisplaySchemeHandler {

    private static final String ENTITY = "hcsi_displayfield";

    public DclDisplaySchemeHandler(IFormView view) {
    }

    @Override
    public List<RptDisplayColumnEntity> getLeftTreeDataList(String usage) {
        // Like the item groups, the group uses the entity name as its id, value and class type, so
        // "hcsi_displayfield" is itself a value in the tree.
        RptDisplayColumnEntity group = new RptDisplayColumnEntity(ENTITY, ENTITY,
            ResManager.loadKDString("预置字段", "DclDisplaySchemeHandler_0", "sit-hcsi-formplugin"), ENTITY);
        // Only fields of the given usage are read, ordered by id.
        for (DynamicObject field : new HRBaseServiceHelper(ENTITY).query("", new QFilter("usage", "=", usage).toArray(), "id")) {
            // A preset field's value is its number, unlike items, whose value is "i" or "s" plus
            // the id. Uniqueness of values in the tree then rests on numbers not matching those
            // keys.
            group.getChildren().add(new RptDisplayColumnEntity(String.valueOf(field.getLong("id")), field.getString("number"), field.getString("name"), ENTITY));
        }
        // Always one group; when no field has the usage, the group has no children and hasChild()
        // is false.
        List<RptDisplayColumnEntity> groups = new ArrayList<>();
        groups.add(group);
        return groups;
    }
}
