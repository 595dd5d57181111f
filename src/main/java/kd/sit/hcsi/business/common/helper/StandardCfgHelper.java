/*
 * Settings of the insurance standards: which welfare types may be paid in more than one area.
 */
package kd.sit.hcsi.business.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class StandardCfgHelper {

    /** The ids of the welfare types that may be paid in several areas at once (a new, changeable set). */
    public static Set<Long> filterInsurTypeIdsInMultipleArea() {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject type : new HRBaseServiceHelper("sitbs_welfaretype").query("id",
                new QFilter[] {new QFilter("multiarea", "=", Boolean.TRUE)})) {
            ids.add(type.getLong("id"));
        }
        return ids;
    }
}
