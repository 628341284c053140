/*
 * Extracts per-employee detail rows for a fill task in two phases. queryMainDataId collects the
 * primary keys that pass the report filter and the employee-relation filter, ordered by empnumber,
 * and saveMainDataId stores them in batches under the fill task in soehrr_gzreport with the
 * GZPerson tag. queryData then reloads the configured fields for a given id list with the same
 * filters and order. It blanks the employment end date when the employee is hired and the date is
 * the system maximum date or a fixed literal date. getMainRowByGzDataList lets GzReportService
 * choose the main row from an employee's rows.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.extpoint.AbstractReportDetailService;
import kd.sdk.sihc.soehrr.common.model.MtDetailConfig;
import kd.sihc.soebs.business.application.external.SihcHrQueryEntityService;
import kd.sihc.soehrr.business.domain.quickfill.GzReportService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.BigTableSaver;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.reportfilter.MtDetailReportFilterService;

/**
 * 业务明细数据抽取
 *
 */
public class GZPReportDetailService extends AbstractReportDetailService {
    /**
     * One static instance is shared by every instance of this class, and each call passes this
     * service's mtDetailConfig, so the filters follow the current task.
     */
    private static final MtDetailReportFilterService REPORT_FILTER_SERVICE = new MtDetailReportFilterService();
    private static final Log LOG = LogFactory.getLog(GZPReportDetailService.class);
    /**
     * Row alias of the labor-relation hired flag; mapDataSetRows reads it as a string, and only
     * the exact text "true" counts as hired.
     */
    private static final String IS_HIRED = "hrpi_empentrel.laborrelstatus.ishired";

    public GZPReportDetailService(MtDetailConfig mtDetailConfig) {
        super(mtDetailConfig);
    }

    @Override
    public String getMainDataProperty() {
        // Detail rows are tied to their main-data record through the employee property.
        return "employee";
    }

    @Override
    public List<Long> queryMainDataId() {
        // The report filter conditions and the employee-relation mapping conditions are combined
        // into one list; this relies on the list from getQueryQFilter accepting addAll.
        DynamicObject reportFilterDO = REPORT_FILTER_SERVICE.getReportFilterDO(mtDetailConfig);
        List<QFilter> qFilterList = REPORT_FILTER_SERVICE.getQueryQFilter(reportFilterDO, mtDetailConfig);
        qFilterList.addAll(REPORT_FILTER_SERVICE.getEmpRelationMapFilter(mtDetailConfig));
        LOG.info("queryMainDataId query pkids begin");
        // Keys come back ordered by getOrderByInfo, which is empnumber, so the saved id list
        // follows employee number order.
        List<Object> allPks = SihcHrQueryEntityService.queryAllPk(mtDetailConfig.getQueryEntityType(), qFilterList.toArray(new QFilter[0]), getOrderByInfo(), null);
        LOG.info("queryMainDataId query pkids end...");
        // A null result is treated as no match, so an empty list is returned instead of throwing.
        if (allPks == null) {
            allPks = Collections.emptyList();
        }
        // Each key is turned into text and parsed, so 1024L gives 1024; a non-numeric key would
        // throw NumberFormatException.
        return allPks.stream().map(allPk -> Long.parseLong(String.valueOf(allPk))).collect(Collectors.toList());
    }

    @Override
    public void saveMainDataId(List<Long> mainDataIdList) {
        // Null or empty input only logs a warning, and nothing is saved.
        if (CollectionUtils.isEmpty(mainDataIdList)) {
            LOG.warn("ReportDetail.GZPReportDetailService.saveMainDataId param is empty");
            return;
        }
        // Ids are written in batches under the fill task id with the GZPerson tag, through a
        // helper bound to soehrr_gzreport.
        BigTableSaver.batchSaveObjs(mtDetailConfig.getFillTaskId(), "GZPerson", mainDataIdList, new HRBaseServiceHelper("soehrr_gzreport"));
    }

    @Override
    public DataSet queryData(List<Long> mainDataIdList) {
        DynamicObject reportFilterDO = REPORT_FILTER_SERVICE.getReportFilterDO(mtDetailConfig);
        // These are the same conditions as in queryMainDataId, but restricted to the given ids, so
        // only the requested employees are loaded.
        List<QFilter> qFilterList = REPORT_FILTER_SERVICE.getQueryQFilterWithId(reportFilterDO, mainDataIdList, mtDetailConfig);
        qFilterList.addAll(REPORT_FILTER_SERVICE.getEmpRelationMapFilter(mtDetailConfig));
        // Selects the configured fields joined with commas, in empnumber order to match the id
        // phase.
        DataSet dataSet = SihcHrQueryEntityService.getQueryDataSet(mtDetailConfig.getQueryEntityType(), String.join(",", getQueryConfigFields()),
                qFilterList.toArray(new QFilter[0]), getOrderByInfo(), null);
        // The end-date rewrite runs only on a non-null data set; null is passed through to the
        // caller.
        if (dataSet != null) {
            dataSet = mapDataSetRows(dataSet, dataSet.getRowMeta());
        }
        return dataSet;
    }


    @Override
    public void updateMainData(DynamicObject[] waitMakeupDataArr) {
        super.updateMainData(waitMakeupDataArr);
    }

    /**
     * Wraps the data set in a row mapping that keeps the original row meta, so column order and
     * types stay the same and only end-date values can change.
     */
    private DataSet mapDataSetRows(DataSet dataSet, RowMeta rowMeta) {
        return dataSet.map(new MapFunction() {
            private static final long serialVersionUID = 1L;
            // Read once when the map function is built, then formatted again on every row.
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
                        String isHired = row.getString(IS_HIRED);
                        if (enddate != null) {
                            String enddateStr = sdf.format(enddate);
                            // Dates are compared as day strings, so the time of day is ignored.
                            // For example, a hired flag of "true" with an end date on the system
                            // maximum day gives null, while the same date with the flag "false" or
                            // null keeps its value.
                            if (HRStringUtils.equals(isHired, "true") && (HRStringUtils.equals(enddateStr, sysMaxDateStr) || HRStringUtils.equals(enddateStr, "2199-12-30"))) {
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

    /**
     * Sort column shared by the key query and the data query.
     */
    public String getOrderByInfo() {
        return "empnumber";
    }

    @Override
    public void addServiceFieldMappingBeforeInDB(Map<String, String> serviceFieldMapping) {
        // Adds an identity mapping for boid before rows are written, so that column is carried
        // over under the same name.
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
