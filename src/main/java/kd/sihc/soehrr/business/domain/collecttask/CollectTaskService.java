/*
 * Reads and updates collect-task records through the inherited helper bound to the collect task
 * entity. It serves six jobs: template lookups by organization, two permission checks, maintenance
 * of the comma-joined idlinks chain, progress counts, building an organization tree, and
 * publishing. Progress counts walk fill tasks level by level through their hatchsolution links and
 * total them in memory. The tree is built from fill-unit plans: buildAllTreeNodes,
 * buildTreeNodesRecursive, addInsteadNodes and addTreeNode share one node list, one
 * org-to-sequence map, one sequence counter and one visited set. Publishing generates and saves
 * every fill task before it marks the collect tasks and syncs fill data.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.application.report.FillTaskApplicationService;
import kd.sihc.soehrr.business.queryservice.FillUnitPalnQueryService;
import kd.sihc.soehrr.common.dto.FillUnitPlanEntry;
import kd.sihc.soehrr.common.dto.TreeNodeDto;
import kd.sihc.soehrr.common.entity.cyccollecttask.HandelCollectTaskIdLinkEntity;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 收集任务领域服务类，处理收集任务相关逻辑
 *
 */
public class CollectTaskService extends HRBaseServiceHelper {

    private static final Log LOG = LogFactory.getLog(CollectTaskService.class);

    /**
     * 收集任务应用服务实例，用于获取用户的管理组织权限
     */
    private static final CollectTaskApplicationService collectTaskApplicationService = new CollectTaskApplicationService();

    /**
     * Holder class, so the shared instance is created on the first call to ins() rather than when
     * this class loads.
     */
    private static class Instance {
        private static final CollectTaskService INSTANCE = new CollectTaskService();
    }

    public static CollectTaskService ins() {
        return Instance.INSTANCE;
    }

    /**
     * Binds the inherited helper to the collect task entity, so the unqualified queryOne, load,
     * loadOne, query and updateDatas calls below all read or write collect tasks.
     */
    public CollectTaskService() {
        super("soehrr_collecttask");
    }

    /**
     * Returns one template number per taskfillobjs row, in row order, including duplicates.
     */
    public List<String> getCollectRpttplNumbers(Long collectId) {
        return super.queryOne(collectId)
            .getDynamicObjectCollection("taskfillobjs")
            .stream()
            .map(k -> k.getString("rpttpl.number"))
            .collect(Collectors.toList());
    }

    /**
     * Counts the summary reports already linked to this collect task and numbers the next one; for
     * example 7 existing reports give "00008".
     */
    public String getCollecSumSerialNum(Long collectTaskId) {
        int num = new HRBaseServiceHelper("soehrr_sumreports").count("soehrr_sumreports", new QFilter("collecttask", "=", collectTaskId).toArray());
        return toFiveDigitSerial(num + 1);
    }

    private static String toFiveDigitSerial(int number) {
        // Guards the five-digit width; a count of 99999 existing reports makes number 100000 and
        // throws here.
        if (number < 0 || number > 99999) {
            throw new IllegalArgumentException("Number out of range for 5-digit serial.");
        }
        return String.format("%05d", number);
    }

    /**
     * 获取与特定填报任务组织集合存在交集的收集任务模板
     * 判断标准：收集任务的填报单位（fillunits）中包含的组织，只要与填报任务包含的组织有交集即可
     *
     * @param collectId  收集任务 ID
     * @param fillTaskIds 填报任务 ID 列表（必需参数）
     * @return 符合条件的模板列表，每个元素是 Pair<模板编码, 模板名称>
     */
    public List<Pair<String, String>> getCollectRpttplNumberAndNames(Long collectId, List<Long> fillTaskIds) {
        // 查询填报任务列表
        DynamicObject[] fillTaskDyns = FillTaskService.ins().getFillTasks(fillTaskIds);
        // 获取填报任务包含的组织集合
        List<Long> fillOrgIds = Arrays.stream(fillTaskDyns)
            .map(item -> item.getLong("exeunit.id"))
            .collect(Collectors.toList());

        // 查询收集任务
        DynamicObjectCollection taskfillobjs = loadOne(collectId)
            .getDynamicObjectCollection("taskfillobjs");

        // A template is added once for every taskfillobjs row whose fill units share at least one
        // organization with the fill tasks' execution units; for example fill task orgs [5, 9] and
        // row units [9, 12] match on 9.
        List<Pair<String, String>> result = Lists.newArrayListWithCapacity(10);
        taskfillobjs.forEach(taskfillobj -> {
            // 获取收集任务的填报单位集合
            DynamicObjectCollection fillunitsCollection = taskfillobj.getDynamicObjectCollection("fillunits");
            // Reads the raw base-data id column of each fill unit row instead of loading the unit
            // object.
            List<Long> collEntryOrgIds = fillunitsCollection.stream()
                .map(item -> item.getLong("fbasedataid_id"))
                .collect(Collectors.toList());

            // 判断收集任务的填报单位集合与填报任务组织集合是否存在交集
            if (haveDuplicates(fillOrgIds, collEntryOrgIds)) {
                // 如果存在交集，则将编码和名称加入结果列表
                String number = taskfillobj.getString("rpttpl.number");
                String name = taskfillobj.getString("rpttpl.name");
                result.add(Pair.of(number, name));
            }
        });
        return result;
    }

