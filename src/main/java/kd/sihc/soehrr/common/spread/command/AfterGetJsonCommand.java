/*
 * Asks the client to take its latest workbook JSON and call the server back under the given
 * method name with it (a toolbar action that needs the current sheet).
 */
package kd.sihc.soehrr.common.spread.command;

public class AfterGetJsonCommand extends SpreadCommand {

    private final String method;

    public AfterGetJsonCommand(String method) {
        this.method = method;
    }

    @Override
    protected String getMethodName() {
        return "afterGetJson";
    }

    @Override
    protected Object getParams() {
        return param("method", method);
    }
}
