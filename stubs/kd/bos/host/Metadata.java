// Stand-in of the host platform (kd.bos): reads and caches the form metadata (see FormMeta).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;

public final class Metadata {

    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The metadata of a form or entity id (an alias gives its target), or null when none ships. */
    public static FormMeta find(String id) {
        if (id == null) {
            return null;
        }
        FormMeta cached = CACHE.get(id);
        if (cached != null) {
            return cached;
        }
        JSONObject json = read(id);
        if (json == null) {
            return null;
        }
        if (json.containsKey("alias")) {
            FormMeta target = find(json.getString("alias"));
            CACHE.put(id, target);
            return target;
        }
        FormMeta meta = parse(id, json);
        CACHE.put(id, meta);
        return meta;
    }

    /** Like find, but an entity without metadata is an error. */
    public static FormMeta get(String id) {
        FormMeta meta = find(id);
        if (meta == null) {
            throw new IllegalArgumentException("No metadata for entity " + id);
        }
        return meta;
    }

    private static JSONObject read(String id) {
        try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + id + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static FormMeta parse(String id, JSONObject json) {
        DynamicObjectType type = new DynamicObjectType(id, null);
        type.addProperty(new DynamicProperty("id", Kind.LONG, null, null, "text"));
        addFields(type, json.getJSONObject("fields"));
        DynamicObjectType listType = null;
        if (json.containsKey("listFields")) {
            listType = new DynamicObjectType(id + "_list", null);
            addFields(listType, json.getJSONObject("listFields"));
        }
        JSONObject tree = json.getJSONObject("tree");
        FormMeta meta = new FormMeta(id, "dynamic".equals(json.getString("kind")), type, listType,
                json.getString("listEntry"), tree == null ? null : tree.getString("entity"),
                tree == null ? null : tree.getString("field"));
        if (json.containsKey("plugins")) {
            meta.plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        if (json.containsKey("listPlugins")) {
            meta.listPlugins.addAll(json.getJSONArray("listPlugins").toJavaList(String.class));
        }
        putAll(meta.controls, json.getJSONObject("controls"));
        putAll(meta.operations, json.getJSONObject("operations"));
        putAll(meta.items, json.getJSONObject("items"));
        putAll(meta.newRows, json.getJSONObject("newRows"));
        JSONObject opPlugins = json.getJSONObject("opPlugins");
        if (opPlugins != null) {
            opPlugins.keySet().forEach(k -> meta.opPlugins.put(k, opPlugins.getJSONArray(k).toJavaList(String.class)));
        }
        return meta;
    }

    private static void putAll(Map<String, String> target, JSONObject source) {
        if (source != null) {
            source.forEach((k, v) -> target.put(k, String.valueOf(v)));
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            Object spec = field.getValue();
            if (spec instanceof JSONObject) {
                DynamicObjectType entryType = new DynamicObjectType(name, type);
                entryType.addProperty(new DynamicProperty("id", Kind.LONG, null, null, "text"));
                entryType.addProperty(new DynamicProperty("seq", Kind.INTEGER, null, null, "text"));
                addFields(entryType, (JSONObject) spec);
                type.addProperty(new DynamicProperty(name, Kind.ENTRY, null, entryType, "entry"));
                continue;
            }
            String kind = String.valueOf(spec);
            switch (kind) {
                case "text":
                case "combo":
                case "picture":
                    type.addProperty(new DynamicProperty(name, Kind.TEXT, null, null, kind));
                    break;
                case "boolean":
                    type.addProperty(new DynamicProperty(name, Kind.BOOLEAN, null, null, "checkbox"));
                    break;
                case "decimal":
                case "amount":
                    type.addProperty(new DynamicProperty(name, Kind.DECIMAL, null, null, kind));
                    break;
                case "integer":
                    type.addProperty(new DynamicProperty(name, Kind.INTEGER, null, null, "text"));
                    break;
                case "long":
                    type.addProperty(new DynamicProperty(name, Kind.LONG, null, null, "text"));
                    break;
                case "date":
                    type.addProperty(new DynamicProperty(name, Kind.DATE, null, null, "date"));
                    break;
                default:
                    type.addProperty(new DynamicProperty(name, Kind.BASEDATA, kind, null, "basedata"));
                    break;
            }
        }
    }
}
