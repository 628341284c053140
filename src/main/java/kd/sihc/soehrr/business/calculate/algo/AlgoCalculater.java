/*
 * Base class for the calculators that run on the algo DataSet engine. Subclasses supply
 * calculate(), and this class answers the reverse-check query that lists the record ids behind a
 * result. All inputs come from the CalculateInfo held by the parent class, so the column, row and
 * query conditions must be set there before a call.
 */
package kd.sihc.soehrr.business.calculate.algo;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.calculate.Calculater;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;
import kd.sihc.soehrr.common.entity.fastaotufill.RowConditionDto;

public abstract class AlgoCalculater extends Calculater {
    public AlgoCalculater(CalculateInfo calculateInfo) {
        super(calculateInfo);
    }

    @Override
    public DataSet getReverseCheckDataSet(){
        this.calculateInfo.getCostTimeHelper().logCost("getReverseCheckDataSetStart",true,"getReverseCheckDataSetStart");
        List<ColConditionDto>colList=this.calculateInfo.getColList();
        List<RowConditionDto> rowList=this.calculateInfo.getRowList();
        QFilter queryFilter=this.calculateInfo.getQueryFilter();
        String pageNumber=this.calculateInfo.getPageNumber();
        List<QFilter>colQFilters=colList.stream().map(ColConditionDto::getqFilter).collect(Collectors.toList());
        if (rowList!=null&&!rowList.isEmpty() ){

            List<QFilter> rowQFilters=rowList.stream().map(RowConditionDto::getqFilter).collect(Collectors.toList());
            colQFilters.addAll(rowQFilters);
        }
        colQFilters.add(queryFilter);
        colQFilters.add(new QFilter("fillbusinessstatus", "=", "B"));
        HRBaseServiceHelper serviceHelper =new HRBaseServiceHelper(pageNumber);

        DataSet resultDataSet=  serviceHelper.queryDataSet("getReverseCheckDataIds_" +pageNumber, "id",
                colQFilters.toArray(new QFilter[0]));
        this.calculateInfo.getCostTimeHelper().logCost("getReverseCheckDataSetEnd","getReverseCheckDataSetEnd");
return resultDataSet;
    }
}