    /**
     * 判断两个 List<Long> 之间是否存在交集
     *
     * @param list1 第一个列表
     * @param list2 第二个列表
     * @return 如果存在交集返回 true，否则返回 false
     */
    private boolean haveDuplicates(List<?> list1, List<?> list2) {
        // Copies both lists into sets so the originals are not changed by retainAll; for example
        // [1, 2] and [2, 3] leave {2} and return true, while an empty list on either side returns
        // false.
        Set<?> set1 = new HashSet<>(list1);
        Set<?> set2 = new HashSet<>(list2);
        set1.retainAll(set2);
        return !set1.isEmpty();
    }

    /**
     * 获取收集任务中填报单位包含指定组织的模板
     *
     * @param collectId 收集任务 ID
     * @param exeunitId 填报单位组织 ID
     * @return 符合条件的模板列表，每个元素是 Pair<模板编码, 模板名称>
     */
    public List<Pair<String, String>> getCollectRpttplNumberAndNames(Long collectId, Long exeunitId) {
        DynamicObjectCollection taskfillobjs = loadOne(collectId).getDynamicObjectCollection("taskfillobjs");
        // Unlike the list-based overload, this adds the template once per matching fill unit row,
        // so an organization listed twice in one row yields the pair twice.
        List<Pair<String, String>> result = Lists.newArrayListWithCapacity(10);
        taskfillobjs.forEach(taskfillobj -> {
            DynamicObjectCollection collection = taskfillobj.getDynamicObjectCollection("fillunits");
            for (DynamicObject obj : collection) {
                // The boxed exeunitId is unboxed for this comparison against the primitive id.
                if (obj.getLong("fbasedataid_id") == exeunitId) {
                    String number = taskfillobj.getString("rpttpl.number");
                    String name = taskfillobj.getString("rpttpl.name");
                    result.add(Pair.of(number, name));
                }
            }
        });
        return result;
    }

    /**
     * 根据收集任务ID、组织ID和报表模板编码获取对应的报表模板名称
     *
     * @param collectId 收集任务ID
     * @param exeunitId 执行组织ID
     * @param rpttplNumber 报表模板编码
     * @return 报表模板名称，如果未找到匹配项则返回空字符串
     */
    public String getRpttplNameWithNumber(Long collectId, Long exeunitId, String rpttplNumber) {
        DynamicObjectCollection taskfillobjs = queryOne(collectId).getDynamicObjectCollection("taskfillobjs");
        // Holds the result inside the lambda; it starts as an empty string, which is what is
        // returned when nothing matches.
        AtomicReference<String> rpttplName = new AtomicReference<>("");
        taskfillobjs.forEach(taskfillobj -> {
            DynamicObjectCollection collection = taskfillobj.getDynamicObjectCollection("fillunits");
            for (DynamicObject obj : collection) {
                // A row matches only when both the organization and the template number agree;
                // when several rows match, the last one visited sets the name.
                if (obj.getLong("fbasedataid_id") == exeunitId
                    && HRStringUtils.equals(rpttplNumber, taskfillobj.getString("rpttpl.number"))) {
                    rpttplName.set(taskfillobj.getString("rpttpl.name"));
                }
            }
        });
        return rpttplName.get();
    }

    /**
     * 根据ID和属性查询动态对象
     *
     * @param collectId 收集任务ID
     * @param prop 需要查询的属性
     * @return 动态对象
     */
    public DynamicObject getCollectInfo(Long collectId, String prop) {
        // prop is the field list passed to queryOne, so only those fields are filled on the
        // returned object.
        return super.queryOne(prop, new QFilter("id", "=", collectId).toArray());
    }

    /**
     * 检查用户对指定收集任务的权限
     *
     * @param collectTaskId 收集任务ID
     * @param view          表单视图对象
     * @return 如果用户有权限操作该收集任务返回true，否则返回false
     */
    public boolean checkPerm(Long collectTaskId, IFormView view) {
        //获取需要校验的权限应用ID
        String checkRightAppId = view.getFormShowParameter().getCheckRightAppId();
        // Takes the app id to check from the form's show parameter and delegates to the string
        // overload.
        return checkPerm(collectTaskId, checkRightAppId);
    }

