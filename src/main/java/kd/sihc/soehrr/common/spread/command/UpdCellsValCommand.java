/*
 * Sets the value of each given range on the client as {r, c, rc, cc, v}, ordered by start row
 * and column.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;

public class UpdCellsValCommand extends SpreadCommand {

    private final Map<SpreadSelector, Object> values;

    public UpdCellsValCommand(Map<SpreadSelector, Object> values) {
        this.values = values;
    }

    @Override
    protected String getMethodName() {
        return "updateCellsValue";
    }

    @Override
    protected Object getParams() {
        List<SpreadSelector> selectors = new ArrayList<>(values.keySet());
        selectors.sort(Comparator.comparingInt(SpreadSelector::getStartRow).thenComparingInt(SpreadSelector::getStartCol));
        List<Map<String, Object>> cells = new ArrayList<>(selectors.size());
        for (SpreadSelector selector : selectors) {
            Map<String, Object> cell = range(selector);
            cell.put("v", values.get(selector));
            cells.add(cell);
        }
        return param("cells", cells);
    }
}
