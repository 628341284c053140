/*
 * Paints areas on the client: for each area configuration its ranges, with the configuration's
 * area type value, name, background colour and sheet index.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.model.RptAreaConf;
import kd.sihc.soehrr.common.spread.properties.SpreadProperties;

public class SetAreaCommand extends SpreadCommand {

    /**
     * The caller's map is copied into a LinkedHashMap, so areas go to the client in that map's
     * iteration order, and later puts or removals on the caller's map do not reach the command.
     */
    private final Map<RptAreaConf, List<SpreadSelector>> areas;

    public SetAreaCommand(Map<RptAreaConf, List<SpreadSelector>> areas) {
        this.areas = new LinkedHashMap<>(areas);
    }

    @Override
    protected String getMethodName() {
        return "setArea";
    }

    @Override
    protected Object getParams() {
        // One entry per area conf, each carrying all of its ranges: two confs with three selectors
        // each give two maps, each holding three {r, c, rc, cc} ranges.
        List<Map<String, Object>> params = new ArrayList<>(areas.size());
        areas.forEach((conf, selectors) -> {
            Map<String, Object> area = new LinkedHashMap<>(6);
            area.put(SpreadProperties.SetColumnsVisible.SI.k(), conf.getSi());
            // A conf without an area setting sends type null, but name is read without a check, so
            // every conf must have a name.
            area.put("type", conf.getAreaSetting() == null ? null : conf.getAreaSetting().getValue());
            area.put("name", conf.getName().getLocaleValue());
            area.put("backColor", conf.getBakColor());
            area.put("ranges", ranges(selectors));
            params.add(area);
        });
        return params;
    }
}
