/*
 * Copies the columns of a query DataSet onto compensation data objects, pairing each object with
 * the rows whose "id" column equals the object's main-data property. dataSet2DynamicObj groups the
 * rows by that id and keeps only the first object for each main-data value. It picks one row per
 * kept object, letting the extension service choose when several match, and hands that row to
 * setDataProp. setDataProp writes every mapped column onto the object, converted to the target
 * property's type. Only objects that received a row are returned.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.extpoint.AbstractReportDetailService;

/**
 * @Description 转换器
 */
public class GzReportDataSet2DynamicObjectHelper {

    private static final Log LOG = LogFactory.getLog(GzReportDataSet2DynamicObjectHelper.class);

    /**
     * 转换Dataset为动态对象集合
     *
     * @param dataSet           dataSet
     * @param objects           objects
     * @param fieldsMapping     fieldsMapping
     * @param reportDetailService    reportDetailService
     */
    public List<DynamicObject> dataSet2DynamicObj(DataSet dataSet, DynamicObject[] objects,
                                                  Map<String, String> fieldsMapping,
                                                  AbstractReportDetailService reportDetailService) {
        // 复制dataset后再迭代
        dataSet = dataSet.copy();
        // The value of this property on each object is the key looked up against the "id" column
        // of the rows.
        String mainDataProp = reportDetailService.getMainDataProperty();
        // 添加字段映射
        reportDetailService.addServiceFieldMappingBeforeInDB(fieldsMapping);
        List<DynamicObject> objs = Lists.newArrayListWithCapacity(10);
        // Runs after the mapping hook above, so the caller's fieldsMapping may already have been
        // changed even when an empty list is returned here.
        if (HRArrayUtils.isEmpty(objects)) {
            LOG.info("dataSet2DynamicObj objects is null");
            dataSet.close();
            return Collections.emptyList();
        }
        // 校验参数合理性
        if (HRStringUtils.isEmpty(mainDataProp) ||
                (!(objects[0].get(mainDataProp) instanceof Long) &&
                        (!(objects[0].get(mainDataProp) instanceof String)))) {
            // Only the first object is checked. Its main-data value must be a Long or a String,
            // because every object's value is later read with getLong and used as a Long key.
            dataSet.close();
            throw new IllegalArgumentException("mainDataProp");
        }

        // setDataProp ignores mapping entries whose source column is not in this list.
        List<String> dataSetFields = Arrays.stream(dataSet.getRowMeta().getFields())
                .map(Field::getName)
                .collect(Collectors.toList());

        // Keyed by each kept object's own id, not by its main-data value. The value is null when
        // no row matched.
        Map<Long, List<Row>> gzDataIdMapRows = Maps.newHashMapWithExpectedSize(objects.length);
        // Holds the main-data values already claimed. A second object with the same value is
        // neither filled nor returned.
        Set<Object> bizIdMemo = Sets.newLinkedHashSetWithExpectedSize(objects.length);
        // 去重后的薪酬动态对象: 主数据只能对应一条薪酬数据
        List<DynamicObject> updGzDataList = Lists.newArrayListWithExpectedSize(objects.length);

        Map<Long, List<Row>> rowDict = Maps.newHashMapWithExpectedSize(objects.length);
        // Reading the rows consumes the copy made above, so the caller's DataSet stays unread.
        // Example: rows with id 5, 5 and 7 give {5: [r1, r2], 7: [r3]}.
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            List<Row> rows = rowDict.getOrDefault(next.getLong("id"), Lists.newArrayListWithExpectedSize(10));
            rows.add(next);
            rowDict.put(next.getLong("id"), rows);
        }
        dataSet.close();

        for (DynamicObject gzData : objects) {
            Object gzDataBizId = gzData.get(mainDataProp);
            if (bizIdMemo.contains(gzDataBizId)) {
                LOG.info("dataSet2DynamicObj gzDataBizId is has id = {}", gzDataBizId);
            } else {
                bizIdMemo.add(gzDataBizId);
                updGzDataList.add(gzData);
                long gzDataBizLongId = gzData.getLong(mainDataProp);
                // This is null when no row carries the main-data value, and the second loop then
                // skips the object.
                List<Row> rows = rowDict.get(gzDataBizLongId);
                long gzDataId = gzData.getLong("id");
                gzDataIdMapRows.put(gzDataId, rows);
            }
        }

