/*
 * Maps one queried row into the calculation layout. The plain query fields are copied across, then
 * each column condition fills its own slot with either a 0/1 hit flag or a field value, so later
 * reduce steps can simply add the slots.
 */
package kd.sihc.soehrr.business.calculate.algo.func;

import java.util.List;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soehrr.business.calculate.algo.utils.RowCompareUtils;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;

public class AlgoCalculateMapFunc extends MapFunction {
    private final CalculateInfo calculateInfo;
    private final RowMeta rowMeta;
    public AlgoCalculateMapFunc(CalculateInfo calculateInfo,RowMeta rowMeta){
        this.calculateInfo=calculateInfo;
        this.rowMeta=rowMeta;
    }


    @Override
    public Object[] map(Row row) {
        // Slots not named by a query field or a column key stay null.
        Object[] result=new Object[rowMeta.getFields().length];
        setQueryFieldValue(row,result);
        List<ColConditionDto>colList=calculateInfo.getColList();
        for (ColConditionDto colConditionDto : colList) {
            String colKey=colConditionDto.getColKey();
            int fileIndex=rowMeta.getFieldIndex(colKey);
            String calType=colConditionDto.getCalType();
            // Type "0" counts: the slot is 1 when the row passes the column filter and 0
            // otherwise. It is always 0 when the column has no filter.
            if (HRStringUtils.equals(calType,"0")){

                QFilter qFilter=colConditionDto.getqFilter();
                if (qFilter==null){
                    result[fileIndex]=0;
                }else {
                    result[fileIndex]= RowCompareUtils.judgeFilter(row,qFilter)?1:0;
                }
            }else {
                // Any other type carries the value of the field named by the column value. For
                // example, a row whose field holds 5 gives 5 if it passes the filter and 0 if it
                // does not; with no filter the value is taken as is.
                String field=colConditionDto.getColValue();
                QFilter qFilter=colConditionDto.getqFilter();
                if (qFilter!=null){
                    result[fileIndex]= RowCompareUtils.judgeFilter(row,qFilter)?row.get(field):0;
                }else {
                    result[fileIndex]= row.get(field);
                }
            }



        }

        return result;
    }

    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    private void setQueryFieldValue(Row row, Object[] result) {
        String[]queryFieldNames=calculateInfo.getQueryFieldNames();
        for (String queryFieldName : queryFieldNames) {
            int fieldIndex=this.rowMeta.getFieldIndex(queryFieldName);
            result[fieldIndex]=row.get(queryFieldName);
        }
    }

}
