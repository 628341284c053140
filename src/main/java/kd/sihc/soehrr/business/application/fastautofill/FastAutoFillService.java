/*
 * Turns a rapid-access request into report values by building a CalculateInfo, running it through
 * CalculateService and handing the result to ReportQueryParserService. Callers can get the whole
 * grid, one cell, reverse-check data ids, or just the combined filter. The two initCalculateInfo
 * overloads do the shared setup. They join the report filters with a filltask filter, parse the
 * row and column conditions, and return those conditions in a Triple next to the CalculateInfo so
 * parseReportData can lay out the DataSet. In reverse mode the filter uses the fill tasks that
 * FillTaskLinkTableHelper.lastStageQuotedFillTask returns instead of the given ids. The service is
 * a lazily created singleton with no mutable state.
 */
package kd.sihc.soehrr.business.application.fastautofill;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;
import kd.sihc.soehrr.business.calculate.service.CalculateService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskLinkTableHelper;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;
import kd.sihc.soehrr.common.entity.fastaotufill.RowConditionDto;
import kd.sihc.soehrr.common.utils.MetaTools;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 快速查询成员类
 *
 */
public class FastAutoFillService {

    /**
     * Only fastFillQueryData writes to this log; the other methods let exceptions propagate.
     */
    private static final Log LOG = LogFactory.getLog(FastAutoFillService.class);

    /**
     * 快速取数之查询值列表
     *
     * @param rptInfoByFillTask 报表模板主要信息
     * @param fillTaskId        填报Id
     * @param rapidAccessDto    快速查询数据传输类
     * @return 结果
     */
    public List<List<String>> fastFillQueryData(RptInfoByFillTask rptInfoByFillTask, Long fillTaskId,
                                                RapidAccessDto rapidAccessDto) {
        // Null row and column numbers plus isReverse false give the full grid, filtered on exactly
        // this fill task id.
        Triple<CalculateInfo, List<RowConditionDto>, List<ColConditionDto>> listTriple =
                this.initCalculateInfo(fillTaskId, rapidAccessDto,null,null,false);

        // Any exception from calculation or parsing is logged and turned into a null return, so
        // callers must check for null rather than catch.
        try {
            CalculateService calculateService = new CalculateService(listTriple.getLeft());
            DataSet calculate = calculateService.calculate();
            return ReportQueryParserService.ins()
                    .parseReportData(rptInfoByFillTask, rapidAccessDto, listTriple.getMiddle(), listTriple.getRight(),
                            calculate, listTriple.getLeft());

        } catch (Exception exp) {
            FastAutoFillService.LOG.error("fastFillQueryData calculate error: ", exp);
            return null;
        }
    }

    /**
     * 单个单元格取数
     *
     * @param rapidAccessDto    取数条件
     * @param rptInfoByFillTask 报表模板主要信息
     * @param fillTaskId        填报Id
     * @param rownNum           行号
     * @param colNum            列号
     * @return 结果
     */
    public String fastFillCellQueryData(RapidAccessDto rapidAccessDto, RptInfoByFillTask rptInfoByFillTask,
                                        Long fillTaskId, int[] rownNum, int[] colNum) {
        // isReverse is true here, so the filter uses the quoted fill tasks of fillTaskId rather
        // than fillTaskId itself.
        Triple<CalculateInfo, List<RowConditionDto>, List<ColConditionDto>> listTriple =
                this.initCalculateInfo(fillTaskId, rapidAccessDto,rownNum,colNum,true);

        CalculateService calculateService = new CalculateService(listTriple.getLeft());
        DataSet calculate = calculateService.calculate();
        List<List<String>> lists =
                ReportQueryParserService.ins().parseReportData(rptInfoByFillTask, rapidAccessDto, listTriple.getMiddle(),
                        listTriple.getRight(), calculate, listTriple.getLeft());
        // The fill area's first two ':'-separated parts are the grid's starting row and column,
        // used to turn sheet coordinates into list indexes. For example, fillArea "3:2" with
        // rownNum {5} and colNum {4} reads lists.get(2).get(2).
        String[] fillArea = rptInfoByFillTask.getFillArea().split(":");

        // A value is returned only for exactly one row and one column; any other selection gives
        // an empty string, even though the calculation has already run.
        if (rownNum.length == 1 && colNum.length == 1) {
            return lists.get(rownNum[0] - Integer.parseInt(fillArea[0]))
                    .get(colNum[0] - Integer.parseInt(fillArea[1]));
        } else {
            return "";
        }
    }

