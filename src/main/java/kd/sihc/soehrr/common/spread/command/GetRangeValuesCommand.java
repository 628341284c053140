/*
 * Asks the client for the values of one range per sheet; the client answers with one callback
 * per sheet carrying "si" and the gzip-compressed values under "data". The request is also kept
 * in the page cache under SpreadProperties.GetRangeValues.GETRANGEVALUES until the answers are in.
 */
package kd.sihc.soehrr.common.spread.command;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.common.spread.properties.SpreadProperties;

public class GetRangeValuesCommand extends SpreadCommand {

    private final Map<Integer, SpreadSelector> rangeBySheet;

    public GetRangeValuesCommand(Map<Integer, SpreadSelector> rangeBySheet) {
        this.rangeBySheet = rangeBySheet;
    }

    @Override
    public void invokeMethod(SpreadModelParam spreadModelParam) {
        spreadModelParam.getView().getPageCache().put(getMethodName(), JSON.toJSONString(getParams()));
        super.invokeMethod(spreadModelParam);
    }

    @Override
    protected String getMethodName() {
        return SpreadProperties.GetRangeValues.GETRANGEVALUES.k();
    }

    @Override
    protected Object getParams() {
        Map<Integer, Map<String, Object>> ranges = new LinkedHashMap<>(rangeBySheet.size());
        rangeBySheet.forEach((si, selector) -> ranges.put(si, range(selector)));
        return perSheet(ranges, "range");
    }
}
