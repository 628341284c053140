/*
 * Stand-in for the sibling module's filter-grid helper: turns a filter grid's saved text
 * (FilterCondition JSON) into a QFilter on the entity; empty text, or a condition without rows,
 * gives null (no condition).
 */
package kd.sihc.soebs.common.util;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;

public class SihcFilterGridUtils {
    public static QFilter convertStrToQFilter(String entityNumber, String filterText) {
        if (StringUtils.isBlank(filterText)) {
            return null;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterText, FilterCondition.class);
        return PermCommonUtil.getQFilterFromFilterCondition(EntityMetadataCache.getDataEntityType(entityNumber), condition);
    }
}
