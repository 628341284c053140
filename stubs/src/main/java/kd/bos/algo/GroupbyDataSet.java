/* Stand-in for the platform's GroupbyDataSet: the groups made by DataSet.groupBy, reduced group by group. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class GroupbyDataSet {
    private final List<List<Row>> groups;

    GroupbyDataSet(List<List<Row>> groups) {
        this.groups = groups;
    }

    /** Runs the function once per group, in group order; the collected rows form the result. */
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        List<Object[]> result = new ArrayList<>();
        for (List<Row> group : groups) {
            function.reduce(group.iterator(), result::add);
        }
        return new DataSet(function.getResultRowMeta(), result);
    }
}
