/*
 * Sets the sample sheet's toolbar groups on the client: the template's collect type and report
 * type, and the variable menu, one entry {id, name} per variable; choosing an entry calls the
 * server back under CallBackEnum.INSERT_VAR with the variable's id.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.spread.SpreadSetToolParam;

public class SampleToolbarGroupsCommand extends SpreadCommand {

    private final SpreadSetToolParam toolParam;

    public SampleToolbarGroupsCommand(SpreadSetToolParam toolParam) {
        this.toolParam = toolParam;
    }

    @Override
    protected String getMethodName() {
        return "setToolbarGroups";
    }

    @Override
    protected Object getParams() {
        Map<String, Object> params = param("collecttype", toolParam.getCollectType());
        params.put("rpttype", toolParam.getRptType());
        params.put("callback", CallBackEnum.INSERT_VAR.getM());
        List<Map<String, Object>> vars = new ArrayList<>(toolParam.getReportVar().length);
        for (DynamicObject var : toolParam.getReportVar()) {
            Map<String, Object> one = new LinkedHashMap<>(2);
            one.put("id", var.getPkValue());
            one.put("name", var.getString("name"));
            vars.add(one);
        }
        params.put("vars", vars);
        return params;
    }
}