    /**
     * Builds the same reverse-mode CalculateInfo as the cell query but asks CalculateService for
     * ids instead of a DataSet; the parsed conditions in the Triple are discarded.
     */
    public List<Long> getReverseCheckDataIds(Long fillTaskId, RapidAccessDto rapidAccessDto, int[] rownNum, int[] colNum) {
        CalculateInfo calculateInfo = initCalculateInfo(fillTaskId, rapidAccessDto,rownNum,colNum,true).getLeft();
        CalculateService calculateService = new CalculateService(calculateInfo);
        return calculateService.getReverseCheckDataIds();
    }

    /**
     * Steps: report filters, then the fill task filter, then row and column conditions, then
     * CalculateInfo. The conditions are returned as well so callers need not parse them again.
     */
    private Triple<CalculateInfo, List<RowConditionDto>, List<ColConditionDto>> initCalculateInfo(Long fillTaskId, RapidAccessDto rapidAccessDto, int[] rownNum, int[] colNum,boolean isReverse) {
        // 组装查询条件
        QFilter reportFilters = ReportQueryParserService.ins().getReportFilters(rapidAccessDto);

        QFilter fillTaskFilter;
        if(!isReverse){
            fillTaskFilter = new QFilter("filltask", "=", fillTaskId);
        }else {
            // fillTaskId is unboxed here, so a null id throws NullPointerException in reverse
            // mode.
            List<Long> quotedFillTaskIds = FillTaskLinkTableHelper.lastStageQuotedFillTask(fillTaskId.longValue());
            fillTaskFilter = new QFilter("filltask", "in", quotedFillTaskIds);
        }
        // getReportFilters may give null when the request has no report-level conditions; the fill
        // task filter then stands alone, otherwise it is ANDed on.
        if (null == reportFilters) {
            reportFilters = fillTaskFilter;
        } else {
            reportFilters.and(fillTaskFilter);
        }

        // 解析行条件
        List<RowConditionDto> rowConditions =
                ReportQueryParserService.ins().parseRowConditions(rapidAccessDto, rownNum);

        // 解析列条件
        List<ColConditionDto> colConditions =
                ReportQueryParserService.ins().parseColConditions(rapidAccessDto, colNum);

        // 计算
        CalculateInfo calculateInfo = new CalculateInfo();
        calculateInfo.setCollectTypeEnum(rapidAccessDto.getCollectTypeEnum());
        calculateInfo.setRptTypeEnum(rapidAccessDto.getRptTypeEnum());
        // The data source is what goes into the page number, and it is also the key used for the
        // detail order fields below.
        calculateInfo.setPageNumber(rapidAccessDto.getDataSource());
        calculateInfo.setQueryFilter(reportFilters);
        calculateInfo.setColList(colConditions);
        calculateInfo.setRowList(rowConditions);

        // 明细表的话，设置排序字段
        if (rapidAccessDto.getRptTypeEnum().equals(RptTypeEnum.DETAIL)) {
            String[] orderArray = MetaTools.getOrderByFieldsMap(rapidAccessDto.getDataSource());
            calculateInfo.setOrderBy(orderArray);
        }
        return Triple.of(calculateInfo, rowConditions, colConditions);
    }

    /**
     * List overload of the single-id reverse check; it dispatches to the List initCalculateInfo in
     * reverse mode.
     */
    public List<Long> getReverseCheckDataIds(List<Long> fillTaskIds, RapidAccessDto rapidAccessDto, int[] rownNum, int[] colNum) {
        CalculateInfo calculateInfo = initCalculateInfo(fillTaskIds, rapidAccessDto,rownNum,colNum,true).getLeft();
        CalculateService calculateService = new CalculateService(calculateInfo);
        return calculateService.getReverseCheckDataIds();
    }

