/*
 * Loads or creates the report filter record for a fill task and data strategy pair, and turns its
 * stored filter strings plus an export config into QFilter lists for querying position records.
 * generateOne reuses the record that matches the pair, or creates one with a fresh id, and
 * overwrites its filter strings. getQueryQFilter and getQueryQFilterWithId start from either a
 * date-validity filter or an id list. They then add the record's common filter and an optional
 * admin-org filter, and drop null entries so callers get only real conditions.
 * getEmpRelationMapFilter separately supplies date-validity conditions for the two joined relation
 * tables.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.reportfilter;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.sdk.sihc.soehrr.common.model.MtDetailConfig;
import kd.sihc.soebs.common.util.SihcFilterGridUtils;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;

/**
 * 任职明细表报数模板生成-筛选器结果 service
 */
public class MtDetailReportFilterService extends HRBaseServiceHelper {

    private static final Log LOG = LogFactory.getLog(MtDetailReportFilterService.class);

    public MtDetailReportFilterService() {
        super("soehrr_reportfilter");
    }

    /**
     * 生成任职明细表报数模板分录数据---报表筛选器结果---生成一条数据
     * @param fillTaskId 填报任务id
     * @param commonFilterStr 人员筛选字符串
     * @param queryFilterStr 任职筛选字符串
     * @param dataStrategyId 取数策略id
     * @return 人员分录----报表筛选器结果-生成单条数据
     */
    public DynamicObject generateOne(Long fillTaskId, String commonFilterStr, String queryFilterStr, Long dataStrategyId) {
        // The task id and strategy id pair identifies the record, so calling this again updates
        // the existing record rather than building a second one.
        DynamicObject dynamicObject = loadDynamicObject(new QFilter("filltaskid", "=", fillTaskId)
                .and(new QFilter("datastrategyid", "=", dataStrategyId)));
        if (dynamicObject == null) {
            // Only a newly built object gets a generated id, so an existing record keeps its id;
            // nothing is saved here, and the caller must persist the returned object.
            dynamicObject = generateEmptyDynamicObject();
            dynamicObject.set("id", ORM.create().genLongId(getEntityName()));
        }
        // These four fields are written on both paths, so a reused record always ends up with the
        // latest filter strings.
        dynamicObject.set("filltaskid", fillTaskId);
        dynamicObject.set("commonfilter_tag", commonFilterStr);
        dynamicObject.set("queryfilter_tag", queryFilterStr);
        dynamicObject.set("datastrategyid", dataStrategyId);

        return dynamicObject;
    }

    /**
     * 人员筛选字符串转成qfilter
     */
    public QFilter convertCommonFilter2QFilter(String filterEntityName, String commonFilterStr) {
        return SihcFilterGridUtils.convertStrToQFilter(filterEntityName, commonFilterStr);
    }

    /**
     * fillTaskId的任职明细表报数模板生成---报表筛选器结果分录
     * @param dataStrategyId 取数策略id
     */
    public DynamicObject queryByFillTaskId(Long fillTaskId, Long dataStrategyId) {
        return loadDynamicObject(new QFilter("filltaskid", "=", fillTaskId)
                .and(new QFilter("datastrategyid", "=", dataStrategyId)));
    }

    /**
     * 根据配置信息获取筛选模板的信息
     */
    public DynamicObject getReportFilterDO(MtDetailConfig mtDetailConfig) {
        return getReportFilterDO(mtDetailConfig.getReportFilterId());
    }

    public DynamicObject getReportFilterDO(long reportFilterId) {
        // Throws NullPointerException when no record has this id, instead of returning null to
        // callers.
        return Objects.requireNonNull(this.loadOne(reportFilterId));
    }

    /**
     * 构建人员筛选器筛选条件，同时将导出配置的基础数据范围构造为任职筛选的一部分，一起生成筛选任职的qfilter
     *
     * @return qFilter验证为true的主表记录
     */
    public List<QFilter> getQueryQFilter(DynamicObject reportFilterDO, MtDetailConfig mtDetailConfig) {
        // Fails fast on a missing filter record before any conditions are built.
        Objects.requireNonNull(reportFilterDO);
        List<QFilter> qFilterList = new ArrayList<>(10);

        // 先将最重要的任职范围筛选加进去：
        qFilterList.add(this.getMainEntityQFilter(mtDetailConfig));
        // 将筛选框筛选器集合中的筛选条件加进去
        addOtherQFilter(reportFilterDO, qFilterList, mtDetailConfig);
        // The admin-org filter can be null (root org or no expanded org ids), and nulls are
        // removed so the list holds only usable conditions.
        qFilterList.removeIf(Objects::isNull);
        return qFilterList;
    }

