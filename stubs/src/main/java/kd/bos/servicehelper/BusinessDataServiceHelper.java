/* Stand-in for the platform's business-data loader over the in-memory store. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters, String orderBy, int start, int limit) {
        DynamicObject[] all = new HRBaseServiceHelper(entityName).load(fields, filters, orderBy);
        int from = Math.min(Math.max(start, 0), all.length);
        return java.util.Arrays.copyOfRange(all, from, Math.min(all.length, from + Math.max(limit, 0)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject record : new HRBaseServiceHelper(entityName).loadDynamicObjectArray(filters)) {
            byId.put(record.getPkValue(), record);
        }
        return byId;
    }
}
