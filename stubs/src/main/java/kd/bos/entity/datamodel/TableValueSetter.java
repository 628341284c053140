/* Stand-in for the platform's TableValueSetter: column-wise values for a batch of new entry rows; the i-th value of a field goes to the i-th row. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    public void addField(String field, Object value) {
        columns.computeIfAbsent(field, k -> new ArrayList<>()).add(value);
    }

    /** The values added per field, in order. */
    public Map<String, List<Object>> getColumns() {
        return columns;
    }

    /** Rows needed: the longest column. */
    public int getCount() {
        int count = 0;
        for (List<Object> values : columns.values()) {
            count = Math.max(count, values.size());
        }
        return count;
    }
}
