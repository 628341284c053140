/*
 * Makes the named sheet the active one on the client.
 */
package kd.sihc.soehrr.common.spread.command;

public class SetActiveSheetCommand extends SpreadCommand {

    private final String sheetName;

    public SetActiveSheetCommand(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    protected String getMethodName() {
        return "setActiveSheet";
    }

    @Override
    protected Object getParams() {
        return param("name", sheetName);
    }
}
