/*
 * Stand-in for the platform's main entity type: the properties are learnt from the records saved
 * for the entity (a DynamicObject value makes a basedata property of that object's entity, a
 * collection an entry, a Boolean a boolean property, anything else a simple property of its class).
 */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        String name = getName();
        return name.contains("_") ? name.substring(0, name.indexOf('_')) : name;
    }

    /** Learns the properties of a saved record (and of its entry rows). */
    public static void learn(DynamicObjectType type, DynamicObject record) {
        for (Map.Entry<String, Object> entry : record.getValues().entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if (type.getProperties().containsKey(name) || value == null || name.contains(".")) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectType itemType = rows.getDynamicObjectType() == null ? new DynamicObjectType(name) : rows.getDynamicObjectType();
                if (!rows.isEmpty() && rows.get(0).getDataEntityType() instanceof MainEntityType) {
                    type.getProperties().add(new MulBasedataProp(name, rows.get(0).getDataEntityType()));
                    continue;
                }
                type.getProperties().add(new EntryProp(name, itemType));
                for (DynamicObject row : rows) {
                    learn(itemType, row);
                }
            } else if (value instanceof DynamicObject) {
                DynamicObjectType refType = ((DynamicObject) value).getDataEntityType();
                type.getProperties().add(new BasedataProp(name, refType == null ? name : refType.getName()));
            } else if (value instanceof Boolean) {
                type.getProperties().add(new BooleanProp(name));
            } else {
                type.getProperties().add(new DynamicProperty(name, value.getClass()));
            }
        }
    }
}
