/*
 * The adjustment of calculation results: the data an adjustment dialog starts from, kept for the dialog's
 * page (the instance the page works on, and a copy in the app cache), the saving of adjusted values (into
 * the adjustment record of the task and file, and into the detail's result, so that the details list shows
 * them) and the export of adjusted data as an Excel workbook.
 */
package kd.sit.hcsi.business.caladjust.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.dto.AdjustDataDTO;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.sitbp.business.util.SITURLHelper;

public class AdjustDataService {

    private static final Map<String, AdjustDataDTO> INSTANCES = new ConcurrentHashMap<>();

    private static IHRAppCache copies() {
        return HRAppCache.get("hcsi_adjustdata");
    }

    /** Keeps the data as the page's instance and its copy. */
    public static void updateAdjustDataDTOToCache(AdjustDataDTO dto, String pageId) {
        INSTANCES.put(pageId, dto);
        copies().put(pageId, SerializationUtils.serializeToBase64(dto));
    }

    /** The page's instance, else a copy of its kept data, else null. */
    public static AdjustDataDTO getAdjustDataDTO(String pageId) {
        AdjustDataDTO dto = INSTANCES.get(pageId);
        return dto != null ? dto : getAdjustDataDTOFromCache(pageId);
    }

    /** A fresh copy of the page's kept data, or null. */
    public static AdjustDataDTO getAdjustDataDTOFromCache(String pageId) {
        String copy = copies().get(pageId, String.class);
        return copy == null ? null : (AdjustDataDTO) SerializationUtils.deSerializeFromBase64(copy);
    }

    public static void clearCache(String pageId) {
        INSTANCES.remove(pageId);
        copies().remove(pageId);
    }

    /**
     * The details of the task among the ids, in their order, that may be adjusted (calculated ones, any
     * status when opened from the adjusted data), with their cells: file, standard, name, employee number,
     * memo of the adjustment record, the value of each item, the truncation code of the standard for the item
     * ("roundtype_1") and its rounding ("roundtype_2"), the items of the standard ("validItemIdList"), and
     * where each value came from with the calculated value; and the task's adjustable items: id to name,
     * scale and rounding (half up).
     */
    public static AdjustDataDTO getAdjustDataDTOByCalPerson(List<Object> ids, Long taskId, boolean fromView) {
        AdjustDataDTO dto = new AdjustDataDTO();
        dto.setCalTaskId(taskId);
        for (Map.Entry<Long, Map<String, Object>> item : AdjustDataHelper.getItemMap(taskId).entrySet()) {
            Map<String, Object> attrs = new LinkedHashMap<>();
            attrs.put("name", item.getValue().get("itemName"));
            attrs.put("scale", item.getValue().get("scale"));
            attrs.put("round", BigDecimal.ROUND_HALF_UP);
            dto.getDynamicFieldIdAndAttrMap().put(String.valueOf(item.getKey()), attrs);
        }
        if (ids.isEmpty()) {
            return dto;
        }
        Map<Object, DynamicObject> found = new HashMap<>();
        QFilter filter = AdjustDataHelper.getCalPersonFilter(ids, taskId, fromView);
        for (DynamicObject person : SocialInsuranceCalHelper.CAL_PERSON_HELPER.query("", filter.toArray())) {
            found.put(person.getPkValue(), person);
        }
        for (Object id : ids) {
            if (found.containsKey(id)) {
                dto.getSearchedCalPersonIdLinkedSet().add(id);
                addDetail(dto, found.get(id), record(taskId, found.get(id).getLong("sinsurfile_id")));
            }
        }
        return dto;
    }

    private static DynamicObject record(Long taskId, long fileId) {
        return AdjustDataHelper.RECORD_HELPER.loadDynamicObject(new QFilter("sinsurtask", "=", taskId).and("sinsurfile", "=", fileId));
    }