    /**
     * 任职主表的版本、状态及数据截止日期的有效期filter
     */
    private QFilter getMainEntityQFilter(MtDetailConfig mtDetailConfig) {
        // A record passes only when the data end time lies inside its validity span, with both
        // bounds inclusive: a span that ends exactly on the data end time still matches.
        return new QFilter("iscurrentversion", "=", "0")
                .and("isdeleted", "=", "0")
                .and("datastatus", "=", "1")
                .and("bsed", "<=", mtDetailConfig.getDataEndTime())
                .and("bsled", ">=", mtDetailConfig.getDataEndTime());
    }

    /**
     * 除日期外的其他filter
     *
     * @param reportFilterDO 筛选器结果
     * @param qFilterList 追加条件的列表
     * @param mtDetailConfig 导出配置
     */
    public void addOtherQFilter(DynamicObject reportFilterDO, List<QFilter> qFilterList, MtDetailConfig mtDetailConfig) {
        // 从筛选器结果实体中拿到通用筛选的string：
        String commonFilterStr = reportFilterDO.getString("commonfilter_tag");

        // string 转 qFilter
        QFilter commonFilter = convertCommonFilter2QFilter(mtDetailConfig.getQueryEntityName(), commonFilterStr);
        // Only a non-null converted filter is added, so an empty or unconvertible common filter
        // adds no condition.
        if (commonFilter != null) {
            qFilterList.add(commonFilter);
        }

        // 行政组织
        qFilterList.add(this.getAdminOrgQFilter(mtDetailConfig));
    }

    /**
     * 查询启用了当前基础数据的解决方案，将方案中的行政组织作为筛选条件传给人员选择器
     */
    private QFilter getAdminOrgQFilter(MtDetailConfig mtDetailConfig) {
        // 如果导数的行政组织是顶层组织，则不追加任何条件
        long rootOrgId = OrgServiceUtil.getAdminRootOrgId();
        // Exporting for the root admin org means no org restriction; the null is later removed by
        // the caller's removeIf.
        if (rootOrgId == mtDetailConfig.getAdminOrgId()) {
            return null;
        }

        // 非顶层组织：去解决方案中扩充
        List<Long> adminOrgIdList = new FillTaskQueryService().queryHaschSolutionIds(mtDetailConfig.getAdminOrgId(), mtDetailConfig.getFillTaskId());

        // An empty expansion also yields no org restriction, rather than a filter that would match
        // nothing.
        if (CollectionUtils.isEmpty(adminOrgIdList)) {
            return null;
        }

        LOG.info("getAdminOrg size:{}, result:{}", adminOrgIdList.size(), adminOrgIdList);
        // Restricts on the admin org of the joined position-organization relation, using every id
        // returned by the expansion.
        return new QFilter("hrpi_empposorgrel.adminorg", "in", adminOrgIdList);
    }

    /**
     * 构建任职的qfilter
     */
    public List<QFilter> getQueryQFilterWithId(DynamicObject reportFilterDO, List<Long> idList, MtDetailConfig mtDetailConfig) {
        Objects.requireNonNull(reportFilterDO);
        List<QFilter> qFilterList = new ArrayList<>(10);

        // 先将最重要的id筛选加进去：
        qFilterList.add(new QFilter("id", "in", idList));
        this.addOtherQFilter(reportFilterDO, qFilterList, mtDetailConfig);
        qFilterList.removeIf(Objects::isNull);
        return qFilterList;
    }

    /**
     * 构建任职关系及雇佣关系在数据截止日期有效的qfilter
     */
    public List<QFilter> getEmpRelationMapFilter(MtDetailConfig mtDetailConfig) {
        Date queryDate = mtDetailConfig.getDataEndTime();
        // The result holds three entries: separate start and end bounds for the position relation,
        // and one combined start/end filter for the employment relation, all inclusive of the data
        // end time.
        List<QFilter> relTimeFilters = Lists.newArrayList(new QFilter("hrpi_empposorgrel.startdate", "<=", queryDate));
        relTimeFilters.add(new QFilter("hrpi_empposorgrel.enddate", ">=", queryDate));

        QFilter empentrelFilter = new QFilter("hrpi_empentrel.startdate", "<=", queryDate)
                .and(new QFilter("hrpi_empentrel.enddate", ">=", queryDate));
        relTimeFilters.add(empentrelFilter);
        return relTimeFilters;
    }


}
