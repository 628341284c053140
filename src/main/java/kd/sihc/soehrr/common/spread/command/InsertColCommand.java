/*
 * Inserts count columns at the selected columns on the client (Pair of count and selected column
 * indexes).
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class InsertColCommand extends SpreadCommand {

    private final int count;
    private final Integer[] cols;

    public InsertColCommand(Pair<Integer, Integer[]> countAndCols) {
        this.count = countAndCols.getLeft();
        this.cols = countAndCols.getRight().clone();
    }

    @Override
    protected String getMethodName() {
        return "insertColumns";
    }

    @Override
    protected Object getParams() {
        Map<String, Object> params = param("count", count);
        params.put("cols", Arrays.asList(cols));
        return params;
    }
}