    private static void addDetail(AdjustDataDTO dto, DynamicObject person, DynamicObject record) {
        Long id = person.getLong("id");
        Table<Object, String, Object> cells = dto.getCalPersonIdAndDetailInfoBasedTable();
        cells.put(id, "hcsi_sinsurfile", person.getLong("sinsurfile_id"));
        DynamicObject std = person.getDynamicObject("sinsurstdv");
        Object[][] fixed = {{"sitbs_sinsurstd", std == null ? null : std.getPkValue()},
            {"name", person.getString("namedb")}, {"empnumber", person.getString("empnumberdb")}, {"memo", record == null ? null : record.getString("memo")}};
        for (Object[] cell : fixed) {
            if (cell[1] != null) {
                cells.put(id, (String) cell[0], cell[1]);
            }
        }
        Map<String, String> truncations = new HashMap<>();
        for (DynamicObject row : std == null ? new ArrayList<DynamicObject>() : std.getDynamicObjectCollection("stdentryentity")) {
            truncations.put(String.valueOf(row.getLong("personalitem_id")), row.getString("personaltruncation"));
            truncations.put(String.valueOf(row.getLong("companyitem_id")), row.getString("companytruncation"));
        }
        Map<String, DynamicObject> results = byItem(person.getDynamicObjectCollection("entryentity"));
        Map<String, DynamicObject> adjusted = byItem(record == null ? null : record.getDynamicObjectCollection("entryentity"));
        List<String> validItemIds = new ArrayList<>();
        for (String itemId : dto.getDynamicFieldIdAndAttrMap().keySet()) {
            BigDecimal value = results.containsKey(itemId) ? results.get(itemId).getBigDecimal("itemvalue") : null;
            DynamicObject adjustment = adjusted.get(itemId);
            Boolean fromResult = adjustment != null ? (Boolean) adjustment.getBoolean("issrc") : (value != null ? Boolean.TRUE : null);
            BigDecimal calculated = adjustment != null ? adjustment.getBigDecimal("srcvalue") : value;
            if (value != null) {
                cells.put(id, itemId, value);
            }
            if (fromResult != null) {
                dto.getCalPersonIdAndItemAndSrcTable().put(id, itemId, fromResult);
            }
            if (calculated != null) {
                dto.getCalPersonIdAndItemAndSrcValTable().put(id, itemId, calculated);
            }
            if (truncations.containsKey(itemId)) {
                validItemIds.add(itemId);
                cells.put(id, itemId + "roundtype_2", BigDecimal.ROUND_HALF_UP);
                if (truncations.get(itemId) != null && !truncations.get(itemId).isEmpty()) {
                    cells.put(id, itemId + "roundtype_1", truncations.get(itemId));
                }
            }
        }
        cells.put(id, "validItemIdList", validItemIds);
    }

    private static Map<String, DynamicObject> byItem(DynamicObjectCollection rows) {
        Map<String, DynamicObject> out = new HashMap<>();
        if (rows != null) {
            rows.forEach(row -> out.put(String.valueOf(row.getLong("insuranceitem_id")), row));
        }
        return out;
    }

    /**
     * Saves the changed cells of the details of the task: an item value that differs from the stored
     * result is written into the result and into the adjustment record of the task and file (with the
     * calculated value and whether the item was calculated, once); a value back at the calculated one
     * drops the adjustment; a cleared item (0, or listed in "waitDeleteItemIdList") loses its adjustment and
     * goes back to the calculated value, or leaves the result when the adjustment added it; a memo is kept in
     * the record. A record left with no adjustment and no memo is deleted. The baseline is what the dialog
     * compared against; the stored results decide.
     */
    public static void saveAdjustData(Long taskId, Table<Object, String, Object> changed, Table<Object, String, Object> baseline) {
        for (Map.Entry<Object, Map<String, Object>> row : changed.rowMap().entrySet()) {
            DynamicObject person = SocialInsuranceCalHelper.CAL_PERSON_HELPER.loadSingle(row.getKey());
            if (person == null) {
                continue;
            }
            DynamicObject record = record(taskId, person.getLong("sinsurfile_id"));
            if (record == null) {
                record = AdjustDataHelper.RECORD_HELPER.generateEmptyDynamicObject();
                record.set("sinsurtask", taskId);
                record.set("sinsurfile", person.getLong("sinsurfile_id"));
            }
            record.set("calperson", person.getPkValue());
            Map<String, Object> cells = row.getValue();
            List<Object> cleared = new ArrayList<>();
            if (cells.get("waitDeleteItemIdList") != null) {
                cleared.addAll((List<?>) cells.get("waitDeleteItemIdList"));
            }
            for (Map.Entry<String, Object> cell : cells.entrySet()) {
                if (cell.getKey().matches("\\d+")) {
                    adjust(person, record, cell.getKey(), cell.getValue() instanceof BigDecimal ? (BigDecimal) cell.getValue() : null);
                    cleared.remove(cell.getKey());
                }
            }
            for (Object itemId : cleared) {
                adjust(person, record, (String) itemId, null);
            }
            if (cells.containsKey("memo")) {
                record.set("memo", cells.get("memo"));
            }
            SocialInsuranceCalHelper.CAL_PERSON_HELPER.saveOne(person);
            if (!record.getDynamicObjectCollection("entryentity").isEmpty() || (record.getString("memo") != null && !record.getString("memo").isEmpty())) {
                AdjustDataHelper.RECORD_HELPER.saveOne(record);
            } else if (record.getDataEntityState().getFromDatabase()) {
                AdjustDataHelper.RECORD_HELPER.deleteOne(record.getPkValue());
            }
        }
    }

