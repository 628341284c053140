/* Stand-in for the sibling module's e-mail template parser: the template is rich text (HTML), so values are HTML-escaped and their line breaks become <br/>. */
package kd.sihc.soebs.business.domain.tempmanage.impl;

import java.util.Map;

import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;

public class EmailMessageImpl implements ITempManageParser {
    @Override
    public String parseMessage(String template, Map<String, Object> params, Map<String, String> labelVariableMap,
                               Map<String, Object> extendParams) {
        return ITempManageParser.replaceVariables(template, params, labelVariableMap, extendParams,
                value -> value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        .replace("\"", "&quot;").replace("\n", "<br/>"));
    }
}
