/*
 * Part of the host stand-in: runs an operation by the type its metadata gives. The generic types change
 * the store for real: save, delete, submit, unsubmit, audit, unaudit (on the status field), setfield
 * ("field", "from", "to"); close, refresh, new, modify and donothing act on the page; exportentry downloads
 * an entry ("entry") of the page as an Excel workbook; validate checks the must-input fields. An operation
 * with a permission item ("permitem") fails for a user without a grant of it on the operation's
 * permission entity (by default the page's); its service plug-ins ("opplugins") run before its work;
 * import records its start on the page; the locks its option names as to be freed (NeedReleaseMutex)
 * are freed when it ends. (A list operation marked "needselect" does not start without selected rows:
 * FormView.invokeOperation.) hissave saves the object as the current version of its boid. deleteentry
 * deletes the selected rows of an entry ("entry", by default entryentity).
 */
package kd.bos.mvc.form;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.FormMeta;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.impl.DataStore;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class OperationRunner {

    public static OperationResult run(FormView view, FormOperate op, JSONObject meta) {
        OperationResult result = new OperationResult();
        String name = meta.getString("name") == null ? op.getOperateKey() : meta.getString("name");
        boolean isList = view instanceof AbstractListView;
        String permItem = meta.getString("permitem");
        String permEntity = op.getPermissionEntityId() == null ? view.getEntityId() : op.getPermissionEntityId();
        if (permItem != null && !SITPermissionServiceHelper.hasPerm(null, permEntity, permItem)) {
            result.setSuccess(false);
            result.setMessage("无“" + FormMeta.get(permEntity).getName() + "”的“" + name + "”权限，请联系管理员。");
            return result;
        }
        for (String className : FormMeta.list(meta, "opplugins")) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.initialize(op.getOption(), result);
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(op.getOperateKey(), targets(view, op).toArray(new DynamicObject[0])));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + className, e);
            }
        }
        switch (op.getType()) {
            case "exportentry":
                exportEntry(view, meta.getString("entry"), name);
                break;
            case "close":
                view.close();
                break;
            case "refresh":
                view.refresh();
                break;
            case "donothing":
                for (DynamicObject obj : targets(view, op)) {
                    result.getSuccessPkIds().add(obj.getPkValue());
                }
                break;
            case "modify":
            case "edit":
                view.setStatus(OperationStatus.EDIT);
                break;
            case "new":
                if (isList) {
                    BillShowParameter p = new BillShowParameter();
                    p.setFormId(view.getEntityId());
                    p.setStatus(OperationStatus.ADDNEW);
                    view.showForm(p);
                } else {
                    view.getModel().createNewData();
                    view.setStatus(OperationStatus.ADDNEW);
                    view.bindData();
                }
                break;
            case "save":
                save(view, view.getModel().getDataEntity(), result);
                break;
            case "hissave":
                if (save(view, view.getModel().getDataEntity(), result)) {
                    kd.bos.service.operation.OperationServiceImpl.makeCurrent(view.getModel().getDataEntity());
                }
                break;
            case "validate":
                mustInput(view.getModel().getDataEntity(), result);
                break;
            case "delete":
                List<String> from = meta.containsKey("from") ? FormMeta.list(meta, "from") : null;
                for (DynamicObject obj : targets(view, op)) {
                    if (from != null && !from.contains(obj.getString(statusField(view, meta)))) {
                        result.addErrorInfo(new OperateErrorInfo(obj.getPkValue(), numberOf(obj) + "：数据状态不符，不能" + name + "。"));
                        continue;
                    }
                    DataStore.delete(obj.getDynamicObjectType().getName(), obj.getPkValue());
                    result.getSuccessPkIds().add(obj.getPkValue());
                }
                result.setMessage(result.getAllErrorOrValidateInfo().isEmpty() ? name + "成功。" : null);
                break;
            case "submit":
                setField(view, op, statusField(view, meta), meta.getOrDefault("from", "A"), "B", name, result);
                break;
            case "unsubmit":
                setField(view, op, statusField(view, meta), meta.getOrDefault("from", "B"), "A", name, result);
                break;
            case "audit":
                setField(view, op, statusField(view, meta), meta.getOrDefault("from", "B"), "C", name, result);
                break;
            case "unaudit":
                setField(view, op, statusField(view, meta), meta.getOrDefault("from", "C"), "A", name, result);
                break;
            case "setfield":
                setField(view, op, meta.getString("field"), meta.get("from"), meta.get("to"), name, result);
                break;
            case "deleteentry":
                String entry = meta.getString("entry") == null ? "entryentity" : meta.getString("entry");
                view.getModel().deleteEntryRows(entry, view.getService(kd.bos.form.IClientViewProxy.class).getEntryState(entry).getSelectedRows());
                view.getControlState(entry).put("selectrows", new int[0]);
                break;
            case "exportlist":
                exportList((AbstractListView) view, op);
                break;
            case "import":
                // the host's import dialog is not part of the stand-in: the page records that the import started
                view.getControlState(op.getOperateKey()).put("started", Boolean.TRUE);
                break;
            default:
                throw new IllegalArgumentException("unsupported operation type " + op.getType());
        }
        releaseMutex(op);
        result.setBillCount(result.getSuccessPkIds().size() + result.getAllErrorOrValidateInfo().size());
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        if (isList && !result.getSuccessPkIds().isEmpty() && !"donothing".equals(op.getType()) && !"refresh".equals(op.getType())) {
            view.refresh();
        }
        return result;
    }

    /** The locks the option names as to be freed when the operation ends (NeedReleaseMutex, MutexEntityNumber, MutexEntityPKIds). */
    @SuppressWarnings("unchecked")
    private static void releaseMutex(FormOperate op) {
        if ("true".equals(op.getOption().getVariableValue("NeedReleaseMutex", "false"))) {
            String entity = op.getOption().getVariableValue("MutexEntityNumber");
            for (Object id : (java.util.Collection<Object>) SerializationUtils.deSerializeFromBase64(op.getOption().getVariableValue("MutexEntityPKIds"))) {
                MutexServiceHelper.release(entity, String.valueOf(id), op.getOperateKey());
            }
        }
    }

    /** The entry's rows as a workbook, captions first, handed to the page as a download. */
    private static void exportEntry(FormView view, String entry, String name) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        List<IDataEntityProperty> props = new ArrayList<>(rows.getDynamicObjectType().getProperties());
        props.removeIf(p -> "id".equals(p.getName()) || "seq".equals(p.getName()));
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet(name);
            Row head = sheet.createRow(0);
            for (int c = 0; c < props.size(); c++) {
                head.createCell(c).setCellValue(props.get(c).getDisplayName().toString());
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < props.size(); c++) {
                    Object v = rows.get(r).get(props.get(c));
                    row.createCell(c).setCellValue(v == null ? "" : v instanceof DynamicObject ? ((DynamicObject) v).getString("name") : v.toString());
                }
            }
            File file = File.createTempFile("export", ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
            view.download("file:" + file.getPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The objects an operation works on: the selected list rows, or the page's own data. */
    private static List<DynamicObject> targets(FormView view, FormOperate op) {
        List<DynamicObject> objs = new ArrayList<>();
        if (view instanceof AbstractListView) {
            String entity = view.getEntityId();
            if (op.getListSelectedData() != null) {
                for (ListSelectedRow row : op.getListSelectedData()) {
                    DynamicObject obj = DataStore.load(entity, row.getPrimaryKeyValue());
                    if (obj != null) {
                        objs.add(obj);
                    }
                }
            }
        } else if (view.getModel().getDataEntity() != null) {
            objs.add(view.getModel().getDataEntity());
        }
        return objs;
    }

    private static String statusField(FormView view, JSONObject meta) {
        if (meta.getString("field") != null) {
            return meta.getString("field");
        }
        return view.getModel().getDataEntityType().getProperty("billstatus") != null ? "billstatus" : "status";
    }

    /** Must-input fields checked, then stored; the page shows the saved data. */
    private static boolean save(FormView view, DynamicObject obj, OperationResult result) {
        mustInput(obj, result);
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            return false;
        }
        DataStore.save(obj);
        result.getSuccessPkIds().add(obj.getPkValue());
        if (!(view instanceof AbstractListView)) {
            view.getModel().setDataChanged(false);
            view.setStatus(OperationStatus.VIEW);
        }
        return true;
    }

    /** One error for each must-input field left empty. */
    public static void mustInput(DynamicObject obj, OperationResult result) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            boolean must = p instanceof FieldProp ? ((FieldProp) p).isMustInput() : p instanceof BasedataProp && ((BasedataProp) p).isMustInput();
            Object v = obj.get(p);
            if (must && (v == null || "".equals(v.toString().trim()))) {
                result.addErrorInfo(new OperateErrorInfo(obj.getPkValue(), "请填写“" + p.getDisplayName() + "”。"));
            }
        }
    }

    /** Objects valued in "from" get "to" and are stored; each other object gets one error naming it. */
    private static void setField(FormView view, FormOperate op, String field, Object from, Object to, String name, OperationResult result) {
        List<String> allowed = FormMeta.list(new JSONObject().fluentPut("v", from instanceof List ? from : java.util.Collections.singletonList(from)), "v");
        for (DynamicObject obj : targets(view, op)) {
            Object now = obj.get(field);
            if (!allowed.contains(now == null ? "" : now.toString()) && !(now == null && allowed.contains("A"))) {
                result.addErrorInfo(new OperateErrorInfo(obj.getPkValue(), numberOf(obj) + "：数据状态不符，不能" + name + "。"));
                continue;
            }
            obj.set(field, to);
            DataStore.save(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        if (!(view instanceof AbstractListView) && !result.getSuccessPkIds().isEmpty()) {
            view.getModel().setDataChanged(false);
        }
    }

    /** The list's columns of the selected rows, else of all its rows, to an .xlsx file that is downloaded. */
    private static void exportList(AbstractListView view, FormOperate op) {
        List<String> picked = new ArrayList<>();
        for (ListSelectedRow row : op.getListSelectedData() == null ? new ArrayList<ListSelectedRow>() : op.getListSelectedData()) {
            picked.add(String.valueOf(row.getPrimaryKeyValue()));
        }
        File file = new File(new File(System.getProperty("java.io.tmpdir"), "kd-export"), view.getEntityId() + "_" + System.nanoTime() + ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet(view.getMeta().getName());
            Row header = sheet.createRow(0);
            for (int c = 0; c < view.getColumns().size(); c++) {
                header.createCell(c).setCellValue(String.valueOf(view.getColumns().get(c).getCaption()));
            }
            for (int r = 0; r < view.getRows().size(); r++) {
                if (picked.isEmpty() || picked.contains(String.valueOf(view.getRows().get(r).getPkValue()))) {
                    Row line = sheet.createRow(sheet.getLastRowNum() + 1);
                    int c = 0;
                    for (Object cell : view.getCells().get(r).values()) {
                        line.createCell(c++).setCellValue(cell == null ? "" : cell.toString());
                    }
                }
            }
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        view.download("file:" + file.getPath());
    }

    private static String numberOf(DynamicObject obj) {
        for (String key : new String[] {"number", "billno", "name"}) {
            if (obj.containsProperty(key) && obj.get(key) != null) {
                return obj.getString(key);
            }
        }
        return String.valueOf(obj.getPkValue());
    }
}
