/*
 * Import-template workbooks of the insurance bases. The export writes, on a worker thread, one row per
 * file in the import layout of a standard (row 1 captions, row 2 the hidden column keys) and reports its
 * progress ("complete"), the download address ("exportUrl") and its end ("status": success or fail) in
 * the app cache named by the caller.
 */
package kd.sit.hcsi.business.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.util.SITURLHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

/**
 * Exports the insurance bases of a list of files to a spreadsheet and reports the work through a
 * shared app cache. exportStdBaseExcelTemplate picks and sorts the files, then starts a daemon
 * thread that calls write. write builds the column list from the standard's welfare types and
 * their attribute settings. It then fills one row per file from fileBases and baseOf, raising
 * "complete" after each row. "exportUrl" is stored before "status" is set to "success", so a
 * caller that sees success also finds the address; any exception is logged and sets "status" to
 * "fail" instead.
 */
public class SinsurBaseImportService {

    private static final Log LOG = LogFactory.getLog(SinsurBaseImportService.class);

    /**
     * Exports the bases of the files (none: all files of the welfare payer) under the standard, in the
     * import layout, and reports progress and the address in the app cache.
     */
    public void exportStdBaseExcelTemplate(List<DynamicObject> files, long welfarePayerId, long coanddimrefId,
                                           long sinSurStdId, String appCacheKey) {
        ISITAppCache cache = SITAppCache.get(appCacheKey);
        // The files go into a new list, so the sort below never reorders the caller's list.
        List<DynamicObject> exportFiles = new ArrayList<>(files.isEmpty()
                ? SinSurFileStdImportServiceHelper.querySinSurFiles(welfarePayerId) : files);
        exportFiles.sort(Comparator.comparing(file -> file.getString("number")));
        Thread worker = new Thread(() -> {
            try {
                cache.put("exportUrl", write(exportFiles, coanddimrefId, sinSurStdId, cache));
                cache.put("status", "success");
            } catch (Exception e) {
                LOG.error(e);
                cache.put("status", "fail");
            }
        }, "sinsurbase-export");
        // As a daemon, the thread does not keep the JVM alive if the export is still running at
        // shutdown.
        worker.setDaemon(true);
        worker.start();
    }