    /**
     * 检查用户对指定收集任务的权限
     *
     * @param collectTaskId 收集任务ID
     * @param checkRightAppId 需要校验的权限应用ID
     * @return 如果用户有权限操作该收集任务返回true，否则返回false
     */
    public boolean checkPerm(Long collectTaskId, String checkRightAppId) {
        // The collect task row supplies the two organizations checked below: org against the
        // user's permitted orgs, and disunit against the admin orgs.
        DynamicObject collectTaskInfo = super.loadSingle(collectTaskId);
        //填报单位
        DynamicObject org = collectTaskInfo.getDynamicObject("org");
        //收集单位
        DynamicObject disUnit = collectTaskInfo.getDynamicObject("disunit");
        //收集任务权限

        AuthorizedOrgResult userAdminOrgs = collectTaskApplicationService.getUserAdminOrgs("soehrr_collecttask", "disunit", checkRightAppId);


        // Gets the current user's permitted organizations; the true flag is passed through to the
        // platform helper as given.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        //数据需要满足收集单位
        if (!HRObjectUtils.isEmpty(userAdminOrgs)) {
            // An all-organization admin result passes the collect-unit check; the fill-unit check
            // below still applies.
            boolean hasAllAdminOrgs = userAdminOrgs.isHasAllOrgPerm();
            List<Long> hasPermOrgs = userAdminOrgs.getHasPermOrgs();
            // Without admin rights over the collect unit the answer is false, whatever the user's
            // other organization permissions are.
            if (!hasAllAdminOrgs && !hasPermOrgs.contains(disUnit.getLong("id"))){
                return false;
            }
        }
        //数据需要满足填报单位
        if (!HRObjectUtils.isEmpty(userHasPermOrgs)) {
            // Runs only if the admin check did not already decide; an empty result skips this
            // check as well.
            if (userHasPermOrgs.hasAllOrgPerm()) {
                return true;
            }
            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            if (!hasPermOrgs.contains(org.getLong("id"))){
                return false;
            }
        }
        // Reached when neither result was empty-and-failing; if both permission results are empty,
        // access is granted.
        return true;
    }

    /**
     * 批量更新收集任务的idlinks字段
     * @param handelCollectTaskIdLinkEntities 需要处理的收集任务实体列表
     */
    public void updateIdLinks(List<HandelCollectTaskIdLinkEntity> handelCollectTaskIdLinkEntities) {
        // An empty list returns before any load, which also keeps the "in" filter below from
        // getting an empty id list.
        if (handelCollectTaskIdLinkEntities.isEmpty()) {
            return;
        }
        List<Long> collect = handelCollectTaskIdLinkEntities.stream().map(HandelCollectTaskIdLinkEntity::getSolutionId).collect(Collectors.toList());
        // Loads only the idlinks field of the collect tasks named by the entities' solution ids.
        DynamicObject[] idlinks = load("idlinks", new QFilter("id", "in", collect).toArray());
        Arrays.stream(idlinks).forEach(idlink -> {
            // For each loaded task, the first entity with the same id and a different idlinks
            // string overwrites the field; entities whose value is unchanged are left out.
            handelCollectTaskIdLinkEntities.stream()
                    .filter(entry -> entry.getSolutionId() == idlink.getLong("id") && !entry.getIdLinks().equals(idlink.getString("idlinks")))
                    .findFirst()
                    .ifPresent(handelCollectTaskIdLinkEntity -> idlink.set("idlinks", handelCollectTaskIdLinkEntity.getIdLinks()));
        });
        // Writes back every loaded row, including those this loop did not change.
        updateDatas(idlinks);
    }
    /**
     * Looks for any collect task whose idlinks contains the id followed by a comma and whose
     * status is not "A"; for example idlinks "10,25" matches collectId 10 but not 25, because 25
     * has no trailing comma.
     */
    public boolean isIssuedOfFillTaskByCtaskGen(Long collectId) {
        DynamicObject[] collectTasks = load(new QFilter[]{
                new QFilter("idlinks", "like", "%" + collectId + ",%"),
                new QFilter("status", "!=", "A")});
        return collectTasks.length > 0;
    }

