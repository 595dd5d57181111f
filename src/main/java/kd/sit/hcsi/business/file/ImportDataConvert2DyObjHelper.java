/*
 * Turns the rows of a file import into objects of the imported entity and keeps their messages: plain
 * values are converted by the property's type, references are looked up by the key property the row
 * names (current versions of history entities), entries are made of the row's lines; what cannot be
 * converted is logged on its row.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BooleanProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

public class ImportDataConvert2DyObjHelper {

    /** Makes each row's object of the entity, kept on the row under the entity's name. */
    public static void assembleImportData(MainEntityType type, List<ImportRowEntity> rows, ImportLogger logger) {
        for (ImportRowEntity row : rows) {
            DynamicObject obj = new DynamicObject(type);
            fill(obj, row.getData(), row.getRowIndex(), logger);
            row.setEntityDyobj(type.getName(), obj);
        }
    }

    private static void fill(DynamicObject obj, JSONObject data, int rowIndex, ImportLogger logger) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            IDataEntityProperty p = type.getProperty(entry.getKey());
            Object value = entry.getValue();
            if (p instanceof DynamicCollectionProperty && value instanceof JSONArray) {
                for (Object line : (JSONArray) value) {
                    fill(obj.getDynamicObjectCollection(p.getName()).addNew(), (JSONObject) line, rowIndex, logger);
                }
            } else if (p instanceof DynamicComplexProperty && value instanceof JSONObject) {
                Map.Entry<String, Object> key = ((JSONObject) value).entrySet().iterator().next();
                Object id = lookUp(((DynamicComplexProperty) p).getRefEntity(), key.getKey(), key.getValue());
                if (id == null) {
                    log(rowIndex, ResManager.loadKDString("{0}：“{1}”不存在。", "ImportDataConvert2DyObjHelper_0", "sit-hcsi-business",
                        p.getDisplayName().getLocaleValue(), key.getValue()), logger);
                } else {
                    obj.set(p, id);
                }
            } else if (p instanceof DynamicProperty && !(p instanceof DynamicComplexProperty)) {
                String text = String.valueOf(value);
                try {
                    obj.set(p, p instanceof BooleanProp ? (Object) ("是".equals(text) || "1".equals(text) || "true".equalsIgnoreCase(text))
                        : ((DynamicProperty) p).convert(text));
                } catch (IllegalArgumentException e) {
                    log(rowIndex, ResManager.loadKDString("{0}：“{1}”格式不正确。", "ImportDataConvert2DyObjHelper_1", "sit-hcsi-business",
                        p.getDisplayName().getLocaleValue(), text), logger);
                }
            }
        }
    }

    /** The id of the object of the entity whose key property holds the value (its current version), or null. */
    private static Object lookUp(String entity, String keyProp, Object value) {
        QFilter filter = new QFilter(keyProp, "=", value);
        if (EntityMetadataCache.getDataEntityType(entity).getProperty("iscurrentversion") != null) {
            BaseDataHisHelper.addHisCurrFilter(filter);
        }
        DynamicObject[] found = new HRBaseServiceHelper(entity).query("id", filter.toArray());
        return found.length == 0 ? null : found[0].getPkValue();
    }

    /** Adds the message to the row's messages; without a logger nothing is kept. */
    public static void log(int rowIndex, String msg, ImportLogger logger) {
        if (logger != null) {
            logger.getLogCache().computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(new ImportLogger.ImportLog(rowIndex, msg));
        }
    }

    /** The message of a row whose reference matched nothing. */
    public static String getBasedNoMatchMsg(int rowIndex, DynamicProperty property, String keyField, DynamicObject dy, String field) {
        return ResManager.loadKDString("{0}在系统中不存在。", "ImportDataConvert2DyObjHelper_2", "sit-hcsi-business",
            property.getDisplayName().getLocaleValue());
    }

    /** The message of a row that changes data in a status that allows no change. */
    public static String getFieldCanNotModifiedErrorMsg(String statusName) {
        return ResManager.loadKDString("{0}的数据不允许修改。", "ImportDataConvert2DyObjHelper_3", "sit-hcsi-business", statusName);
    }

    /** The message of a row that changes a field fixed once the data is saved. */
    public static String getFixedFieldModifiedErrorMsg(String propName, String value) {
        return ResManager.loadKDString("{0}不允许修改，导入值：{1}。", "ImportDataConvert2DyObjHelper_4", "sit-hcsi-business", propName, value);
    }

    /** The message of a row that leaves a required field empty. */
    public static String getMustFieldEmptyErrorMsg(String propName) {
        return ResManager.loadKDString("{0}不能为空。", "ImportDataConvert2DyObjHelper_5", "sit-hcsi-business", propName);
    }
}
