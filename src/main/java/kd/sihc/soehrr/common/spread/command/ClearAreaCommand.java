/*
 * Removes the area styling (background and area marks) from the given ranges on the client.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;

public class ClearAreaCommand extends SpreadCommand {

    private final List<SpreadSelector> selectors;

    public ClearAreaCommand(List<SpreadSelector> selectors) {
        this.selectors = new ArrayList<>(selectors);
    }

    @Override
    protected String getMethodName() {
        return "clearArea";
    }

    @Override
    protected Object getParams() {
        return param("ranges", ranges(selectors));
    }
}
