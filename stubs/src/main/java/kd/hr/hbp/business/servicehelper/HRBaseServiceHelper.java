/*
 * Stand-in for the HR platform's entity helper bound to one entity name, over the in-memory store:
 * query/load give records holding the selected fields, queryOriginal* flat rows keyed by the
 * selected names, queryDataSet a DataSet of such rows; save assigns ids and stores copies.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MemoryStore;
import kd.bos.orm.store.StoreQuery;

public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        record.set("id", 0L);
        return record;
    }

    private static QFilter[] idFilter(Object pk) {
        return new QFilter[]{new QFilter("id", "=", pk)};
    }

    private DynamicObject[] select(String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = StoreQuery.find(entityName, filters, orderBy);
        DynamicObject[] result = new DynamicObject[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = StoreQuery.project(found.get(i), fields);
        }
        return result;
    }

    private static DynamicObject first(DynamicObject[] records) {
        return records.length == 0 ? null : records[0];
    }

    public DynamicObject[] query(QFilter[] filters) {
        return select(null, filters, null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return select(fields, filters, null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return select(fields, filters, orderBy);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] all = select(fields, filters, orderBy);
        return top >= 0 && all.length > top ? Arrays.copyOf(all, top) : all;
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return first(select(fields, filters, null));
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return first(select(fields, new QFilter[]{filter}, null));
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return first(select(fields, idFilter(pk), null));
    }

    public DynamicObject queryOne(Object pk) {
        return first(select(null, idFilter(pk), null));
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName), null);
        for (DynamicObject record : StoreQuery.find(entityName, filters, orderBy)) {
            rows.addAll(StoreQuery.flatten(record, fields));
        }
        return rows;
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(fields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(QFilter[] filters) {
        return queryOriginalOne(null, filters);
    }

    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, fields, filters, null);
    }

    /** The flat rows of queryOriginalCollection as a DataSet, columns named by the selected names. */
    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters, String orderBy) {
        Map<String, String> selected = StoreQuery.parseFields(fields);
        DynamicObjectCollection rows = queryOriginalCollection(fields, filters, orderBy);
        List<String> names = new ArrayList<>(selected.keySet());
        Field[] columns = new Field[names.size()];
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(names.get(i));
            }
            data.add(values);
        }
        for (int i = 0; i < columns.length; i++) {
            DataType type = DataType.AnyType;
            for (Object[] values : data) {
                if (values[i] != null) {
                    type = DataType.of(values[i]);
                    break;
                }
            }
            columns[i] = new Field(names.get(i), type);
        }
        return new DataSet(new RowMeta(columns), data);
    }

    public DynamicObject[] load(QFilter[] filters) {
        return select(null, filters, null);
    }

    public DynamicObject[] load(String fields, QFilter[] filters) {
        return select(fields, filters, null);
    }

    public DynamicObject[] load(String fields, QFilter[] filters, String orderBy) {
        return select(fields, filters, orderBy);
    }

    public DynamicObject[] load(String fields, QFilter[] filters, String orderBy, int top) {
        return query(fields, filters, orderBy, top);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return select(null, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return select(null, new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))}, null);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return first(select(null, new QFilter[]{filter}, null));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(select(null, filters, null));
    }

    public DynamicObject loadSingle(Object pk) {
        return MemoryStore.load(entityName, pk);
    }

    public DynamicObject loadOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject loadOne(String fields, QFilter[] filters) {
        return first(select(fields, filters, null));
    }

    public DynamicObject loadOne(String fields, QFilter filter) {
        return first(select(fields, new QFilter[]{filter}, null));
    }

    public DynamicObject loadOne(String fields, Object pk) {
        return first(select(fields, idFilter(pk), null));
    }

    public Object[] save(DynamicObject[] records) {
        Object[] pks = new Object[records.length];
        for (int i = 0; i < records.length; i++) {
            pks[i] = MemoryStore.save(merged(records[i])).getPkValue();
            records[i].set("id", pks[i]);
        }
        return pks;
    }

    public Object[] save(DynamicObjectCollection records) {
        return save(records.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject record) {
        return save(new DynamicObject[]{record})[0];
    }

    /** A record that holds only some fields (from a query) keeps the stored values of the others. */
    private DynamicObject merged(DynamicObject record) {
        DynamicObject stored = record.getPkValue() instanceof Number && ((Number) record.getPkValue()).longValue() != 0L
                ? MemoryStore.load(entityName, record.getPkValue()) : null;
        if (stored == null) {
            return record;
        }
        stored.getValues().putAll(record.getValues());
        return stored;
    }

    public Object[] update(DynamicObject[] records) {
        return save(records);
    }

    public void updateDatas(DynamicObject[] records) {
        save(records);
    }

    public void updateOne(DynamicObject record) {
        saveOne(record);
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            MemoryStore.remove(entityName, pk);
        }
    }

    public int deleteByFilter(QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : StoreQuery.find(entityName, filters, null)) {
            count += MemoryStore.remove(entityName, record.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public boolean isExists(QFilter[] filters) {
        return !StoreQuery.find(entityName, filters, null).isEmpty();
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(Object pk) {
        return MemoryStore.load(entityName, pk) != null;
    }

    public int count(String algoKey, QFilter[] filters) {
        return StoreQuery.find(entityName, filters, null).size();
    }
}
