/*
 * Stand-in for the platform's form data model, concrete here so a run can build one over a data
 * entity: header fields are properties of that DynamicObject, entry fields properties of the rows
 * of its entry collections. Values are turned into the field's kind as the platform does: an id (or
 * "" / 0) for a reference field becomes the stored record of the referenced entity (or null), a
 * "1"/"true" text a Boolean, a date text a Date. The field kinds come from the entity's metadata
 * (learnt from saved records), else from the value the field holds now.
 */
package kd.bos.entity.datamodel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.store.MemoryStore;

public class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private boolean dataChanged;
    private boolean initializing;
    private String lastNewRowEntry;

    public AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return rowOf(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        put(dataEntity, key, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        put(rowOf(key, row), key, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        lastNewRowEntry = entryKey;
        changed();
        return rows.size() - 1;
    }

    /** Adds one row per position of the setter's columns; a column shorter than the batch leaves later rows without that field. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int count = setter.getCount();
        for (int i = 0; i < count; i++) {
            DynamicObject row = getEntryEntity(entryKey).get(createNewEntryRow(entryKey));
            for (Map.Entry<String, List<Object>> column : setter.getColumns().entrySet()) {
                if (i < column.getValue().size()) {
                    put(row, column.getKey(), column.getValue().get(i));
                }
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed();
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    private void changed() {
        if (!initializing) {
            dataChanged = true;
        }
    }

    /** The row of the entry that holds the field: by metadata, then by the rows' values, then the entry last given a new row. */
    private DynamicObject rowOf(String key, int row) {
        DynamicObjectType type = dataEntity.getDataEntityType();
        if (type != null) {
            for (IDataEntityProperty prop : type.getProperties()) {
                if (prop instanceof EntryProp && ((EntryProp) prop).getItemType().getProperties().containsKey(key)) {
                    return getEntryEntity(prop.getName()).get(row);
                }
            }
        }
        for (Object value : dataEntity.getValues().values()) {
            if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).size() > row
                    && ((DynamicObjectCollection) value).get(row).getValues().containsKey(key)) {
                return ((DynamicObjectCollection) value).get(row);
            }
        }
        if (lastNewRowEntry != null) {
            return getEntryEntity(lastNewRowEntry).get(row);
        }
        throw new IllegalArgumentException("No entry of " + dataEntity + " holds field " + key);
    }

    private void put(DynamicObject target, String key, Object value) {
        DynamicObjectType type = target.getDataEntityType();
        IDataEntityProperty prop = type == null ? null : type.getProperties().get(key);
        target.set(key, convert(prop, target.getValues().get(key), value));
        changed();
    }

    private static Object convert(IDataEntityProperty prop, Object current, Object value) {
        if (value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        boolean blank = value == null || "".equals(value);
        String refEntity = null;
        if (prop instanceof BasedataProp) {
            refEntity = ((BasedataProp) prop).getBaseEntityId();
        } else if (current instanceof DynamicObject && ((DynamicObject) current).getDataEntityType() != null) {
            refEntity = ((DynamicObject) current).getDataEntityType().getName();
        }
        if (refEntity != null) {
            if (blank || "0".equals(String.valueOf(value))) {
                return null;
            }
            DynamicObject stored = MemoryStore.load(refEntity, value);
            if (stored == null) {
                stored = new DynamicObject(refEntity);
                stored.set("id", Long.valueOf(value.toString().trim()));
            }
            return stored;
        }
        Class<?> kind = prop != null ? prop.getPropertyType() : current == null ? null : current.getClass();
        if (kind == Boolean.class && value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        if (kind != null && Date.class.isAssignableFrom(kind) && value instanceof String) {
            return blank ? null : parseDate((String) value);
        }
        return value;
    }

    private static Date parseDate(String text) {
        String pattern = text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }
}
