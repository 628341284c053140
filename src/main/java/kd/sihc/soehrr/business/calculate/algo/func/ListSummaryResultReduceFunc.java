/*
 * Reduce step for the list summary. It adds up every calculated field over all rows of the group
 * it receives and emits exactly one total row.
 */
package kd.sihc.soehrr.business.calculate.algo.func;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;

public class ListSummaryResultReduceFunc  extends ReduceGroupFunction {
    private CalculateInfo calculateInfo;
    private RowMeta rowMeta;

    public ListSummaryResultReduceFunc(CalculateInfo calculateInfo, RowMeta rowMeta) {
        this.calculateInfo = calculateInfo;
        this.rowMeta=rowMeta;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        List<Object[]> resultList = Lists.newArrayListWithCapacity(16);

        // One output row accumulates over all input rows. Only the calculated-field slots get
        // values; the rest stay null.
        Object[] result = new Object[rowMeta.getFields().length];

        List<Field> calculateFields = this.calculateInfo.getCalculateFields();
        // Indexes are resolved once, so the per-row loop does no layout lookups. Each total starts
        // at 0, so an empty group still yields a row of zeros.
        Map<String,Integer> calculateFieldIndexMap = Maps.newHashMapWithExpectedSize(16);
        for (Field calculateField : calculateFields) {
            String calculateFieldName = calculateField.getName();
            int fieldIndex = this.rowMeta.getFieldIndex(calculateFieldName);
            calculateFieldIndexMap.put(calculateFieldName,fieldIndex);
            result[fieldIndex] = calculateField.getDataType() == DataType.IntegerType ? (Object) 0 : BigDecimal.ZERO;
        }

        while (iterator.hasNext()){
            Row row = iterator.next();
            for (Map.Entry<String, Integer> indexEntry : calculateFieldIndexMap.entrySet()){
                String fieldName = indexEntry.getKey();
                Integer index = indexEntry.getValue();
                // Integer slots are summed as Integer, others as BigDecimal; for example, count
                // slots of 1, 0 and 1 give a total of 2.
                result[index] = result[index] instanceof Integer ? (Integer) result[index] + row.getInteger(fieldName)
                        : ((BigDecimal) result[index]).add(row.getBigDecimal(fieldName));
            }

        }
        resultList.add(result);

        return resultList.iterator();
    }
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
