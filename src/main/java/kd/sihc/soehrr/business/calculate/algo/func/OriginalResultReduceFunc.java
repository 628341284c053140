/*
 * Fans out calculated rows by row condition. Each input row is tested against every row condition,
 * and for each condition it meets, a new row is emitted carrying that condition's key in
 * finalgroup plus copies of the calculated fields.
 */
package kd.sihc.soehrr.business.calculate.algo.func;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.sihc.soehrr.business.calculate.algo.utils.RowCompareUtils;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;
import kd.sihc.soehrr.common.entity.fastaotufill.RowConditionDto;

/**
 * Description: 结果集Rdeuce 方法
 *
 */
public class OriginalResultReduceFunc extends ReduceGroupFunction {
    private  CalculateInfo calculateInfo;
    private RowMeta rowMeta;
    public OriginalResultReduceFunc(CalculateInfo calculateInfo, RowMeta rowMeta) {
        this.calculateInfo = calculateInfo;
        this.rowMeta=rowMeta;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        List<Object[]> resultList = Lists.newArrayListWithCapacity(16);
        while (iterator.hasNext()){
            Row row = iterator.next();
            // The condition list and the group index do not depend on the row, so each pass of the
            // loop reads the same values.
            List<RowConditionDto> rowList = this.calculateInfo.getRowList();
            int groupfileIndex=this.rowMeta.getFieldIndex("finalgroup");

            for (RowConditionDto rowConditionDto : rowList) {
                QFilter qFilter =rowConditionDto.getqFilter();
                // A row that meets two conditions is emitted twice, once per key, and a row that
                // meets none is dropped. The totals for each key therefore count only the rows
                // that match it.
                if (RowCompareUtils.judgeFilter(row, qFilter)){
                    Object[] result = new Object[rowMeta.getFields().length];
                    String rowKey = rowConditionDto.getRowKey();
                    result[groupfileIndex] = rowKey;

                    List<Field> calculateFields = calculateInfo.getCalculateFields();
                    for (Field calculateField : calculateFields) {
                        String calculateFieldName = calculateField.getName();
                        int fileIndex = this.rowMeta.getFieldIndex(calculateFieldName);
                        result[fileIndex] = row.get(calculateFieldName);
                    }
                    resultList.add(result);
                }

            }
        }
        // All emitted rows are held in memory before the iterator is returned.
        return resultList.iterator();
    }

    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

}
