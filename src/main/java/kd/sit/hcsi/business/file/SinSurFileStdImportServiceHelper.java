/*
 * Services of the bases of social insurance files (hcsi_sinsurfilestd).
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SinSurFileStdImportServiceHelper {

    /** The base records of each file that has any, by file id. */
    public static Map<Long, List<DynamicObject>> querySinSurFileBasesBySinSurFileIds(List<Long> fileIds) {
        Map<Long, List<DynamicObject>> bases = new HashMap<>(16);
        for (DynamicObject base : new HRBaseServiceHelper("hcsi_sinsurfilestd").query("id,sinsurfile",
            new QFilter[] {new QFilter("sinsurfile", "in", fileIds)}, "id")) {
            bases.computeIfAbsent(base.getLong("sinsurfile_id"), k -> new ArrayList<>()).add(base);
        }
        return bases;
    }
}
