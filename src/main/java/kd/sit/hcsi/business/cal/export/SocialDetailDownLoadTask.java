/*
 * The export of calculation details to Excel: one sheet per task with the file number, name and
 * employee number, then the task's scheme columns or, without a scheme, its insurance and sum items, with
 * the values the details list shows; batches of detail ids are read on pool threads, the workbook is
 * written to the file store and downloaded on the page. Closing the task frees the export locks of its
 * tasks.
 */
package kd.sit.hcsi.business.cal.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SocialDetailResultService;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.util.SITURLHelper;
import kd.sit.sitbp.common.util.async.MultiThreadTask;

/**
 * handle runs once per batch of a task's detail ids, and its per-task caches are concurrent maps.
 * finish gets the batch results grouped by task id, and closeTask frees the locks.
 */
public class SocialDetailDownLoadTask extends MultiThreadTask<Map<String, Object>> {

    /**
     * Every sheet starts with these three columns, captioned with the detail entity's display
     * names. Later columns are added with putIfAbsent, so a scheme column with the same key cannot
     * replace them.
     */
    private static final String[] FIXED_COLUMNS = {"filenumberdb", "namedb", "empnumberdb"};

    /**
     * This copy fixes which tasks closeTask unlocks, even if the caller's list changes later.
     */
    private final List<Long> taskIds;

    private final IFormView view;

    /**
     * Maps a task id, as a string, to its display scheme id. A task missing from the map is
     * exported with its own insurance and sum items.
     */
    private final Map<String, Long> displaySchemes;

    /** Per task: column key to caption, in order. */
    private final Map<String, Map<String, String>> columns = new ConcurrentHashMap<>();

    /** Per task: the items of its columns. */
    private final Map<String, List<InsuredStandard>> items = new ConcurrentHashMap<>();

    public SocialDetailDownLoadTask(List<Long> taskIds, IFormView view, Map<String, Long> displaySchemes) {
        this.taskIds = new ArrayList<>(taskIds);
        this.view = view;
        this.displaySchemes = displaySchemes;
    }

    /**
     * Built once per task and shared by handle and finish, so header captions and row values line
     * up by position. A task without a scheme, with item 7 and sum item 9, gets the keys
     * filenumberdb, namedb, empnumberdb, i7, s9.
     */
    private Map<String, String> columnsOf(String taskId) {
        return columns.computeIfAbsent(taskId, key -> {
            Map<String, String> cols = new LinkedHashMap<>();
            MainEntityType type = EntityMetadataCache.getDataEntityType("hcsi_calperson");
            for (String field : FIXED_COLUMNS) {
                cols.put(field, type.getProperty(field).getDisplayName().toString());
            }
            Long schemeId = displaySchemes.get(key);
            if (schemeId != null) {
                // Each scheme column is a map whose "field" gives the key. The caption is
                // "showname", or "fieldname" when showname is null.
                for (Object c : (List<?>) DisplaySchemeService.getDisplaySchemaDataById(schemeId, null).get("schInfoDataList")) {
                    Map<?, ?> column = (Map<?, ?>) c;
                    cols.putIfAbsent(String.valueOf(column.get("field")), String.valueOf(column.get(column.get("showname") == null ? "fieldname" : "showname")));
                }
                return cols;
            }
            for (InsuredStandard item : itemsOf(key)) {
                cols.putIfAbsent(SocialInsuranceCalHelper.getColumnKey(item), item.getInsuredItemName());
            }
            return cols;
        });
    }

    /** The items of the task's columns: the scheme's, else the task's items and sum items. */
    @SuppressWarnings("unchecked")
    private List<InsuredStandard> itemsOf(String taskId) {
        return items.computeIfAbsent(taskId, key -> {
            Long schemeId = displaySchemes.get(key);
            if (schemeId == null) {
                // Sum items are included, so the sum columns of columnsOf have values.
                return SocialInsuranceCalHelper.getInsuranceItemAndCombinedItemInfoGroupByTask(Long.valueOf(key), true);
            }
            Map<String, Object> scheme = DisplaySchemeService.getDisplaySchemaDataById(schemeId, null);
            // The list is copied before the sum items are added, so the list held by the scheme
            // map stays as it was.
            List<InsuredStandard> list = new ArrayList<>((List<InsuredStandard>) scheme.get("insuranceItemList"));
            list.addAll((List<InsuredStandard>) scheme.get("sumItemList"));
            return list;
        });
    }

