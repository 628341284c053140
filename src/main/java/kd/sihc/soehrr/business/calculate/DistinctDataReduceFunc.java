/*
 * Reduce function that removes rows repeating an id value, keeping each id's first row with all
 * columns of the given RowMeta in their order.
 */
package kd.sihc.soehrr.business.calculate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DistinctDataReduceFunc extends ReduceGroupFunction {

    private RowMeta rowMeta;

    public DistinctDataReduceFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> rows) {
        ArrayList<Object[]> resultList = Lists.newArrayListWithCapacity(16);
        Field[] fields = rowMeta.getFields();
        // Seen ids go in a list checked by contains, so a null id is handled like any other value
        // and only the first null-id row survives.
        List<Object> ids = Lists.newArrayListWithCapacity(16);
        while (rows.hasNext()) {
            Row row = rows.next();
            Object id = row.get("id");
            if (ids.contains(id)) {
                continue;
            }
            Object[] result = new Object[fields.length];
            for (int tag = 0; tag < fields.length; tag++) {
                result[tag] = row.get(fields[tag].getName());
            }
            ids.add(id);
            resultList.add(result);
        }
        return resultList.iterator();
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output metadata equals the input's, matching the field-order arrays built in reduce.
        return this.rowMeta;
    }
}
