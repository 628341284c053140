/* Stand-in for the sibling module's plain-text template parser (SMS, system notice, titles): markup in the template is dropped, values go in as they are. */
package kd.sihc.soebs.business.domain.tempmanage.impl;

import java.util.Map;

import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;

public class OtherMessageImpl implements ITempManageParser {
    @Override
    public String parseMessage(String template, Map<String, Object> params, Map<String, String> labelVariableMap,
                               Map<String, Object> extendParams) {
        String text = template == null ? null : template.replaceAll("<[^>]*>", "").replace("&nbsp;", " ");
        return ITempManageParser.replaceVariables(text, params, labelVariableMap, extendParams, value -> value);
    }
}