    /**
     * 用于汇总收集任务生成 填报任务时候 生成 idlinks
     * @param collectTaskId 汇总收集任务ID
     * @param fillTaskId 生成 填报任务 ID
     */
    public void updateHatchsolution(Object collectTaskId, Long fillTaskId) {
        QFilter collectIdFilter = new QFilter("id", "=", collectTaskId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soehrr_collecttask");
        DynamicObject collectTask = serviceHelper.loadOne("idlinks", collectIdFilter);
        // Default chain when no fill task is given: idlinks is just this task's own id.
        collectTask.set("idlinks",collectTaskId);
        // 如果汇总收集任务生成填报任务,则更新填报任务与汇总收集任务的关联关系
        if (fillTaskId != null && fillTaskId != 0L) {
            HRBaseServiceHelper soehrrFilltask = new HRBaseServiceHelper("soehrr_filltask");
            DynamicObject fillTaskInfo = soehrrFilltask.loadOne("id,hatchsolution,solution", new QFilter("id", "=", fillTaskId).toArray());
            // Points the generated fill task back at this summary collect task through
            // hatchsolution, and saves that before the collect task is saved.
            fillTaskInfo.set("hatchsolution",collectTaskId);
            soehrrFilltask.update(new DynamicObject[]{fillTaskInfo});
            long solution = fillTaskInfo.getLong("solution");
            // Loads the collect task that owns the fill task so its chain can be extended.
            DynamicObject parentCollect = serviceHelper.loadOne("idlinks", solution);
            String idlinks = parentCollect.getString("idlinks");
            // Appends this task to the parent's chain; for example parent idlinks "10" and this id
            // 25 give "10,25".
            collectTask.set("idlinks", idlinks + "," + collectTaskId);
        }
        serviceHelper.saveOne(collectTask);
    }

    /**
     * 递归加载收集任务的进度统计（已填报数/总数）
     * @param collectTaskIds 收集任务ID集合
     * @return 收集任务ID到进度字符串的映射（格式：已填报/总数，如 "8/10"）
     */
    public Map<Long, String> loadReportProgress(List<Long> collectTaskIds) {
        // Null or empty input returns an empty mutable map without querying.
        if (collectTaskIds == null || collectTaskIds.isEmpty()) {
            return new HashMap<>();
        }

        // 1. 加载这些收集任务的状态
        DynamicObject[] collectTaskStatuses = query("id,status",
                new QFilter("id", "in", collectTaskIds).toArray());
        // Tasks with status "A" are left out of the result map entirely, not reported as "0/0".
        Set<Long> savingIds = new HashSet<>();
        for (DynamicObject ct : collectTaskStatuses) {
            if ("A".equals(ct.getString("status"))) {
                savingIds.add(ct.getLong("id"));
            }
        }

        // 2. BFS 逐层展开所有层级的填报任务，按层批量查询
        HRBaseServiceHelper fillTaskHelper = new HRBaseServiceHelper("soehrr_filltask");
        // The first level of the walk is the remaining collect tasks themselves, used as solution
        // ids of their fill tasks.
        Set<Long> currentSolutionIds = collectTaskIds.stream()
                .filter(id -> !savingIds.contains(id))
                .collect(Collectors.toCollection(HashSet::new));
        // solutionId -> List<FillTask>
        Map<Long, List<DynamicObject>> solutionToFillTasks = new HashMap<>();
        // queriedSolutions 用来避免重复查询同一 solution
        Set<Long> queriedSolutions = new HashSet<>(16);

        // Breadth-first walk: each pass fetches, in one query, all fill tasks whose solution is in
        // the current level. Their non-zero hatchsolution ids then form the next level.
        while (!currentSolutionIds.isEmpty()) {
            // 只查询还没查过的 solution
            Set<Long> notQueriedYet = currentSolutionIds.stream()
                    .filter(id -> !queriedSolutions.contains(id))
                    .collect(Collectors.toSet());
            // Stops once every id in the level has been queried, so a hatchsolution pointing back
            // at an earlier level does not query again.
            if (notQueriedYet.isEmpty()) break;
            queriedSolutions.addAll(notQueriedYet);

            DynamicObject[] fillTasks = fillTaskHelper.query("id,solution,hatchsolution,taskstatus",
                    new QFilter("solution", "in", notQueriedYet).toArray());
            for (DynamicObject fillTask : fillTasks) {
                long solutionId = fillTask.getLong("solution");
                // Groups fill tasks by their direct solution, which is the only index
                // collectLeafCounts uses.
                solutionToFillTasks.computeIfAbsent(solutionId, k -> new ArrayList<>()).add(fillTask);
            }

            // 下一层：所有 hatchsolution（排除已查询的 ID，避免空查询）
            currentSolutionIds.clear();
            for (DynamicObject fillTask : fillTasks) {
                long hs = fillTask.getLong("hatchsolution");
                // Zero means the fill task has no hatched collect task and so adds nothing to the
                // next level.
                if (hs != 0 && !queriedSolutions.contains(hs)) {
                    currentSolutionIds.add(hs);
                }
            }
        }

        // 3. 内存中递归汇总所有层级填报任务的进度
        Map<Long, String> result = new HashMap<>(16);
        for (Long collectTaskId : collectTaskIds) {
            // Each value is "reported/total" summed over all levels below the collect task, for
            // example "2/5".
            if (savingIds.contains(collectTaskId)) continue;
            int[] counts = collectLeafCounts(collectTaskId, solutionToFillTasks);
            result.put(collectTaskId, counts[0] + "/" + counts[1]);
        }

        return result;
    }

    /**
     * 递归统计以 solutionId 为根的所有层级填报任务
     * @param solutionId 收集任务/汇总收集任务ID
     * @param solutionToFillTasks solutionId -> List<FillTask>（只含直接挂在该 solution 下的填报任务）
     * @return int[]{reportedCount, totalCount} 所有层级填报任务合计
     */
    private int[] collectLeafCounts(Long solutionId, Map<Long, List<DynamicObject>> solutionToFillTasks) {
        // A solution with no fill tasks contributes {0, 0}.
        List<DynamicObject> fillTasks = solutionToFillTasks.get(solutionId);
        if (fillTasks == null || fillTasks.isEmpty()) return new int[]{0, 0};

        int reported = 0;
        int total = 0;
        for (DynamicObject ft : fillTasks) {
            long hs = ft.getLong("hatchsolution");
            String status = ft.getString("taskstatus");
            // 每个填报任务都计入统计
            total++;
            // Only statuses "B" and "F" count as reported; every fill task counts toward the
            // total.
            if ("B".equals(status) || "F".equals(status)) {
                reported++;
            }
            // Adds the hatched task's whole subtree. For example, solution 1 has a "B" task
            // hatching solution 5 plus one other task, and solution 5 has three tasks, one of them
            // "F". The counts are 1+1 reported and 2+3 total, giving 2/5.
            if (hs != 0) {
                // 递归到下一层
                int[] sub = collectLeafCounts(hs, solutionToFillTasks);
                reported += sub[0];
                total += sub[1];
            }
        }
        return new int[]{reported, total};
    }

    /**
     * 填报单位计划查询服务
     */
    private static final FillUnitPalnQueryService FILL_UNIT_PLAN_QUERY_SERVICE = new FillUnitPalnQueryService();

    /**
     * 提取收集任务的人员填报单位信息
     *
     * @param collectTask 收集任务单据
     * @return 收集任务人员填报单位信息  key=组织id value=fillunits节点中的单条行信息
     */
    public Map<Long, DynamicObject> extractRootFillUnits(DynamicObject collectTask) {
        // Keeps first-seen order and the first object per organization id, so a unit listed in
        // several rows appears once.
        Map<Long, DynamicObject> rootFillUnits = new LinkedHashMap<>();
        DynamicObjectCollection taskFillObjs = collectTask.getDynamicObjectCollection("taskfillobjs");
        for (DynamicObject taskFillObj : taskFillObjs) {
            DynamicObjectCollection fillunits = taskFillObj.getDynamicObjectCollection("fillunits");
            for (DynamicObject fillUnit : fillunits) {
                DynamicObject unitObj = fillUnit.getDynamicObject("fbasedataid");
                if (!HRObjectUtils.isEmpty(unitObj)) {
                    // Rows without a base-data object are skipped.
                    rootFillUnits.putIfAbsent(unitObj.getLong("id"), unitObj);
                }
            }
        }
        return rootFillUnits;
    }

    /**
     * 构建完整的树节点列表（根节点 + 所有递归子节点）
     * 构建过程中按权限过滤组织节点
     *
     * 单位名称优先取组织填报计划中的 orgalias，无则取组织原始名称
     *
     * @param rootFillUnits 收集任务人员填报单位信息，key=组织id，value=fillunits节点中的单条行信息
     * @param disunitId     收集任务的收集单位id
     * @param rptclsId      报表分类id
     * @param permOrgIds    用户有权限的组织id集合，为空时不做权限过滤
     * @return 树节点DTO列表
     */
    public List<TreeNodeDto> buildAllTreeNodes(Map<Long, DynamicObject> rootFillUnits, long disunitId, long rptclsId, Set<Long> permOrgIds) {
        // 根节点也查询一次计划，以便获取 orgalias（与递归子节点保持一致）
        List<FillUnitPlanEntry> rootPlanEntries = Collections.emptyList();
        // A zero collect-unit id skips the plan query, so root names fall back to the
        // organizations' own names.
        if (disunitId != 0L) {
            DynamicObject[] rootPlans = FILL_UNIT_PLAN_QUERY_SERVICE.queryFillUnitPlanByRptcls(disunitId, rptclsId);
            if (rootPlans != null && rootPlans.length > 0) {
                rootPlanEntries = extractPlanEntries(rootPlans);
            }
        }
        // 以组织id为key建立查找表，O(1)
        // 注意：同一组织可能出现在多条计划中，只取第一条，避免重复
        Map<Long, FillUnitPlanEntry> rootPlanEntryMap = new LinkedHashMap<>();
        // The first plan entry per organization wins, matching the de-duplication in the
        // recursion.
        for (FillUnitPlanEntry pe : rootPlanEntries) {
            rootPlanEntryMap.putIfAbsent(pe.getExeunitId(), pe);
        }

        List<TreeNodeDto> treeNodes = new ArrayList<>();
        // Collect units already expanded; shared across every root so a unit reached from two
        // roots is expanded once.
        Set<Long> visitedDisunits = new HashSet<>();
        // Single-element array so addTreeNode can advance the shared sequence; numbering starts at
        // 1 because 0 means "no parent".
        long[] seqCounter = {1L};
        Map<Long, Long> orgIdToSeq = new HashMap<>();

        // 1. 添加根单位节点（seq 首位）
        // 按组织排序码排序
        List<Map.Entry<Long, DynamicObject>> sortedRootFillUnits = rootFillUnits.entrySet().stream()
                .sorted(Comparator.comparing(e -> {
                    // Missing objects or a type without sortcode sort as an empty string, so they
                    // come first; the sort is stable, so ties keep their first-seen order.
                    DynamicObject val = e.getValue();
                    String sortcode = (val != null && val.getDataEntityType() != null
                            && val.getDataEntityType().getProperties().containsKey("sortcode"))
                            ? val.getString("sortcode") : null;
                    return sortcode != null ? sortcode : "";
                }))
                .collect(Collectors.toList());
        for (Map.Entry<Long, DynamicObject> entry : sortedRootFillUnits) {
            long unitId = entry.getKey();
            DynamicObject unitOrg = entry.getValue();
            // An empty permission set disables filtering; otherwise an unpermitted root is dropped
            // along with everything below it.
            if (!permOrgIds.isEmpty() && !permOrgIds.contains(unitId)) {
                continue;
            }
            FillUnitPlanEntry pe = rootPlanEntryMap.get(unitId);
            // The plan entry's display name (its orgalias, else the org name) wins over the fill
            // unit's own name, and the plan's execution unit object is used when present.
            String displayName = (pe != null) ? pe.getDisplayName() : unitOrg.getString("name");
            DynamicObject orgToAdd = (pe != null && pe.getExeunit() != null) ? pe.getExeunit() : unitOrg;
            // Root nodes get parent 0, which addTreeNode turns into parent sequence 0.
            addTreeNode(treeNodes, orgIdToSeq, seqCounter, orgToAdd, 0L, displayName, 0L, 0L);

            // 根节点在计划中配置了插队单位时，添加插队单位节点
            if (pe != null) {
                // Substitute units are added as siblings of the root with parent 0, right after
                // it.
                addInsteadNodes(treeNodes, orgIdToSeq, seqCounter, pe, 0L);
            }

            // 若根上单位就是收集任务的收集单位，不做递归
            if (unitId == disunitId) {
                continue;
            }
            // Expands this root as the collect unit of its own plans, so its descendants follow it
            // depth-first, before the next root.
            buildTreeNodesRecursive(unitId, unitId, rptclsId, treeNodes, orgIdToSeq, seqCounter, visitedDisunits, permOrgIds);
        }
        return treeNodes;
    }

    /**
     * 按组织填报计划递归添加下级填报单位节点
     *
     * @param disunitId 当前收集单位id
     * @param parentOrgId 父级组织id
     * @param rptclsId 报表分类id
     * @param treeNodes 树节点列表
     * @param orgIdToSeq 组织ID到序号的映射
     * @param seqCounter 序号计数器
     * @param visited 已处理的收集单位id集合
     * @param permOrgIds 用户有权限的组织id集合，为空时不做权限过滤
     */
    public void buildTreeNodesRecursive(long disunitId, long parentOrgId, long rptclsId,
                                         List<TreeNodeDto> treeNodes, Map<Long, Long> orgIdToSeq,
                                         long[] seqCounter, Set<Long> visited, Set<Long> permOrgIds) {
        // Set.add returns false for a unit already expanded, which ends cycles between plans.
        if (!visited.add(disunitId)) {
            return;
        }

        DynamicObject[] fillUnitPlans = FILL_UNIT_PLAN_QUERY_SERVICE.queryFillUnitPlanByRptcls(disunitId, rptclsId);
        if (fillUnitPlans == null || fillUnitPlans.length == 0) {
            return;
        }

        // Entries arrive ordered by sortcode within each plan, and plans are kept in query order.
        List<FillUnitPlanEntry> planEntries = extractPlanEntries(fillUnitPlans);
        // 去重，避免多条计划中包含相同组织时出现重复节点
        Map<Long, FillUnitPlanEntry> seen = new LinkedHashMap<>();
        for (FillUnitPlanEntry pe : planEntries) {
            seen.putIfAbsent(pe.getExeunitId(), pe);
        }

        for (FillUnitPlanEntry pe : seen.values()) {
            long childId = pe.getExeunitId();
            // 权限过滤：若配置了白名单，跳过无权限的组织节点（及其子树，因为递归在下方被跳过）
            if (!permOrgIds.isEmpty() && !permOrgIds.contains(childId)) {
                // A skipped child also skips the recursion below, so its whole subtree is left
                // out.
                continue;
            }

            //节点名称取计划条目的显示名称
            addTreeNode(treeNodes, orgIdToSeq, seqCounter, pe.getExeunit(), parentOrgId, pe.getDisplayName(), 0L, 0L);

            //添加该填报单位的插队单位节点
            addInsteadNodes(treeNodes, orgIdToSeq, seqCounter, pe, parentOrgId);

            // 排除收集单位自身，防止死循环
            if (childId == disunitId) {
                continue;
            }

            // Depth-first: the child becomes the next collect unit and the parent of its own plan
            // entries, so its subtree is placed before its next sibling.
            buildTreeNodesRecursive(childId, childId, rptclsId, treeNodes, orgIdToSeq, seqCounter, visited, permOrgIds);
        }
    }

    /**
     * 提取收集任务的人员填报组织
     *
     * @param fillUnitPlans 组织填报单位任务计划
     * @return 人员填报组织信息列表
     */
    public List<FillUnitPlanEntry> extractPlanEntries(DynamicObject[] fillUnitPlans) {
        // Flattens every plan's entry rows into one list; duplicates across plans are kept here
        // and removed by the callers.
        List<FillUnitPlanEntry> result = new ArrayList<>();
        for (DynamicObject plan : fillUnitPlans) {
            DynamicObjectCollection entries = plan.getDynamicObjectCollection("entryentity");
            // 子单位按排序码升序排序
            List<DynamicObject> sortedEntries = entries.stream()
                    .sorted(Comparator.comparing(entry -> {
                        // Entries without an execution unit or without a sortcode sort first as an
                        // empty string.
                        DynamicObject exeunit = entry.getDynamicObject("exeunit");
                        String sortcode = (exeunit != null && exeunit.getDataEntityType() != null
                                && exeunit.getDataEntityType().getProperties().containsKey("sortcode"))
                                ? exeunit.getString("sortcode") : null;
                        return sortcode != null ? sortcode : "";
                    }))
                    .collect(Collectors.toList());
            for (DynamicObject entry : sortedEntries) {
                DynamicObject exeunit = entry.getDynamicObject("exeunit");
                // Rows without an execution unit are dropped.
                if (HRObjectUtils.isEmpty(exeunit)) {
                    continue;
                }
                long exeunitId = exeunit.getLong("id");
                String displayName;
                // A non-empty orgalias, read in the current locale, replaces the organization name
                // as the display name.
                if (!HRObjectUtils.isEmpty(entry.get("orgalias"))) {
                    displayName = entry.getLocaleString("orgalias").getLocaleValue();
                } else {
                    displayName = exeunit.getString("name");
                }
                // The substitute-unit collection is passed along as it stands for addInsteadNodes
                // to read.
                DynamicObjectCollection insteadunits = entry.getDynamicObjectCollection("insteadunit");
                result.add(new FillUnitPlanEntry(exeunitId, exeunit, displayName, insteadunits));
            }
        }
        return result;
    }

    /**
     * 添加树节点
     * @param treeNodes 树节点列表
     * @param orgIdToSeq 组织ID到序号的映射
     * @param seqCounter 序号计数器
     * @param org 组织
     * @param parentOrgId 父级组织ID
     * @param name 组织名称
     * @param insteadUnitId 替代单位ID
     * @param exeUnitId 执行单位ID
     */
    public void addTreeNode(List<TreeNodeDto> treeNodes, Map<Long, Long> orgIdToSeq, long[] seqCounter,
                              DynamicObject org, long parentOrgId, String name, long insteadUnitId, long exeUnitId) {
        // A null org is recorded under id 0.
        long orgId = (org != null) ? org.getLong("id") : 0L;
        // Takes the current counter value and advances it; for example the first node gets 1 and
        // the counter becomes 2.
        long seq = seqCounter[0]++;
        // The parent's sequence is the first one recorded for that organization; an unknown parent
        // falls back to 0, the same as a root.
        long parentSeq = (parentOrgId == 0L) ? 0L : orgIdToSeq.getOrDefault(parentOrgId, 0L);

        treeNodes.add(new TreeNodeDto(seq, parentSeq, org, name, insteadUnitId, exeUnitId));
        // putIfAbsent keeps the first sequence for an organization that appears more than once, so
        // later children attach to its first node.
        orgIdToSeq.putIfAbsent(orgId, seq);
    }

    /**
     * 为填报计划条目的插队单位添加树节点
     * @param treeNodes 树节点列表
     * @param orgIdToSeq 组织ID到序号的映射
     * @param seqCounter 序号计数器
     * @param pe 组织填报计划条目
     * @param parentOrgId 父级组织ID
     */
    private void addInsteadNodes(List<TreeNodeDto> treeNodes, Map<Long, Long> orgIdToSeq, long[] seqCounter, FillUnitPlanEntry pe, long parentOrgId) {
        // No substitute units means no nodes are added.
        DynamicObjectCollection insteadunits = pe.getInsteadunits();
        if (insteadunits == null || insteadunits.isEmpty()) {
            return;
        }
        // 插队组织按排序码升序排序
        List<DynamicObject> sortedInsteadunits = insteadunits.stream()
                .sorted(Comparator.comparing(item -> {
                    // Same sortcode rule as elsewhere: missing values sort first as an empty
                    // string.
                    DynamicObject base = item.getDynamicObject("fbasedataid");
                    String sortcode = (base != null && base.getDataEntityType() != null
                            && base.getDataEntityType().getProperties().containsKey("sortcode"))
                            ? base.getString("sortcode") : null;
                    return sortcode != null ? sortcode : "";
                }))
                .collect(Collectors.toList());
        for (DynamicObject insteadItem : sortedInsteadunits) {
            DynamicObject insteadOrg = insteadItem.getDynamicObject("fbasedataid");
            // Rows without a base-data organization are skipped.
            if (HRObjectUtils.isEmpty(insteadOrg)) {
                continue;
            }
            // Each substitute node records its own id and the execution unit it stands in for, and
            // shares that unit's parent.
            long insteadOrgId = insteadOrg.getLong("id");
            //unitName的值为insteadunit.fbasedataid的name字段值
            addTreeNode(treeNodes, orgIdToSeq, seqCounter, insteadOrg, parentOrgId, insteadOrg.getString("name"), insteadOrgId, pe.getExeunitId());
        }
    }

    /**
     * 填报任务应用服务，用于发布收集任务时生成对应的填报任务
     */
    private static final FillTaskApplicationService FILL_TASK_APP_SVC = new FillTaskApplicationService();

    /**
     * 发布收集任务：批量为收集任务生成填报任务
     * 通过组织填报计划，为收集任务的填报单位（及其插队单位）生成填报任务
     *
     * @param collectTasks 需要发布的收集任务列表
     */
    public void doPublishCollectTasks(DynamicObject[] collectTasks) {
        // Null or empty input returns before any save or update.
        if (collectTasks == null || collectTasks.length == 0) {
            return;
        }

        List<DynamicObject> allFillTasks = new ArrayList<>();

        // Fill tasks for all collect tasks are gathered first, so they are saved in one call.
        for (DynamicObject collectTask : collectTasks) {
            List<DynamicObject> fillTasksForOne = buildFillTasksForCollectTask(collectTask);
            allFillTasks.addAll(fillTasksForOne);
        }

        // 按收集任务更新生成的填报任务
        FillTaskApplicationService.updateFillTask(collectTasks, allFillTasks);
        // 保存所有填报任务
        FILL_TASK_APP_SVC.saveFillTasks(allFillTasks);
        // Logged after saving, so the count shows the fill tasks handed to saveFillTasks.
        LOG.info("CollectTaskService.doPublishCollectTasks: generated {} fillTasks for {} collectTasks",
                allFillTasks.size(), collectTasks.length);

        // 批量更新收集任务状态为已发布（B），重新从数据库加载收集任务
        List<Object> collectTaskIds = Arrays.stream(collectTasks)
                .map(ct -> ct.getLong("id"))
                .collect(Collectors.toList());
        // Reloads the collect tasks by id with only id, status and idlinks, so the update writes
        // from these fresh copies rather than from the passed-in objects.
        DynamicObject[] freshCollectTasks = load("id,status,idlinks",
                new QFilter("id", "in", collectTaskIds).toArray());
        for (DynamicObject fresh : freshCollectTasks) {
            fresh.set("status", "B");
            // 若 idlinks 为空，则设为当前 CollectId
            String existingIdlinks = fresh.getString("idlinks");
            // An existing chain is kept; an empty one starts as the task's own id, matching the
            // default in updateHatchsolution.
            if (HRStringUtils.isEmpty(existingIdlinks)) {
                fresh.set("idlinks", String.valueOf(fresh.getLong("id")));
            }
        }
        // Status and idlinks are written only after the fill tasks have been saved; the fill data
        // sync below runs last.
        updateDatas(freshCollectTasks);
        LOG.info("CollectTaskService.doPublishCollectTasks: updated {} collectTasks status to B", freshCollectTasks.length);

        // 同步新生成填报任务的填报数据
        FILL_TASK_APP_SVC.syncReadFillTaskFillData(collectTasks, allFillTasks);
    }

    /**
     * 为单个收集任务构建填报任务列表
     * 1. 遍历收集任务的填报单位
     * 2. 为每个填报单位生成填报任务
     * 3. 查询组织填报单位计划中的插队单位，为插队单位也生成填报任务
     */
    private List<DynamicObject> buildFillTasksForCollectTask(DynamicObject collectTask) {
        List<DynamicObject> result = new ArrayList<>();

        // The collect unit and report classification select which fill-unit plan supplies aliases
        // and substitute units.
        long disunitId = collectTask.getLong("disunit.id");
        long reportclassifyId = collectTask.getLong("reportclassify.id");

        // 从 taskfillobjs 中提取填报单位（直接使用 fillunits，不做权限过滤）
        DynamicObjectCollection taskFillObjs = collectTask.getDynamicObjectCollection("taskfillobjs");
        // key = exeunitId, value = exeunitObj（用于复用同一填报单位对象）
        Map<Long, DynamicObject> fillUnitMap = new LinkedHashMap<>();
        // Collects distinct fill units across all rows in first-seen order, so each unit gets
        // exactly one main fill task.
        for (DynamicObject taskFillObj : taskFillObjs) {
            DynamicObjectCollection fillUnits = taskFillObj.getDynamicObjectCollection("fillunits");
            for (DynamicObject fillUnit : fillUnits) {
                DynamicObject unitObj = fillUnit.getDynamicObject("fbasedataid");
                if (!HRObjectUtils.isEmpty(unitObj)) {
                    fillUnitMap.putIfAbsent(unitObj.getLong("id"), unitObj);
                }
            }
        }

        // 批量查询所有填报单位对应的 orgalias + 插队单位
        List<Long> exeunitIds = new ArrayList<>(fillUnitMap.keySet());
        // One batch query for all units; the result map is keyed by execution unit id.
        Map<Long, DynamicObject> collectTaskPlan = FILL_UNIT_PLAN_QUERY_SERVICE.queryInsteadunits(disunitId, reportclassifyId, exeunitIds);

        // 为每个填报单位生成填报任务
        for (Map.Entry<Long, DynamicObject> entry : fillUnitMap.entrySet()) {
            // Units with no plan entry still get a main fill task, just without an alias or
            // substitute tasks.
            long exeunitId = entry.getKey();
            DynamicObject fillUnitObj = entry.getValue();

            // 生成填报单位对应的填报任务
            DynamicObject fillTask = FILL_TASK_APP_SVC.generateFillTask(collectTask, fillUnitObj, null);

            DynamicObject planEntry = collectTaskPlan.get(exeunitId);
            // An empty plan entry leaves the generated task as it is.
            if (!HRObjectUtils.isEmpty(planEntry)) {
                String orgalias = planEntry.getString("orgalias");
                if (!HRStringUtils.isEmpty(orgalias)) {
                    // The plan's orgalias overrides the task's alias only when it is non-empty.
                    fillTask.set("orgalias", orgalias);
                }
                // 为主填报任务的插队单位也生成填报任务
                DynamicObjectCollection insteadUnits = planEntry.getDynamicObjectCollection("insteadunit");
                if (insteadUnits != null && !insteadUnits.isEmpty()) {
                    for (DynamicObject insteadEntry : insteadUnits) {
                        DynamicObject insteadUnitObj = insteadEntry.getDynamicObject("fbasedataid");
                        // Rows without a base-data organization are skipped.
                        if (HRObjectUtils.isEmpty(insteadUnitObj)) {
                            continue;
                        }
                        // Each substitute task is generated with the main unit and the substitute
                        // unit together, so it stays tied to the unit it stands in for.
                        DynamicObject insteadTask = FILL_TASK_APP_SVC.generateFillTask(collectTask, fillUnitObj, insteadUnitObj);
                        result.add(insteadTask);
                    }
                }
            }

            // The main task is appended after its substitute tasks, so each unit's substitutes
            // come before it in the list.
            result.add(fillTask);
        }

        return result;
    }

}
