/*
 * Extracts per-employee detail rows into the fast-fill list named by the config. queryMainDataId
 * collects employee primary keys that pass the report filter and the employee-relation filter, in
 * empnumber order. saveMainDataId stores them in batches under the fill task with the GZXCPerson
 * tag through the fast-fill service. queryData reloads the configured fields for a given id list
 * with the same filters and order. It then blanks the employment end date whenever that date is
 * the system maximum date or a fixed literal date, with no hire-status check.
 * getMainRowByGzDataList lets GzReportService choose the main row.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.service;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.extpoint.AbstractReportDetailService;
import kd.sdk.sihc.soehrr.common.model.MtDetailConfig;
import kd.sihc.soebs.business.application.external.SihcHrQueryEntityService;
import kd.sihc.soehrr.business.domain.quickfill.FastFillReportService;
import kd.sihc.soehrr.business.domain.quickfill.GzReportService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.BigTableSaver;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.reportfilter.MtDetailReportFilterService;

/**
 * 业务明细数据抽取
 *
 */
public class GZXPReportDetailService extends AbstractReportDetailService {
    private static final MtDetailReportFilterService REPORT_FILTER_SERVICE = new MtDetailReportFilterService();
    /**
     * Bound to the list name from the config, and used as the target of the batch save.
     */
    private final FastFillReportService fastFillReportService;

    public GZXPReportDetailService(MtDetailConfig mtDetailConfig) {
        super(mtDetailConfig);
        fastFillReportService = new FastFillReportService(mtDetailConfig.getGzListName());
    }

    @Override
    public String getMainDataProperty() {
        // Detail rows are tied to their main-data record through the employee property.
        return "employee";
    }

    @Override
    public void updateMainData(DynamicObject[] waitMakeupDataArr) {
        super.updateMainData(waitMakeupDataArr);
    }

    @Override
    public List<Long> queryMainDataId() {
        // The report filter conditions and the employee-relation mapping conditions are combined;
        // this relies on the list from getQueryQFilter accepting addAll.
        DynamicObject reportFilterDO = REPORT_FILTER_SERVICE.getReportFilterDO(mtDetailConfig);
        List<QFilter> qFilterList = REPORT_FILTER_SERVICE.getQueryQFilter(reportFilterDO, mtDetailConfig);
        qFilterList.addAll(REPORT_FILTER_SERVICE.getEmpRelationMapFilter(mtDetailConfig));
        // Keys come back ordered by empnumber, so the saved id list follows employee number order.
        List<Object> allPks = SihcHrQueryEntityService.queryAllPk(mtDetailConfig.getQueryEntityType(), qFilterList.toArray(new QFilter[0]), this.getOrderByInfo(), null);
        // A null result is treated as no match, so an empty list is returned.
        if (allPks == null) {
            allPks = Collections.emptyList();
        }
        // Each key is turned into text and parsed, so 1024L gives 1024; a non-numeric key would
        // throw NumberFormatException.
        return allPks.stream().map(allPk -> Long.parseLong(String.valueOf(allPk))).collect(Collectors.toList());
    }

    /**
     * Sort column shared by the key query and the data query.
     */
    public String getOrderByInfo() {
        return "empnumber";
    }

    @Override
    public void saveMainDataId(List<Long> mainDataIdList) {
        // Nothing is saved for null or empty input.
        if (CollectionUtils.isEmpty(mainDataIdList)) {
            return;
        }
        // Ids are written in batches under the fill task id with the GZXCPerson tag into the
        // config's fast-fill list.
        BigTableSaver.batchSaveObjs(mtDetailConfig.getFillTaskId(), "GZXCPerson",
                mainDataIdList, fastFillReportService);
    }

    @Override
    public DataSet queryData(List<Long> mainDataIdList) {
        DynamicObject reportFilterDO = REPORT_FILTER_SERVICE.getReportFilterDO(mtDetailConfig);
        // These are the same conditions as in queryMainDataId, but restricted to the given ids.
        List<QFilter> qFilterList = REPORT_FILTER_SERVICE.getQueryQFilterWithId(reportFilterDO, mainDataIdList, mtDetailConfig);
        qFilterList.addAll(REPORT_FILTER_SERVICE.getEmpRelationMapFilter(mtDetailConfig));
        DataSet dataSet = SihcHrQueryEntityService.getQueryDataSet(mtDetailConfig.getQueryEntityType(), String.join(",", getQueryConfigFields()),
                qFilterList.toArray(new QFilter[0]), this.getOrderByInfo(), null);
        // The end-date rewrite runs only on a non-null data set; null is passed through.
        if (dataSet != null) {
            dataSet = mapDataSetRows(dataSet, dataSet.getRowMeta());
        }
        return dataSet;
    }

    /**
     * Wraps the data set in a row mapping that keeps the original row meta, so only end-date
     * values can change.
     */
    private DataSet mapDataSetRows(DataSet dataSet, RowMeta rowMeta) {
        return dataSet.map(new MapFunction() {
            private static final long serialVersionUID = 1L;
            // Read once when the map function is built, then formatted on every row.
            private Date sysMaxDate = HRDateTimeUtils.getSysMaxDate();

            @Override
            public Object[] map(Row row) {
                Field[] fields = rowMeta.getFields();
                Object[] objects = new Object[fields.length];
                // A new formatter is made for each row call, so no formatter instance is shared
                // between calls.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String sysMaxDateStr = sdf.format(this.sysMaxDate);
                // Columns are copied by position, which relies on row positions matching
                // rowMeta.getFields().
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    if ("hrpi_empentrel.enddate".equals(field.getAlias())) {
                        Date enddate = row.getDate("hrpi_empentrel.enddate");
                        if (enddate != null) {
                            String enddateStr = sdf.format(enddate);
                            // Dates are compared as day strings, so the time of day is ignored.
                            // For example, an end date on the system maximum day becomes null
                            // whatever the hired flag says, while any other day is kept.
                            if (HRStringUtils.equals(enddateStr, sysMaxDateStr) || HRStringUtils.equals(enddateStr, "2199-12-30")) {
                                enddate = null;
                            }
                        }
                        // A null end date stays null.
                        objects[i] = enddate;
                    } else {
                        objects[i] = row.get(i);
                    }
                }
                return objects;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }

    @Override
    public void addServiceFieldMappingBeforeInDB(Map<String, String> serviceFieldMapping) {
        // Adds an identity mapping for boid before rows are written, so that column keeps its
        // name.
        serviceFieldMapping.put("boid", "boid");
    }

    @Override
    public Row getMainRowByGzDataList(List<Row> gzDataList) {
        // A new GzReportService is made on each call to choose the main row from one employee's
        // rows.
        GzReportService reportService = new GzReportService();
        return reportService.getMainDataByEmpList(gzDataList);
    }
}
