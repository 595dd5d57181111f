/*
 * Part of the host stand-in: the metadata of one form, read from the plain JSON resource
 * "metadata/<form id>.json" (entity, fields, entries, controls, operations, plug-ins, list).
 */
package kd.bos.metadata.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class FormMeta {

    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();

    private final String id;

    private final JSONObject json;

    private FormMeta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public static boolean exists(String id) {
        return id != null && (CACHE.containsKey(id) || FormMeta.class.getClassLoader().getResource(path(id)) != null);
    }

    public static FormMeta get(String id) {
        if (id == null) {
            throw new IllegalArgumentException("form id is null");
        }
        return CACHE.computeIfAbsent(id, FormMeta::read);
    }

    private static String path(String id) {
        return "metadata/" + id + ".json";
    }

    private static FormMeta read(String id) {
        try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream(path(id))) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for form " + id);
            }
            byte[] bytes = new byte[in.available()];
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            int n;
            while ((n = in.read(bytes)) > 0) {
                out.write(bytes, 0, n);
            }
            return new FormMeta(id, JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return id;
    }

    public JSONObject getJson() {
        return json;
    }

    /** dynamic, bill, base, list (a list form of another entity) or entity (an entity with no form of its own). */
    public String getType() {
        return json.getString("type") == null ? "entity" : json.getString("type");
    }

    public String getName() {
        return json.getString("name") == null ? id : json.getString("name");
    }

    public String getAppId() {
        return json.getString("app");
    }

    public JSONObject getFields() {
        return obj(json, "fields");
    }

    public JSONObject getEntries() {
        return obj(json, "entries");
    }

    public JSONObject getControls() {
        return obj(json, "controls");
    }

    public JSONObject getOperations() {
        return obj(json, "operations");
    }

    public List<String> getPlugins() {
        return list(json, "plugins");
    }

    /** The list part of the entity: its plug-ins, columns, controls and operations. */
    public JSONObject getList() {
        return obj(json, "list");
    }

    public static JSONObject obj(JSONObject parent, String key) {
        JSONObject o = parent == null ? null : parent.getJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    public static List<String> list(JSONObject parent, String key) {
        JSONArray a = parent == null ? null : parent.getJSONArray(key);
        List<String> out = new ArrayList<>();
        if (a != null) {
            for (Object o : a) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }
}
