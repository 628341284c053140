/*
 * Common supertype of the spreadsheet commands. A command turns its arguments into the name of a
 * method of the browser's spreadsheet control and one parameter object (maps and lists, as the
 * client reads JSON); invokeMethod queues that call for the control on the view's client proxy.
 * Ranges are sent as {r, c, rc, cc} (start row, start column, row count, column count); per-sheet
 * parameters as a list of {si, ...} ordered by sheet index.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.common.spread.properties.SpreadProperties;

public abstract class SpreadCommand {

    /** The control method this command calls. */
    protected abstract String getMethodName();

    /** The parameter object sent with the method. */
    protected abstract Object getParams();

    public void invokeMethod(SpreadModelParam spreadModelParam) {
        invokeMethod(spreadModelParam.getProxy(), spreadModelParam.getSpreadKey());
    }

    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, getMethodName(), getParams());
    }

    static Map<String, Object> range(SpreadSelector selector) {
        Map<String, Object> range = new LinkedHashMap<>(4);
        range.put("r", selector.getStartRow());
        range.put("c", selector.getStartCol());
        range.put("rc", selector.getSpanRow());
        range.put("cc", selector.getSpanCol());
        return range;
    }

    static List<Map<String, Object>> ranges(List<SpreadSelector> selectors) {
        List<Map<String, Object>> ranges = new ArrayList<>(selectors.size());
        selectors.forEach(selector -> ranges.add(range(selector)));
        return ranges;
    }

    /** One {si, key: value} entry per sheet of the map, by ascending sheet index. */
    static List<Map<String, Object>> perSheet(Map<Integer, ?> bySheet, String key) {
        List<Map<String, Object>> sheets = new ArrayList<>(bySheet.size());
        new TreeMap<>(bySheet).forEach((si, value) -> {
            Map<String, Object> sheet = new LinkedHashMap<>(2);
            sheet.put(SpreadProperties.SetColumnsVisible.SI.k(), si);
            sheet.put(key, value);
            sheets.add(sheet);
        });
        return sheets;
    }

    static Map<String, Object> param(String key, Object value) {
        Map<String, Object> param = new LinkedHashMap<>(2);
        param.put(key, value);
        return param;
    }
}
