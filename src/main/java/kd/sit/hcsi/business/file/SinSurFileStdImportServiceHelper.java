/*
 * Queries of the files of a welfare payer and of the stored bases of a file (entity hcsi_sinsurfilestd),
 * for the import and export of bases and the bases page.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SinSurFileStdImportServiceHelper {

    /** The files of the welfare payer whose bases can be exported (status A or C), by number. */
    public static List<DynamicObject> querySinSurFiles(long welfarePayerId) {
        return Arrays.asList(new HRBaseServiceHelper("hcsi_sinsurfile").query("", new QFilter[] {
                new QFilter("welfarepayer.id", "=", welfarePayerId),
                new QFilter("status", "in", Arrays.asList("A", "C"))}, "number"));
    }

    public static int countSinSurFile(long welfarePayerId) {
        return querySinSurFiles(welfarePayerId).size();
    }

    /** The stored bases of the file by start date, or null when it has none. */
    public static List<DynamicObject> querySinSurFileStds(DynamicObject sinSurFile) {
        DynamicObject[] stds = new HRBaseServiceHelper("hcsi_sinsurfilestd").query("", new QFilter[] {
                new QFilter("sinsurfile.id", "=", sinSurFile.getLong("id"))}, "bsed");
        return stds.length == 0 ? null : Arrays.asList(stds);
    }

    /** The stored bases of the file whose row of the welfare type covers the date, or null. */
    public static DynamicObject querySinSurFileBases(Date date, long welfareTypeId, DynamicObject sinSurFile) {
        List<DynamicObject> stds = querySinSurFileStds(sinSurFile);
        for (DynamicObject std : stds == null ? Arrays.<DynamicObject>asList() : stds) {
            for (DynamicObject row : std.getDynamicObjectCollection("entryentity")) {
                Date start = row.getDate("entrybsed");
                Date end = row.getDate("entrybsled");
                if (row.getLong("welfaretypeid") == welfareTypeId && (start == null || !start.after(date))
                        && (end == null || !end.before(date))) {
                    return std;
                }
            }
        }
        return null;
    }

    /** The stored bases of the file in force today for the welfare type, or null. */
    public static DynamicObject querySinSurFileBase(long welfareTypeId, DynamicObject sinSurFile) {
        return querySinSurFileBases(new Date(), welfareTypeId, sinSurFile);
    }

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
