/*
 * Stand-in for the host's entity metadata cache: builds the entity type of a form from its JSON metadata
 * (see kd.bos.metadata.form.FormMeta). A field is written as "type", "basedata:<entity>" or an object with
 * "type", "entity", "name", "default", "mustinput", "scale"; an "itemclass" field refers to an object of
 * the entity its "typefield" names.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.form.FormMeta;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityId) {
        if (entityId == null) {
            throw new IllegalArgumentException("entity id is null");
        }
        return TYPES.computeIfAbsent(entityId, EntityMetadataCache::build);
    }

    /** The entity type read afresh from its metadata, past the cache. */
    public static MainEntityType getDataEntityTypeNoCache(String entityId) {
        return build(entityId);
    }

    private static MainEntityType build(String id) {
        FormMeta meta = FormMeta.get(id);
        MainEntityType type = "base".equals(meta.getType()) ? new BasedataEntityType(id) : new MainEntityType(id);
        type.setAppId(meta.getAppId());
        type.setDisplayName(new LocaleString(meta.getName()));
        addFields(type, meta.getFields(), meta.getEntries());
        return type;
    }

    private static void addFields(EntityType type, JSONObject fields, JSONObject entries) {
        LongProp pk = new LongProp();
        pk.setName("id");
        type.registerProperty(pk);
        if (type instanceof EntryType) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            type.registerProperty(seq);
        }
        for (String key : fields.keySet()) {
            type.registerProperty(createProperty(key, fields.get(key)));
        }
        for (String key : entries.keySet()) {
            JSONObject entry = entries.getJSONObject(key);
            EntryType entryType = new EntryType(key);
            entryType.setParent(type);
            addFields(entryType, FormMeta.obj(entry, "fields"), FormMeta.obj(entry, "entries"));
            EntryProp prop = new EntryProp();
            prop.setName(key);
            prop.setItemType(entryType);
            type.registerProperty(prop);
        }
    }

    private static DynamicProperty createProperty(String key, Object spec) {
        JSONObject attrs = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String kind = spec instanceof JSONObject ? attrs.getString("type") : String.valueOf(spec);
        String ref = attrs.getString("entity");
        if (kind.contains(":")) {
            ref = kind.substring(kind.indexOf(':') + 1);
            kind = kind.substring(0, kind.indexOf(':'));
        }
        DynamicProperty prop;
        switch (kind) {
            case "basedata":
                BasedataProp basedata = new BasedataProp();
                basedata.setRefEntity(ref);
                basedata.setMustInput(attrs.getBooleanValue("mustinput"));
                prop = basedata;
                break;
            case "itemclass":
                ItemClassProp itemClass = new ItemClassProp();
                itemClass.setTypePropName(attrs.getString("typefield"));
                prop = itemClass;
                break;
            case "mulbasedata":
                MulBasedataProp mul = new MulBasedataProp();
                mul.setBaseEntityId(ref);
                EntryType rowType = new EntryType(key);
                LongProp rowPk = new LongProp();
                rowPk.setName("id");
                rowType.registerProperty(rowPk);
                BasedataProp item = new BasedataProp();
                item.setName("fbasedataid");
                item.setRefEntity(ref);
                rowType.registerProperty(item);
                mul.setItemType(rowType);
                prop = mul;
                break;
            default:
                FieldProp field = createField(kind);
                field.setMustInput(attrs.getBooleanValue("mustinput"));
                if (field instanceof DecimalProp && attrs.containsKey("scale")) {
                    ((DecimalProp) field).setScale(attrs.getIntValue("scale"));
                }
                prop = field;
        }
        prop.setName(key);
        prop.setDisplayName(new LocaleString(attrs.getString("name") == null ? key : attrs.getString("name")));
        prop.setDefaultValue(attrs.get("default"));
        return prop;
    }

    private static FieldProp createField(String kind) {
        switch (kind) {
            case "text":
                return new TextProp();
            case "largetext":
                return new LargeTextProp();
            case "combo":
                return new ComboProp();
            case "integer":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "decimal":
                return new DecimalProp();
            case "amount":
                return new AmountProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "boolean":
                return new BooleanProp();
            default:
                throw new IllegalArgumentException("unknown field type " + kind);
        }
    }
}
