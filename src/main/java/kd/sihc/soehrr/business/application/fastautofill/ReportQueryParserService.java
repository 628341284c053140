/*
 * Turns a fast-autofill request into query filters and then into a grid of cell strings for a
 * report sheet. The getReportFilters, parseRowConditions and parseColConditions methods read JSON
 * FilterCondition text against the data source's entity type to build QFilters, keeping only the
 * rows or columns in the current selection. Column field ids are resolved to field numbers through
 * soehrr_reportfield records. The parseReportData method then walks a DataSet: statistics reports
 * place values by each cell's position in the template's row dims and col indexes, while detail
 * reports append one list per dataset row, offset by the fill area's start column. Values pass
 * through the data source's format extension when one is registered, otherwise through
 * String.valueOf, and one shared instance comes from ins().
 */
package kd.sihc.soehrr.business.application.fastautofill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.extpoint.IAutoFillFormatDataService;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.model.autogetnum.ColIndex;
import kd.sdk.sihc.soehrr.common.model.autogetnum.RowDim;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;
import kd.sihc.soehrr.common.entity.fastaotufill.RowConditionDto;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

/**
 * @Description 解析数据
 **/
public class ReportQueryParserService {

    private static final Log LOG = LogFactory.getLog(ReportQueryParserService.class);

    /**
     * Query helper over the soehrr_reportfield entity, used here only to map field ids to their
     * number values.
     */
    private static final HRBaseServiceHelper REPORTFIELD_SERVICE_HELPER =
        new HRBaseServiceHelper("soehrr_reportfield");

