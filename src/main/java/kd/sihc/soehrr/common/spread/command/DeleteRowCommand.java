/*
 * Deletes the rows at the given indexes on the client.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.Arrays;

public class DeleteRowCommand extends SpreadCommand {

    private final Integer[] rows;

    public DeleteRowCommand(Integer[] rows) {
        this.rows = rows.clone();
    }

    @Override
    protected String getMethodName() {
        return "deleteRows";
    }

    @Override
    protected Object getParams() {
        return param("rows", Arrays.asList(rows));
    }
}
