/*
 * Metadata helpers for quick-fill data sources. getOrderByFieldsMap gives the order in which the
 * rows of a detail data source are listed: by employee number, else by number, when the entity
 * has such a field, and always by id last so the order is stable.
 */
package kd.sihc.soehrr.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;

public final class MetaTools {

    /** Fields that give a detail list its natural order, most specific first. */
    private static final String[] ORDER_FIELDS = {"empnumber", "number"};

    private MetaTools() {
    }

    /** Order-by items ("field asc") for the rows of the data source entity. */
    public static String[] getOrderByFieldsMap(String entityNumber) {
        List<String> orders = new ArrayList<>(2);
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityNumber).getProperties();
        for (String field : ORDER_FIELDS) {
            if (properties.containsKey(field)) {
                orders.add(field + " asc");
                break;
            }
        }
        orders.add("id asc");
        return orders.toArray(new String[0]);
    }
}
