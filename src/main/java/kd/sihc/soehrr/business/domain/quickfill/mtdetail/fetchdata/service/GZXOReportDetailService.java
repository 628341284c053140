/*
 * Extracts data per fill unit, where each main record is the administrative organization from the
 * task config rather than an employee. queryMainDataId and queryData both filter the query entity
 * by the report filter's common filter plus an id equal to the configured admin org, with no
 * ordering. saveMainDataId writes one new fast-fill record per returned id. Each record points at
 * the configured fill unit and fill task and has business status A. getMainRowByGzDataList takes
 * the first row as the main row.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.sdk.sihc.soehrr.business.extpoint.AbstractReportDetailService;
import kd.sdk.sihc.soehrr.common.model.MtDetailConfig;
import kd.sihc.soebs.business.application.external.SihcHrQueryEntityService;
import kd.sihc.soehrr.business.domain.quickfill.FastFillReportService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.reportfilter.MtDetailReportFilterService;

/**
 * 按填报单位抽取业务数据
 *
 */
public class GZXOReportDetailService extends AbstractReportDetailService {
    private static final MtDetailReportFilterService REPORT_FILTER_SERVICE = new MtDetailReportFilterService();
    /**
     * Bound to the list name from the config, and used both to build empty records and to save
     * them.
     */
    private final FastFillReportService fastFillReportService;

    public GZXOReportDetailService(MtDetailConfig mtDetailConfig) {
        super(mtDetailConfig);
        fastFillReportService = new FastFillReportService(mtDetailConfig.getGzListName());
    }

    @Override
    public String getMainDataProperty() {
        // Rows are keyed by the fill unit's id.
        return "fillunit.id";
    }

    @Override
    public List<Long> queryMainDataId() {
        DynamicObject reportFilterDO = REPORT_FILTER_SERVICE.getReportFilterDO(mtDetailConfig);
        List<QFilter> qFilterList = getOrgQueryQFilter(reportFilterDO);
        // An empty order string means no ordering is requested.
        List<Object> allPks = SihcHrQueryEntityService.queryAllPk(mtDetailConfig.getQueryEntityType(),
                qFilterList.toArray(new QFilter[0]), "", null);
        // A null result means no match, and an empty list is returned.
        if (allPks == null) {
            allPks = Collections.emptyList();
        }
        return allPks.stream().map(allPk -> Long.parseLong(String.valueOf(allPk))).collect(Collectors.toList());
    }

    private List<QFilter> getOrgQueryQFilter(DynamicObject reportFilterDO) {
        // Throws NullPointerException at once when no report filter record is found for the
        // config.
        Objects.requireNonNull(reportFilterDO);
        List<QFilter> qFilterList = new ArrayList<>(10);
        // The common filter text is converted against the query entity name, and a null result
        // adds no condition.
        String commonFilter = reportFilterDO.getString("commonfilter_tag");
        QFilter commonQFilter = REPORT_FILTER_SERVICE.convertCommonFilter2QFilter(mtDetailConfig.getQueryEntityName(), commonFilter);
        if (commonQFilter != null) {
            qFilterList.add(commonQFilter);
        }
        // Every query is limited to the configured admin org id.
        qFilterList.add(new QFilter("id", "=", mtDetailConfig.getAdminOrgId()));
        // Drops any null entries before the list is turned into an array.
        qFilterList.removeIf(Objects::isNull);
        return qFilterList;
    }

    @Override
    public void saveMainDataId(List<Long> mainDataIdList) {
        // Nothing is saved for null or empty input.
        if (CollectionUtils.isEmpty(mainDataIdList)) {
            return;
        }
        // Builds one record per id, each set to the config's fill unit, fill task and business
        // status A, then saves them all in one call.
        DynamicObject[] dynamicObjects = mainDataIdList.stream().map(id -> {
            DynamicObject object = fastFillReportService.generateEmptyDynamicObject();
            object.set("fillunit", mtDetailConfig.getAdminOrgId());
            object.set("filltask", mtDetailConfig.getFillTaskId());
            object.set("fillbusinessstatus", "A");
            return object;
        }).toArray(DynamicObject[]::new);
        fastFillReportService.save(dynamicObjects);
    }

    @Override
    public DataSet queryData(List<Long> mainDataIdList) {
        DynamicObject reportFilterDO = REPORT_FILTER_SERVICE.getReportFilterDO(mtDetailConfig);
        List<QFilter> qFilterList = getOrgQueryQFilter(reportFilterDO);
        // Loads the configured fields for the org filter, unordered.
        return SihcHrQueryEntityService.getQueryDataSet(mtDetailConfig.getQueryEntityType(), String.join(",", getQueryConfigFields()),
                qFilterList.toArray(new QFilter[0]), "", null);
    }

    @Override
    public Row getMainRowByGzDataList(List<Row> gzDataList) {
        // Null or empty input gives null; otherwise the first row is the main row.
        if (HRCollUtil.isEmpty(gzDataList)) {
            return null;
        }
        return gzDataList.get(0);
    }
}
