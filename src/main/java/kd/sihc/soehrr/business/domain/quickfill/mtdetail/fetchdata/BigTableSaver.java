/*
 * Saves one placeholder row per employee id for a fill task into the entity behind the given
 * service, in chunks of at most 10000 ids. Each row carries the employee, the fill task and status
 * "A", the status the maintainer selects as waiting to be made up.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BigTableSaver {
    private static final Log LOG = LogFactory.getLog(ReportDetailMaintainer.class);

    public static void batchSaveObjs(long fillTaskId ,String logTag, List<Long> ids,HRBaseServiceHelper service){
        long now = System.currentTimeMillis();
        LOG.info("Start Save {} {} Id, size:{}", fillTaskId,logTag,ids.size());
        int totalCount = ids.size();
        // An empty list logs and returns before any save; a null list already fails at ids.size()
        // above.
        if (totalCount == 0) {
            LOG.info("No IDs to process for {} {}.",fillTaskId,logTag);
            return;
        }
        int cursor = 0;
        int savedIdSize = 0;
        while(savedIdSize != totalCount){
            // Example: 25000 ids give chunks of 10000, 10000 and 5000, and savedIdSize then equals
            // totalCount exactly, which ends the loop; subList is a view, so no ids are copied.
            int num = Math.min(10000, totalCount - savedIdSize);
            savedIdSize += num;
            List<Long> tmpIds = ids.subList(cursor, cursor + num);
            cursor += num;
            convertIdsToDynamicObjects(tmpIds, fillTaskId,service);
            LOG.info("Processed {}/{} ids for {} {}.", cursor, totalCount,fillTaskId,logTag);
        }
        long duration = System.currentTimeMillis() - now;
        LOG.info("Finish Save {} {} Id, use {} ms", fillTaskId,logTag,duration);
    }
    private static void convertIdsToDynamicObjects(List<Long> ids, long fillTaskId, HRBaseServiceHelper service) {
        List<DynamicObject> objs = new ArrayList<>(ids.size());
        for (Long employeeId : ids) {
            DynamicObject obj = service.generateEmptyDynamicObject();
            obj.set("employee", employeeId);
            obj.set("filltask", fillTaskId);
            obj.set("fillbusinessstatus", "A");
            objs.add(obj);
        }
        // One save call per chunk, so a chunk is the unit that succeeds or fails together.
        service.save(objs.toArray(new DynamicObject[0]));
    }
}
