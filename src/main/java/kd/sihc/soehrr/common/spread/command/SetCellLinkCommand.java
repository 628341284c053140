/*
 * Turns a cell into a link on the client: params "si" (sheet) and the range under
 * SpreadProperties.setHyperLinkCellMethod.RANGE ("r:c:1:1").
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.LinkedHashMap;
import java.util.Map;

public class SetCellLinkCommand extends SpreadCommand {

    private final Map<String, Object> params;

    public SetCellLinkCommand(Map<String, Object> params) {
        this.params = new LinkedHashMap<>(params);
    }

    @Override
    protected String getMethodName() {
        return "setHyperLinkCell";
    }

    @Override
    protected Object getParams() {
        return params;
    }
}
