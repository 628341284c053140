/*
 * Finds lock records in the platform's bos_datalock entity that users other than the current one
 * hold on given records of one entity. One shared static helper runs a single load filtered by
 * entity key, object ids and user.
 */
package kd.sihc.soehrr.business.domain.lock;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * -------------------------------<br>
 * 功能描述：锁定申请服务
 * -------------------------------<br>
 */
public class LockApplicationService {

    /**
     * Static helper bound to bos_datalock, shared by every call.
     */
    private static final HRBaseServiceHelper DATA_LOCK_HELPER = new HRBaseServiceHelper("bos_datalock");

    /**
     * 检查是否有其他用户锁定了单据
     *
     * @param entityId  实体id
     * @param pkIdLIst  锁定单据id
     * @return 其他用户持有的锁记录
     */
    public static DynamicObject[] checkHasMutex(String entityId, List<Object> pkIdLIst) {
        List<String> idStrList = new ArrayList<>(10);
        // Each id is matched against objectid in its string form, e.g. a Long 1001 becomes "1001".
        pkIdLIst.forEach(pkId -> idStrList.add(String.valueOf(pkId)));
        QFilter entityKeyQFilter = new QFilter("entitykey", "=", entityId);
        QFilter objectIdQFilter = new QFilter("objectid", "in", idStrList);
        // The current user's own locks are excluded, so an empty result means no other user holds
        // a lock on these ids.
        QFilter userQFilter = new QFilter("user.id", "!=", UserServiceHelper.getCurrentUserId());

        // Only the user and client fields are loaded on each returned record.
        return DATA_LOCK_HELPER.load("user,client", new QFilter[]{objectIdQFilter, entityKeyQFilter, userQFilter});
    }

}
