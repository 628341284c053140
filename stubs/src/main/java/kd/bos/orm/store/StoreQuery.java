/*
 * The stand-in host's query engine over MemoryStore (not a platform class). "Load" selections give
 * whole records reduced to the selected top-level fields; "original" selections give flat rows keyed
 * by the selected (dotted or aliased) names, a reference giving its id, one row per entry row.
 */
package kd.bos.orm.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class StoreQuery {
    /** Copies of the entity's records that meet every filter, sorted by orderBy ("f1 desc, f2"). */
    public static List<DynamicObject> find(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : MemoryStore.loadAll(entityName)) {
            if (QFilter.testAll(filters, record)) {
                found.add(record);
            }
        }
        sort(found, orderBy);
        return found;
    }

    private static void sort(List<DynamicObject> records, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = Comparator.comparing(
                    (DynamicObject record) -> QFilter.plain(QFilter.firstValueOf(record, field)), QFilter::compare);
            one = desc ? one.reversed() : one;
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        records.sort(comparator);
    }

    /** Selected field paths, each with the name it is keyed by: "a.b", "a.b c" and "a.b as c" are accepted. */
    public static Map<String, String> parseFields(String fields) {
        Map<String, String> selected = new LinkedHashMap<>();
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            return selected;
        }
        for (String part : fields.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words.length == 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : words.length == 2 ? words[1] : words[0];
            selected.put(alias, words[0]);
        }
        return selected;
    }

    /**
     * The record reduced to the selected top-level fields (and its id and number; an entry comes
     * along when a field of its rows is selected); all fields when none is selected.
     */
    public static DynamicObject project(DynamicObject record, String fields) {
        Map<String, String> selected = parseFields(fields);
        if (selected.isEmpty()) {
            return record;
        }
        Set<String> heads = new LinkedHashSet<>();
        heads.add("id");
        // the record's number comes with any selection, as callers read it unselected
        heads.add("number");
        for (String path : selected.values()) {
            String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
            heads.add(head);
            // a field of an entry's rows brings that entry along
            for (Map.Entry<String, Object> value : record.getValues().entrySet()) {
                if (value.getValue() instanceof DynamicObjectCollection && !record.getValues().containsKey(head)
                        && ((DynamicObjectCollection) value.getValue()).stream().anyMatch(row -> row.getValues().containsKey(head))) {
                    heads.add(value.getKey());
                }
            }
        }
        DynamicObject projected = new DynamicObject(record.getDataEntityType());
        for (String head : heads) {
            if (record.getValues().containsKey(head)) {
                projected.set(head, record.getValues().get(head));
            }
        }
        return projected;
    }

    /** Flat rows of one record: one per row of the first selected entry, each keyed by the selected names. */
    public static List<DynamicObject> flatten(DynamicObject record, String fields) {
        Map<String, String> selected = parseFields(fields);
        if (selected.isEmpty()) {
            for (Map.Entry<String, Object> value : record.getValues().entrySet()) {
                selected.put(value.getKey(), value.getKey());
                // a reference also gives its id under "name.id", as a flat row of all fields does
                if (value.getValue() instanceof DynamicObject) {
                    selected.put(value.getKey() + ".id", value.getKey() + ".id");
                }
            }
        }
        String entryHead = null;
        for (String path : selected.values()) {
            String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : null;
            if (head != null && record.get(head) instanceof DynamicObjectCollection) {
                entryHead = head;
                break;
            }
        }
        List<DynamicObject> entryRows = new ArrayList<>();
        if (entryHead != null) {
            entryRows.addAll(record.getDynamicObjectCollection(entryHead));
        }
        if (entryRows.isEmpty()) {
            entryRows.add(null);
        }
        List<DynamicObject> rows = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(record.getDataEntityType().getName());
        for (DynamicObject entryRow : entryRows) {
            DynamicObject row = new DynamicObject(rowType);
            for (Map.Entry<String, String> field : selected.entrySet()) {
                String path = field.getValue();
                Object value;
                if (entryHead != null && path.startsWith(entryHead + ".")) {
                    value = entryRow == null ? null : QFilter.firstValueOf(entryRow, path.substring(entryHead.length() + 1));
                } else {
                    value = QFilter.firstValueOf(record, path);
                }
                if (value instanceof DynamicObjectCollection) {
                    continue;
                }
                row.set(field.getKey(), QFilter.plain(value));
            }
            rows.add(row);
        }
        return rows;
    }
}
