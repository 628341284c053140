/*
 * Reads report template data through shared HR base service helpers bound to soehrr_rpttpl,
 * soehrr_rpttplarea and soehrr_belongperiod. Each method builds a QFilter from the caller's ids,
 * numbers or flags. It returns either the loaded DynamicObject arrays or a map keyed by template
 * number. The helpers are static and shared by every instance, and no method keeps state between
 * calls, so the calls can be made in any order.
 */
package kd.sihc.soehrr.business.queryservice;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sihc.soehrr.common.gzxc.DataValiConstant;

/**
 * @program: kd.sihc.soehrr.business.queryservice
 * @description: 报表模板查询服务
 */

public class RptTplQueryService {
    private static final Log LOGGER = LogFactory.getLog(RptTplQueryService.class);
    private static final HRBaseServiceHelper rptArea = new HRBaseServiceHelper("soehrr_rpttplarea");
    private static final HRBaseServiceHelper soehrrRpttpl = new HRBaseServiceHelper("soehrr_rpttpl");
    /**
     * Field list used only by queryRptTplByClasses; it includes entryentity columns, so each
     * template comes back with its entry rows filled.
     */
    private static final String rptTplFields = "id,name,number,reportclassify,periodtype,collecttype,entryentity.json_tag,"
                                               + "entryentity.isnowedit,entryentity.isnewversion,entryentity.auditdatetime";
    private static final HRBaseServiceHelper soehrrBelongperiod= new HRBaseServiceHelper("soehrr_belongperiod");

    /**
     * 根据报表模板id集合，查询报表模板
     *
     * @param rptIds 报表模板id集合
     */
    public DynamicObject[] queryRptTpl(List<Long> rptIds) {
        // One object per id that matches a template; ids with no template are simply absent from
        // the array.
        return soehrrRpttpl.load("id,periodtype,belongperiod,isnewversion,enable,status,json_tag,number,name,entryentity,reportclassify",
            new QFilter("id", "in", rptIds).toArray());
    }

    /**
     * 根据报表分类id，查询报表模板
     *
     * @param classId 报表分类id
     * @param orgId 组织Id
     */
    public DynamicObject[] queryRptTplByClass(Long classId, Long orgId) {
        // Scopes the result to the soehrr_rpttpl base data that the platform makes available to
        // orgId.
        QFilter baseDataFilter =
                BaseDataServiceHelper.getBaseDataFilter("soehrr_rpttpl", orgId);
        // All conditions must hold: the given class, published, enable "1" and within the org
        // scope.
        return soehrrRpttpl.load("id,periodtype,modifytime,isnewversion,rpttype", new QFilter("reportclassify", "=", classId).and(HrrQfilterUtils.isPublish())
                .and("enable", "=", "1")
                .and(baseDataFilter)
                .toArray());
    }

    /**
     * 根据分类和引入的期间查询报表
     */
    public DynamicObject[] queryRptTplByClassPeriod(Long classId, Long periodTypeId, Long orgId, boolean isLarge) {
        QFilter baseDataFilter =
            BaseDataServiceHelper.getBaseDataFilter("soehrr_rpttpl", orgId);
        // A null or 0 period type returns an empty array without querying, so callers get an empty
        // result rather than null.
        if (null == periodTypeId || 0L == periodTypeId) {
            return new DynamicObject[]{};
        }
        // Same conditions as queryRptTplByClass, plus an exact period type and status "C".
        QFilter periodTypeQF = new QFilter("reportclassify", "=", classId).and(HrrQfilterUtils.isPublish())
                .and("enable", "=", "1")
                .and(baseDataFilter)
                .and("periodtype", "=", periodTypeId)
                .and("status","=","C");
        // When isLarge is false, templates of any rpttype are returned.
        if(isLarge) {
            periodTypeQF.and("rpttype", "=", "1");
        }
        return soehrrRpttpl.load("id,periodtype,modifytime,isnewversion,rpttype", periodTypeQF.toArray());
    }

