/*
 * Inserts rows on the client for a page of detail data: per sheet index the row indexes to add.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.List;
import java.util.Map;

public class LoadDataRowsCommand extends SpreadCommand {

    private final Map<Integer, List<Integer>> rowsBySheet;

    public LoadDataRowsCommand(Map<Integer, List<Integer>> rowsBySheet) {
        this.rowsBySheet = rowsBySheet;
    }

    @Override
    protected String getMethodName() {
        return "loadDataRows";
    }

    @Override
    protected Object getParams() {
        return perSheet(rowsBySheet, "rows");
    }
}
