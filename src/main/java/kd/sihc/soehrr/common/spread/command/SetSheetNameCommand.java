/*
 * Renames the client's sheets in order: the first name to the first sheet, and so on.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.Arrays;

public class SetSheetNameCommand extends SpreadCommand {

    private final String[] names;

    public SetSheetNameCommand(String[] names) {
        this.names = names.clone();
    }

    @Override
    protected String getMethodName() {
        return "setSheetName";
    }

    @Override
    protected Object getParams() {
        return param("names", Arrays.asList(names));
    }
}
