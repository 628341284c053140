/*
 * Stand-in for the sibling module's rule-engine call. The rules of a scene are stored records of
 * entity "soebs_rulescene": bizapp, scenenumber, bunumber (empty = every org), condfield and
 * condvalue (the rule matches when the input value at condfield - "<variable>.<dotted path>" into
 * the request's inputParams - equals condvalue as text, a record standing for its id; an empty
 * condfield always matches) and the result field, entitytype, fieldtype, value. Each request gets
 * back its serialNumber and one policy result whose ruleResults hold one matchResults list per
 * matching rule (empty policyResults when none matches).
 */
package kd.sihc.soebs.business.application.external;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SihcSoehrrExternalService {
    public static List<Map<String, Object>> batchCallRuleEngineForOriginal(List<Map<String, Object>> requests) {
        HRBaseServiceHelper rules = new HRBaseServiceHelper("soebs_rulescene");
        List<Map<String, Object>> responses = new ArrayList<>(requests.size());
        for (Map<String, Object> request : requests) {
            String buNumber = (String) request.get("buNumber");
            @SuppressWarnings("unchecked")
            Map<String, Object> inputs = (Map<String, Object>) request.get("inputParams");
            List<Map<String, Object>> ruleResults = new ArrayList<>();
            for (DynamicObject rule : rules.loadDynamicObjectArray(new QFilter("bizapp", "=", request.get("bizApp"))
                    .and("scenenumber", "=", request.get("sceneNumber")).toArray())) {
                String ruleOrg = rule.getString("bunumber");
                boolean orgMatches = ruleOrg == null || ruleOrg.isEmpty() || ruleOrg.equals(buNumber);
                if (orgMatches && conditionHolds(rule, inputs)) {
                    Map<String, Object> match = new HashMap<>();
                    match.put("field", rule.getString("field"));
                    match.put("entityType", rule.getString("entitytype"));
                    match.put("fieldType", rule.getString("fieldtype"));
                    match.put("value", rule.getString("value"));
                    Map<String, Object> ruleResult = new HashMap<>();
                    ruleResult.put("matchResults", Collections.singletonList(match));
                    ruleResults.add(ruleResult);
                }
            }
            Map<String, Object> response = new HashMap<>();
            response.put("serialNumber", request.get("serialNumber"));
            response.put("policyResults", ruleResults.isEmpty() ? Collections.emptyList()
                    : Collections.singletonList(Collections.singletonMap("ruleResults", ruleResults)));
            responses.add(response);
        }
        return responses;
    }

    private static boolean conditionHolds(DynamicObject rule, Map<String, Object> inputs) {
        String condField = rule.getString("condfield");
        if (condField == null || condField.isEmpty()) {
            return true;
        }
        int dot = condField.indexOf('.');
        Object input = inputs.get(dot < 0 ? condField : condField.substring(0, dot));
        Object value = dot < 0 || !(input instanceof DynamicObject) ? input
                : ((DynamicObject) input).get(condField.substring(dot + 1));
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value != null && String.valueOf(value).equals(rule.getString("condvalue"));
    }
}
