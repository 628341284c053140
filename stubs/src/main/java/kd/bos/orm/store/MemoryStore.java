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

    /** Per thread, while a transaction is open: the prior version of each record it changed (null: absent). */
    private static final ThreadLocal<LinkedHashMap<List<Object>, DynamicObject>> JOURNAL = new ThreadLocal<>();

    private static void journal(String entityName, Object key) {
        LinkedHashMap<List<Object>, DynamicObject> journal = JOURNAL.get();
        List<Object> slot = java.util.Arrays.asList(tableName(entityName), key);
        if (journal != null && !journal.containsKey(slot)) {
            DynamicObject prior = table(entityName).get(key);
            journal.put(slot, prior == null ? null : prior.copy());
        }
    }

    /** Starts recording this thread's changes (the outermost transaction began). */
    public static synchronized void beginJournal() {
        JOURNAL.set(new LinkedHashMap<>());
    }

    /** Puts back what this thread's transaction changed; its later changes are recorded anew. */
    public static synchronized void rollbackJournal() {
        LinkedHashMap<List<Object>, DynamicObject> journal = JOURNAL.get();
        if (journal == null) {
            return;
        }
        for (Map.Entry<List<Object>, DynamicObject> change : journal.entrySet()) {
            LinkedHashMap<Object, DynamicObject> table = tables.computeIfAbsent((String) change.getKey().get(0), k -> new LinkedHashMap<>());
            if (change.getValue() == null) {
                table.remove(change.getKey().get(1));
            } else {
                table.put(change.getKey().get(1), change.getValue());
            }
        }
        journal.clear();
    }

    /** Stops recording (the outermost transaction ended). */
    public static void endJournal() {
        JOURNAL.remove();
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

    private static String tableName(String entityName) {
        return TABLE_OF.getProperty(entityName, entityName);
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entityName) {
        return tables.computeIfAbsent(tableName(entityName), k -> new LinkedHashMap<>());
    }

    /** Saves the record under its entity name; ids of 0 (record and entry rows) are assigned on the caller's object. */
    public static synchronized DynamicObject save(DynamicObject record) {
        assignIds(record);
        String entityName = record.getDataEntityType().getName();
        MainEntityType.learn(record.getDataEntityType(), record);
        journal(entityName, toKey(record.getPkValue()));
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

    /** Copies of every stored record of the entity, in saving order, references (also in entry rows) refreshed from the store. */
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
        journal(entityName, toKey(pk));
        return table(entityName).remove(toKey(pk)) != null;
    }

    /** The stored version of a referenced record, or the reference itself when it isn't stored. */
    public static synchronized DynamicObject resolve(DynamicObject reference) {
        DynamicObjectType type = reference.getDataEntityType();
        if (type == null || !tables.containsKey(tableName(type.getName()))) {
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
                ((DynamicObjectCollection) entry.getValue()).forEach(MemoryStore::refreshReferences);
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

    /** Empties the store (a run or test starts from its own seed), once the background jobs handed in so far have ended. */
    public static void clear() {
        try {
            kd.sihc.soebs.business.thread.SIHCThreadExecutor.awaitAll(30);
        } catch (InterruptedException | java.util.concurrent.TimeoutException e) {
            throw new IllegalStateException("background jobs still running", e);
        }
        reset();
    }

    private static synchronized void reset() {
        tables = new LinkedHashMap<>();
        kd.bos.entity.EntityMetadataCache.clear();
    }
}
