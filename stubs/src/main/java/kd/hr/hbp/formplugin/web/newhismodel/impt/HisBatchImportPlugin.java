/*
 * Stand-in for the maker's batch import plug-in of history entities, with the host's import frame that
 * drives it. The frame reads the workbook a user imports into an entity with Apache POI (sheet 1: row 1
 * captions, row 2 field keys "field", "ref.keyProp" or "entry.field[.keyProp]", data from row 3), makes
 * bills of its rows (a row with header cells starts a bill, a row with entry cells only adds a line to
 * the bill above) and hands them to the entity's import plug-in (metadata "importplugins") in batches:
 * beforeSave, then save. The import page shows the plug-in's settings, then the result: the total, the
 * failed rows with their messages, the saved rows, and a workbook of the failed bills' rows to download.
 */
package kd.hr.hbp.formplugin.web.newhismodel.impt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.metadata.form.FormMeta;
import kd.bos.mvc.form.FormView;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public abstract class HisBatchImportPlugin {

    /** The permission item "import". */
    private static final String IMPORT_PERM_ITEM = "4730fc9f000003ae";

    protected MainEntityType mainEntityType;

    public abstract String getDefaultKeyFields();

    public abstract String getDefaultImportType();

    protected abstract int getBatchImportSize();

    /** The key fields a user may choose instead of the default. */
    public abstract List<ComboItem> getOverrideFieldsConfig();

    protected abstract void beforeSave(List<ImportBillData> billDatas, ImportLogger logger);

    protected abstract ApiResult save(List<ImportBillData> billDatas, ImportLogger logger);

    /** The type of the entity, the imported one when none is named. */
    protected MainEntityType buildMainEntityType(String entityId) {
        return entityId == null ? mainEntityType : EntityMetadataCache.getDataEntityType(entityId);
    }

    /**
     * Imports the workbook into the entity from the import page: the page's params "keyfields" and
     * "importtype" override the plug-in's defaults; a user without the import permission gets its notice.
     */
    public static void importFile(FormView page, String entityId, File workbook) {
        FormMeta meta = FormMeta.get(entityId);
        HisBatchImportPlugin plugin;
        try {
            plugin = (HisBatchImportPlugin) Class.forName(FormMeta.list(meta.getJson(), "importplugins").get(0)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the import plug-in of " + entityId, e);
        }
        plugin.mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        Map<String, String> keyChoices = new LinkedHashMap<>();
        for (ComboItem item : plugin.getOverrideFieldsConfig()) {
            keyChoices.put(item.getCaption().getLocaleValue(), item.getValue());
        }
        Object keyFields = page.getFormShowParameter().getCustomParam("keyfields");
        Object importType = page.getFormShowParameter().getCustomParam("importtype");
        page.getControlState("keyfields").put("value", keyFields == null ? plugin.getDefaultKeyFields() : keyFields);
        page.getControlState("keyfields").put("items", keyChoices);
        page.getControlState("importtype").put("value", importType == null ? plugin.getDefaultImportType() : importType);
        if (!SITPermissionServiceHelper.hasPerm(meta.getAppId(), entityId, IMPORT_PERM_ITEM)) {
            page.showErrorNotification(SITPermissionServiceHelper.getNoPermTips(meta.getName() + "导入"));
            return;
        }
        List<String> unknownKeys = new ArrayList<>();
        List<ImportBillData> bills = read(workbook, plugin.mainEntityType, unknownKeys);
        Map<Integer, Integer> ends = new HashMap<>();
        bills.forEach(bill -> ends.put(bill.getStartIndex(), bill.getEndIndex()));
        ImportLogger logger = new ImportLogger();
        if (!unknownKeys.isEmpty()) {
            logger.signTotalRow(bills.size());
            for (ImportBillData bill : bills) {
                log(logger, bill.getStartIndex(), MessageFormat.format("字段{0}在{1}中不存在。", String.join("、", unknownKeys), meta.getName()));
            }
            bills.clear();
        }
        int size = plugin.getBatchImportSize();
        for (int from = 0; from < bills.size(); from += size) {
            List<ImportBillData> batch = new ArrayList<>(bills.subList(from, Math.min(bills.size(), from + size)));
            Map<Integer, List<ImportLogger.ImportLog>> cache = logger.getLogCache();
            try {
                plugin.beforeSave(batch, logger);
                plugin.save(batch, logger);
            } catch (RuntimeException e) {
                if (logger.getLogCache() != cache) {
                    cache.putAll(logger.getLogCache());
                    logger.setLogCache(cache);
                }
                logger.signTotalRow(batch.size());
                for (ImportBillData bill : batch) {
                    log(logger, bill.getStartIndex(), e.getMessage() == null ? e.toString() : e.getMessage());
                }
            }
        }
        report(page, logger, workbook, ends);
    }

    private static void log(ImportLogger logger, int row, String message) {
        logger.getLogCache().computeIfAbsent(row, k -> new ArrayList<>()).add(new ImportLogger.ImportLog(row, message));
    }

    private static List<ImportBillData> read(File workbook, MainEntityType type, List<String> unknownKeys) {
        DataFormatter formatter = new DataFormatter();
        List<ImportBillData> bills = new ArrayList<>();
        try (Workbook book = WorkbookFactory.create(workbook, null, true)) {
            Sheet sheet = book.getSheetAt(0);
            List<String[]> keys = new ArrayList<>();
            for (Cell cell : sheet.getRow(1)) {
                String[] key = text(cell, formatter).split("\\.");
                IDataEntityProperty p = type.getProperty(key[0]);
                boolean entry = p instanceof DynamicCollectionProperty;
                if (p == null || entry && (key.length < 2 || ((DynamicCollectionProperty) p).getItemType().getProperty(key[1]) == null)) {
                    unknownKeys.add(String.join(".", key));
                }
                keys.add(key);
            }
            JSONObject bill = null;
            int start = 0;
            int end = 0;
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                JSONObject head = new JSONObject();
                JSONObject line = new JSONObject();
                String entry = null;
                for (int c = 0; row != null && c < keys.size(); c++) {
                    String value = text(row.getCell(c), formatter);
                    String[] key = keys.get(c);
                    if (value.isEmpty()) {
                        continue;
                    }
                    if (type.getProperty(key[0]) instanceof DynamicCollectionProperty) {
                        entry = key[0];
                        put(line, key, 1, value);
                    } else {
                        put(head, key, 0, value);
                    }
                }
                if (!head.isEmpty()) {
                    if (bill != null) {
                        bills.add(new ImportBillData(bill, start, end));
                    }
                    bill = head;
                    start = r + 1;
                }
                if (!line.isEmpty() && bill != null) {
                    if (bill.getJSONArray(entry) == null) {
                        bill.put(entry, new JSONArray());
                    }
                    bill.getJSONArray(entry).add(line);
                }
                end = bill != null && (!head.isEmpty() || !line.isEmpty()) ? r + 1 : end;
            }
            if (bill != null) {
                bills.add(new ImportBillData(bill, start, end));
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return bills;
    }

    /** Puts the value under key[from] of the object, or under key[from + 1] of the object key[from] names. */
    private static void put(JSONObject obj, String[] key, int from, String value) {
        if (key.length - from == 1) {
            obj.put(key[from], value);
        } else {
            if (obj.getJSONObject(key[from]) == null) {
                obj.put(key[from], new JSONObject());
            }
            obj.getJSONObject(key[from]).put(key[from + 1], value);
        }
    }

    /** The cell as text: dates as yyyy-MM-dd, numbers without exponent, "" when blank. */
    private static String text(Cell cell, DataFormatter formatter) {
        if (cell == null) {
            return "";
        }
        if (cell.getCellType() == CellType.NUMERIC) {
            return DateUtil.isCellDateFormatted(cell) ? new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue())
                : BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
        }
        return formatter.formatCellValue(cell).trim();
    }

    /** Shows the result on the page; the failed rows go into a workbook to download. */
    private static void report(FormView page, ImportLogger logger, File workbook, Map<Integer, Integer> ends) {
        Map<Integer, List<String>> failed = new TreeMap<>();
        logger.getLogCache().forEach((row, logs) -> {
            List<String> messages = new ArrayList<>();
            logs.forEach(log -> messages.add(log.getMessage()));
            failed.put(row, messages);
        });
        List<Integer> saved = new ArrayList<>();
        for (int[] rows : logger.getDelRows()) {
            if (!failed.containsKey(rows[0]) && !saved.contains(rows[0])) {
                saved.add(rows[0]);
            }
        }
        saved.sort(null);
        Map<String, Object> result = page.getControlState("importresult");
        result.put("total", logger.getTotalRow());
        result.put("failed", failed);
        result.put("saved", saved);
        page.showMessage(MessageFormat.format("引入完成：共{0}条数据，成功{1}条，失败{2}条。", logger.getTotalRow(), saved.size(), failed.size()));
        if (!failed.isEmpty()) {
            page.download("file:" + errorWorkbook(workbook, failed, ends));
        }
    }

    /** Rows 1 and 2 of the workbook, then every row of each failed bill, its messages in a last column of its first row. */
    private static String errorWorkbook(File workbook, Map<Integer, List<String>> failed, Map<Integer, Integer> ends) {
        Map<Integer, String> lines = new HashMap<>();
        failed.forEach((start, messages) -> {
            for (int r = start; r <= ends.getOrDefault(start, start); r++) {
                lines.put(r, r == start ? String.join("；", messages) : "");
            }
        });
        DataFormatter formatter = new DataFormatter();
        File file = new File(new File(System.getProperty("java.io.tmpdir"), "kd-import"), "error_" + System.nanoTime() + ".xlsx");
        try (Workbook source = WorkbookFactory.create(workbook, null, true); XSSFWorkbook errors = new XSSFWorkbook()) {
            Sheet from = source.getSheetAt(0);
            Sheet to = errors.createSheet(from.getSheetName());
            int width = from.getRow(1).getLastCellNum();
            for (int r = 0; r <= from.getLastRowNum(); r++) {
                if (r > 1 && !lines.containsKey(r + 1) || from.getRow(r) == null) {
                    continue;
                }
                Row row = to.createRow(to.getLastRowNum() + 1);
                for (int c = 0; c < width; c++) {
                    row.createCell(c).setCellValue(text(from.getRow(r).getCell(c), formatter));
                }
                row.createCell(width).setCellValue(r == 0 ? "错误信息" : r == 1 ? "" : lines.get(r + 1));
            }
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                errors.write(out);
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return file.getPath();
    }
}
