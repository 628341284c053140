/*
 * Stand-in for the platform's operation service. The host's operation plugins are not part of this
 * code base, so an operation here saves the records ("submit" also sets billstatus "B") and records
 * the operation key, entity, record ids and option variables where a run can read them.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OperationServiceHelper {
    private static final List<ExecutedOperation> EXECUTED = Collections.synchronizedList(new ArrayList<>());

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("submit".equals(operationKey)) {
            for (DynamicObject record : records) {
                record.set("billstatus", "B");
            }
        }
        Object[] pks = new HRBaseServiceHelper(entityName).save(records);
        Collections.addAll(result.getSuccessPkIds(), pks);
        EXECUTED.add(new ExecutedOperation(operationKey, entityName, pks, option == null ? null : option.getVariables()));
        return result;
    }

    /** The operations executed so far, in order. */
    public static List<ExecutedOperation> getExecuted() {
        return EXECUTED;
    }

    /** One executed operation: key, entity, ids of the records and the option variables. */
    public static class ExecutedOperation {
        public final String operationKey;
        public final String entityName;
        public final Object[] pks;
        public final Map<String, String> variables;

        ExecutedOperation(String operationKey, String entityName, Object[] pks, Map<String, String> variables) {
            this.operationKey = operationKey;
            this.entityName = entityName;
            this.pks = pks;
            this.variables = variables;
        }
    }
}
