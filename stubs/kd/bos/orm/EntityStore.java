// Stand-in for the host platform's ORM: entities read from and written to the H2 data store by the host's naming
// rule (entity eb_x is table t_eb_x, property p is column fp, a reference p is column fpid, multilingual text
// lives in t_eb_x_l), with the exceptions named in entity-mapping.properties.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.H2Store;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    private static final Properties MAPPING = new Properties();
    private static final Map<String, Meta> METAS = new ConcurrentHashMap<>();

    static {
        try (InputStream in = EntityStore.class.getResourceAsStream("/entity-mapping.properties")) {
            MAPPING.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private EntityStore() {
    }

    enum Kind { PLAIN, REF, LOCALE }

    static final class Col {
        final String name;
        final Kind kind;
        final String target;
        final String type;

        Col(String name, Kind kind, String target, String type) {
            this.name = name;
            this.kind = kind;
            this.target = target;
            this.type = type;
        }
    }

    static final class Meta {
        String entity;
        String table;
        Map<String, String> cols;
        Map<String, String> locCols;
        Map<String, Col> props;
        boolean entry;
    }

    /** An entry collection of an entity (mapping entry.<entity>.<property>=<table>): rows keyed by the parent's fid. */
    static Meta entryMeta(String entity, String prop) {
        String table = MAPPING.getProperty("entry." + entity + "." + prop);
        if (table == null) {
            return null;
        }
        return METAS.computeIfAbsent(H2Store.url() + "|" + entity + "." + prop, k -> {
            Meta m = new Meta();
            m.entity = entity + "." + prop;
            m.table = table;
            m.cols = H2Store.columns(table);
            m.locCols = new HashMap<>();
            m.entry = true;
            m.props = properties(m);
            return m;
        });
    }

    /** The first property path, of the selected fields or the filters, that runs through an entry: "a.entry". */
    static String entryPrefix(Meta m, String fields, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (String field : fields.split(",")) {
            paths.add(splitAlias(field)[0]);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectProperties(paths);
                }
            }
        }
        for (String path : paths) {
            Meta cur = m;
            String[] segs = path.trim().split("\\.");
            for (int i = 0; i < segs.length - 1 && cur != null; i++) {
                if (entryMeta(cur.entity, segs[i].toLowerCase()) != null) {
                    return String.join(".", java.util.Arrays.copyOfRange(segs, 0, i + 1)).toLowerCase();
                }
                Col c = column(cur, segs[i]);
                cur = c != null && c.kind == Kind.REF && c.target != null ? meta(c.target) : null;
            }
        }
        return null;
    }

    /** The table of an entity. */
    public static String table(String entity) {
        return meta(entity).table;
    }

    static Meta meta(String entity) {
        String url = H2Store.url();
        return METAS.computeIfAbsent(url + "|" + entity, k -> {
            Meta m = new Meta();
            m.entity = entity;
            m.table = MAPPING.getProperty("table." + entity, "t_" + entity);
            m.cols = H2Store.columns(m.table);
            if (m.cols.isEmpty()) {
                throw new IllegalArgumentException("no table " + m.table + " for entity " + entity);
            }
            m.locCols = H2Store.columns(m.table + "_l");
            m.props = properties(m);
            return m;
        });
    }

    static String target(String entity, String prop) {
        String t = MAPPING.getProperty("ref." + entity + "." + prop);
        return t != null ? t : MAPPING.getProperty("ref.*." + prop);
    }

    static Col column(Meta m, String prop) {
        String p = prop.toLowerCase();
        if ("id".equals(p) && m.entry) {
            return new Col("fentryid", Kind.PLAIN, null, m.cols.get("fentryid"));
        }
        if ("id".equals(p)) {
            return new Col("fid", Kind.PLAIN, null, m.cols.get("fid"));
        }
        String target = target(m.entity, p);
        String mapped = MAPPING.getProperty("col." + m.table + "." + p);
        if (mapped != null && m.cols.containsKey(mapped)) {
            return new Col(mapped, target != null ? Kind.REF : Kind.PLAIN, target, m.cols.get(mapped));
        }
        if (target != null && m.cols.containsKey("f" + p + "id")) {
            return new Col("f" + p + "id", Kind.REF, target, "BIGINT");
        }
        if (m.cols.containsKey("f" + p)) {
            String type = m.cols.get("f" + p);
            return new Col("f" + p, target != null && "BIGINT".equals(type) ? Kind.REF : Kind.PLAIN, target, type);
        }
        if (m.locCols.containsKey("f" + p)) {
            return new Col("f" + p, Kind.LOCALE, null, m.locCols.get("f" + p));
        }
        if (m.cols.containsKey("f" + p + "id")) {
            return new Col("f" + p + "id", Kind.REF, null, "BIGINT");
        }
        if (p.endsWith("_id")) {
            // a base-data property p also reads as p_id, its referenced object's id
            Col ref = column(m, p.substring(0, p.length() - 3));
            return ref != null && ref.kind == Kind.REF ? new Col(ref.name, Kind.PLAIN, null, ref.type) : null;
        }
        return null;
    }

    private static Col required(Meta m, String prop) {
        Col c = column(m, prop);
        if (c == null) {
            throw new IllegalArgumentException("entity " + m.entity + " has no property " + prop);
        }
        return c;
    }

    /** Every property of the entity, by the naming rule. */
    static Map<String, Col> properties(Meta m) {
        Map<String, Col> props = new LinkedHashMap<>();
        Map<String, String> named = new HashMap<>();
        String colPrefix = "col." + m.table + ".";
        for (String key : MAPPING.stringPropertyNames()) {
            if (key.startsWith(colPrefix)) {
                named.put(MAPPING.getProperty(key), key.substring(colPrefix.length()));
            }
        }
        for (String c : m.cols.keySet()) {
            String name = named.getOrDefault(c, c.substring(1));
            if (name.endsWith("id") && name.length() > 2 && target(m.entity, name.substring(0, name.length() - 2)) != null) {
                name = name.substring(0, name.length() - 2);
            }
            props.put(name, column(m, name));
        }
        for (String c : m.locCols.keySet()) {
            if (!"fid".equals(c) && !"flocaleid".equals(c) && !"fpkid".equals(c)) {
                props.putIfAbsent(c.substring(1), column(m, c.substring(1)));
            }
        }
        return props;
    }

    /** The property names of an entity, by the naming rule. */
    public static List<String> propertyNames(String entity) {
        return new ArrayList<>(meta(entity).props.keySet());
    }

    // ---------------------------------------------------------------- reading rows

    /** Reads the rows of one entity, with their multilingual texts, once per call. */
    static final class Reader {
        private final Map<String, Map<Object, Map<String, Object>>> byId = new HashMap<>();
        private String entryPrefix;
        private static final String ENTRY_ROW = "#entry";

        /** Each row once per row of the entry that entryPrefix names (a row without entries stays, with none). */
        List<Map<String, Object>> expand(Meta m, List<Map<String, Object>> rows) {
            if (entryPrefix == null) {
                return rows;
            }
            int dot = entryPrefix.lastIndexOf('.');
            String ownerPath = dot < 0 ? null : entryPrefix.substring(0, dot);
            String entryProp = entryPrefix.substring(dot + 1);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                Meta owner = m;
                Object ownerId = row.get("fid");
                if (ownerPath != null) {
                    ownerId = value(m, row, ownerPath + ".id");
                    owner = meta(ownerMeta(m, ownerPath));
                }
                Meta em = entryMeta(owner.entity, entryProp);
                List<Map<String, Object>> entries = ownerId == null ? List.of()
                        : H2Store.query("select * from " + em.table + " where fid = ? order by fentryid", ownerId);
                if (entries.isEmpty()) {
                    out.add(row);
                }
                for (Map<String, Object> entry : entries) {
                    Map<String, Object> copy = new HashMap<>(row);
                    copy.put(ENTRY_ROW, entry);
                    copy.put(ENTRY_ROW + "meta", em);
                    out.add(copy);
                }
            }
            return out;
        }

        private String ownerMeta(Meta m, String path) {
            Meta cur = m;
            for (String seg : path.split("\\.")) {
                cur = meta(column(cur, seg).target);
            }
            return cur.entity;
        }

        List<Map<String, Object>> rows(Meta m) {
            List<Map<String, Object>> rows = H2Store.query("select * from " + m.table);
            if (!m.locCols.isEmpty()) {
                Map<Object, Map<String, Object>> index = new HashMap<>();
                rows.forEach(r -> index.put(r.get("fid"), r));
                for (Map<String, Object> loc : H2Store.query("select * from " + m.table + "_l")) {
                    Map<String, Object> row = index.get(loc.get("fid"));
                    if (row == null) {
                        continue;
                    }
                    for (String c : m.locCols.keySet()) {
                        if (!"fid".equals(c) && !"flocaleid".equals(c) && !"fpkid".equals(c)) {
                            // a table may keep the text in its own column too: the locale rows take its place
                            LocaleString ls = row.get(c) instanceof LocaleString ? (LocaleString) row.get(c) : new LocaleString();
                            row.put(c, ls);
                            if (loc.get(c) != null) {
                                ls.put(String.valueOf(loc.get("flocaleid")), String.valueOf(loc.get(c)));
                            }
                        }
                    }
                }
            }
            return rows;
        }

        Map<String, Object> row(String entity, Object id) {
            Map<Object, Map<String, Object>> index = byId.computeIfAbsent(entity, e -> {
                Map<Object, Map<String, Object>> map = new HashMap<>();
                rows(meta(e)).forEach(r -> map.put(r.get("fid"), r));
                return map;
            });
            return id instanceof Number ? index.get(((Number) id).longValue()) : index.get(id);
        }

        /** The value of a property path ("a", "a.b", "a.id") on a row; references read as their id. */
        Object value(Meta m, Map<String, Object> row, String path) {
            if (entryPrefix != null && path.trim().toLowerCase().startsWith(entryPrefix + ".")) {
                Map<String, Object> entry = (Map<String, Object>) row.get(ENTRY_ROW);
                return entry == null ? null : value((Meta) row.get(ENTRY_ROW + "meta"), entry, path.trim().substring(entryPrefix.length() + 1));
            }
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            Col c = required(m, head.trim());
            Object v = row.get(c.name);
            if (dot < 0) {
                return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
            }
            String rest = path.substring(dot + 1);
            if (c.kind != Kind.REF) {
                throw new IllegalArgumentException(m.entity + "." + head + " is not a reference");
            }
            if ("id".equalsIgnoreCase(rest.trim())) {
                return v;
            }
            if (c.target == null) {
                throw new IllegalArgumentException("no target entity for " + m.entity + "." + head);
            }
            Map<String, Object> target = row(c.target, v);
            return target == null ? null : value(meta(c.target), target, rest);
        }
    }

    private static List<Map<String, Object>> select(Reader reader, Meta m, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : reader.expand(m, reader.rows(m))) {
            boolean ok = true;
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null && !f.test(p -> reader.value(m, row, p))) {
                        ok = false;
                        break;
                    }
                }
            }
            if (ok) {
                out.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Map<String, Object>> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<Map<String, Object>> one = (a, b) -> QFilter.compare(reader.value(m, a, words[0]), reader.value(m, b, words[0]));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    one = one.reversed();
                }
                order = order == null ? one : order.thenComparing(one);
            }
            out.sort(order);
        }
        return out;
    }

    /** The host's query: flat rows of the selected fields ("a", "a.b", "x as y"). */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Meta m = meta(entity);
        Reader reader = new Reader();
        reader.entryPrefix = entryPrefix(m, fields, filters);
        List<Map<String, Object>> rows = select(reader, m, filters, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection();
        String[] first = splitAlias(fields.split(",")[0]);
        if (first[0].toLowerCase().startsWith("count(")) {
            DynamicObject count = new DynamicObject(entity);
            count.set(first[1], rows.size());
            result.add(count);
            return result;
        }
        for (Map<String, Object> row : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject obj = new DynamicObject(entity);
            for (String field : fields.split(",")) {
                String f = field.trim();
                if (f.isEmpty()) {
                    continue;
                }
                String[] parts = splitAlias(f);
                obj.set(parts[1], reader.value(m, row, parts[0]));
            }
            result.add(obj);
        }
        return result;
    }

    /** A selected field's path and its name in the result: "a.b", "a.b as x" or "a.b x". */
    static String[] splitAlias(String field) {
        String[] parts = field.trim().split("(?i)\\s+as\\s+|\\s+");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : parts[0]};
    }

    /** Adds a mapping line at run time, as the host's designer does for the entity of another module. */
    public static void mapping(String key, String value) {
        MAPPING.setProperty(key, value);
        METAS.clear();
    }


    /** The result names of the selected fields. */
    public static List<String> fieldNames(String fields) {
        List<String> names = new ArrayList<>();
        for (String field : fields.split(",")) {
            if (!field.trim().isEmpty()) {
                names.add(splitAlias(field)[1]);
            }
        }
        return names;
    }

    /** The host's load: whole objects, references as lazily read objects. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        Meta m = meta(entity);
        Reader reader = new Reader();
        List<DynamicObject> out = new ArrayList<>();
        // a whole object (no fields named) is loaded with its entry collections
        String named = fields != null ? fields : entryNames(entity);
        for (Map<String, Object> row : select(reader, m, filters, orderBy)) {
            DynamicObject obj = new DynamicObject(entity);
            put(m, obj, row);
            if (named != null) {
                for (String field : named.split(",")) {
                    String head = field.trim().split("[.\\s]")[0];
                    Meta em = head.isEmpty() || obj.containsProperty(head) ? null : entryMeta(m.entity, head.toLowerCase());
                    if (em != null) {
                        DynamicObjectCollection entries = new DynamicObjectCollection();
                        for (Map<String, Object> entryRow : H2Store.query("select * from " + em.table + " where fid = ? order by fentryid", row.get("fid"))) {
                            DynamicObject entry = new DynamicObject(em.entity);
                            put(em, entry, entryRow);
                            entries.add(entry);
                        }
                        obj.set(head, entries);
                        continue;
                    }
                    if (column(m, head) == null && entryHolds(m, head)) {
                        continue;
                    }
                    if (!head.isEmpty() && !obj.containsProperty(head)) {
                        obj.set(head, read(required(m, head), row));
                    }
                }
            }
            out.add(obj);
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** The entry collections of an entity, as a field list; null when it has none. */
    private static String entryNames(String entity) {
        List<String> names = new ArrayList<>();
        for (String key : MAPPING.stringPropertyNames()) {
            String prop = key.startsWith("entry." + entity + ".") ? key.substring(entity.length() + 7) : null;
            if (prop != null && !prop.contains(".")) {
                names.add(prop);
            }
        }
        return names.isEmpty() ? null : String.join(",", names);
    }

    /** Whether one of the entity's entries has the property: a field of an entry, named without its entry. */
    private static boolean entryHolds(Meta m, String head) {
        String prefix = "entry." + m.entity + ".";
        for (String key : MAPPING.stringPropertyNames()) {
            if (key.startsWith(prefix) && column(entryMeta(m.entity, key.substring(prefix.length())), head) != null) {
                return true;
            }
        }
        return false;
    }

    private static void put(Meta m, DynamicObject obj, Map<String, Object> row) {
        for (Map.Entry<String, Col> e : m.props.entrySet()) {
            if (!obj.containsProperty(e.getKey())) {
                obj.set(e.getKey(), read(e.getValue(), row));
            }
        }
    }

    private static Object read(Col c, Map<String, Object> row) {
        Object v = row.get(c.name);
        if (c.kind == Kind.REF) {
            return v == null || ((Number) v).longValue() == 0L ? null : DynamicObject.reference(c.target, v);
        }
        if (c.kind == Kind.LOCALE && v == null) {
            return new LocaleString();
        }
        return v;
    }

    /** Reads the stored values of a lazily referenced object. */
    public static void fill(DynamicObject obj) {
        Meta m = meta(obj.getEntityName());
        Map<String, Object> row = new Reader().row(obj.getEntityName(), obj.getPkValue());
        if (row != null) {
            put(m, obj, row);
        }
    }

    // ---------------------------------------------------------------- writing rows

    /** Inserts or updates by id (a new id when it is empty), writing the properties the object holds. */
    public static void save(DynamicObject obj) {
        Meta m = meta(obj.getEntityName());
        Object id = obj.getPkValue();
        if (id == null || id instanceof Number && ((Number) id).longValue() == 0L || "".equals(id)) {
            id = DB.genGlobalLongId();
            obj.set("id", id);
        }
        Map<String, Object> cols = new LinkedHashMap<>();
        Map<String, ILocaleString> locs = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if ("id".equals(e.getKey()) || e.getValue() instanceof DynamicObjectCollection) {
                continue;
            }
            Col c = required(m, e.getKey());
            if (c.kind == Kind.LOCALE) {
                Object v = e.getValue();
                locs.put(c.name, v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString()));
            } else {
                cols.put(c.name, toDb(e.getValue(), c));
            }
        }
        boolean exists = !H2Store.query("select fid from " + m.table + " where fid = ?", id).isEmpty();
        List<Object> params = new ArrayList<>(cols.values());
        if (exists) {
            if (!cols.isEmpty()) {
                params.add(id);
                H2Store.update("update " + m.table + " set " + String.join(" = ?, ", cols.keySet()) + " = ? where fid = ?", params.toArray());
            }
        } else {
            params.add(0, id);
            H2Store.update("insert into " + m.table + " (fid" + (cols.isEmpty() ? "" : ", " + String.join(", ", cols.keySet()))
                    + ") values (?" + ", ?".repeat(cols.size()) + ")", params.toArray());
        }
        saveLocales(m, id, locs);
        saveEntries(m, id, obj);
    }

    /** Writes the entry collections that have a table: the stored rows of the entry are replaced by the object's. */
    private static void saveEntries(Meta m, Object id, DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Meta em = e.getValue() instanceof DynamicObjectCollection ? entryMeta(m.entity, e.getKey().toLowerCase()) : null;
            if (em == null) {
                continue;
            }
            H2Store.update("delete from " + em.table + " where fid = ?", id);
            int seq = 0;
            for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                Object entryId = row.getPkValue();
                if (entryId == null || entryId instanceof Number && ((Number) entryId).longValue() == 0L) {
                    entryId = DB.genGlobalLongId();
                    row.set("id", entryId);
                }
                Map<String, Object> cols = new LinkedHashMap<>();
                cols.put("fentryid", entryId);
                cols.put("fid", id);
                if (em.cols.containsKey("fseq")) {
                    cols.put("fseq", seq++);
                }
                for (Map.Entry<String, Object> v : row.values().entrySet()) {
                    Col c = "id".equals(v.getKey()) ? null : column(em, v.getKey());
                    if (c != null && !cols.containsKey(c.name)) {
                        cols.put(c.name, toDb(v.getValue(), c));
                    }
                }
                H2Store.update("insert into " + em.table + " (" + String.join(", ", cols.keySet()) + ") values (?"
                        + ", ?".repeat(cols.size() - 1) + ")", cols.values().toArray());
            }
        }
    }

    private static void saveLocales(Meta m, Object id, Map<String, ILocaleString> locs) {
        Map<String, Map<String, String>> byLocale = new LinkedHashMap<>();
        locs.forEach((col, ls) -> ls.forEach((locale, text) -> byLocale.computeIfAbsent(locale, k -> new LinkedHashMap<>()).put(col, text)));
        for (Map.Entry<String, Map<String, String>> e : byLocale.entrySet()) {
            List<Object> params = new ArrayList<>();
            params.add(id);
            params.add(e.getKey());
            params.addAll(e.getValue().values());
            String cols = e.getValue().isEmpty() ? "" : ", " + String.join(", ", e.getValue().keySet());
            if (m.locCols.containsKey("fpkid")) {
                List<Map<String, Object>> old = H2Store.query("select fpkid from " + m.table + "_l where fid = ? and flocaleid = ?", id, e.getKey());
                params.add(old.isEmpty() ? DB.genGlobalLongId() : old.get(0).get("fpkid"));
                cols += ", fpkid";
            }
            H2Store.update("merge into " + m.table + "_l (fid, flocaleid" + cols + ") key (fid, flocaleid) values (?, ?"
                    + ", ?".repeat(params.size() - 2) + ")", params.toArray());
        }
    }

    private static Object toDb(Object v, Col c) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (c.kind == Kind.REF) {
            return v == null ? 0L : Long.parseLong(v.toString());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean && c.type != null && c.type.startsWith("CHARACTER")) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    /** Deletes the rows that match, with their multilingual texts; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        Meta m = meta(entity);
        int count = 0;
        for (Map<String, Object> row : select(new Reader(), m, filters, null)) {
            count += H2Store.update("delete from " + m.table + " where fid = ?", row.get("fid"));
            if (!m.locCols.isEmpty()) {
                H2Store.update("delete from " + m.table + "_l where fid = ?", row.get("fid"));
            }
        }
        return count;
    }

}
