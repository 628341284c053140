/*
 * Deletes the columns at the given indexes on the client.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.Arrays;

public class DeleteColCommand extends SpreadCommand {

    private final Integer[] cols;

    public DeleteColCommand(Integer[] cols) {
        this.cols = cols.clone();
    }

    @Override
    protected String getMethodName() {
        return "deleteColumns";
    }

    @Override
    protected Object getParams() {
        return param("cols", Arrays.asList(cols));
    }
}
