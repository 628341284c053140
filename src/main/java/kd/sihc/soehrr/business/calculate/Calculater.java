/*
 * Base class for report calculators, holding the CalculateInfo that subclasses read.
 * getQueryDataSet builds the source rows by querying the entity named by the page number with the
 * info's fields and filter, limited to fillbusinessstatus B. It drops rows that repeat an id
 * through DistinctDataReduceFunc and applies the optional sort. Subclasses implement calculate and
 * getReverseCheckDataSet on top of this.
 */
package kd.sihc.soehrr.business.calculate;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;
import kd.sihc.soehrr.common.entity.fastaotufill.RowConditionDto;

/**
 * @desc 指标报表的计算抽象父类
 */
public abstract class Calculater {

    protected CalculateInfo calculateInfo;

    public Calculater(CalculateInfo calculateInfo) {
        this.calculateInfo = calculateInfo;
    }

    /**
     * 获取数据源
     * @return DataSet
     */
    protected DataSet getQueryDataSet() {
        String pageNumber = this.calculateInfo.getPageNumber();
        QFilter queryFilter = this.calculateInfo.getQueryFilter();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        String selectFields = String.join(",", this.calculateInfo.getQueryFieldNames());
        // The sheet number only names the query: it comes from the first column condition, else
        // the first row condition, else stays empty.
        String rptTplNumber = "";
        List<ColConditionDto> colList = this.calculateInfo.getColList();
        List<RowConditionDto> rowList = this.calculateInfo.getRowList();
        if (HRCollUtil.isNotEmpty(colList)) {
            rptTplNumber = colList.get(0).getSheetNumber();
        } else if (HRCollUtil.isNotEmpty(rowList)) {
            rptTplNumber = rowList.get(0).getSheetNumber();
        }
        // 增加状态过滤条件，并按id排除重复数据.
        QFilter statusFilter = new QFilter("fillbusinessstatus", "=", "B");
        DataSet queryDataSet;
        // The raw query result is closed by try-with-resources once the derived deduplicated and
        // sorted DataSet has been built.
        try (DataSet dataSet = serviceHelper.queryDataSet("AbstractCalculater_" + this.calculateInfo.getPageNumber() + "_" + rptTplNumber, selectFields,
                new QFilter[] {queryFilter, statusFilter})) {
            queryDataSet = dataSet.reduceGroup(new DistinctDataReduceFunc(dataSet.getRowMeta()));
            String[] orderBy = this.calculateInfo.getOrderBy();
            // A null or empty order list leaves the deduplicated rows unsorted.
            if (orderBy != null && orderBy.length > 0) {
                queryDataSet = queryDataSet.orderBy(orderBy);
            }
        }
        return queryDataSet;
    }

    /**
     * 获取计算结果集
     * @return DataSet
     */
    public abstract DataSet calculate();

    public abstract DataSet getReverseCheckDataSet();
}
