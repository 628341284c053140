/*
 * Static lookups on soehrr_reportclassify records, which carry quick-fill settings: a
 * datastrategys list, an issysgetdata flag and a parent classify. Loads filter by id, optionally
 * adding status "C" and an enable condition. isQuickFillDataSource combines the audited lookup
 * with the flag and the strategy list. getFieldsMapping turns a data strategy's fieldsmapping rows
 * into a lookup map. getDatavali reads one system parameter. All state is the single shared
 * helper.
 */
package kd.sihc.soehrr.business.queryservice;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sihc.soehrr.business.external.SystemParamExternalService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class QuickFillConfigQueryService {

    private static final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_reportclassify");

    public static DynamicObject getQuickFillConfigByReportClass(long id){
        return hrBaseServiceHelper.loadDynamicObject(new QFilter("id", "=", id));
    }
    public static DynamicObject getAuditQuickFillConfigByReportClass(long id){
        // The status "C" variant, which getAuditReportClassDataStrategys and isQuickFillDataSource
        // rely on.
        return hrBaseServiceHelper.loadDynamicObject(new QFilter("id", "=", id).and(new QFilter("status", "=", "C")));
    }

    public static List<Long> getAuditReportClassDataStrategys(Long id){
        DynamicObject auditQuickFillConfigByReportClass = getAuditQuickFillConfigByReportClass(id);
        if (Objects.isNull(auditQuickFillConfigByReportClass)) {
            return Collections.emptyList();
        }
        // Maps each datastrategys row to the id of its base data, keeping row order.
        return auditQuickFillConfigByReportClass.getDynamicObjectCollection("datastrategys").stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
    }

    public static List<Long> getReportClassDataStrategys(Long id){
        DynamicObject dynamicObject = hrBaseServiceHelper.loadDynamicObject(new QFilter("id", "=", id));
        // A missing record yields an immutable empty list.
        if (Objects.isNull(dynamicObject)) {
            return Collections.emptyList();
        }
        return dynamicObject.getDynamicObjectCollection("datastrategys").stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
    }

    public static DynamicObject getAuditEnableQuickFillConfigByReportClass(long id){
        // Adds the enable condition supplied by HrrQfilterUtils on top of the status filter.
        return hrBaseServiceHelper.loadDynamicObject(new QFilter("id", "=", id).and(new QFilter("status", "=", "C")).and(HrrQfilterUtils.enable()));
    }

    /**
     * Returns true only when a status "C" record exists, issysgetdata is true and datastrategys
     * has at least one row. Example: the flag is true but there are no strategies, so the result
     * is false.
     */
    public static Boolean isQuickFillDataSource(long rptTplClassifyId){
        DynamicObject fillConfig = QuickFillConfigQueryService.getAuditQuickFillConfigByReportClass(rptTplClassifyId);
        if (HRObjectUtils.isEmpty(fillConfig)) {
            return false;
        }
        if (!fillConfig.getBoolean("issysgetdata")) {
            return false;
        }
        DynamicObjectCollection dynamicObjectCollection = fillConfig.getDynamicObjectCollection("datastrategys");
        return CollectionUtils.isNotEmpty(dynamicObjectCollection);
    }


    public static Map<String, String> getFieldsMapping(DynamicObject dataStrategyDO) {
        DynamicObjectCollection fieldsmapping = dataStrategyDO.getDynamicObjectCollection("fieldsmapping");
        // 字段映射，key: 查询结果字段名，value报表模版字段名
        Map<String, String> result = Maps.newHashMapWithExpectedSize(fieldsmapping.size());
        for (DynamicObject map : fieldsmapping) {
            // If two rows share a queryfieldnumber, the later row overwrites the earlier one.
            result.put(map.getString("queryfieldnumber"), map.getString("reportfield.number"));
        }
        return result;
    }
    public static boolean getDatavali() {
        // A new service is created on each call, and only the Boolean half of the pair is used.
        Pair<Boolean, String> datavaliParm = new SystemParamExternalService().getDatavaliParm();
        return datavaliParm.getLeft();
    }


    /**
     * 返回上级分类编码为 number 的填报分类名称（加引号并以顿号连接），不存在时返回空串
     */
    public static String isExistParentReportClassifyByNumber(String number) {
        // Loads only the name of each classify whose parent has the given number.
        DynamicObject[] names = hrBaseServiceHelper.load("name",new QFilter("parentreportclassify.number","=",number).toArray());
        if (HRArrayUtils.isNotEmpty(names))  {
            // Example: children named A and B give “A”、“B”.
            List<String> collect = Arrays.stream(names).map(n -> "“" + n.getString("name") + "”").collect(Collectors.toList());
            return String.join("、", collect);
        }
        return "";
    }
}
