/*
 * Stand-in for the platform's permission utility: turns a saved FilterCondition into a QFilter.
 * Each row becomes "fieldName compareType value"; a basedata field of the entity is compared by
 * its id ("field.id"). Each row after the first joins the rows before it by its logic ("or", else
 * and). A condition without rows restricts nothing, which is answered with null (no filter).
 */
package kd.bos.permission.cache.util;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public class PermCommonUtil {

    public static QFilter getQFilterFromFilterCondition(MainEntityType entityType, FilterCondition condition) {
        QFilter result = null;
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName();
            if (entityType.getProperties().get(field) instanceof BasedataProp) {
                field = field + ".id";
            }
            QFilter rowFilter = new QFilter(field, row.getCompareType(), row.getValue());
            if (result == null) {
                result = rowFilter;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                result.or(rowFilter);
            } else {
                result.and(rowFilter);
            }
        }
        return result;
    }
}
