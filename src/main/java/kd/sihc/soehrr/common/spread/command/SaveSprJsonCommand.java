/*
 * Asks the client to send its workbook JSON for saving to the given callback.
 */
package kd.sihc.soehrr.common.spread.command;

public class SaveSprJsonCommand extends SpreadCommand {

    private final String callbackName;

    public SaveSprJsonCommand(String callbackName) {
        this.callbackName = callbackName;
    }

    @Override
    protected String getMethodName() {
        return "saveSpreadJson";
    }

    @Override
    protected Object getParams() {
        return param("callback", callbackName);
    }
}
