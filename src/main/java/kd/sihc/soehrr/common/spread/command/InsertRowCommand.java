/*
 * Inserts count rows at the selected rows on the client (Pair of count and selected row indexes).
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class InsertRowCommand extends SpreadCommand {

    private final int count;
    private final Integer[] rows;

    public InsertRowCommand(Pair<Integer, Integer[]> countAndRows) {
        this.count = countAndRows.getLeft();
        this.rows = countAndRows.getRight().clone();
    }

    @Override
    protected String getMethodName() {
        return "insertRows";
    }

    @Override
    protected Object getParams() {
        Map<String, Object> params = param("count", count);
        params.put("rows", Arrays.asList(rows));
        return params;
    }
}
