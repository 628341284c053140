/*
 * Stand-in for the platform's operation service. The host's operation plugins are not part of this
 * code base, so an operation here saves the records ("submit" also sets billstatus "B").
 */
package kd.bos.servicehelper.operation;

import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("submit".equals(operationKey)) {
            for (DynamicObject record : records) {
                record.set("billstatus", "B");
            }
        }
        Object[] pks = new HRBaseServiceHelper(entityName).save(records);
        Collections.addAll(result.getSuccessPkIds(), pks);
        return result;
    }
}
