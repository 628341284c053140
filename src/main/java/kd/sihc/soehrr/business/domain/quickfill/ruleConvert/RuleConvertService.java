/*
 * Runs a configured list of IReportDataConverter plugins, in list order, over the same rows, each
 * one changing the rows in place so later plugins see earlier results. An empty or null path list
 * or data list means no plugin runs.
 */
package kd.sihc.soehrr.business.domain.quickfill.ruleConvert;

import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.business.extpoint.IReportDataConverter;

import org.apache.commons.collections4.CollectionUtils;

public class RuleConvertService {
    public void pushRuleConvert(List<String> pluginFullPaths, List<DynamicObject> datas) {
        if (CollectionUtils.isEmpty(pluginFullPaths)) {
            return;
        }
        if (CollectionUtils.isEmpty(datas)) {
            return;
        }
        for (String pluginFullPath : pluginFullPaths) {
            invokePlugin(pluginFullPath, datas);
        }
    }

    private void invokePlugin(String pluginFullPath, List<DynamicObject> datas) {
        // A null entry in the path list is skipped instead of failing the whole chain.
        if (pluginFullPath != null) {
            // The class is resolved by its full name and kept as one shared instance, so the same
            // converter object is reused across calls and rows.
            IReportDataConverter invoker = (IReportDataConverter) TypesContainer.getOrRegisterSingletonInstance(pluginFullPath);
            invoker.convert(datas);
        }
    }

}
