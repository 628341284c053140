/*
 * A call the spreadsheet client sends back to the server: the method name and its parameters,
 * parsed from the client's JSON into plain LinkedHashMap / ArrayList values. The payload of the
 * call is the "data" parameter: the gzip JSON of an upload or of range values, the row or column
 * indexes to delete, or a map with "count" (insert) or "bottomRow" (scroll). Range-value replies
 * also carry the sheet index "si".
 */
package kd.sihc.soehrr.common.spread;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpreadCBackParam {

    private static final String DATA = "data";

    private final String methodName;
    private final LinkedHashMap<String, Object> invokeParams;

    /** paramsJson is the JSON object of the call's parameters, e.g. {"data":[3,4]}; null or empty for none. */
    @SuppressWarnings("unchecked")
    public SpreadCBackParam(String methodName, String paramsJson) {
        this.methodName = methodName;
        Object params = paramsJson == null || paramsJson.isEmpty() ? null : JSON.parse(paramsJson, Feature.OrderedField);
        this.invokeParams = params == null ? new LinkedHashMap<>() : (LinkedHashMap<String, Object>) toPlain(params);
    }

    public String getMethodName() {
        return methodName;
    }

    public LinkedHashMap<String, Object> getInvokeParams() {
        return invokeParams;
    }

    /** The call's payload: its "data" parameter. */
    public Object getSpreadParam() {
        return invokeParams.get(DATA);
    }

    private static Object toPlain(Object value) {
        if (value instanceof Map) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), toPlain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(toPlain(v)));
            return list;
        }
        return value;
    }
}
