/*
 * Reads and updates "soehrr_filltask" records through one static helper, mostly as thin id,
 * solution or hatch-solution lookups. The larger methods work on the admin-org tree, where an
 * org's descendants are the orgs whose structlongnumber starts with its own. queryHaschSolutionIds
 * takes the current task's unit subtree and removes the orgs already covered by subtrees of other
 * fill tasks, found under the same solution or through the hatch solution.
 * queryNoSummitOfHatchSolution builds a sorted, quoted list of units whose hatch-solution tasks
 * are in status C or A.
 */
package kd.sihc.soehrr.business.queryservice;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

import org.jetbrains.annotations.NotNull;

public class FillTaskQueryService {

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    /**
     * Loads the first fill task whose hatchsolution matches and returns the object itself, not a
     * boolean.
     */
    public DynamicObject isFillTaskExistsByHatchSolutionId(Long solutionId) {
        return FILL_TASK_HELPER.loadDynamicObject(
                new QFilter("hatchsolution", "=", solutionId).toArray());
    }

    public DynamicObject queryFillTask(Long taskId) {
        return FILL_TASK_HELPER.loadDynamicObject(new QFilter("id", "=", taskId));
    }

    /**
     * Only id and org.number are selected.
     */
    public DynamicObject queryFillTask4MakeupReportInfo(Long taskId) {
        return FILL_TASK_HELPER.queryOne("id,org.number",
                new QFilter("id", "=", taskId).toArray());
    }

    /**
     * Only the execution unit, solution, fast-fill status and modify-after-fill flag are fetched.
     */
    public DynamicObject queryFillTask4GzUpdate(Long taskId) {
        return FILL_TASK_HELPER.queryOne("exeunit,solution,fastfillstatus,ismodifyafterfill",
                new QFilter("id", "=", taskId));
    }

    public DynamicObject queryFastFillStatus(Long taskId) {
        return FILL_TASK_HELPER.queryOne("fastfillstatus", new QFilter("id", "=", taskId));
    }

    public DynamicObject queryFillTaskOrDetail(Long taskId) {
        return FILL_TASK_HELPER.loadOne(
                "id,name,taskstatus,billstatus,reporttype,hatchsolution,fastfillstatus,isinsteadtask,collecttask,solution,exeunit,starttime,endtime",
                taskId);
    }

    public String queryBillStatusByFillTaskId(Object taskId) {
        // The returned row is read without a presence check, so the task is expected to exist.
        DynamicObject one = FILL_TASK_HELPER.queryOne("id,billstatus", taskId);
        return one.getString("billstatus");
    }

    public boolean queryIsmodifyafterfill(Object taskId) {
        DynamicObject one = FILL_TASK_HELPER.queryOne("ismodifyafterfill", taskId);
        return one.getBoolean("ismodifyafterfill");
    }

    /**
     * The array elements are treated as primary keys of fill tasks.
     */
    public DynamicObject[] queryFillTasks(Object[] taskIds) {
        return FILL_TASK_HELPER.loadDynamicObjectArray(taskIds);
    }

    public void updateFillTasks(DynamicObject[] fillTasks) {
        FILL_TASK_HELPER.update(fillTasks);
    }

    public DynamicObject queryFillTaskWhenCallBack(Long taskId) {
        // Only the fields that the callback path reads are selected, including both content tags
        // and the submit time.
        return FILL_TASK_HELPER.queryOne("id,billstatus,trepcontent_tag,reportcontent_tag,ismodifyafterfill, submittime",
                taskId);
    }

    public DynamicObject[] queryALlFillTasks(long collectId){
        // A zero collect id returns null rather than an empty array, so callers must handle null.
        if (collectId == 0){
            return  null;
        }
        QFilter qFilter = new QFilter("solution","=",collectId);
        return FILL_TASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
    }

    public DynamicObject[] queryALlFillTasksNoDt(long collectId){
        // Same filter and same null-on-zero rule as queryALlFillTasks.
        if (collectId == 0){
            return  null;
        }
        QFilter qFilter = new QFilter("solution","=",collectId);
        return FILL_TASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
    }

    public DynamicObject[] queryALlFillTasksByCollectId(List<Long> collectIdList){
        QFilter qFilter = new QFilter("solution","in",collectIdList);
       return FILL_TASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
    }

    public DynamicObject[] queryCertificateById(List<Long> idList,List<String> taskStatus){
        QFilter qFilter = new QFilter("id", "in", idList);
        // An empty status list means no status filter, so every listed id is loaded.
        if(taskStatus.size() != 0){
            qFilter.and(new QFilter("taskstatus", "in", taskStatus));
        }
        return FILL_TASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
    }


