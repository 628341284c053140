/*
 * The stand-in host's one in-memory store: records per entity name, shared by every data helper.
 * Saving assigns ids where the id is 0 and keeps a copy; loading hands out copies, so a change counts
 * only once it is saved. Not a platform class: the stand-in's own storage.
 */
package kd.bos.orm.store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;

public class MemoryStore {
    private static Map<String, LinkedHashMap<Object, DynamicObject>> tables = new LinkedHashMap<>();

    private MemoryStore() {
    }

    /** Entities kept in another entity's table, from the module's soehrr-entity-tables.properties. */
    private static final java.util.Properties TABLE_OF = new java.util.Properties();

    static {
        try (java.io.InputStream in = MemoryStore.class.getClassLoader().getResourceAsStream("soehrr-entity-tables.properties")) {
            if (in != null) {
                TABLE_OF.load(in);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entityName) {
        return tables.computeIfAbsent(TABLE_OF.getProperty(entityName, entityName), k -> new LinkedHashMap<>());
    }

    /** Saves the record under its entity name; ids of 0 (record and entry rows) are assigned on the caller's object. */
    public static synchronized DynamicObject save(DynamicObject record) {
        assignIds(record);
        String entityName = record.getDataEntityType().getName();
        MainEntityType.learn(record.getDataEntityType(), record);
        table(entityName).put(toKey(record.getPkValue()), record.copy());
        return record;
    }

    private static void assignIds(DynamicObject record) {
        Object id = record.getValues().get("id");
        if (id == null || id instanceof Number && ((Number) id).longValue() == 0L || "0".equals(String.valueOf(id))) {
            record.set("id", ID.genLongId());
        } else if (!(id instanceof Long) && toKey(id) instanceof Long) {
            record.set("id", toKey(id));
        }
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    /** Copies of every stored record of the entity, in saving order, references refreshed from the store. */
    public static synchronized List<DynamicObject> loadAll(String entityName) {
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject record : table(entityName).values()) {
            copies.add(refreshReferences(record.copy()));
        }
        return copies;
    }

    public static synchronized DynamicObject load(String entityName, Object pk) {
        DynamicObject record = table(entityName).get(toKey(pk));
        return record == null ? null : refreshReferences(record.copy());
    }

    public static synchronized boolean remove(String entityName, Object pk) {
        return table(entityName).remove(toKey(pk)) != null;
    }

    /** The stored version of a referenced record, or the reference itself when it isn't stored. */
    public static synchronized DynamicObject resolve(DynamicObject reference) {
        DynamicObjectType type = reference.getDataEntityType();
        if (type == null || !tables.containsKey(TABLE_OF.getProperty(type.getName(), type.getName()))) {
            return reference;
        }
        DynamicObject stored = table(type.getName()).get(toKey(reference.getPkValue()));
        return stored == null ? reference : stored;
    }

    private static DynamicObject refreshReferences(DynamicObject record) {
        for (Map.Entry<String, Object> entry : record.getValues().entrySet()) {
            if (entry.getValue() instanceof DynamicObject) {
                DynamicObject stored = resolve((DynamicObject) entry.getValue());
                if (stored != entry.getValue()) {
                    entry.setValue(stored.copy());
                }
            } else if (entry.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) entry.getValue()) {
                    for (Map.Entry<String, Object> cell : row.getValues().entrySet()) {
                        if (cell.getValue() instanceof DynamicObject) {
                            DynamicObject stored = resolve((DynamicObject) cell.getValue());
                            if (stored != cell.getValue()) {
                                cell.setValue(stored.copy());
                            }
                        }
                    }
                }
            }
        }
        return record;
    }

    /** Numeric ids (numbers or digit strings) are kept as Long; other text ids (entity numbers, item ids) as text. */
    private static Object toKey(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = String.valueOf(pk).trim();
        return text.matches("-?\\d{1,18}") ? (Object) Long.parseLong(text) : text;
    }

    /** A deep copy of every table, for a transaction to roll back to. */
    public static synchronized Map<String, LinkedHashMap<Object, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> table : tables.entrySet()) {
            LinkedHashMap<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> row : table.getValue().entrySet()) {
                rows.put(row.getKey(), row.getValue().copy());
            }
            copy.put(table.getKey(), rows);
        }
        return copy;
    }

    public static synchronized void restore(Map<String, LinkedHashMap<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /** Empties the store (a run or test starts from its own seed). */
    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
        kd.bos.entity.EntityMetadataCache.clear();
    }
}