    /**
     * @Description 取上一步的数据筛选条件
     **/
    public QFilter getReportFilters(RapidAccessDto rapidAccessDto) {
        // Both texts are needed because the filter JSON is read against the entity type named by
        // the data source; a null return tells the caller there is no usable filter.
        if (StringUtils.isEmpty(rapidAccessDto.getFilterText()) || StringUtils.isEmpty(rapidAccessDto.getDataSource())) {
            LOG.error("getReportFilters rapidAccessDto filterText or dataSource is empty");
            return null;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(rapidAccessDto.getFilterText(), FilterCondition.class);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(rapidAccessDto.getDataSource());
        return PermCommonUtil.getQFilterFromFilterCondition(entityType, filterCondition);
    }

    /**
     * Builds one RowConditionDto per row dim whose condition is not empty, carrying the template
     * number, the sheet row and a QFilter. A null or empty rowNums keeps every such row; otherwise
     * only rows equal to one of its entries are kept, e.g. rowNums {3,5} with dims on rows 3, 4
     * and 5 keeps rows 3 and 5.
     */
    public List<RowConditionDto> parseRowConditions(RapidAccessDto rapidAccessDto, int[] rowNums) {
        // Any missing data source, row dims or template number gives null rather than an empty
        // list.
        if (StringUtils.isEmpty(rapidAccessDto.getDataSource()) || CollectionUtils.isEmpty(rapidAccessDto.getRowDims())
            || StringUtils.isEmpty(rapidAccessDto.getRptTplNumber())) {
            LOG.error("getReportFilters dataSource or rowDims or sheetNumber is empty");
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(rapidAccessDto.getDataSource());
        return rapidAccessDto.getRowDims().stream()
            .filter(rowDim -> !isEmptyWithCondition(rowDim.getRowCondition()))
            //选区存在则过滤掉不属于选区的行
            .filter(rowDim -> ArrayUtils.isEmpty(rowNums) || Arrays.stream(rowNums).anyMatch(row -> row == rowDim.getRow()))
            .map(rowDim -> {
                RowConditionDto rowConditionDto = new RowConditionDto();
                rowConditionDto.setSheetNumber(rapidAccessDto.getRptTplNumber());
                rowConditionDto.setRow(rowDim.getRow());
                FilterCondition filterCondition = SerializationUtils.fromJsonString(rowDim.getRowCondition(), FilterCondition.class);
                QFilter qFilterFromFilterCondition = PermCommonUtil
                    .getQFilterFromFilterCondition(entityType, filterCondition);
                rowConditionDto.setqFilter(qFilterFromFilterCondition);
                return rowConditionDto;
            })
            .collect(Collectors.toList());
    }

    /**
     * 分析流程：1.找出有条件表达式（非空）的列 2.转化为QFilter
     * @param rapidAccessDto 快速填报参数
     * @param colNums 选区的列索引
     * @return List<ColConditionDto>
     */
    public List<ColConditionDto> parseColConditions(RapidAccessDto rapidAccessDto, int[] colNums) {
        // Returns null when the report type, the col indexes or the template number is empty.
        if (StringUtils.isEmpty(rapidAccessDto.getRptTypeEnum().getType()) || CollectionUtils.isEmpty(rapidAccessDto.getColIndexs())
            || StringUtils.isEmpty(rapidAccessDto.getRptTplNumber())) {
            LOG.error("getReportFilter rapidAccessDto RptType or rowDims or sheetNumber is empty");
            return null;
        }

        // Type "0" builds a QFilter from each column condition and needs the data source; every
        // other type goes to parseDetailColConditions, which reads no conditions.
        if ("0".equals(rapidAccessDto.getRptTypeEnum().getType())) {

            if (StringUtils.isEmpty(rapidAccessDto.getDataSource())) {
                LOG.error("getReportFilters rapidAccessDto sum type dataSource is empty");
                return null;
            }

            MainEntityType entityType = EntityMetadataCache.getDataEntityType(rapidAccessDto.getDataSource());

            // 先提取所有需要查询的字段id
            List<Long> fieldIds = rapidAccessDto.getColIndexs().stream()
                .map(ColIndex::getColValue)
                .filter(colValue -> colValue != 0L)
                .collect(Collectors.toList());

            // 批量查询字段名称
            QFilter idFilter = new QFilter("id", "in", fieldIds);
            // Ids of 0 were dropped above, so columns with no field never reach the query; the
            // sort order does not matter because the result is turned into a map.
            DynamicObject[] fieldNumbers =
                REPORTFIELD_SERVICE_HELPER.query("id,number", new QFilter[] {idFilter}, "sort asc");

            // 转换为Map<字段id, 字段名>方便快速查询
            Map<Long, String> numberMap = Arrays.stream(fieldNumbers)
                .collect(Collectors.toMap(
                    fieldNumber -> fieldNumber.getLong("id"),
                    fieldNumber -> fieldNumber.getString("number")
                ));

            // A column is kept only when its condition is not empty and, if colNums is given, it
            // lies in the selection.
            return rapidAccessDto.getColIndexs().stream()
                .filter(colIndex -> !isEmptyWithCondition(colIndex.getColCondition()))
                .filter(colIndex -> ArrayUtils.isEmpty(colNums) || Arrays.stream(colNums).anyMatch(row -> row == colIndex.getCol()))
                .map(colIndex -> {
                    ColConditionDto colConditionDto = new ColConditionDto();
                    colConditionDto.setSheetNumber(rapidAccessDto.getRptTplNumber());
                    colConditionDto.setCol(colIndex.getCol());
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(colIndex.getColCondition(), FilterCondition.class);
                    QFilter qFilterFromFilterCondition = PermCommonUtil
                        .getQFilterFromFilterCondition(entityType, filterCondition);
                    colConditionDto.setqFilter(qFilterFromFilterCondition);
                    colConditionDto.setCalType(colIndex.getCalType());
                    // The field number is null when the column's id is 0 or no record was found,
                    // since an empty query result just gives an empty map on this path.
                    colConditionDto.setColValue(numberMap.get(colIndex.getColValue()));
                    return colConditionDto;
                })
                .collect(Collectors.toList());

        } else {
            return parseDetailColConditions(rapidAccessDto, colNums);
        }
    }

    /**
     * Detail columns carry no filter: every column with a non-zero field id inside the selection
     * becomes a DTO holding the sheet number, column and field number. Unlike the summary path,
     * this returns null when no field record is found at all.
     */
    public List<ColConditionDto> parseDetailColConditions(RapidAccessDto rapidAccessDto, int[] colNums) {
        // 先提取所有需要查询的字段id
        List<Long> fieldIds = rapidAccessDto.getColIndexs().stream()
            .map(ColIndex::getColValue)
            .filter(colValue -> colValue != 0L)
            .collect(Collectors.toList());

        // 批量查询字段名称
        QFilter idFilter = new QFilter("id", "in", fieldIds);
        DynamicObject[] fieldNumbers =
            REPORTFIELD_SERVICE_HELPER.query("id,number", new QFilter[] {idFilter}, "sort asc");
        // No matching field records means no column can be labelled, so the caller gets null.
        if (ArrayUtils.isEmpty(fieldNumbers)) {
            LOG.error("getReportFilters fieldNames is empty");
            return null;
        }
        // 转换为Map<字段id, 字段名>方便快速查询
        Map<Long, String> numberMap = Arrays.stream(fieldNumbers)
            .collect(Collectors.toMap(
                fieldNumber -> fieldNumber.getLong("id"),
                fieldNumber -> fieldNumber.getString("number")
            ));


        // Columns are picked by having a field id, not by having a condition.
        return rapidAccessDto.getColIndexs().stream()
            .filter(colIndex -> colIndex.getColValue() != 0L)
            .filter(colIndex -> ArrayUtils.isEmpty(colNums) || Arrays.stream(colNums).anyMatch(row -> row == colIndex.getCol()))
            .map(colIndex -> {
                ColConditionDto colConditionDto = new ColConditionDto();
                colConditionDto.setSheetNumber(rapidAccessDto.getRptTplNumber());
                colConditionDto.setCol(colIndex.getCol());
                colConditionDto.setColValue(numberMap.get(colIndex.getColValue()));
                return colConditionDto;
            })
            .collect(Collectors.toList());
    }

    /**
     * Dispatches on report type; it returns null when there are no col indexes or the type is
     * neither STATISTICS nor DETAIL.
     */
    public List<List<String>> parseReportData(
        RptInfoByFillTask rptInfoByFillTask, RapidAccessDto rapidAccessDto, List<RowConditionDto> rowConditions,
        List<ColConditionDto> colConditions, DataSet dataSet, CalculateInfo calculateInfo) {

        if (rapidAccessDto == null || CollectionUtils.isEmpty(rapidAccessDto.getColIndexs())) {
            return null;
        }

        if (rapidAccessDto.getRptTypeEnum().equals(RptTypeEnum.STATISTICS)) {
            return getStatisticsReportData(rapidAccessDto, rowConditions, colConditions, dataSet, calculateInfo);
        } else if (rapidAccessDto.getRptTypeEnum().equals(RptTypeEnum.DETAIL)) {
            return getDetailReportData(rptInfoByFillTask, colConditions, dataSet, rapidAccessDto);
        }
        return null;
    }

    /**
     * Builds a grid with one list per row dim and one cell per col index, then maps sheet rows and
     * columns to list positions. For example, col indexes on sheet columns 4, 6 and 9 give {4:0,
     * 6:1, 9:2}, so a value for column 6 lands at index 1 of its row.
     */
    private List<List<String>> getStatisticsReportData(RapidAccessDto rapidAccessDto, List<RowConditionDto> rowConditions,
        List<ColConditionDto> colConditions, DataSet dataSet, CalculateInfo calculateInfo) {

        // 提取列索引映射
        List<ColIndex> colIndexs = rapidAccessDto.getColIndexs();
        final int dataColSize = colIndexs.size();
        // If two col indexes share a sheet column, the merge keeps the first position.
        Map<Integer, Integer> colToIndexMap = IntStream.range(0, dataColSize).boxed()
            .collect(Collectors.toMap(
                index -> colIndexs.get(index).getCol(),
                index -> index,
                (existing, replacement) -> existing));

        // 提取行索引映射
        List<RowDim> rowDims = rapidAccessDto.getRowDims();
        final int dataRowSize = rowDims.size();
        Map<Integer, Integer> rowToIndexMap = IntStream.range(0, dataRowSize).boxed()
            .collect(Collectors.toMap(
                index -> rowDims.get(index).getRow(),
                index -> index,
                (existing, replacement) -> existing));

        // 初始化二维数组，所有单元格设为null
        List<List<String>> reportData = IntStream.range(0, dataRowSize)
            .mapToObj(i -> new ArrayList<String>(Collections.nCopies(dataColSize, null)))
            .collect(Collectors.toList());

        // 收集所有列索引
        final List<Integer> allColIndexs = colConditions.stream()
            .map(col -> colToIndexMap.get(col.getCol()))
            .collect(Collectors.toList());

        LOG.info("getStatisticsReportData allColIndexs:{}", allColIndexs);

        LOG.info("getStatisticsReportData rowConditions:{}", rowConditions);
        LOG.info("getStatisticsReportData rowToIndexMap:{}", rowToIndexMap);

        // 处理行全为0的情况
        if(!CollectionUtils.isEmpty(rowConditions)) {
            // Every row that has a condition gets "0" in each conditioned column first, so a row
            // that no dataset group matches still shows 0, while cells with no condition stay
            // null.
            rowConditions.forEach(rowConditionDto -> {
                int rowSet = rowToIndexMap.get(rowConditionDto.getRow());
                List<String> rowStrings = reportData.get(rowSet);
                IntStream.range(0, rowStrings.size())
                    .filter(allColIndexs::contains)
                    .forEach(col -> rowStrings.set(col, "0"));
            });
        }

        // With no dataset, the caller still gets the grid of zeros and nulls.
        if (dataSet == null) {
            LOG.info("getStatisticsReportData dataSet is null");
            return reportData;
        }


        // The calculateInfo argument must be non-null from here on.
        LOG.info("getStatisticsReportData calculateInfo.hasRowFilter :{}", calculateInfo.hasRowFilter());

        // 填充数据
        try {
            //判断当前引用哪个插件获取数据并格式化
            String dataSource = rapidAccessDto.getDataSource();
            // The format extension is looked up per data source; when none is registered, values
            // are written with String.valueOf.
            final IAutoFillFormatDataService fillFormatDataService = SoehrrExtServiceManager.getAutoFillFormatData(dataSource);
            while (dataSet.hasNext()) {
                Row nextRow = dataSet.next();

                // With a row filter, each dataset row names its group in finalgroup; it is matched
                // against the rowKey of the row conditions, the first match wins and rows with no
                // match are skipped.
                if (calculateInfo.hasRowFilter()) {
                    String groupField = nextRow.getString("finalgroup");

                    LOG.info("getStatisticsReportData dataSet groupField:{}", groupField);
                    // 查找对应行
                    Optional<Integer> firstRow = rowConditions.stream()
                        .filter(rowConditionDto -> HRStringUtils.equals(rowConditionDto.getRowKey(), groupField))
                        .map(RowConditionDto::getRow)
                        .findFirst();

                    if (firstRow.isPresent()) {
                        int rowSet = rowToIndexMap.get(firstRow.get());
                        List<String> rowData = reportData.get(rowSet);
                        // 填充列数据
                        colConditions.forEach(colConditionDto -> {
                            // The raw value is read by the column's key, and the formatter also
                            // gets the field number resolved by parseColConditions.
                            Object colValue = nextRow.get(colConditionDto.getColKey());
                            int colSet = colToIndexMap.get(colConditionDto.getCol());
                            //根据不同字段类型进行格式化输出
                            if ( Objects.nonNull(fillFormatDataService)) {
                                String formatResult = fillFormatDataService.autoFillFormatData(colValue,colConditionDto.getColValue());
                                // A null dataset value or formatter result leaves the pre-set
                                // "0" in place.
                                if (Objects.nonNull(colValue) && Objects.nonNull(formatResult)) {
                                    rowData.set(colSet, formatResult);
                                }
                            } else {
                                // Without a formatter, a null dataset value also leaves the cell
                                // as it was.
                                if (Objects.nonNull(colValue)) {
                                    rowData.set(colSet, String.valueOf(colValue));
                                }
                            }


                        });
                    }
                } else {
                    // Without a row filter, every dataset row writes into the first grid row, so
                    // each one overwrites the last and the final dataset row's values remain.
                    List<String> rowData = reportData.get(0);
                    // 填充列数据
                    colConditions.forEach(colConditionDto -> {
                        Object colValue = nextRow.get(colConditionDto.getColKey());
                        int colSet = colToIndexMap.get(colConditionDto.getCol());
                        // A null dataset value or formatter result leaves the cell as it was.
                        if (Objects.nonNull(fillFormatDataService)) {
                            String formatResult = fillFormatDataService.autoFillFormatData(colValue,colConditionDto.getColValue());
                            if (Objects.nonNull(colValue) && Objects.nonNull(formatResult)) {
                                rowData.set(colSet, formatResult);
                            }
                        } else if (Objects.nonNull(colValue)) {
                            rowData.set(colSet, String.valueOf(colValue));
                        }
                        LOG.info("getStatisticsReportData colSet:{} colValue :{}", colSet, colValue);
                    });
                }
            }
        } finally {
            // The finally block closes the dataset even when formatting throws, so the caller must
            // not read it again afterwards.
            dataSet.close();
        }

        return reportData;
    }

    /**
     * Produces one output row per dataset row, growing the list as rows are read, with cells
     * spanning from the fill area's start column to the largest condition column. It returns null
     * when the dataset, the fill area or the column conditions are missing.
     */
    private List<List<String>> getDetailReportData(
        RptInfoByFillTask rptInfoByFillTask, List<ColConditionDto> colConditions, DataSet dataSet, RapidAccessDto rapidAccessDto) {
        if (dataSet == null) {
            return null;
        }

        List<List<String>> reportData;
        // 填充数据并动态扩展行数
        try {
            // 解析选区，获取起始行列
            String rptTplFillArea = rptInfoByFillTask.getRptTplFillArea();
            if (HRStringUtils.isEmpty(rptTplFillArea)) {
                LOG.error("getDetailReportData rptTplFillArea is null");
                return null;
            }
            // Only the start column of the parsed fill area is used; it is the offset that turns
            // sheet columns into list indexes.
            SpreadSelector fillSelector = new SpreadSelector(rptTplFillArea);

            int startCol = fillSelector.getStartCol(); // 起始列号

            // An empty condition list has no maximum column, so there is nothing to lay out and
            // null is returned.
            OptionalInt maxCol = colConditions.stream()
                .mapToInt(ColConditionDto::getCol)
                .max();
            if (!maxCol.isPresent()) {
                return null;
            }

            reportData = new ArrayList<>(10);
            //判断当前引用哪个插件获取数据并格式化
            String dataSource = rapidAccessDto.getDataSource();
            final IAutoFillFormatDataService fillFormatDataService = SoehrrExtServiceManager.getAutoFillFormatData(dataSource);

            while (dataSet.hasNext()) {
                Row nextRow = dataSet.next();
                // 创建当前行的列数据结构
                List<String> rowDataList = new ArrayList<>(Collections.nCopies(maxCol.getAsInt() - startCol + 1, null));
                // 填充列数据（直接通过固定索引访问）
                colConditions.forEach(colConditionDto -> {
                    Object colValue = nextRow.get(colConditionDto.getColKey());
                    int colSet = colConditionDto.getCol();
                    // Null values leave the cell null, as in the statistics path.
                    if (Objects.nonNull(colValue)) {
                        if (Objects.nonNull(fillFormatDataService)) {
                            String formatResult = fillFormatDataService.autoFillFormatData(colValue,colConditionDto.getColValue());
                            // Here the formatter's result is stored as is, so a null result also
                            // leaves the cell null.
                            rowDataList.set(colSet - startCol, formatResult);
                        } else {
                            rowDataList.set(colSet - startCol, String.valueOf(colValue));
                        }
                    }
                });
                // 将当前行加入主数据结构
                reportData.add(rowDataList);
            }
        } finally {
            // Closed in finally, like the statistics path, whether or not filling succeeds.
            dataSet.close();
        }

        return reportData;
    }

    /**
     * A condition counts as empty when it is blank or exactly the serialized filter with no filter
     * rows and forList false, which is what an untouched condition editor yields.
     */
    private boolean isEmptyWithCondition(String inputConditon) {
        return HRStringUtils.isEmpty(inputConditon) || "{\"filterRow\":[],\"forList\":false}".equals(inputConditon);
    }

    /**
     * Holder class: the JVM creates INSTANCE once, when ins() first touches Instance, with no
     * explicit locking.
     */
    private static class Instance {
        private static final ReportQueryParserService INSTANCE = new ReportQueryParserService();
    }

    /**
     * The private constructor makes ins() the only way to get the shared, stateless instance.
     */
    private ReportQueryParserService() {}

    public static ReportQueryParserService ins() {
        return ReportQueryParserService.Instance.INSTANCE;
    }
}
