/*
 * Queries the "soehrr_collecttask" entity through one shared helper. It loads tasks by id or id
 * list, either as a few selected fields or as fully loaded objects, and reads a task's status. It
 * can also check whether any fast-autofill task's report entries are linked to a data strategy in
 * the rapid-access records.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;

public class CollectTaskQueryService {

    /**
     * Static, so the instance methods and the static methods all share this one helper.
     */
    private static final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_collecttask");

    public DynamicObject getCollectTask(Long id) {
        // Only id, name and reportclassify are selected, so other properties are not populated on
        // the result.
        return hrBaseServiceHelper.queryOne("id,name,reportclassify", id);
    }

    public DynamicObject getCollectAllPropertyTaskById(Long id) {
        QFilter qFilter = new QFilter("id", "=", id);
        return hrBaseServiceHelper.loadDynamicObject(qFilter);
    }
    public DynamicObject[] getCollectAllPropertyTaskByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("id", "in", ids);
        return hrBaseServiceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    public static DynamicObject[] getByTaskId(List<Object> taskIdList) {
        QFilter qFilter= new QFilter("id", "in", taskIdList);
        return hrBaseServiceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    public String getCollectTaskStatus(Long id) {
        DynamicObject one = hrBaseServiceHelper.queryOne("status", id);
        // A missing task yields null rather than an empty string.
        if (HRObjectUtils.isEmpty(one)) {
            return null;
        }
        return one.getString("status");
    }
    public static DynamicObject getByTaskId(Long taskId) {
        QFilter qFilter= new QFilter("id", "=", taskId);
        return hrBaseServiceHelper.loadDynamicObject(qFilter.toArray());
    }

    /**
     * 根据数据策略id判断在快速回填关联的采集任务是否存在
     *
     * @return true/false
     */
    public static boolean isCollectTaskExistsByDataStrategy(Long dataStrategyId) {
        // A null or zero strategy id answers false without querying anything.
        if (Objects.isNull(dataStrategyId) || 0 == dataStrategyId) {
            return false;
        }
        // Only tasks flagged isfastautofill are read, and only the repentryid of their
        // taskfillobjs entries is selected.
        final DynamicObject[] objects = hrBaseServiceHelper.query("taskfillobjs.repentryid", new QFilter("isfastautofill", "=", Boolean.TRUE).toArray());
        // Each task's entry rows are flattened into one list of report-entry ids, with duplicates
        // removed, so an id shared by several tasks appears once in the filter.
        List<Long> collect = Arrays.stream(objects)
                .map(item -> {
                    DynamicObjectCollection objectCollection = item.getDynamicObjectCollection("taskfillobjs");
                    List<Long> repentryidList = new ArrayList<>(objectCollection.size());
                    for (DynamicObject object : objectCollection) {
                        repentryidList.add(object.getLong("repentryid"));
                    }
                    return repentryidList;
                })
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());
        // The answer is true when a rapid-access record has one of these entry ids and also this
        // data strategy.
        return RapidAccessService.ins().isExists(new QFilter("repentryid", "in", collect).and("datastrategy", "=", dataStrategyId));
    }
}
