/*
 * Asks the client for its workbook JSON (gzip-compressed), to be sent back under the given
 * callback name.
 */
package kd.sihc.soehrr.common.spread.command;

public class GetSpreadJsonCommand extends SpreadCommand {

    private final String callbackName;

    public GetSpreadJsonCommand(String callbackName) {
        this.callbackName = callbackName;
    }

    @Override
    protected String getMethodName() {
        return "getSpreadJson";
    }

    @Override
    protected Object getParams() {
        return param("callback", callbackName);
    }
}
