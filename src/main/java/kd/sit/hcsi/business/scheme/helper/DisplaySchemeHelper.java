/*
 * The item groups of the field tree of a display scheme: the insurance items and the sum items of an
 * organisation, by number.
 */
package kd.sit.hcsi.business.scheme.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.scheme.dto.RptDisplayColumnEntity;

public class DisplaySchemeHelper {

    /** One group per item class (its entity as id and value); a field's value is its column key. */
    public static List<RptDisplayColumnEntity> queryItemNodeList(Long orgId) {
        List<RptDisplayColumnEntity> groups = new ArrayList<>();
        groups.add(group("sitbs_insuranceitem", ResManager.loadKDString("社保项目", "DisplaySchemeHelper_0", "sit-hcsi-business"), "i", orgId));
        groups.add(group("sitbs_sumitem", ResManager.loadKDString("合计项目", "DisplaySchemeHelper_1", "sit-hcsi-business"), "s", orgId));
        return groups;
    }

    private static RptDisplayColumnEntity group(String entity, String name, String keyPrefix, Long orgId) {
        RptDisplayColumnEntity group = new RptDisplayColumnEntity(entity, entity, name, entity);
        for (DynamicObject item : new HRBaseServiceHelper(entity).query("", new QFilter("org", "=", orgId).toArray(), "number")) {
            String id = String.valueOf(item.getLong("id"));
            group.getChildren().add(new RptDisplayColumnEntity(id, keyPrefix + id, item.getString("name"), entity));
        }
        return group;
    }
}
