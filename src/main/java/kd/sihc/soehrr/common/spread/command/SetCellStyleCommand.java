/*
 * Applies a style to a range on the client: params "style" (style properties) and the range under
 * SpreadProperties.setHyperLinkCellMethod.RANGE ("r:c:rc:cc").
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.LinkedHashMap;
import java.util.Map;

public class SetCellStyleCommand extends SpreadCommand {

    private final Map<String, Object> params;

    public SetCellStyleCommand(Map<String, Object> params) {
        this.params = new LinkedHashMap<>(params);
    }

    @Override
    protected String getMethodName() {
        return "setCellStyle";
    }

    @Override
    protected Object getParams() {
        return params;
    }
}