    private String write(List<DynamicObject> files, long coanddimrefId, long sinSurStdId, ISITAppCache cache) throws Exception {
        DynamicObject std = new HRBaseServiceHelper("sitbs_sinsurstd").loadSingle(sinSurStdId);
        DynamicObject coanddimref = new HRBaseServiceHelper("sitbs_coanddimref").loadSingle(coanddimrefId);
        List<DynamicObject> welfareTypes = new ArrayList<>();
        List<Long> welfareTypeIds = new ArrayList<>();
        for (DynamicObject row : std.getDynamicObjectCollection("stdentryentity")) {
            welfareTypes.add(row.getDynamicObject("insurtype"));
            welfareTypeIds.add(row.getLong("insurtype.id"));
        }
        // Maps each welfare type id to its attribute flags; these flags decide which base columns
        // each type gets, both here and in the data rows.
        Map<Long, Map<Long, Boolean>> settings = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds,
                SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        List<String[]> columns = new ArrayList<>();
        String[][] fileColumns = {{"档案编号", "number"}, {"姓名", "name"}, {"工号", "employee.empnumber"},
            {"实际参保单位", "welfarepayer"}, {"关联参保标准", "coanddimref"}, {"参保标准", "sinsurstd"}, {"生效日期", "bsed"}};
        for (String[] column : fileColumns) {
            columns.add(column);
        }
        // Each type adds "is insured" and "description" columns, plus personal and company base
        // columns when its flags allow. For example, two types with both flags true give 7 file
        // columns + 2 × 4 = 15 columns.
        for (DynamicObject type : welfareTypes) {
            String name = type.getString("name");
            String number = type.getString("number");
            columns.add(new String[] {name + "是否参保", number + ".insured"});
            if (settings.get(type.getLong("id")).get(1010L)) {
                columns.add(new String[] {name + "个人缴费基数", number + ".personalcontribution"});
            }
            if (settings.get(type.getLong("id")).get(1020L)) {
                columns.add(new String[] {name + "单位缴费基数", number + ".companycontribution"});
            }
            columns.add(new String[] {name + "说明", number + ".entrydescription"});
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        File store = SITURLHelper.fileStore();
        // The millisecond timestamp keeps the names of exports started at nearly the same time
        // apart.
        String relativePath = "/hcsi/export/社保基数导出_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".xlsx";
        File out = new File(store, relativePath);
        out.getParentFile().mkdirs();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream stream = new FileOutputStream(out)) {
            Sheet sheet = workbook.createSheet("社保基数");
            Row captions = sheet.createRow(0);
            Row keys = sheet.createRow(1);
            // Zero height hides the key row on screen while keeping the keys in the file.
            keys.setZeroHeight(true);
            for (int c = 0; c < columns.size(); c++) {
                captions.createCell(c).setCellValue(columns.get(c)[0]);
                keys.createCell(c).setCellValue(columns.get(c)[1]);
            }
            int complete = 0;
            for (DynamicObject file : files) {
                DynamicObject bases = fileBases(file, sinSurStdId);
                // Data starts at index 2, below the caption row (0) and the key row (1); complete
                // also counts the rows already written.
                Row row = sheet.createRow(complete + 2);
                int c = 0;
                row.createCell(c++).setCellValue(file.getString("number"));
                row.createCell(c++).setCellValue(file.getString("name"));
                row.createCell(c++).setCellValue(file.getString("employee.empnumber"));
                row.createCell(c++).setCellValue(file.getString("welfarepayer.name"));
                row.createCell(c++).setCellValue(coanddimref == null ? null : coanddimref.getString("name"));
                row.createCell(c++).setCellValue(std.getString("name"));
                // A file with no stored bases under the standard gets null for the date and for
                // every base cell of each type.
                row.createCell(c++).setCellValue(bases == null ? null : dateFormat.format(bases.getDate("bsed")));
                for (DynamicObject type : welfareTypes) {
                    DynamicObject base = bases == null ? null : baseOf(bases, type.getLong("id"));
                    row.createCell(c++).setCellValue(base == null ? null : (base.getBoolean("insured") ? "是" : "否"));
                    // Walks the attribute map so that each flagged attribute gets exactly one
                    // cell, in the same per-type order as the header columns.
                    for (String key : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.keySet()) {
                        if (settings.get(type.getLong("id")).get(SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.get(key))) {
                            BigDecimal value = base == null ? null : base.getBigDecimal(key);
                            // An empty cell is still created for a missing value, so that c moves
                            // on and later cells stay under their captions.
                            if (value == null) {
                                row.createCell(c++);
                            } else {
                                row.createCell(c++).setCellValue(value.doubleValue());
                            }
                        }
                    }
                    row.createCell(c++).setCellValue(base == null ? null : base.getString("entrydescription"));
                }
                complete++;
                cache.put("complete", complete);
            }
            workbook.write(stream);
        }
        // The address is built from the path relative to the file store, not from the absolute
        // path of out.
        return SITURLHelper.convertUrl("hcsi_sinsurfilestd", relativePath, "47150e89000000ac");
    }

    /** The file's stored bases under the standard in force today, else its latest. */
    private static DynamicObject fileBases(DynamicObject file, long sinSurStdId) {
        // All stored base records of this file under this standard, newest start date (bsed)
        // first.
        DynamicObject[] all = new HRBaseServiceHelper("hcsi_sinsurfilestd").query("", new QFilter[] {
                new QFilter("sinsurfile.id", "=", file.getLong("id")), new QFilter("sinsurstd.id", "=", sinSurStdId)}, "bsed desc");
        Date today = new Date();
        for (DynamicObject bases : all) {
            Date end = bases.getDate("bsled");
            // A record is in force when it started today or earlier and has no end (bsled) or ends
            // today or later. For example, a record that started two days ago with no end is
            // chosen even if a later-starting record sorts before it.
            if (!bases.getDate("bsed").after(today) && (end == null || !end.before(today))) {
                return bases;
            }
        }
        // With none in force, the first record is used, which has the latest start date; with no
        // records at all, the result is null.
        return all.length == 0 ? null : all[0];
    }

    /**
     * Returns the first entry row whose welfaretypeid matches, or null when the bases have no row
     * for that type.
     */
    private static DynamicObject baseOf(DynamicObject bases, long welfareTypeId) {
        for (DynamicObject row : bases.getDynamicObjectCollection("entryentity")) {
            if (row.getLong("welfaretypeid") == welfareTypeId) {
                return row;
            }
        }
        return null;
    }
}