    /** One item of a detail set to the value (null: cleared), in its result and its adjustment record. */
    private static void adjust(DynamicObject person, DynamicObject record, String itemId, BigDecimal value) {
        DynamicObjectCollection results = person.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection adjustments = record.getDynamicObjectCollection("entryentity");
        DynamicObject result = byItem(results).get(itemId);
        DynamicObject adjustment = byItem(adjustments).get(itemId);
        BigDecimal stored = result == null ? null : result.getBigDecimal("itemvalue");
        if (value == null) {
            if (adjustment != null) {
                adjustments.remove(adjustment);
                if (!adjustment.getBoolean("issrc")) {
                    results.remove(result);
                } else if (result != null) {
                    result.set("itemvalue", adjustment.getBigDecimal("srcvalue"));
                }
            }
            return;
        }
        if (stored != null && value.compareTo(stored) == 0) {
            return;
        }
        if (adjustment == null) {
            adjustment = adjustments.addNew();
            adjustment.set("insuranceitem", Long.valueOf(itemId));
            adjustment.set("issrc", result != null);
            adjustment.set("srcvalue", stored);
        }
        BigDecimal calculated = adjustment.getBigDecimal("srcvalue");
        if (adjustment.getBoolean("issrc") && calculated != null && calculated.compareTo(value) == 0) {
            adjustments.remove(adjustment);
        } else {
            adjustment.set("adjvalue", value);
        }
        if (result == null) {
            result = results.addNew();
            result.set("insuranceitem", Long.valueOf(itemId));
        }
        result.set("itemvalue", value);
    }

    /**
     * Writes the task's adjusted data of the files (else all that hold the page's search text) with the
     * page's columns to an Excel workbook in the file store and downloads it on the page.
     */
    public void exportAdjustData(Long taskId, String personPageId, IFormView view, List<String> fileIdStrs) {
        List<Long> fileIds = new ArrayList<>();
        fileIdStrs.forEach(id -> fileIds.add(Long.valueOf(id)));
        Map<String, String> columns = new LinkedHashMap<>();
        List<String> captions = Arrays.asList("档案编号", "姓名", "工号", "参保标准", "状态", "备注");
        List<String> keys = Arrays.asList("filenumber", "name", "empnumber", "sinsurstd", "status", "memo");
        for (int i = 0; i < keys.size(); i++) {
            columns.put(keys.get(i), ResManager.loadKDString(captions.get(i), "AdjustDataService_" + i, "sit-hcsi-business"));
        }
        Map<Long, Map<String, Object>> items = AdjustDataHelper.getCacheItemMap(taskId, personPageId);
        if (items != null) {
            items.forEach((itemId, attrs) -> columns.put("key_" + itemId, String.valueOf(attrs.get("itemName"))));
        }
        String relativePath = "/hcsi/adjustdata/" + taskId + "_" + System.nanoTime() + ".xlsx";
        File file = new File(SITURLHelper.fileStore(), relativePath);
        file.getParentFile().mkdirs();
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet(ResManager.loadKDString("调整数据", "AdjustDataService_6", "sit-hcsi-business"));
            List<Object> head = new ArrayList<>(columns.values());
            List<List<Object>> lines = new ArrayList<>();
            lines.add(head);
            for (Map<String, Object> data : AdjustDataHelper.queryGridRows(taskId, personPageId, "export_adjustdata", fileIds)) {
                List<Object> line = new ArrayList<>();
                columns.keySet().forEach(key -> line.add(data.get(key)));
                lines.add(line);
            }
            for (int r = 0; r < lines.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < lines.get(r).size(); c++) {
                    Object value = lines.get(r).get(c);
                    if (value instanceof BigDecimal) {
                        row.createCell(c).setCellValue(((BigDecimal) value).doubleValue());
                    } else {
                        row.createCell(c).setCellValue(value == null ? "" : value.toString());
                    }
                }
            }
            book.write(out);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        view.download(SITURLHelper.convertUrl("hcsi_calperson", relativePath, "4730fc9f000004ae"));
    }
}
