/*
 * Holds the settings of one statistics calculation and derives from them what the query and the
 * result rows need. init, called once the setters are filled, starts a timing helper and defaults
 * the calculation type. Depending on the report type and on whether any row condition carries a
 * filter, it fills queryFieldNames and, for summaries, calculateFields. The RowMeta getters then
 * describe result rows: a detail layout of string columns, a summary layout optionally led by a
 * finalgroup column, and a layout that appends the calculated fields to a DataSet's own fields.
 */
package kd.sihc.soehrr.business.calculate.model;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.time.CostTimeHelper;
import kd.sdk.sihc.soehrr.common.internal.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;
import kd.sihc.soehrr.common.entity.fastaotufill.RowConditionDto;
import kd.sihc.soehrr.common.utils.SoehrrQFilterUtils;

import org.apache.curator.shaded.com.google.common.collect.Sets;

public class CalculateInfo {

    private static final Log LOGGER = LogFactory.getLog(CalculateInfo.class);
    /**
     * Created anew on every init call, so it stays null until init has run.
     */
    private CostTimeHelper costTimeHelper;
    //页面编码
    private String pageNumber;
    //采集类型枚举
    private CollectTypeEnum collectTypeEnum;
    //报表类型枚举
    private RptTypeEnum rptTypeEnum;
    //计算数据类型:0 数据 1 百分比
    private String calculaterType;
    //查询条件
    private QFilter queryFilter;
    //排序条件
    private String[] orderBy = null;
    //列条件（配置）
    private List<ColConditionDto> colList;
    //行条件（配置）
    private List<RowConditionDto> rowList;
    //查询字段集合
    private String[] queryFieldNames;
    //计算结果属性字段集合
    private List<Field> calculateFields;

    public void init(){
        // A null or empty type falls back to 0, the data type.
        if (HRStringUtils.isEmpty(calculaterType)) {
            calculaterType = "0";
        }
        this.costTimeHelper = CostTimeHelper.create(CalculateInfo.class);
        // rptTypeEnum must be set before init because the branch below dereferences it; detail
        // reports ignore row conditions, and summaries take the row-condition path only when
        // hasRowFilter finds at least one filter.
        costTimeHelper.nestedStart(false);
        //明细类型
        if (rptTypeEnum.equals(RptTypeEnum.DETAIL)) {
            //获取明细表query字段
            detailInfoInit();
        } else {
            //汇总类型
            if (hasRowFilter()) {
                //有行条件
                summaryInfoInit();
            } else {
                //无行条件
                listSummaryInfoInit();
            }
        }
        LOGGER.info("CalculateInfo colList info:{}", this.colList);
        LOGGER.info("CalculateInfo rowList info:{}", this.rowList);
    }

    /**
     * 判断是否有行条件
     * @return 是否有行条件
     */
    public boolean hasRowFilter(){
        // Rows whose qFilter is null do not count, so a list of only unfiltered rows is treated
        // like no row conditions; rowList itself must not be null.
        List<RowConditionDto> collect = rowList.stream().filter(row -> row.getqFilter() != null)
                .collect(Collectors.toList());
        return !collect.isEmpty();
    }

    private void summaryInfoInit() {
        // A set keeps each field name once even when several conditions or sort entries name it;
        // the set's iteration order, not the configuration order, decides the order of
        // queryFieldNames.
        HashSet<String> queryFieldNameSet = Sets.newHashSetWithExpectedSize(16);
        calculateFieldsInit(queryFieldNameSet);
        //获取行条件字段
        if (rowList != null && !rowList.isEmpty()) {
            for (RowConditionDto rowConditionDto : rowList) {
                QFilter qFilter = rowConditionDto.getqFilter();
                // Fields tested by row conditions are queried as well, so every column those
                // filters read is present in the fetched rows.
                Set<String> qFilterFieldNames = SoehrrQFilterUtils.getQFilterFields(qFilter);
                queryFieldNameSet.addAll(qFilterFieldNames);
            }
        }
        queryFieldNames = queryFieldNameSet.toArray(new String[0]);
    }

    private void listSummaryInfoInit() {
        HashSet<String> queryFieldNameSet = Sets.newHashSetWithExpectedSize(16);
        calculateFieldsInit(queryFieldNameSet);
        queryFieldNames = queryFieldNameSet.toArray(new String[0]);
    }

    private void calculateFieldsInit(HashSet<String> queryFieldNameSet) {
        if (orderBy != null) {
            for (String order : orderBy) {
                // Only the first space-separated token is kept, so an entry such as "age desc"
                // contributes the field age.
                String[] split = HRStringUtils.split(order, " ");
                queryFieldNameSet.add(split[0]);
            }
        }
        // id is always queried, whatever columns are configured.
        queryFieldNameSet.add("id");
        calculateFields = Lists.newArrayListWithExpectedSize(16);
        for (ColConditionDto colConditionDto : colList) {
            String calculateFieldKey = colConditionDto.getColKey();
            //列条件也需要添加到查询字段中
            QFilter qFilter = colConditionDto.getqFilter();
            if (qFilter != null) {
                Set<String> qFilterFieldNames = SoehrrQFilterUtils.getQFilterFields(qFilter);
                queryFieldNameSet.addAll(qFilterFieldNames);
            }
            if (HRStringUtils.equals(colConditionDto.getCalType(), "1")) {
                queryFieldNameSet.add(colConditionDto.getColValue());
            }
            //计算结果属性字段初始化,这里不管百分比类型还是数据类型,类型都为int
            Field calculateField = new Field(calculateFieldKey, DataType.IntegerType);
            // Each column yields one result field named by its colKey, in colList order;
            // reSetCalculateFields may change its type later.
            calculateFields.add(calculateField);
        }
    }