    /**
     * Returns the filter alone, without running a calculation. It always uses the quoted fill
     * tasks of the given ids and adds at most one row and one column condition.
     */
    public QFilter getReverseCheckDataFilters(List<Long> fillTaskIds, RapidAccessDto rapidAccessDto, int[] rownNum, int[] colNum) {
        QFilter reportFilters = ReportQueryParserService.ins().getReportFilters(rapidAccessDto);

        List<Long> quotedFillTaskIds = FillTaskLinkTableHelper.lastStageQuotedFillTask(fillTaskIds);
        QFilter fillTaskFilter = new QFilter("filltask", "in", quotedFillTaskIds).and("fillbusinessstatus", "=", "B");

        if (null == reportFilters) {
            reportFilters = fillTaskFilter;
        } else {
            reportFilters.and(fillTaskFilter);
        }

        // 解析行条件
        List<RowConditionDto> rowConditions =
                ReportQueryParserService.ins().parseRowConditions(rapidAccessDto, rownNum);

        // 解析列条件
        List<ColConditionDto> colConditions =
                ReportQueryParserService.ins().parseColConditions(rapidAccessDto, colNum);
        // Only the first row condition and first column condition are applied, and only when they
        // carry a qFilter; empty or null lists add nothing.
        if(!CollectionUtils.isEmpty(rowConditions) && rowConditions.get(0).getqFilter() != null) {
            reportFilters.and(rowConditions.get(0).getqFilter());
        }
        if(!CollectionUtils.isEmpty(colConditions) && colConditions.get(0).getqFilter() != null) {
            reportFilters.and(colConditions.get(0).getqFilter());
        }
        return reportFilters;
    }

    /**
     * Same steps as the single-id version, except that the non-reverse filter matches any of
     * fillTaskIds with "in".
     */
    private Triple<CalculateInfo, List<RowConditionDto>, List<ColConditionDto>> initCalculateInfo(List<Long> fillTaskIds, RapidAccessDto rapidAccessDto, int[] rownNum, int[] colNum, boolean isReverse) {
        // 组装查询条件
        QFilter reportFilters = ReportQueryParserService.ins().getReportFilters(rapidAccessDto);
        QFilter fillTaskFilter;
        if(!isReverse){
            fillTaskFilter = new QFilter("filltask", "in", fillTaskIds);
        }else {
            // The quoted ids are looked up for the whole list at once, not per id.
            List<Long> quotedFillTaskIds = FillTaskLinkTableHelper.lastStageQuotedFillTask(fillTaskIds);
            fillTaskFilter = new QFilter("filltask", "in", quotedFillTaskIds);
        }
        if (null == reportFilters) {
            reportFilters = fillTaskFilter;
        } else {
            reportFilters.and(fillTaskFilter);
        }

        // 解析行条件
        List<RowConditionDto> rowConditions =
                ReportQueryParserService.ins().parseRowConditions(rapidAccessDto, rownNum);

        // 解析列条件
        List<ColConditionDto> colConditions =
                ReportQueryParserService.ins().parseColConditions(rapidAccessDto, colNum);

        // 计算
        CalculateInfo calculateInfo = new CalculateInfo();
        calculateInfo.setCollectTypeEnum(rapidAccessDto.getCollectTypeEnum());
        calculateInfo.setRptTypeEnum(rapidAccessDto.getRptTypeEnum());
        calculateInfo.setPageNumber(rapidAccessDto.getDataSource());
        calculateInfo.setQueryFilter(reportFilters);
        calculateInfo.setColList(colConditions);
        calculateInfo.setRowList(rowConditions);

        // 明细表的话，设置排序字段
        if (rapidAccessDto.getRptTypeEnum().equals(RptTypeEnum.DETAIL)) {
            String[] orderArray = MetaTools.getOrderByFieldsMap(rapidAccessDto.getDataSource());
            calculateInfo.setOrderBy(orderArray);
        }
        return Triple.of(calculateInfo, rowConditions, colConditions);
    }

    /**
     * Holder idiom: the JVM creates INSTANCE when Instance is first loaded, which happens on the
     * first ins() call, and class initialisation makes this thread-safe without locking.
     */
    private static class Instance {
        private static final FastAutoFillService INSTANCE = new FastAutoFillService();

        private Instance() {

        }

    }

    /**
     * Private so that ins() is the only way to obtain the service.
     */
    private FastAutoFillService() {
    }

    /**
     * 单例
     *
     * @return FastAutoFillService
     */
    public static FastAutoFillService ins() {
        return Instance.INSTANCE;
    }


}
