/*
 * Deletes, and checks for, records of the entity chosen at construction, matched on their filltask
 * field through the inherited filter calls.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 快速填报service
 */
public class FastFillReportService extends HRBaseServiceHelper {
    public FastFillReportService(String entityName) {
        super(entityName);
    }

    /**
     * 根据填报任务id删除
     *
     * @param fillTaskId 填报任务id
     * @return 删除的条数
     */
    public int deleteByFillTaskId(Long fillTaskId) {
        // Returns the count that deleteByFilter reports for the filltask match.
        return deleteByFilter(new QFilter[]{new QFilter("filltask", "=", fillTaskId)});
    }

    public boolean isExistByFillTaskId(Long fillTaskId) {
        return isExists(new QFilter("filltask", "=", fillTaskId));
    }
}
