/*
 * Finds the department assignment of a social insurance file's employee: the department employee record
 * of the employee's current primary assignment; fills it, and what the card derives from the employee,
 * into files that have none.
 */
package kd.sit.hcsi.business.file;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.history.model.SITHisBaseConstants;

public class SinSurFileDepEmpHelper {

    /** {"depemp": id, "adminorg_id": its organisation} of the file's employee, or null when there is none. */
    public static Map<String, Object> setSinSurFileDepEmp(DynamicObject file) {
        DynamicObject depEmp = new HRBaseServiceHelper("hrpi_depemp").queryOriginalOne("id,adminorg.id", new QFilter[] {
            new QFilter("hrpi_empposorgrel.employee", "=", file.getLong("employee.id")),
            new QFilter("hrpi_empposorgrel.isprimary", "=", "1"),
            new QFilter("hrpi_empposorgrel.iscurrentversion", "=", "1"),
            new QFilter("datastatus", "in", SITHisBaseConstants.getValidStatus())});
        if (depEmp == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("depemp", depEmp.get("id"));
        result.put("adminorg_id", depEmp.get("adminorg.id"));
        return result;
    }

    /**
     * Fills what each file leaves empty as the card derives it: the employee field and person index from
     * its employee, the department record from the employee's current primary assignment, and from that
     * record the shown department record and the organisation.
     */
    public static void validateSinSurFileDemEmp(List<DynamicObject> files, String src) {
        for (DynamicObject file : files) {
            if (file.get("employeehr") == null) {
                file.set("employeehr", file.get("employee"));
            }
            if (file.getLong("personindexid") == 0L) {
                file.set("personindexid", file.getLong("person.id"));
            }
            Map<String, Object> depEmp = file.get("depemp") == null ? setSinSurFileDepEmp(file) : null;
            if (depEmp != null) {
                file.set("depemp", depEmp.get("depemp"));
            }
            if (file.get("depemphr") == null) {
                file.set("depemphr", file.get("depemp"));
            }
            if (file.get("adminorg") == null && file.get("depemp") != null) {
                file.set("adminorg", file.getDynamicObject("depemp").get("adminorg"));
            }
        }
    }
}