    /** The sheet rows ("rows") of a batch of a task's details, in the batch's order. */
    @Override
    public Map<String, Object> handle(String taskId, List<Long> detailIds) {
        Map<Object, DynamicObject> persons = new HashMap<>();
        for (DynamicObject person : SocialInsuranceCalHelper.CAL_PERSON_HELPER.loadDynamicObjectArray(detailIds.toArray())) {
            persons.put(person.getPkValue(), person);
        }
        Map<Long, Map<String, Object>> values = SocialDetailResultService.getInstance().getItemValues(detailIds, itemsOf(taskId), "hcsi_calperson");
        List<List<Object>> rows = new ArrayList<>();
        for (Long id : detailIds) {
            DynamicObject person = persons.get(id);
            // Details deleted since the ids were gathered are skipped, so a batch can yield fewer
            // rows than ids.
            if (person == null) {
                continue;
            }
            Map<String, Object> itemValues = values.get(id);
            List<Object> row = new ArrayList<>();
            for (String key : columnsOf(taskId).keySet()) {
                // For each column key, a key present in the service's item values wins, even when
                // its value is null. Otherwise a direct field or a dotted path of the detail is
                // read, and anything else gives an empty cell. For example, "namedb" is read with
                // person.get("namedb").
                row.add(itemValues.containsKey(key) ? itemValues.get(key) : person.containsProperty(key) || key.contains(".") ? person.get(key) : null);
            }
            rows.add(row);
        }
        return Collections.singletonMap("rows", rows);
    }

    /** Writes the workbook and hands its address ("url") to the page. */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> finish(Map<String, List<Map<String, Object>>> handled) {
        // A timestamp down to the millisecond gives each export its own file name.
        String relativePath = "/hcsi/export/社保明细_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".xlsx";
        File file = new File(SITURLHelper.fileStore(), relativePath);
        file.getParentFile().mkdirs();
        // Try-with-resources closes both the workbook and the stream; an IOException is rethrown
        // unchecked.
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            for (Map.Entry<String, List<Map<String, Object>>> e : handled.entrySet()) {
                DynamicObject task = SocialInsuranceCalHelper.SINSURTASK_HELPER.loadSingle(Long.valueOf(e.getKey()));
                // createSafeSheetName makes the task number a legal Excel sheet name. If the task
                // is gone, its id is used instead.
                Sheet sheet = book.createSheet(WorkbookUtil.createSafeSheetName(task == null ? e.getKey() : task.getString("number")));
                // Row 0 holds the captions in the same key order that handle used for its values.
                List<Object> head = new ArrayList<>(columnsOf(e.getKey()).values());
                writeRow(sheet.createRow(0), head);
                for (Map<String, Object> batch : e.getValue()) {
                    for (List<Object> values : (List<List<Object>>) batch.get("rows")) {
                        // Each row goes after the current last row, so batches appear in the order
                        // of their list.
                        writeRow(sheet.createRow(sheet.getLastRowNum() + 1), values);
                    }
                }
            }
            book.write(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String url = SITURLHelper.convertUrl("hcsi_sinsurtask", relativePath, "2M772PSQF9=L");
        // The same address is sent to the page for download and returned under "url".
        view.download(url);
        return Collections.singletonMap("url", url);
    }

    private static void writeRow(Row row, List<Object> values) {
        for (int i = 0; i < values.size(); i++) {
            Object v = values.get(i);
            // BigDecimal values become numeric cells as doubles; other values become text, and
            // null becomes an empty string.
            if (v instanceof BigDecimal) {
                row.createCell(i).setCellValue(((BigDecimal) v).doubleValue());
            } else {
                row.createCell(i).setCellValue(v == null ? "" : String.valueOf(v));
            }
        }
    }

    @Override
    public void closeTask() {
        // Releases the "donothing_exportdetail" lock of each task in the constructor's copy.
        for (Long taskId : taskIds) {
            MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), "donothing_exportdetail");
        }
    }
}
