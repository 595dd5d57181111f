/*
 * Exports the persons of declaration records into one .xlsx workbook, a sheet per record, and downloads
 * it into the page. At its end the records' export locks are released.
 */
package kd.sit.hcsi.business.declare.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.util.SITURLHelper;
import kd.sit.sitbp.common.util.async.MultiThreadTask;

public class DclPersonDownLoadTask extends MultiThreadTask<Map<String, Object>> {

    /** The exported columns of a person. */
    private static final String[] FIELDS = {"billno", "name", "empnumber", "sinsurstd.name", "declarestatus"};

    private final Map<Long, Long> dclRecordIdAndScmVIdMap;

    private final IFormView view;

    private final XSSFWorkbook workbook = new XSSFWorkbook();

    private final Map<String, Sheet> sheets = new HashMap<>();

    /** The map (record id to display scheme version id) is kept as it is: the records it holds at the end are released. */
    public DclPersonDownLoadTask(Map<Long, Long> dclRecordIdAndScmVIdMap, IFormView view) {
        this.dclRecordIdAndScmVIdMap = dclRecordIdAndScmVIdMap;
        this.view = view;
    }

    /** The persons of the ids, in the order of the ids. */
    @Override
    public Map<String, Object> handle(String dclRecordId, List<Long> ids) {
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject row : DclRecordHelper.queryDclPersonsByQFilter("id," + String.join(",", FIELDS),
                new QFilter("id", "in", ids), null)) {
            byId.put(row.getLong("id"), row);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Long id : ids) {
            if (byId.containsKey(id)) {
                rows.add(byId.get(id));
            }
        }
        Map<String, Object> batch = new HashMap<>(2);
        batch.put("rows", rows);
        return batch;
    }

    @SuppressWarnings("unchecked")
    private void write(String dclRecordId, Map<String, Object> batch) {
        Sheet sheet = sheets.computeIfAbsent(dclRecordId, this::createSheet);
        for (DynamicObject person : (List<DynamicObject>) batch.get("rows")) {
            Row row = sheet.createRow(sheet.getLastRowNum() + 1);
            for (int i = 0; i < FIELDS.length; i++) {
                row.createCell(i).setCellValue(person.get(FIELDS[i]) == null ? "" : person.getString(FIELDS[i]));
            }
        }
    }

    /** A sheet named after the record, its first row the captions of the columns. */
    private Sheet createSheet(String dclRecordId) {
        DynamicObject record = new HRBaseServiceHelper("hcsi_dclrecord").queryOne("name", Long.valueOf(dclRecordId));
        String name = WorkbookUtil.createSafeSheetName(record == null ? dclRecordId : record.getString("name"));
        Sheet sheet = workbook.createSheet(workbook.getSheet(name) == null ? name : WorkbookUtil.createSafeSheetName(dclRecordId + name));
        MainEntityType type = EntityMetadataCache.getDataEntityType("hcsi_dclperson");
        Row header = sheet.createRow(0);
        for (int i = 0; i < FIELDS.length; i++) {
            header.createCell(i).setCellValue(type.getProperty(FIELDS[i].split("\\.")[0]).getDisplayName().getLocaleValue());
        }
        return sheet;
    }

    /** The batches written in order, the workbook saved in the file store's export folder and downloaded into the page. */
    @Override
    public Map<String, Object> finish(Map<String, List<Map<String, Object>>> handled) {
        handled.forEach((dclRecordId, batches) -> batches.forEach(batch -> write(dclRecordId, batch)));
        String path = "/export/申报人员_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".xlsx";
        File file = new File(SITURLHelper.fileStore(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        String url = SITURLHelper.convertUrl(view.getEntityId(), path, "4730fc9f000004ae");
        view.download(url);
        Map<String, Object> result = new HashMap<>(2);
        result.put("url", url);
        return result;
    }

    @Override
    public void closeTask() {
        for (Long dclRecordId : dclRecordIdAndScmVIdMap.keySet()) {
            MutexServiceHelper.release("hcsi_dclrecord", String.valueOf(dclRecordId), "donothing_export_person");
        }
        try {
            workbook.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