        for (DynamicObject updGzData : updGzDataList) {
            List<Row> rows = gzDataIdMapRows.get(updGzData.getLong("id"));
            // Objects without rows keep their current values and are left out of the result.
            if (HRCollUtil.isEmpty(rows)) {
                continue;
            }
            // 判断是否是多条记录
            if (rows.size() == 1) {
                setDataProp(updGzData, fieldsMapping, dataSetFields, rows.get(0));
            } else {
                // 多条数据, 由扩展服务选出主记录
                Row targetRow = reportDetailService.getMainRowByGzDataList(rows);
                setDataProp(updGzData, fieldsMapping, dataSetFields, targetRow);
            }
            objs.add(updGzData);
        }
        return objs;
    }


    /**
     * Each mapping entry maps a DataSet column to an object property. Entries with an empty side,
     * or whose column is not in the DataSet, are skipped. An empty column value never overwrites
     * the property.
     */
    private void setDataProp(DynamicObject obj, Map<String, String> fieldsMapping,
                             List<String> dataSetFields, Row next) {
        if (next == null) {
            LOG.info("setDataProp next is null");
            return;
        }
        DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
        for (Map.Entry<String, String> entry : fieldsMapping.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!HRStringUtils.isEmpty(key) && !HRStringUtils.isEmpty(value)) {
                try {
                    if (dataSetFields.contains(key)) {
                        // A dotted target such as employee.name is written to its base property
                        // employee instead. If another entry already maps a column straight onto
                        // employee, this entry is dropped.
                        if (value.contains(".")) {
                            String[] fieldSplit = value.split("\\.");
                            String baseDataPropKey = fieldSplit[0];
                            // 如果存在baseDataPropKey映射,那么这里略过
                            if (fieldsMapping.containsValue(baseDataPropKey)) {
                                continue;
                            } else {
                                value = baseDataPropKey;
                            }
                        }
                        // Any failure while looking up the property or converting the value
                        // reaches the catch below and aborts the whole conversion.
                        Class<?> propertyType = properties.get(value).getPropertyType();
                        if (propertyType == DynamicObject.class) {
                            // For a base-data property, a column ending in .name is read through
                            // its .id column instead: org.name (8 characters) becomes org.id.
                            // employee.name is the one key read as it stands. The length check
                            // keeps the substring in range.
                            if (key.length() >= 5 && key.endsWith(".name")) {
                                String baseKey = key.substring(0, key.length() - 5);
                                if (!"employee".equals(baseKey)) {
                                    key = baseKey + ".id";
                                }
                            }
                            Object dynamicObj = next.get(key);
                            if (HRObjectUtils.isEmpty(dynamicObj)) {
                                continue;
                            }
                            obj.set(value, dynamicObj);
                        } else {
                            Object o = next.get(key);
                            if (HRObjectUtils.isEmpty(o)) {
                                continue;
                            }
                            if (propertyType == String.class) {
                                obj.set(value, next.getString(key));
                            } else if (propertyType == Long.class) {
                                obj.set(value, next.getLong(key));
                            } else if (propertyType == Integer.class) {
                                obj.set(value, next.getInteger(key));
                            } else if (propertyType == Date.class) {
                                obj.set(value, next.getDate(key));
                            } else if (propertyType == OrmLocaleValue.class) {
                                // Locale properties are set only when the column already holds
                                // that locale type, and then with its getLocaleValue result. Any
                                // other value leaves the property unset.
                                if (o instanceof OrmLocaleValue) {
                                    obj.set(value, ((OrmLocaleValue) o).getLocaleValue());
                                }
                            } else if (propertyType == LocaleString.class) {
                                if (o instanceof LocaleString) {
                                    obj.set(value, ((LocaleString) o).getLocaleValue());
                                }
                            } else if (propertyType == Boolean.class) {
                                obj.set(value, next.getBoolean(key));
                            } else if (propertyType == Double.class) {
                                obj.set(value, next.getDouble(key));
                            } else if (propertyType == BigDecimal.class) {
                                obj.set(value, next.getBigDecimal(key));
                            } else {
                                obj.set(value, next.get(key));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Logs and rethrows with the mapping entry named, so one bad entry stops the
                    // conversion of all remaining objects.
                    LOG.error("GzReportDataSet2DynamicObjectHelper error key:{}, value:{}", key, value, e);
                    throw new RuntimeException("GzReportDataSet2DynamicObjectHelper error ,key:" + key + ", value:" + value, e);
                }
            }
        }
    }

}
