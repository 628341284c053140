/*
 * Builds the lists of people to notify about fill tasks and turns them into MessageContentDO
 * objects ready to send. The setEntryEntityNotifiers and setTreeEntryEntityNotifiers methods fill
 * the form's entryentity or treeentryentity rows from fill-unit plan entries. Each row gets
 * employees found through the plan's role first, then the plan's own notifiers. The filter methods
 * then keep only employees returned by the employee filter service and reload them from
 * hrpi_employee. The setMsgContentDO variants read those rows back, pair each fill task with its
 * notifiers, load contact records once, and build per-employee template parameters through
 * getPreviewNeedMap. setMsgContentDOForReissueTask builds messages channel by channel through
 * setSendMessageListInfo.
 */
package kd.sihc.soehrr.business.application;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.model.reissue.ReissueTaskNoticeParam;
import kd.sdk.sihc.soehrr.common.model.reissue.ReissueTaskReq;
import kd.sihc.soebs.business.application.service.bakcadre.BakEmployeeApplicationService;
import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;
import kd.sihc.soebs.business.domain.tempmanage.impl.EmailMessageImpl;
import kd.sihc.soebs.business.domain.tempmanage.impl.OtherMessageImpl;
import kd.sihc.soebs.business.formservice.MsgTemplateFormService;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;
import kd.sihc.soebs.business.queryservice.TempManageQueryService;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.business.external.hrmp.HrmpExternalService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillUnitPalnQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.dto.TreeNodeDto;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发送消息能力服务
 */
@SuppressWarnings("ALL")
public class MsgSendService {
    /**
     * These query services are created per instance, and because the only instance comes from
     * getInstance, every caller shares the same three objects.
     */
    private final CollectTaskQueryService collectTaskQueryService = new CollectTaskQueryService();
    private final TempManageQueryService TEMP_MANAGE_QUERY_SERVICE = new TempManageQueryService();
    private final FillUnitPalnQueryService fillUnitPalnQueryService = new FillUnitPalnQueryService();
    private static final Log LOG = LogFactory.getLog(MsgSendService.class);

    /**
     * The private constructor means the holder class below is the only place an instance is
     * created.
     */
    private MsgSendService() {
    }

    /**
     * Reads the form's current data entity, pairs each given fill task with the notifiers stored
     * in its entryentity row, and produces messages through MsgTemplateFormService, one batch per
     * fill task. The fillTasks array must be non-empty, and all tasks are treated as belonging to
     * the collect task of the first one.
     */
    public List<MessageContentDO> setMsgContentDO(final DynamicObject[] fillTasks, final IFormView formView) {
        IDataModel dataModel = formView.getModel();
        DynamicObject msgViewDy = dataModel.getDataEntity(true);

        // Only the first task's solution is used to load the collect task, so an empty array fails
        // here with an index error before anything else runs.
        final DynamicObject collectTask = collectTaskQueryService.getCollectAllPropertyTaskById(fillTasks[0].getLong("solution"));
        // If two tasks share an id, the merge function keeps the first one.
        final Map<Long, DynamicObject> fillTaskIdMap = Arrays.stream(fillTasks).collect(
                Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject, (k1, k2) -> k1));
        // 填报任务信息中需要字段
        // 1、 分录中填报任务，对应的所有填报人员
        // 2、根据填报人员发送消息
        // 3、其他需要的字段：
        //      （1）采集任务信息
        //      （2）填报单位信息
        //      （3）归集周期信息

        // 单条填报的时候，一个填报任务对应一个消息， 消息的通知人就是消息分录中， 对应该填报任务的所有消息通知人
        final List<Pair<DynamicObject, List<DynamicObject>>> fillTaskPair = getFillTaskInfo(fillTaskIdMap, msgViewDy);

        // The same entryentity rows are read again here so that every notifier on the form can be
        // collected for a single contact lookup.
        final DynamicObjectCollection entryEntity = msgViewDy.getDynamicObjectCollection("entryentity");

