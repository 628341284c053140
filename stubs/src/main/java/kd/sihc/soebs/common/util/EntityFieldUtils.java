/* Stand-in for the sibling module's EntityFieldUtils: the names of all properties of an entity (from the metadata stand-in), comma separated, for a load's select list. */
package kd.sihc.soebs.common.util;

import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class EntityFieldUtils {
    public static String getAllProperties(String entityNumber) {
        StringJoiner names = new StringJoiner(",");
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            names.add(property.getName());
        }
        return names.toString();
    }
}