    private void detailInfoInit() {
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        // The page number names the entity whose metadata tells which columns are basedata
        // references.
        MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(pageNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        //获取明细表query字段
        HashSet<String> queryFieldNameSet = Sets.newHashSetWithExpectedSize(16);
        for (ColConditionDto colConditionDto : colList) {
            String fieldName = colConditionDto.getColValue();
            // A colValue with no matching property fails the instanceof test and is queried as a
            // plain field.
            IDataEntityProperty iDataEntityProperty = (IDataEntityProperty) properties.get(fieldName);
            if (iDataEntityProperty instanceof BasedataProp) {
                // A basedata column selects the referenced name under the field's own name as
                // alias, e.g. dept becomes "dept.name dept".
                queryFieldNameSet.add(fieldName + ".name " + fieldName);
            } else {
                queryFieldNameSet.add(fieldName);
            }
        }

        queryFieldNameSet.add("id");
        // Sort fields are added as in calculateFieldsInit; calculateFields stays unset on this
        // path.
        if (orderBy != null) {
            for (String order : orderBy) {
                String[] split = HRStringUtils.split(order, " ");
                queryFieldNameSet.add(split[0]);
            }
        }
        queryFieldNames = queryFieldNameSet.toArray(new String[0]);
    }


    public String getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getCalculaterType() {
        return calculaterType;
    }

    public void setCalculaterType(String calculaterType) {
        this.calculaterType = calculaterType;
    }

    public QFilter getQueryFilter() {
        return queryFilter;
    }

    public void setQueryFilter(QFilter queryFilter) {
        this.queryFilter = queryFilter;
    }

    public List<ColConditionDto> getColList() {
        return colList;
    }

    public void setColList(List<ColConditionDto> colList) {
        this.colList = colList;
    }

    public List<RowConditionDto> getRowList() {
        return rowList;
    }

    public void setRowList(List<RowConditionDto> rowList) {
        this.rowList = rowList;
    }

    public void setQueryFieldNames(String[] queryFieldNames) {
        this.queryFieldNames = queryFieldNames;
    }

    public String[] getQueryFieldNames() {
        return queryFieldNames;
    }

    public List<Field> getCalculateFields() {
        return calculateFields;
    }

    public CostTimeHelper getCostTimeHelper() {
        return costTimeHelper;
    }

    public void setCostTimeHelper(CostTimeHelper costTimeHelper) {
        this.costTimeHelper = costTimeHelper;
    }

    public void setCalculateFields(List<Field> calculateFields) {
        this.calculateFields = calculateFields;
    }

    public CollectTypeEnum getCollectTypeEnum() {
        return collectTypeEnum;
    }

    public void setCollectTypeEnum(CollectTypeEnum collectTypeEnum) {
        this.collectTypeEnum = collectTypeEnum;
    }

    public RptTypeEnum getRptTypeEnum() {
        return rptTypeEnum;
    }

    public void setRptTypeEnum(RptTypeEnum rptTypeEnum) {
        this.rptTypeEnum = rptTypeEnum;
    }

    public String[] getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String[] orderBy) {
        this.orderBy = orderBy;
    }

    public RowMeta getResultRowMeta() {
        // Without row filters a result row holds only the calculated columns; with them a
        // finalgroup string column comes first, followed by the calculated columns in colList
        // order. A layout built after getCalculateMapRowMeta carries the types
        // reSetCalculateFields set, because these are the same Field objects.
        if (!hasRowFilter()) {
            return new RowMeta(calculateFields.toArray(new Field[0]));
        }
        List<Field> groupFileList = Lists.newArrayListWithExpectedSize(16);
        Field groupField = new Field("finalgroup", DataType.StringType);
        groupFileList.add(groupField);
        groupFileList.addAll(calculateFields);
        return new RowMeta(groupFileList.toArray(new Field[0]));
    }

    public RowMeta getCalculateMapRowMeta(DataSet dataSet) {
        //计算结果的的数据类型是依照原始字段类型的,所以需要重新设置
        reSetCalculateFields(dataSet);
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<Field> collect = Arrays.stream(fields).collect(Collectors.toList());
        collect.addAll(calculateFields);
        return new RowMeta(collect.toArray(new Field[0]));
    }

    public RowMeta getDetailMapRowMeta() {
        // Detail output uses one string column per configured column, named by colKey and in
        // colList order, whatever the source type.
        List<Field> fields = Lists.newArrayListWithExpectedSize(this.colList.size());
        for (ColConditionDto colConditionDto : colList) {
            String colKey = colConditionDto.getColKey();
            Field field = new Field(colKey, DataType.StringType);
            fields.add(field);
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }


    private void reSetCalculateFields(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        // Data-type columns take the type of the DataSet column named by their colValue, and other
        // columns keep the integer type. For example, colKey c1 with colValue salary and calType 1
        // changes field c1 from IntegerType to the type salary has in the DataSet.
        for (ColConditionDto colConditionDto : colList) {
            String calType = colConditionDto.getCalType();
            //方式1类型:数据
            if (HRStringUtils.equals(calType, "1")) {
                String colKey = colConditionDto.getColKey();
                // If colKeys repeat, only the first calculated field with the matching name is
                // changed.
                Optional<Field> first = this.calculateFields.stream().filter(calField -> calField.getName().equals(colKey))
                        .findFirst();
                if (first.isPresent()) {
                    Field field = first.get();
                    Field orignalField = rowMeta.getField(colConditionDto.getColValue());
                    field.setDataType(orignalField.getDataType());
                }
            }
        }
    }
}