        // Notifiers from all rows are flattened into one list; getPerContactInfoMap removes
        // repeated ids, so one employee listed under several tasks is queried once.
        List<DynamicObject> msgNotifiers =
                entryEntity.stream().flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("msgnotifier").stream()).map(
                        dynamicObject -> dynamicObject.getDynamicObject("fbasedataid")).collect(Collectors.toList());
        Map<Long, DynamicObject> perContactDict = getPerContactInfoMap(msgNotifiers);

        final List<MessageContentDO> sendMessageDoList = new ArrayList<>(10);
        for (final Pair<DynamicObject, List<DynamicObject>> filltasks : fillTaskPair) {
            // Wrapping the task in a single-element list makes getPreviewNeedMap describe just
            // this task, so fillunitsize is always 1 and fillunitname is that task's unit name.
            final List<DynamicObject> fillTask = Collections.singletonList(filltasks.getLeft());
            final List<DynamicObject> employees = filltasks.getRight();
            // A task whose row has no notifiers produces no message.
            if (CollectionUtils.isEmpty(employees)) {
                continue;
            }
            // Both maps are keyed by employee id, so an employee listed twice under the same task
            // gets one entry; the later put overwrites the earlier one.
            final Map<Long, Map<String, Object>> customParamsMap = Maps.newHashMapWithExpectedSize(16);
            final Map<Long, List<Long>> busObjidsMap = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject employee : employees) {
                String perName = employee.getString("name");
                // The theme is passed as empty because the subject is resolved from the form's
                // template settings inside MsgTemplateFormService.
                Map<String, Object> customParams = getPreviewNeedMap(perName, fillTask, collectTask, "");
                customParamsMap.put(employee.getLong("id"), customParams);
                busObjidsMap.put(employee.getLong("id"), Collections.singletonList(fillTask.get(0).getLong("id")));
            }
            // The detail form id is chosen only when the task carries a reporttype property whose
            // value is "1". The containsProperty check keeps objects loaded without that field on
            // the default form.
            String formId = "soehrr_filltask";
            if (fillTask.get(0).containsProperty("reporttype") && "1".equals(fillTask.get(0).getString("reporttype"))) {
                formId = "soehrr_detailfilltask";
            }
            // Each call returns the messages for every employee of this one task, and they are
            // added in task order.
            final List<MessageContentDO> sendMessageList = MsgTemplateFormService.getSendMessageDoList(formView, perContactDict, customParamsMap, formId, busObjidsMap, true);
            sendMessageDoList.addAll(sendMessageList);
        }
        return sendMessageDoList;
    }


    /**
     * 设置消息分录中的消息通知人
     */
    public void setEntryEntityNotifiers(final DynamicObject[] fillTasks, final DynamicObject collectTask, final IFormView formView) {
        // map 的key为填报单位id
        Map<Long, DynamicObject> fillUnitMapPlanEntry = fillUnitPalnQueryService.getConfigMsgNotifier(collectTask);
        // Each addField call appends one value to that column; every task below contributes one
        // row's worth of values to the batch.
        TableValueSetter msgnotifierTVS = new TableValueSetter();
        // Row creation happens between beginInit and endInit further down, so the batch insert is
        // done in init mode rather than one row at a time.
        formView.getModel().beginInit();

        // Role-based lookups use the app id the form was opened with for permission checks.
        String checkRightAppId = formView.getFormShowParameter().getCheckRightAppId();

        // Tasks are ordered by the execution unit's sortcode ascending, then by the instead unit's
        // number descending, with tasks that have no instead unit first. For example, three tasks
        // with the same sortcode and instead numbers none, "A1" and "A2" come out as none, A2, A1.
        // A null sortcode would make the first comparator throw.
        Arrays.stream(fillTasks).sorted(
                Comparator.<DynamicObject, String>comparing(dynamicObject -> dynamicObject.getString("exeunit.sortcode"))
                        .thenComparing(dynamicObject ->
                                        dynamicObject.getDynamicObject("insteadunit") != null ? dynamicObject.getDynamicObject("insteadunit").getString("number") : null
                                , Comparator.<String>nullsFirst(Comparator.reverseOrder()))
        ).forEach(fillTask -> {
            msgnotifierTVS.addField("filltaskid", fillTask.getLong("id"));
            msgnotifierTVS.addField("insteadunit", fillTask.getDynamicObject("insteadunit") != null ? fillTask.getDynamicObject("insteadunit").getLong("id") : null);
            msgnotifierTVS.addField("exeunit", fillTask.getDynamicObject("exeunit").getLong("id"));
            msgnotifierTVS.addField("disunit", fillTask.getDynamicObject("disunit").getLong("id"));

            // In this overload, plan entries are matched by execution unit id alone.
            final long fillTaskUnitId = fillTask.getDynamicObject("exeunit").getLong("id");
            final DynamicObject fillUnitPlanEntry = fillUnitMapPlanEntry.get(fillTaskUnitId);
            // A task without a plan entry still gets an empty collection, so the values added for
            // the following rows stay in step.
            if (null == fillUnitPlanEntry) {
                msgnotifierTVS.addField("msgnotifier", new DynamicObjectCollection());
                return;
            }
            final DynamicObjectCollection msgNotifiers = fillUnitPlanEntry.getDynamicObjectCollection("msgnotifier");
            // The new collection copies the plan collection's type and parent so its items fit the
            // entry's msgnotifier field.
            DynamicObjectCollection msger = new DynamicObjectCollection(msgNotifiers.getDynamicObjectType(), msgNotifiers.getParent());
            final List<DynamicObject> employeeByRoles = fillUnitPalnQueryService.getMsgNotifiersByPlan(fillUnitPlanEntry, checkRightAppId);
            for (DynamicObject employeeByRole : employeeByRoles) {
                DynamicObject msgNotifier = msger.addNew();
                msgNotifier.set("fbasedataid", employeeByRole);
            }

            msger.addAll(msgNotifiers);

            msgnotifierTVS.addField("msgnotifier", msger);
            for (DynamicObject mg : msger) {
                mg.getString("fbasedataid.id");
            }
            // Logs the unit id and name together with the comma-joined notifier ids that were just
            // built, which helps trace why a row got its notifiers.
            LOG.info("MsgSendService.setEntryEntityNotifiers  exeunit -> {}{}  msgnotifier -> {}", fillTask.getString("exeunit.id"), fillTask.getString("exeunit.name"),
                    msger.stream().map(item -> item.getString("fbasedataid.id")).collect(Collectors.joining(","))
            );
        });

        // batchCreateNewEntryRow exists only on AbstractFormDataModel, so the view's model must be
        // of that type or this cast throws.
        AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
        model.batchCreateNewEntryRow("entryentity", msgnotifierTVS);
        formView.getModel().endInit();
        // Rows are read back after endInit so the filter works on the created entries and rewrites
        // their notifiers in place.
        final DynamicObjectCollection msgEntryEntity = formView.getModel().getEntryEntity("entryentity");
        filterEmployeeBusinessstatus(msgEntryEntity);
    }

    /**
     * 设置消息分录中的消息通知人
     */
    public void setEntryEntityNotifiers(final DynamicObject[] fillTasks, final DynamicObject[] collectTasks, final IFormView formView) {
        // map 的key为 分发单位id_填报单位id
        Map<String, DynamicObject> fillUnitMapPlanEntry = fillUnitPalnQueryService.getConfigMsgNotifier(collectTasks);

        // Every row in this overload gets all five fields, including an empty msgnotifier when no
        // plan matches.
        TableValueSetter msgnotifierTVS = new TableValueSetter();
        formView.getModel().beginInit();

        // Sorting a copy leaves the caller's array in its original order, which would not hold if
        // the array itself were sorted through Arrays.asList.
        List<DynamicObject> toSort = Lists.newArrayListWithCapacity(fillTasks.length);
        toSort.addAll(Arrays.asList(fillTasks));
        // Uses the same ordering as the single-collect-task overload: sortcode ascending, then
        // instead unit number descending with missing instead units first.
        toSort.sort(Comparator.<DynamicObject, String>comparing(dynamicObject -> dynamicObject.getString("exeunit.sortcode"))
                .thenComparing(dynamicObject -> dynamicObject.getDynamicObject("insteadunit") != null ? dynamicObject.getDynamicObject("insteadunit").getString("number") : null
                        , Comparator.<String>nullsFirst(Comparator.reverseOrder())));

        String checkRightAppId = formView.getFormShowParameter().getCheckRightAppId();

        for (DynamicObject fillTask : toSort) {
            msgnotifierTVS.addField("filltaskid", fillTask.getLong("id"));
            msgnotifierTVS.addField("insteadunit", fillTask.getDynamicObject("insteadunit") != null ? fillTask.getDynamicObject("insteadunit").getLong("id") : null);
            // The disunit id is kept because plan entries here are keyed by "disunit_exeunit". For
            // example, disunit 100 and exeunit 200 look up "100_200".
            final long fillTaskDisUnitId = fillTask.getDynamicObject("disunit").getLong("id");
            msgnotifierTVS.addField("disunit", fillTaskDisUnitId);

            final long fillTaskUnitId = fillTask.getDynamicObject("exeunit").getLong("id");
            msgnotifierTVS.addField("exeunit", fillTaskUnitId);

            final DynamicObject fillUnitPlanEntry = fillUnitMapPlanEntry.get(fillTaskDisUnitId + "_" + fillTaskUnitId);
            if (null == fillUnitPlanEntry) {
                // A row without a plan still gets an empty collection, so the values added for the
                // following rows stay in step.
                msgnotifierTVS.addField("msgnotifier", new DynamicObjectCollection());
                continue;
            }
            final DynamicObjectCollection msgNotifiers = fillUnitPlanEntry.getDynamicObjectCollection("msgnotifier");
            // The before and after log lines show the plan's own notifiers and then the final list
            // with role-derived employees added.
            LOG.info("MsgSendService.setEntryEntityNotifiers before  exeunit -> {}, exeunit.name ->{},fillTaskDisUnitId->{}, fillTaskUnitName-> {}  msgnotifier -> {}",
                    fillTask.getString("exeunit.id"), fillTask.getString("exeunit.name"), fillTaskDisUnitId, fillTask.getDynamicObject("disunit").getString("name"),

                    msgNotifiers.stream().map(item -> item.getString("fbasedataid.id")).collect(Collectors.joining(","))
            );
            final DynamicObjectCollection msger = new DynamicObjectCollection(msgNotifiers.getDynamicObjectType(), msgNotifiers.getParent());

            // 如果任务归集方案有配置【消息通知人角色】
            final DynamicObject msgNotifyRole = fillUnitPlanEntry.getDynamicObject("msgnotifyrole");
            // Employees are looked up by role only when the plan entry has a notification role
            // set; otherwise only the plan's listed notifiers are used.
            if (msgNotifyRole != null) {
                final List<DynamicObject> employeeByRoles = fillUnitPalnQueryService.getMsgNotifiersByPlan(fillUnitPlanEntry, checkRightAppId);
                for (DynamicObject employeeByRole : employeeByRoles) {
                    DynamicObject msgNotifier = msger.addNew();
                    msgNotifier.set("fbasedataid", employeeByRole);
                }
            }

            // The plan's own notifiers always follow any role-derived ones.
            msger.addAll(msgNotifiers);
            msgnotifierTVS.addField("msgnotifier", msger);

            LOG.info("MsgSendService.setEntryEntityNotifiers after  exeunit -> {}, exeunit.name ->{},fillTaskDisUnitId->{}, fillTaskUnitName-> {}  msgnotifier -> {}",
                    fillTask.getString("exeunit.id"), fillTask.getString("exeunit.name"), fillTaskDisUnitId, fillTask.getDynamicObject("disunit").getString("name"),

                    msger.stream().map(item -> item.getString("fbasedataid.id")).collect(Collectors.joining(","))
            );
        }
        AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
        model.batchCreateNewEntryRow("entryentity", msgnotifierTVS);
        formView.getModel().endInit();
        final DynamicObjectCollection msgEntryEntity = formView.getModel().getEntryEntity("entryentity");
        // The composite-key filter is used so that rows sharing an execution unit under different
        // distributing units keep separate notifier lists.
        filterEmployeeBusinessstatus4ManyFillTask(msgEntryEntity);
    }


    /**
     * 集团级树形结构分录：为消息通知人赋值（按 disunit_exeUnitId 匹配方案）
     *
     * @param collectTask   归集任务
     * @param treeNodes     树节点列表（与 treeEntryColl 行一一对应）
     * @param treeEntryColl 表单 treeentryentity 分录
     * @param checkRightAppId 校验权限的 appId
     */
    public void setTreeEntryEntityNotifiers(DynamicObject collectTask, List<TreeNodeDto> treeNodes,
                                            DynamicObjectCollection treeEntryColl, String checkRightAppId) {
        // The collect task must have reportclassify and disunit set, or these lines throw.
        long reportclassifyId = collectTask.getDynamicObject("reportclassify").getLong("id");
        long rootDisunitId = collectTask.getDynamicObject("disunit").getLong("id");

        // 构建节点 seq → 节点 映射
        Map<Long, TreeNodeDto> seqToNode = new HashMap<>(treeNodes.size());
        // A node's distributing unit is its parent's org; top-level nodes use the collect task's
        // disunit.
        Map<Long, Long> nodeSeqToDisunitId = new HashMap<>(treeNodes.size());
        // Gathers the distinct disunit ids so all matching plans are loaded in one query.
        Set<Long> allDisunitIds = new HashSet<>(16);
        allDisunitIds.add(rootDisunitId);

        // Node seq values are taken as unique; if two nodes share a seq, the later one replaces
        // the earlier one in the map.
        for (TreeNodeDto node : treeNodes) {
            seqToNode.put(node.getSeq(), node);
        }

        // 确定每个节点的分发单位
        for (TreeNodeDto node : treeNodes) {
            long disunitId;
            // For example, with root disunit 10, node seq 1 (parent 0, org 20) gets disunit 10,
            // and node seq 2 (parent 1, org 30) gets disunit 20.
            if (node.getParentSeq() == 0L) {
                disunitId = rootDisunitId;
            } else {
                TreeNodeDto parentNode = seqToNode.get(node.getParentSeq());
                // A parent seq that matches no node falls back to the root disunit instead of
                // failing.
                disunitId = parentNode != null ? parentNode.getOrgId() : rootDisunitId;
            }
            nodeSeqToDisunitId.put(node.getSeq(), disunitId);
            allDisunitIds.add(disunitId);
        }

        // 批量查询所有需要的方案
        Map<String, DynamicObject> planEntryMap = fillUnitPalnQueryService.getConfigMsgNotifier(
                new ArrayList<>(allDisunitIds), reportclassifyId);

        // When no plan matches, the rows keep whatever notifiers they already had.
        if (planEntryMap == null || planEntryMap.isEmpty()) {
            return;
        }

        // 按 disunit_exeUnitId 匹配方案，为消息通知人赋值
        for (int i = 0; i < treeEntryColl.size() && i < treeNodes.size(); i++) {
            TreeNodeDto node = treeNodes.get(i);
            // For instead tasks the plan is matched on the executing unit, not on the node's own
            // org.
            long exeUnitId = node.isInsteadTask() ? node.getExeUnitId() : node.getOrgId();

            long disunitId = nodeSeqToDisunitId.getOrDefault(node.getSeq(), rootDisunitId);
            DynamicObject planEntry = planEntryMap.get(disunitId + "_" + exeUnitId);

            // Rows without a matching plan are left untouched. Unlike the entryentity path, the
            // rebuilt lists here are not passed through the employee status filter.
            if (planEntry != null) {
                DynamicObjectCollection msgnotifier = treeEntryColl.get(i)
                        .getDynamicObjectCollection("msgnotifier");
                // The existing notifiers are cleared, then rebuilt with role-derived employees
                // first and plan notifiers second.
                msgnotifier.clear();

                // 角色查人员
                List<DynamicObject> roleEmployees = fillUnitPalnQueryService.getMsgNotifiersByPlan(planEntry, checkRightAppId);
                for (DynamicObject emp : roleEmployees) {
                    DynamicObject obj = msgnotifier.addNew();
                    obj.set("fbasedataid", emp);
                }

                // 方案中已有的消息通知人
                for (DynamicObject planNotifier : planEntry.getDynamicObjectCollection("msgnotifier")) {
                    // Only the referenced employee is copied into a new entry; the plan's own
                    // entry objects are not moved into the row.
                    DynamicObject obj = msgnotifier.addNew();
                    obj.set("fbasedataid", planNotifier.getDynamicObject("fbasedataid"));
                }

                LOG.info("MsgSendService.setTreeEntryEntityNotifiers disunitId -> {}, exeUnitId -> {}, name -> {}, msgnotifier -> {}",
                        disunitId, exeUnitId, node.getName(),
                        msgnotifier.stream().map(item -> item.getString("fbasedataid.id"))
                                .collect(Collectors.joining(",")));
            }
        }
    }

    /**
     * Replaces every row's notifiers with the employees that filterEmployee returns, reloaded from
     * hrpi_employee with only the person property. Rows are grouped by execution unit, and when
     * several rows share a unit the first row's list is used and its result is applied to all of
     * them.
     */
    public void filterEmployeeBusinessstatus(DynamicObjectCollection msgEntryEntity) {
        // 组装参数
        // 填报单位 ↔ 消息通知人
        Map<Long, List<Long>> collect = msgEntryEntity.stream().collect(Collectors.toMap(
                obj -> obj.getDynamicObject("exeunit").getLong("id"),
                obj -> obj.getDynamicObjectCollection("msgnotifier").stream().map(dynamicObject1 -> dynamicObject1.getLong("fbasedataid_id")).collect(Collectors.toList()),
                (k1, k2) -> k1));

        // 2. 将人员进行过滤筛选 在职/兼职
        Map<Long, List<DynamicObject>> unitIdMapEmployees = new HashMap<>(16);
        // Ids can repeat across units; the list only feeds the "in" filter below, so repeats do
        // not change the query result.
        List<Long> employeeIds = Lists.newArrayListWithExpectedSize(10);
        for (Map.Entry<Long, List<Long>> unitEntryEmps : collect.entrySet()) {
            List<Long> msgNotifiers = unitEntryEmps.getValue();
            Long fillUnitId = unitEntryEmps.getKey();
            if (HRCollUtil.isNotEmpty(msgNotifiers)) {
                // 获取在职/兼职人员
                List<DynamicObject> employees = ServiceFactory.getService(BakEmployeeApplicationService.class).filterEmployee(null, msgNotifiers);
                if (HRCollUtil.isNotEmpty(employees)) {
                    LOG.info("MsgSendService.filterEmployeeBusinessstatus235 fillUnitId -> {}, employees -> {}",
                            fillUnitId, employees.stream().map(item -> item.getString("id")).collect(Collectors.joining(","))
                    );
                    unitIdMapEmployees.put(fillUnitId, employees);
                    // Collecting through a set removes repeats within one unit's result before
                    // they are added to the id list.
                    employeeIds.addAll(employees.stream().map(emp -> emp.getLong("id")).collect(Collectors.toSet()));
                }
            }
        }

        // 查询员工的信息 ， 赋值实体
        HRBaseServiceHelper empHelper = HRBaseServiceHelper.create("hrpi_employee");
        // Only person and name are loaded, and these loaded objects become the new fbasedataid
        // values.
        DynamicObject[] queryEmployees = empHelper.query("person,name", new QFilter[]{new QFilter("id", "in", employeeIds)});
        // If the query returns the same id twice, the later object is kept.
        Map<Long, DynamicObject> empIdMapEmp = Arrays.stream(queryEmployees).collect(Collectors.toMap(emp -> emp.getLong("id"), emp -> emp, (k1, k2) -> k2));
        LOG.info("MsgSendService.filterEmployeeBusinessstatus246 employees -> {}",
                Arrays.stream(queryEmployees).map(item -> item.getString("id")).collect(Collectors.joining(","))
        );
        // Every row is cleared, even one whose unit found no employees, so such a row ends with no
        // notifiers.
        for (DynamicObject dynamicObject : msgEntryEntity) {
            // 清空填报人员
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("msgnotifier");
            dynamicObjectCollection.clear();
            // 填报任务，消息通知人
            List<DynamicObject> unitEmployees = unitIdMapEmployees.get(dynamicObject.getDynamicObject("exeunit").getLong("id"));
            if (HRCollUtil.isNotEmpty(unitEmployees)) {
                unitEmployees.forEach(employee -> {
                    // Employees that the filter kept but the query did not return are skipped.
                    DynamicObject queryEmp = empIdMapEmp.get(employee.getLong("id"));
                    if (null != queryEmp) {
                        final DynamicObject msgnotifier = dynamicObjectCollection.addNew();
                        msgnotifier.set("fbasedataid", queryEmp);
                    }
                });
            }
        }
    }

    /**
     * Works like filterEmployeeBusinessstatus, but groups rows by "disunit_exeunit". Two rows with
     * the same execution unit under different distributing units are therefore filtered separately
     * and keep their own lists.
     */
    public void filterEmployeeBusinessstatus4ManyFillTask(DynamicObjectCollection msgEntryEntity) {
        // 组装参数
        // 填报单位 ↔ 消息通知人
        Map<String, List<Long>> collect = msgEntryEntity.stream().collect(Collectors.toMap(
                obj -> obj.getDynamicObject("disunit").getLong("id") + "_" + obj.getDynamicObject("exeunit").getLong("id"),
                obj -> obj.getDynamicObjectCollection("msgnotifier").stream().map(dynamicObject1 -> dynamicObject1.getLong("fbasedataid_id")).collect(Collectors.toList()),
                (k1, k2) -> k1));

        // 2. 将人员进行过滤筛选 在职/兼职
        Map<String, List<DynamicObject>> unitIdMapEmployees = new HashMap<>(16);
        List<Long> employeeIds = Lists.newArrayListWithExpectedSize(10);
        for (Map.Entry<String, List<Long>> unitEntryEmps : collect.entrySet()) {
            List<Long> msgNotifiers = unitEntryEmps.getValue();
            String key = unitEntryEmps.getKey();
            if (HRCollUtil.isNotEmpty(msgNotifiers)) {
                // 获取在职/兼职人员
                List<DynamicObject> employees = ServiceFactory.getService(BakEmployeeApplicationService.class).filterEmployee(null, msgNotifiers);
                if (HRCollUtil.isNotEmpty(employees)) {
                    // Only keys with at least one kept employee are stored; rows with other keys
                    // are cleared below and stay empty.
                    unitIdMapEmployees.put(key, employees);
                    employeeIds.addAll(employees.stream().map(emp -> emp.getLong("id")).collect(Collectors.toSet()));
                }
            }
        }

        // 查询员工的信息 ， 赋值实体
        HRBaseServiceHelper empHelper = HRBaseServiceHelper.create("hrpi_employee");
        DynamicObject[] queryEmployees = empHelper.query("person,name", new QFilter[]{new QFilter("id", "in", employeeIds)});
        Map<Long, DynamicObject> empIdMapEmp = Arrays.stream(queryEmployees).collect(Collectors.toMap(emp -> emp.getLong("id"), emp -> emp, (k1, k2) -> k2));
        LOG.info("MsgSendService.filterEmployeeBusinessstatus246 employees -> {}",
                Arrays.stream(queryEmployees).map(item -> item.getString("id")).collect(Collectors.joining(","))
        );
        for (DynamicObject dynamicObject : msgEntryEntity) {
            // 清空填报人员
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("msgnotifier");
            dynamicObjectCollection.clear();
            // 填报任务，对应的填报人员
            List<DynamicObject> unitEmployees =
                    unitIdMapEmployees.get(dynamicObject.getDynamicObject("disunit").getLong("id")
                            + "_" + dynamicObject.getDynamicObject("exeunit").getLong("id"));

            if (HRCollUtil.isNotEmpty(unitEmployees)) {
                unitEmployees.forEach(employee -> {
                    DynamicObject queryEmp = empIdMapEmp.get(employee.getLong("id"));
                    if (null != queryEmp) {
                        final DynamicObject msgnotifier = dynamicObjectCollection.addNew();
                        msgnotifier.set("fbasedataid", queryEmp);
                    }
                });
            }
        }
    }


    /**
     * 按渠道组装待发送的消息内容
     */
    public void setSendMessageListInfo(final ITempManageParser messageParser, final List<Pair<DynamicObject, List<DynamicObject>>> fillTaskMap,
                                       final Map<Long, Long> perSysIdMap, final Map<Long, DynamicObject> perContactDict,
                                       final List<MessageContentDO> messageContentDOList, String template, final MessageChannels mesChannel,
                                       final DynamicObject collectTask, final DynamicObject msgTemplate, final DynamicObject msgTemplateEntity, String msgTheme) {
        // The variable-label map depends only on the template's use scene, so it is built once per
        // call and shared by every message.
        Map<String, String> LABEL_VARIABLE_MAP = constructLabelVariablesMap(msgTemplate.getLong("usescene.id"));

        for (final Pair<DynamicObject, List<DynamicObject>> filltask : fillTaskMap) {
            // As in setMsgContentDO, each message describes a single fill task.
            final List<DynamicObject> fillTasks = Collections.singletonList(filltask.getLeft());
            final List<DynamicObject> employees = filltask.getRight();
            if (CollectionUtils.isEmpty(employees)) {
                continue;
            }
            for (DynamicObject employee : employees) {
                String perName = employee.getString("name");
                // getPreviewNeedMap stores the raw theme under emailtheme; the theme is then
                // resolved with OtherMessageImpl whatever the channel is.
                Map<String, Object> customParams = getPreviewNeedMap(perName, fillTasks, collectTask, msgTheme);
                String theme = new OtherMessageImpl().parseMessage(msgTheme, customParams, LABEL_VARIABLE_MAP, null);

                // The parsed theme goes into a copy, so the content can use the resolved subject
                // while customParams still holds the raw one.
                Map<String, Object> params = new HashMap<>(customParams);
                params.put("emailtheme", theme);
                // The body is parsed with the parser passed in, which is EmailMessageImpl for
                // email and OtherMessageImpl for the other channels.
                String content = messageParser.parseMessage(template, params, LABEL_VARIABLE_MAP, null);

                final MessageContentDO messageContentDO = new MessageContentDO();
                // The business object type is always soehrr_filltask; only the jump link below
                // switches to the detail form.
                messageContentDO.setBoType("soehrr_filltask");
                final List<Long> fillTaskIds = fillTasks.stream().map(ft -> ft.getLong("id")).collect(Collectors.toList());
                messageContentDO.setBusObjId(fillTaskIds);
                messageContentDO.setMessageTitle(theme);
                messageContentDO.setMessageContent(content);

                customParams.remove("emailtheme");

                // A null channel with a template entity takes its channel type and number from
                // that entity's dysendtype and dysendnum. If both are null, no channel is set.
                if (MessageChannels.EMAIL.equals(mesChannel)) {
                    messageContentDO.setChannelType("email");
                    messageContentDO.setChannelNumber("email");
                    customParams.put("emailtheme", theme);
                } else if (MessageChannels.SMS.equals(mesChannel)) {
                    messageContentDO.setChannelType("shortMsg");
                    messageContentDO.setChannelNumber("sms");
                } else if (MessageChannels.MC.equals(mesChannel)) {
                    messageContentDO.setChannelType("sysnotice");
                    messageContentDO.setChannelNumber("sysnotice");
                } else if(msgTemplateEntity!=null) {
                    messageContentDO.setChannelType(msgTemplateEntity.getString("dysendtype"));
                    messageContentDO.setChannelNumber(msgTemplateEntity.getString("dysendnum"));
                }
                messageContentDO.setSenderName(new LocaleString(ResManager.loadKDString("系统发送", "MsgSendService_1", "sihc-soehrr-business", new Object[0])));
                // The template number is added after the channel branch, so every message carries
                // it.
                customParams.put("templatenumber", msgTemplate.getString("number"));

                messageContentDO.setCustomParams(customParams);
                long employeeId = employee.getLong("id");
                DynamicObject perContact = perContactDict.get(employeeId);
                // An employee with no contact record gets no email, phone or system id on the
                // message.
                if (!HRObjectUtils.isEmpty(perContact)) {
                    // Email and SMS callers pass a null map, which gives system id 0; otherwise
                    // the id comes from the employee-to-user map.
                    Long sysId = perSysIdMap != null ? perSysIdMap.get(employeeId) : Long.valueOf(0);
                    messageContentDO.setReceiverEmail(perContact.getString("busemail"));
                    messageContentDO.setReceiverPhone(perContact.getString("phone"));
                    messageContentDO.setSystemId(sysId);
                }
                // Only system notices get a link. For task id 123 on the default form it ends in
                // "?formId=soehrr_filltask&pkId=123&from=msg".
                if (MessageChannels.MC.equals(mesChannel)) {
                    // 系统通知需要提供跳转
                    String formId = "soehrr_filltask";
                    if (fillTasks.get(0).containsProperty("reporttype") && "1".equals(fillTasks.get(0).getString("reporttype"))) {
                        formId = "soehrr_detailfilltask";
                    }
                    // 跳转给本人的
                    String url = UrlService.getDomainContextUrl()
                            + "?formId=" + formId
                            + "&pkId=" + fillTasks.get(0).getLong("id")
                            + "&" + "from" + "=" + "msg";
                    messageContentDO.setContentUrl(url);
                }
                messageContentDOList.add(messageContentDO);
            }
        }
    }

    /**
     * Builds the variable map used to fill message templates for one notifier and a set of fill
     * tasks. It returns an empty map when there are no tasks or no collect task. The disunit is
     * taken from the first task, and fillunitname joins the unit names of all tasks in sorted
     * order.
     */
    public Map<String, Object> getPreviewNeedMap(String perName, List<DynamicObject> fillTasks, DynamicObject collectTask, String theme) {
        Map<String, Object> customParams = new HashMap<>(16);
        if (CollectionUtils.isEmpty(fillTasks) || HRObjectUtils.isEmpty(collectTask)) {
            return customParams;
        }
        customParams.put("replaceVar", "1");
        customParams.put("emailtheme", theme);
        customParams.put("notifiername", perName);
        // The first task's disunit is used for all tasks, and it must be set or this line throws.
        customParams.put("disunit", fillTasks.get(0).getDynamicObject("disunit").getString("name"));
        customParams.put("colltaskname", collectTask.getString("name"));
        customParams.put("starttime", HRDateTimeUtils.formatDate(collectTask.getDate("starttime")));
        customParams.put("endtime", HRDateTimeUtils.formatDate(collectTask.getDate("endtime")));
        customParams.put("year", collectTask.getString("year"));
        customParams.put("reportclassify", collectTask.getDynamicObject("reportclassify").getString("name"));
        // fillunitsize is the number of tasks passed in, which is 1 for every caller in this
        // class.
        customParams.put("fillunitsize", fillTasks.size());

        StringBuilder fillUnitNames = new StringBuilder();
        String split = getSplit();

        // Sorts the given list in place, by execution unit sortcode ascending and then instead
        // unit number ascending with missing ones first, so the list passed in must allow sorting.
        fillTasks.sort(Comparator.<DynamicObject, String>comparing(ft -> ft.getDynamicObject("exeunit").getString("sortcode"))
                .thenComparing(
                        ft -> ft.getDynamicObject("insteadunit") == null ? null : ft.getDynamicObject("insteadunit").getString("number"),
                        Comparator.<String>nullsFirst(Comparator.naturalOrder())
                ));
        for (DynamicObject fillTask : fillTasks) {
            String unitName = "";
            DynamicObject insteadUnit = fillTask.getDynamicObject("insteadunit");
            String orgAlias = fillTask.getString("orgalias");
            // Name precedence is the instead unit's name, then the task's orgalias, then the
            // execution unit's name.
            if (!HRObjectUtils.isEmpty(insteadUnit)) {
                unitName = insteadUnit.getString("name");
            } else if (HRStringUtils.isNotEmpty(orgAlias)) {
                unitName = orgAlias;
            } else {
                unitName = fillTask.getDynamicObject("exeunit").getString("name");
            }
            fillUnitNames.append(unitName).append(split);
        }
        String result = "";
        // The separator is appended after every name, so the trailing one is cut off. With
        // separator S and names X and Y, "XSYS" becomes "XSY"; with no tasks the result stays
        // empty.
        if (fillUnitNames.length() > 0) {
            result = fillUnitNames.substring(0, fillUnitNames.length() - split.length());
        }
        customParams.put("fillunitname", result);
        return customParams;
    }

    /**
     * Maps each template variable's fieldname to its display name for the given use scene; a
     * repeated fieldname keeps the last name read.
     */
    public Map<String, String> constructLabelVariablesMap(final Long useSceneId) {
        DynamicObject[] tempVariables = TEMP_MANAGE_QUERY_SERVICE.getTempVariables(useSceneId);
        Map<String, String> map = new HashMap<>(tempVariables.length);
        for (DynamicObject tempVariable : tempVariables) {
            map.put(tempVariable.getString("fieldname"), tempVariable.getString("name"));

        }
        return map;
    }


    /**
     * Pairs each entryentity row whose filltaskid is among the given tasks with that row's
     * notifier employees, in row order. Rows for other tasks are skipped, and a task that appears
     * in two rows yields two pairs.
     */
    private List<Pair<DynamicObject, List<DynamicObject>>> getFillTaskInfo(final Map<Long, DynamicObject> fillTasks, DynamicObject msgViewDy) {

        List<Pair<DynamicObject, List<DynamicObject>>> result = Lists.newArrayListWithExpectedSize(10);
        final DynamicObjectCollection dynamicObjectCollection = msgViewDy.getDynamicObjectCollection("entryentity");
        for (final DynamicObject msgEntry : dynamicObjectCollection) {
            final long fillTaskId = msgEntry.getLong("filltaskid");
            if (fillTasks.containsKey(fillTaskId)) {
                final DynamicObject fillTask = fillTasks.get(fillTaskId);
                List<DynamicObject> msgNotifiers = msgEntry.getDynamicObjectCollection("msgnotifier").stream().map(
                        msgNotifier -> msgNotifier.getDynamicObject("fbasedataid")).collect(Collectors.toList());
                result.add(Pair.of(fillTask, msgNotifiers));
            }
        }
        return result;
    }

    /**
     * key 是员工的id
     */
    public Map<Long, DynamicObject> getPerContactInfoMap(final List<DynamicObject> msgNotifiers) {
        // Ids of 0 are dropped and repeats are removed, so each employee is queried once.
        final List<Long> empIdList = msgNotifiers.stream().filter(emp -> emp.getLong("id") != 0).map(emp -> emp.getLong("id")).distinct().collect(Collectors.toList());
        DynamicObject[] perContracts = HrmpExternalService.queryEmployeeContactInfo(empIdList);
        // The result is keyed by the contact record's employee id; if one employee has several
        // records, the first one is kept.
        return Arrays.stream(perContracts).collect(Collectors.toMap(con -> con.getLong("employee.id"), con -> con, (k1, k2) -> k1));
    }

    /**
     * Returns the employee-to-user map from the employee wrapper service. A null or empty id set
     * returns a new empty map without calling the service.
     */
    public Map<Long, Long> getPerSysIdMap(Set<Long> empIdSet) {
        Map<Long, Long> perSysIdMap;
        if (HRCollUtil.isNotEmpty(empIdSet)) {
            IEmployeeWrapperService empService = IEmployeeWrapperService.getInstance();
            perSysIdMap = empService.queryEmployeeUserRelByEmployeeIds(empIdSet);
        } else {
            perSysIdMap = Maps.newHashMapWithExpectedSize(1);
        }
        return perSysIdMap;
    }

    /**
     * The nested holder creates INSTANCE through class initialization the first time getInstance
     * reads it, so only one MsgSendService is built.
     */
    private static class Instance {
        private static final MsgSendService INSTANCE = new MsgSendService();
    }

    public static MsgSendService getInstance() {
        return MsgSendService.Instance.INSTANCE;
    }


    /**
     * Builds reissue messages for every enabled channel from the notifiers listed in all request
     * params. Contact records are loaded once and the system-user map is built only for employees
     * that have one. Messages are appended in the order email, SMS, system notice, then each
     * custom channel.
     */
    public List<MessageContentDO> setMsgContentDOForReissueTask(final DynamicObject collectTask,
                                                                final List<Pair<DynamicObject, List<DynamicObject>>> fillTaskPair,
                                                                final ReissueTaskNoticeParam noticeParam,
                                                                final List<ReissueTaskReq> params
                                                                ) {

        final List<DynamicObject> msgNotifiers = new ArrayList<>();
        params.forEach(param -> {
            if(!HRObjectUtils.isEmpty(param.getMsgNotifiersList())) {
                msgNotifiers.addAll(param.getMsgNotifiersList());
            }
        });
        // Contact lookup goes through getPerContactInfoMap, so ids of 0 and repeated employees are
        // left out of the query.
        Map<Long, DynamicObject> perContactDict = getPerContactInfoMap(msgNotifiers);

        // A null set is passed when no contacts were found, and getPerSysIdMap then returns an
        // empty map.
        Set<Long> empIdSet = MapUtils.isNotEmpty(perContactDict) ? perContactDict.keySet() : null;
        Map<Long, Long> perSysIdMap = getPerSysIdMap(empIdSet);

        // 补发任务，按 EMAIL, SMS，MC，自定义 渠道组装消息
        DynamicObject msgTmp = noticeParam.getMsgTemplate();
        List<MessageContentDO> messageContentDOList = new ArrayList<>(10);
        // Email and SMS pass a null system-id map, so their messages carry system id 0 for
        // employees who have contact records.
        if (noticeParam.isUseEmail()) {
            ITempManageParser emailMessageParser = new EmailMessageImpl();
            setSendMessageListInfo(emailMessageParser, fillTaskPair, null, perContactDict,
                    messageContentDOList, noticeParam.getEmailContent(), MessageChannels.EMAIL, collectTask, msgTmp, null, noticeParam.getEmailTheme());
        }
        if (noticeParam.isUseSms()) {
            ITempManageParser otherMessageParser = new OtherMessageImpl();
            setSendMessageListInfo(otherMessageParser, fillTaskPair, null, perContactDict,
                    messageContentDOList, noticeParam.getSmsContent(), MessageChannels.SMS,  collectTask, msgTmp, null, noticeParam.getSmsTitle());

        }
        // Only the system-notice and custom channels use the employee-to-user map.
        if (noticeParam.isUseSys()) {
            ITempManageParser otherMessageParser = new OtherMessageImpl();
            setSendMessageListInfo(otherMessageParser, fillTaskPair, perSysIdMap, perContactDict,
                    messageContentDOList, noticeParam.getSysContent(), MessageChannels.MC,  collectTask, msgTmp, null, noticeParam.getSystemTitle());

        }

        // 自定义消息
        Map<String, DynamicObject> dyChannelContentMap =  noticeParam.getDyChannelContentMap();
        // Each custom channel entry supplies its own template text, theme and channel entity, and
        // its null channel makes setSendMessageListInfo take the channel from that entity.
        if (MapUtils.isNotEmpty(dyChannelContentMap)) {
            for(Map.Entry<String, DynamicObject> entry: dyChannelContentMap.entrySet()) {
                DynamicObject channelContent = entry.getValue();
                ITempManageParser otherMessageParser = new OtherMessageImpl();
                setSendMessageListInfo(otherMessageParser, fillTaskPair, perSysIdMap, perContactDict,
                        messageContentDOList, channelContent.getString("dytemplate"), null,  collectTask, msgTmp, channelContent, channelContent.getString("dytheme"));
            }
        }
        return messageContentDOList;
    }

    /**
     * Loads one enabled fill-unit plan matching the distributing unit, execution unit and report
     * classification. It returns role-derived employees followed by the plan's listed notifiers
     * for that execution unit's entry. The result is empty when no plan matches.
     */
    public List<DynamicObject> queryMsgNotifiers(long disunitId, long reportClassId, Long exeunitId) {
        List<DynamicObject> result = new ArrayList<>();
        // Role lookups here use the soehrr app's id, not the id of the form that opened them.
        String appId = AppMetadataCache.getAppInfo("soehrr").getId();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("soehrr_fillunitplan");
        DynamicObject dynamicObject = helper.loadDynamicObject(new QFilter("disunit", "=", disunitId)
                .and("entryentity.exeunit", "=", exeunitId)
                .and("reportclassify.fbasedataid_id", "=", reportClassId)
                .and("enable", "=", "1")
                .and("status", "=", "C")
                .and("scene", "=", "A")
                .toArray());

        if (HRObjectUtils.isEmpty(dynamicObject)) {
            return result;
        }
        // 只取第一条匹配的填报单位分录
        for (DynamicObject entryEntity : dynamicObject.getDynamicObjectCollection("entryentity")) {
            // Only the entry for the requested execution unit is used; the break after it ignores
            // any later entries for the same unit.
            if (entryEntity.getLong("exeunit.id") != exeunitId) {
                continue;
            }
            result.addAll(fillUnitPalnQueryService.getMsgNotifiersByPlan(entryEntity, appId));
            // 获取消息通知人
            entryEntity.getDynamicObjectCollection("msgnotifier").forEach(msgNotifier -> {
                result.add(msgNotifier.getDynamicObject("fbasedataid"));
            });
            break;
        }
        return result;
    }

    /**
     * 集团级（全层级）：根据填报任务和树节点分录的消息通知人，构建消息内容
     * 与 setMsgContentDO 的区别：消息通知人取自树节点分录(treeentryentity)，而非消息分录(entryentity)
     *
     * @param fillTasks  填报任务数组
     * @param formView   表单视图
     * @param treeNodes  树节点列表
     * @return 消息内容列表
     */
    public List<MessageContentDO> setMsgContentDOForAllLevel(final DynamicObject[] fillTasks,
                                                              final IFormView formView,
                                                              final List<TreeNodeDto> treeNodes) {
        // Works like setMsgContentDO but reads notifiers from treeentryentity; fillTasks must be
        // non-empty and share the first task's collect task.
        IDataModel dataModel = formView.getModel();
        DynamicObject msgViewDy = dataModel.getDataEntity(true);

        final DynamicObject collectTask = collectTaskQueryService.getCollectAllPropertyTaskById(fillTasks[0].getLong("solution"));

        // 构建 unitId → fillTask 映射
        // 使用 "exeUnitId_insteadUnitId" 作为联合 key 来区分代填单位组合
        // key格式：N_exeUnitId（非代填）或 P_exeUnitId_insteadUnitId（代填）
        final Map<String, DynamicObject> exeUnitFillTaskMap = Arrays.stream(fillTasks).collect(
                Collectors.toMap(ft -> {
                    // A non-instead task with execution unit 200 gets key "N_200". An instead task
                    // with instead unit 300 gets "P_200_300", or "P_200_0" if its instead unit is
                    // missing. Repeated keys keep the first task.
                    long exeunitId = ft.getDynamicObject("exeunit").getLong("id");
                    boolean isInstead = ft.getBoolean("isinsteadtask");
                    if (isInstead) {
                        DynamicObject insteadUnit = ft.getDynamicObject("insteadunit");
                        long insteadUnitId = insteadUnit != null ? insteadUnit.getLong("id") : 0L;
                        return "P_" + exeunitId + "_" + insteadUnitId;
                    }
                    return "N_" + exeunitId;
                }, ft -> ft, (k1, k2) -> k1)
        );

        // 遍历 treeentryentity 分录，取消息通知人
        final DynamicObjectCollection treeEntryColl = msgViewDy.getDynamicObjectCollection("treeentryentity");
        final List<Pair<DynamicObject, List<DynamicObject>>> fillTaskPair = new ArrayList<>();
        // 收集所有消息通知人，用于查询 perContactDict
        final List<DynamicObject> allMsgNotifiers = new ArrayList<>();

        // Tree row i is matched to node i, and the loop stops at whichever list is shorter.
        for (int i = 0; i < treeEntryColl.size() && i < treeNodes.size(); i++) {
            TreeNodeDto node = treeNodes.get(i);
            // 根据树节点类型构建联合 key
            String mapKey;
            // Node keys are built in the same form as the task keys; for a non-instead node, its
            // org id stands for the task's execution unit.
            if (node.isInsteadTask()) {
                mapKey = "P_" + node.getExeUnitId() + "_" + node.getInsteadUnitId();
            } else {
                mapKey = "N_" + node.getOrgId();
            }
            DynamicObject fillTask = exeUnitFillTaskMap.get(mapKey);
            // Nodes without a matching fill task, such as grouping nodes, produce no message.
            if (fillTask == null) {
                continue;
            }

            DynamicObjectCollection msgnotifier = treeEntryColl.get(i)
                    .getDynamicObjectCollection("msgnotifier");
            if (msgnotifier == null || msgnotifier.isEmpty()) {
                continue;
            }

            // Entries with no employee or an employee id of 0 are dropped before pairing.
            List<DynamicObject> employees = msgnotifier.stream()
                    .map(item -> item.getDynamicObject("fbasedataid"))
                    .filter(emp -> emp != null && emp.getLong("id") != 0)
                    .collect(Collectors.toList());

            if (!employees.isEmpty()) {
                fillTaskPair.add(Pair.of(fillTask, employees));
                allMsgNotifiers.addAll(employees);
            }
        }

        // 获取员工联系方式
        Map<Long, DynamicObject> perContactDict = getPerContactInfoMap(allMsgNotifiers);

        final List<MessageContentDO> sendMessageDoList = new ArrayList<>(10);
        // From here on the steps match setMsgContentDO: one batch of messages per fill task, with
        // per-employee parameters and the form's template settings.
        for (final Pair<DynamicObject, List<DynamicObject>> pair : fillTaskPair) {
            final List<DynamicObject> fillTask = Collections.singletonList(pair.getLeft());
            final List<DynamicObject> employees = pair.getRight();
            if (CollectionUtils.isEmpty(employees)) {
                continue;
            }
            final Map<Long, Map<String, Object>> customParamsMap = Maps.newHashMapWithExpectedSize(16);
            final Map<Long, List<Long>> busObjidsMap = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject employee : employees) {
                String perName = employee.getString("name");
                Map<String, Object> customParams = getPreviewNeedMap(perName, fillTask, collectTask, "");
                customParamsMap.put(employee.getLong("id"), customParams);
                busObjidsMap.put(employee.getLong("id"), Collections.singletonList(fillTask.get(0).getLong("id")));
            }
            String formId = "soehrr_filltask";
            if (fillTask.get(0).containsProperty("reporttype") && "1".equals(fillTask.get(0).getString("reporttype"))) {
                formId = "soehrr_detailfilltask";
            }
            final List<MessageContentDO> sendMessageList = MsgTemplateFormService.getSendMessageDoList(
                    formView, perContactDict, customParamsMap, formId, busObjidsMap, true);
            sendMessageDoList.addAll(sendMessageList);
        }
        return sendMessageDoList;
    }
    
    /**
     * The name separator is loaded as a localized resource, so the joined unit list follows the
     * user's language.
     */
    public String getSplit(){
        return ResManager.loadKDString("、", "MsgSendService_split", "sihc-soehrr-business",  new Object[0]);
    }

}
