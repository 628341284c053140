/*
 * Sends several commands to the spreadsheet control in one client call ("batchInvoke"), each as
 * {method, params} in the given order.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;

/**
 * Packs a list of commands into a single control call, so the client receives them together and in
 * list order instead of one invokeControlMethod per command.
 */
public class SpreadBatchInvoker {

    private final SpreadModelParam spreadModelParam;
    private final List<SpreadCommand> commands;

    private SpreadBatchInvoker(SpreadModelParam spreadModelParam, List<SpreadCommand> commands) {
        this.spreadModelParam = spreadModelParam;
        this.commands = commands;
    }

    public static SpreadBatchInvoker getInstance(SpreadModelParam spreadModelParam, List<SpreadCommand> commands) {
        return new SpreadBatchInvoker(spreadModelParam, commands);
    }

    /**
     * Only getMethodName and getParams are read here, at call time; a command's own invokeMethod
     * never runs, so GetRangeValuesCommand writes nothing to the page cache when sent in a batch.
     */
    public void call() {
        List<Map<String, Object>> batch = new ArrayList<>(commands.size());
        for (SpreadCommand command : commands) {
            Map<String, Object> one = new LinkedHashMap<>(2);
            one.put("method", command.getMethodName());
            one.put("params", command.getParams());
            batch.add(one);
        }
        // An empty command list still sends batchInvoke, with an empty batch.
        spreadModelParam.getProxy().invokeControlMethod(spreadModelParam.getSpreadKey(), "batchInvoke", batch);
    }
}