    /**
     * 查询新增单位的组织id
     */
    public List<Long> queryHaschSolutionIds(Long exeunitId, Long fillTaskId) {
        // 查询新增单位的管理架构
        DynamicObject query =
                FILL_TASK_HELPER.queryOne("id,exeunit,solution,hatchsolution", fillTaskId);
        DynamicObject exeunit = query.getDynamicObject("exeunit");
        // The unit's structlongnumber is the prefix used to find its whole subtree.
        String admOrgNumber = exeunit.getString("structlongnumber");
        // This subtree, which includes the unit itself, is what is returned when no other task
        // overlaps it.
        List<Long> admOrgIds = getLowerOrgIds(admOrgNumber);

        long solutionId = query.getLong("solution");
        long hatchsolutionId = query.getLong("hatchsolution");
        // With no solution on the task, the full subtree is returned.
        if (solutionId != 0) {
            // 1.是否存在孵化采集方案的填报任务
            if (hatchsolutionId != 0) {
                // 2.是，判断填报的新增单位，与孵化采集方案中下层是否有重合
                // 2.1.查询孵化采集方案和采集方案关联的所有未代填填报任务
                final DynamicObject[] objs =
                        FILL_TASK_HELPER.query(
                                "id,exeunit",
                                new QFilter("solution", "=", hatchsolutionId)
                                        .or(
                                                new QFilter("solution", "=", solutionId)
                                                        .and("id", "!=", fillTaskId)
                                                        .and("isinsteadtask", "=", false))
                                        .toArray());
                List<Long> resultOrgs = Lists.newArrayListWithCapacity(10);

                // If no such task exists, control falls through and the whole subtree is returned.
                if (HRArrayUtils.isNotEmpty(objs)) {
                    // 2.2.取填报任务中所有新增单位，并找出比新增单位低的所有下级
                    List<String> collect =
                            Arrays.stream(objs)
                                    .map(
                                            obj ->
                                                    obj.getDynamicObject("exeunit")
                                                            .getString("structlongnumber"))
                                    .collect(
                                            Collectors.toCollection(
                                                    () -> Lists.newArrayListWithExpectedSize(10)));
                    // Subtrees of every other task's unit are pooled, and may repeat ids.
                    for (String orgNumber : collect) {
                        resultOrgs.addAll(getLowerOrgIds(orgNumber));
                    }
                    // 取管理架构下所有下层组织，返回不包括孵化采集方案的所有下层
                    List<Long> retainedList =
                            admOrgIds.stream()
                                    .filter(resultOrgs::contains)
                                    .collect(Collectors.toList());
                    List<Long> result =
                            admOrgIds.stream()
                                    .filter(element -> !retainedList.contains(element))
                                    .collect(Collectors.toList());
                    // 新增单位本身也添加进入返回列表
                    result.add(exeunitId);
                    return result;
                }
            } else {
                // Without a hatch solution, only other non-substitute tasks of the same solution
                // are considered.
                DynamicObject[] objs =
                        FILL_TASK_HELPER.query(
                                "id,exeunit",
                                new QFilter("solution", "=", solutionId)
                                        .and("id", "!=", fillTaskId)
                                        .and("isinsteadtask", "=", false)
                                        .toArray());
                if (HRArrayUtils.isNotEmpty(objs)) {
                    // 不包括当前填报任务
                    List<DynamicObject> collect =
                            Arrays.stream(objs)
                                    .map(obj -> obj.getDynamicObject("exeunit"))
                                    .collect(
                                            Collectors.toCollection(
                                                    () -> Lists.newArrayListWithExpectedSize(10)));
                    List<Long> resultOrgs = Lists.newArrayListWithCapacity(10);

                    for (DynamicObject org : collect) {
                        String orgLongNumber = org.getString("structlongnumber");
                        // Only sibling units whose long number contains this unit's long number
                        // contribute subtrees. For example, "01!02!05" contains "01!02".
                        if (orgLongNumber.contains(admOrgNumber)) {
                            resultOrgs.addAll(getLowerOrgIds(orgLongNumber));
                        }
                    }
                    // When no sibling falls under this unit, the unfiltered subtree is returned.
                    if (!resultOrgs.isEmpty()) {
                        List<Long> retainedList =
                                admOrgIds.stream()
                                        .filter(resultOrgs::contains)
                                        .collect(Collectors.toList());
                        List<Long> result =
                                admOrgIds.stream()
                                        .filter(element -> !retainedList.contains(element))
                                        .collect(Collectors.toList());
                        result.add(exeunitId);
                        return result;
                    }
                }
            }
        }
        return admOrgIds;
    }