    /**
     * 根据报表分类集合，查询报表实体
     *
     * @param classIds 报表分类id集合
     */
    public DynamicObject[] queryRptTplByClasses(List<Long> classIds) {
        // Unlike the other class queries, this one applies no enable, publish or org condition.
        return soehrrRpttpl.load(rptTplFields, new QFilter("reportclassify", "in", classIds).toArray());
    }

    /**
     * 获取报表单元格
     *
     * @param repTplIds 报表模板Id
     * @param areaTypes 单元格类型,为空则查询所有的类型
     */
    public DynamicObject[] queryRptTplArea(List<Long> repTplIds, List<String> areaTypes) {
        // 批量获取报表模板单元格
        QFilter filter = new QFilter("repentryid", "in", repTplIds);
        // 过滤单元格类型
        if (!HRObjectUtils.isEmpty(areaTypes)) {
            // A null or empty areaTypes skips this condition, so areas of every type for the given
            // templates are returned.
            filter.and(new QFilter("areatype", "in", areaTypes));
        }
        return rptArea.load("id,reportconfid,repentryid,areapoint,areatype,analyseobject,srcareapoint",
            new QFilter[] {filter});
    }

    /**
     * The id is matched against periodtype, not against the belong period's own id.
     */
    public DynamicObject queryBelongPeriod(Long id){
        return soehrrBelongperiod.loadOne("id,name,periodtype",new QFilter("periodtype","=",id));
    }

    /**
     * 根据number查询name
     *
     * @param numbers 报表numbers
     */
    public Map<String, String> queryNameByNumber(List<String> numbers) {
        DynamicObject[] dynamicObjects =
            soehrrRpttpl.queryOriginalArray("number,name", new QFilter("number", "in", numbers).toArray());
        // The expected size only presizes the map, which grows as rows are added; if two rows
        // share a number, the later row's name wins; no rows gives an empty map, never null.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(1);
        if (!HRArrayUtils.isEmpty(dynamicObjects)) {
            for (DynamicObject object : dynamicObjects) {
                map.put(object.getString("number"), object.getString("name"));
            }
        }
        return map;
    }

    /**
     * 根据number查询name,过滤不符合导入数据的模板
     *
     * @param numbers 报表numbers
     */
    public Map<String, String> queryImportDataNameByNumber(List<String> numbers) {
        // Keeps rows with rpttype "1", or with rpttype "0" and collecttype "0"; for example, a
        // number with rpttype "0" and collecttype "1" is left out of the map.
        DynamicObject[] dynamicObjects = soehrrRpttpl.queryOriginalArray("number,name",
            new QFilter("number", "in", numbers).and(new QFilter("rpttype", "=", "1").or(
                new QFilter("rpttype", "=", "0").and("collecttype", "=", "0"))).toArray());
        Map<String, String> map = Maps.newHashMapWithExpectedSize(1);
        if (!HRArrayUtils.isEmpty(dynamicObjects)) {
            for (DynamicObject object : dynamicObjects) {
                map.put(object.getString("number"), object.getString("name"));
            }
        }
        return map;
    }

    /**
     * 根据number查询报表类型
     *
     * @param numbers 报表numbers
     */
    public Map<String, String> queryImportDataTypeByNumber(List<String> numbers) {
        DynamicObject[] dynamicObjects =
            soehrrRpttpl.queryOriginalArray("number,name,rpttype", new QFilter("number", "in", numbers).toArray());
        Map<String, String> map = Maps.newHashMapWithExpectedSize(1);
        if (!HRArrayUtils.isEmpty(dynamicObjects)) {
            for (DynamicObject object : dynamicObjects) {
                // The map value here is the rpttype string, not the name.
                map.put(object.getString("number"), object.getString("rpttype"));
            }
        }
        return map;
    }

    public String queryXcIncomeRptTpl() {
        // Loads by the primary key held in DataValiConstant.incomeTplId; the next line turns a
        // missing record into "" so callers never receive null.
        DynamicObject dynamicObject = soehrrRpttpl.loadOne("number", DataValiConstant.incomeTplId);
        return HRObjectUtils.isEmpty(dynamicObject) ? "" : dynamicObject.getString("number");
    }
}
