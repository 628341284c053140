/*
 * Sums one finalgroup group into one row. The grouping key is carried over, each calculated field
 * is added up across the group's rows, and the total row is handed to the collector.
 */
package kd.sihc.soehrr.business.calculate.algo.func;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;

public class SummaryResultReduceFunc extends ReduceGroupFunctionWithCollector {
    private CalculateInfo calculateInfo;
    private RowMeta rowMeta;

    public SummaryResultReduceFunc(CalculateInfo calculateInfo, RowMeta rowMeta) {
        this.calculateInfo = calculateInfo;
        this.rowMeta=rowMeta;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        Object[] result = new Object[rowMeta.getFields().length];

        int groupFieldIndex = rowMeta.getFieldIndex("finalgroup");


        List<Field> calculateFields = calculateInfo.getCalculateFields();
        // Each sum starts at 0, and field indexes are resolved once per group rather than once per
        // row.
        Map<String,Integer> calculateFieldIndexMap = Maps.newHashMapWithExpectedSize(16);
        for (Field calculateField : calculateFields) {
            String calculateFieldName = calculateField.getName();
            int fieldIndex = rowMeta.getFieldIndex(calculateFieldName);
            calculateFieldIndexMap.put(calculateFieldName,fieldIndex);
            result[fieldIndex] = calculateField.getDataType() == DataType.IntegerType ? (Object) 0 : BigDecimal.ZERO;
        }

        while (iterator.hasNext()){
            Row row = iterator.next();
            // The key is read using the result layout's index. In SummaryAlgoCalculater that index
            // matches the input rows, because OriginalResultReduceFunc writes them in that same
            // layout. Every row in a group holds the same key, so rewriting it on each row leaves
            // it unchanged.
            result[groupFieldIndex] = row.get(groupFieldIndex);
            for (Map.Entry<String, Integer> indexEntry : calculateFieldIndexMap.entrySet()){
                String fieldName = indexEntry.getKey();
                Integer index = indexEntry.getValue();
                // For example, a group whose rows hold 1, 1 and 0 in a count slot yields 2 for
                // that slot.
                result[index] = result[index] instanceof Integer ? (Integer) result[index] + row.getInteger(fieldName)
                        : ((BigDecimal) result[index]).add(row.getBigDecimal(fieldName));
            }
        }
        collector.collect(result);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