    public List<String> queryNoSummitOfHatchSolution(Long fillTaskId) {
        // Only tasks with a nonzero hatchsolution qualify, and an empty list is returned for the
        // rest.
        DynamicObject fillTask =
                FILL_TASK_HELPER.queryOne(
                        "hatchsolution",
                        new QFilter("id", "=", fillTaskId)
                                .and("hatchsolution", "!=", 0L)
                                .toArray());
        List<String> result = Lists.newArrayListWithExpectedSize(10);
        if (!HRObjectUtils.isEmpty(fillTask)) {
            long hatchSolutionId = fillTask.getLong("hatchsolution");
            DynamicObject[] query =
                    FILL_TASK_HELPER.query(
                            "id,taskstatus,insteadunit,exeunit,exeunit.sortcode,isinsteadtask",
                            new QFilter("solution", "=", hatchSolutionId).toArray());
            if (HRArrayUtils.isEmpty(query)) {
                return result;
            }
            // Sorts by the unit's sortcode, using an empty string when the unit or that property
            // is absent, so such units sort first. Ties go to the substitute unit id, where a
            // missing one counts as 0.
            List<DynamicObject> collect = Arrays.stream(query).sorted((o1, o2) -> {
                final DynamicObject o1Exeunit = o1.getDynamicObject("exeunit");
                final DynamicObject o2Exeunit = o2.getDynamicObject("exeunit");
                final String o1sort = o1Exeunit != null && o1Exeunit.getDataEntityType() != null && o1Exeunit.getDataEntityType().getProperties().containsKey("sortcode") ? o1Exeunit.getString("sortcode") : "";
                final String o2sort = o2Exeunit != null && o2Exeunit.getDataEntityType() != null && o2Exeunit.getDataEntityType().getProperties().containsKey("sortcode") ? o2Exeunit.getString("sortcode") : "";
                if (o1sort.compareTo(o2sort) > 0) return 1;
                else if (o1sort.equals(o2sort))
                    return Long.compare(getInsteadunitId(o1), getInsteadunitId(o2));
                else return -1;
            }).collect(Collectors.toList());
            for (DynamicObject q : collect) {
                // Only tasks with status C or A are listed, in the sorted order.
                if (q.getString("taskstatus").equals("C")
                        || q.getString("taskstatus").equals("A")) {
                    String exeunitName = q.getDynamicObject("exeunit").getString("name");
                    if (q.getBoolean("isinsteadtask")) {
                        // Substitute tasks are shown as the substitute unit name, followed by the
                        // execution unit name and the localized suffix in full-width brackets, all
                        // in Chinese quotes.
                        String insteadunitName =
                                q.getDynamicObject("insteadunit").getString("name");
                        result.add(
                                "“"
                                        + insteadunitName
                                        + "（"
                                        + exeunitName
                                        +
                                        ResManager.loadKDString("代填）", "FillTaskQueryService_1", "sihc-soehrr-business")
                                        + "”");
                    } else {
                        result.add("“" + exeunitName + "”");
                    }
                }
            }
        }
        return result;
    }

    private long getInsteadunitId(DynamicObject insteadunit) {
        // Returns 0 for a null task or a task with no substitute unit, which keeps the comparator
        // from failing on empty references.
        if (HRObjectUtils.isEmpty(insteadunit)
                || HRObjectUtils.isEmpty(insteadunit.getDynamicObject("insteadunit"))) {
            return 0L;
        }
        return insteadunit.getDynamicObject("insteadunit").getLong("id");
    }

    /**
     * 查询孵化采集方案下任务所有执行单位及其下级组织
     *
     * @param fillTaskId 任务Id
     * @return 管理组织id
     */
    public List<Long> queryHaschSolutionAllOrgIds(Long fillTaskId) {
        DynamicObject query =
                FILL_TASK_HELPER.queryOne("id,exeunit,solution,hatchsolution", fillTaskId);
        // Unlike queryHaschSolutionIds, this works from the task's own hatch solution and returns
        // the subtrees of all its tasks' units.
        long hatchsolution = query.getLong("hatchsolution");
        if (hatchsolution != 0) {
            final DynamicObject[] objs =
                    FILL_TASK_HELPER.query(
                            "id,exeunit",
                            new QFilter("solution", "=", hatchsolution)
                                    .toArray());
            if (HRArrayUtils.isNotEmpty(objs)) {
                List<String> collect =
                        Arrays.stream(objs)
                                .map(
                                        obj ->
                                                obj.getDynamicObject("exeunit")
                                                        .getString("structlongnumber"))
                                .collect(
                                        Collectors.toCollection(
                                                () -> Lists.newArrayListWithExpectedSize(10)));
                List<Long> result = Lists.newArrayListWithCapacity(10);
                // Subtrees are concatenated without deduplication, so overlapping units repeat
                // ids.
                for (String orgNumber : collect) {
                    result.addAll(getLowerOrgIds(orgNumber));
                }
                return result;
            }
        }
        // A task with no hatch solution, or a hatch solution with no tasks, gives an empty list.
        return Lists.newArrayListWithCapacity(10);
    }

    @NotNull
    private List<Long> getLowerOrgIds(String admOrgNumber) {
        List<Long> admOrgIds = Lists.newArrayList();
        // The prefix match returns the org itself plus its descendants, limited to
        // current-version, status C and enabled rows.
        QFilter qFilter =
                new QFilter("structlongnumber", "like", admOrgNumber + "%")
                        .and(new QFilter("iscurrentversion", "=", "1"))
                        .and(new QFilter("status", "=", "C"))
                        .and(new QFilter("enable", "=", "1"));

        // Reads through the platform's cache-backed loader, and only the map keys, which are org
        // ids, are used.
        Map<Object, DynamicObject> map =
                BusinessDataServiceHelper.loadFromCache(
                        "haos_adminorghrf7", new QFilter[] {qFilter});
        Arrays.stream(map.keySet().toArray(new Object[0]))
                .forEach(id -> admOrgIds.add(Long.class.cast(id)));

        return admOrgIds;
    }
}
