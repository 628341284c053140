/*
 * Stand-in for the sibling module's message-template parser: fills the variables of a template.
 * A variable is written ${x}, x being a variable's field name or its label (labelVariableMap maps
 * field name -> label); its value comes from params, then from extendParams (may be null). A
 * variable without a value stays as written. A null template gives "".
 */
package kd.sihc.soebs.business.application.service.tempmanage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface ITempManageParser {
    String parseMessage(String template, Map<String, Object> params, Map<String, String> labelVariableMap,
                        Map<String, Object> extendParams);

    /** Replaces each ${x} whose value is known by format(value); shared by the channel parsers. */
    static String replaceVariables(String template, Map<String, Object> params, Map<String, String> labelVariableMap,
                                   Map<String, Object> extendParams, Function<String, String> format) {
        if (template == null) {
            return "";
        }
        Map<String, String> labelToField = new HashMap<>();
        labelVariableMap.forEach((field, label) -> labelToField.put(label, field));
        Matcher matcher = Pattern.compile("\\$\\{([^}]*)}").matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1).trim();
            String field = labelToField.getOrDefault(name, name);
            Object value = params.containsKey(field) || extendParams == null ? params.get(field) : extendParams.get(field);
            String replacement = value == null ? matcher.group() : format.apply(String.valueOf(value));
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
