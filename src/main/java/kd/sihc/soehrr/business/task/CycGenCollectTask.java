/*
 * Runs as a scheduled job that turns the date entries of cyclic collection tasks due on an
 * execution date into collect tasks, then publishes them. execute loads the due date entries and
 * groups them into EnableCollectTask objects, one per cyclic task and fill window.
 * checkCanGenFillTask then validates each one, and genCollectTaskByCycTask builds, publishes and
 * records the tasks inside one transaction. Afterwards the entries are marked done and attachments
 * are copied from the cyclic task. The genStatus on each EnableCollectTask is the shared state for
 * this whole path: the checks and failed publishes set it to 0, generation reads it to skip tasks,
 * and every auto-collect record stores it.
 */
package kd.sihc.soehrr.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.cyccollecttask.CycCollService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.queryservice.FillUnitPalnQueryService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.task.service.CycGenCollectTaskService;
import kd.sihc.soehrr.common.constants.CollectTaskConstants;
import kd.sihc.soehrr.common.dto.TreeNodeDto;
import kd.sihc.soehrr.common.entity.cyccollecttask.CollectRptTplOrgs;
import kd.sihc.soehrr.common.entity.cyccollecttask.EnableCollectTask;
import kd.sihc.soehrr.common.utils.SoehrrCommonUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 填报计划定时任务，生成填报任务
 */
public class CycGenCollectTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(CycGenCollectTask.class);
    private final CycCollService cycCollService = new CycCollService();
    private final CollectTaskFormService collectTaskFormService = new CollectTaskFormService();
    /**
     * Bound to the date-entry entity; the same helper both loads the due entries and later saves
     * their isdone flag.
     */
    private final HRBaseServiceHelper queryDisDateEntryHelper = HRBaseServiceHelper.create("soehrr_querydisdate");
    /**
     * Bound to the auto-collect record entity; a record is written for every generated,
     * sub-generated or failed collect task.
     */
    private final HRBaseServiceHelper autoCollRecordHelper = HRBaseServiceHelper.create("soehrr_autocollrecord");
    private final CollectTaskService collectTaskService = CollectTaskService.ins();

    /**
     * The fill unit plan query runs twice per task: once in checkCanGenFillTask to decide whether
     * generation can proceed, and again during generation to fill the execution units.
     */
    private final FillUnitPalnQueryService FILL_UNIT_PALAN_QUERY_SERVICE = new FillUnitPalnQueryService();

    private final RptTplQueryService rptTplQueryService = new RptTplQueryService();


    /**
     * Entry point called by the scheduler with the job parameters; both parameters are optional
     * strings, and an empty map means "today, all cyclic tasks".
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {

        LOG.info("CycGenCollectTask.execute lang type is {} {}", RequestContext.get().getLang(), requestContext.getLang());

        // The user language is only fetched to be logged; nothing below reads userLang.
        EnabledLang userLang = new InteServiceImpl().getUserLang(RequestContext.get().getCurrUserId());
        LOG.info("CycGenCollectTask.execute lang qj type is {}", userLang.getNumber());

        // 获取任务入参
        String paramDateStr = (String) param.get("executeDate");
        // Parameter values are cast to String, so a non-String value under either key raises
        // ClassCastException before any work starts.
        String cycCollectTaskIdStr = (String) param.get("cycCollectTaskId");
        // Defaults to the current moment; queryInDateEntries zeroes the time part, so any time of
        // day on the same date selects the same entries.
        Date executeDate = new Date();
        if (HRStringUtils.isNotEmpty(paramDateStr)) {
            try {
                executeDate = HRDateTimeUtils.parseDate(paramDateStr);
            } catch (ParseException ex) {
                LOG.error("CycGenCollectTask parse dateStr is error", ex);
                // A malformed executeDate aborts the run before anything is queried or saved.
                throw new KDBizException(ResManager.loadKDString("日期转换异常。", "CollectTaskFormService_date1", "sihc-soehrr-business", new Object[]{}));
            }
        }
        // 0 means no specific cyclic task, and queryInDateEntries then adds no task condition; a
        // non-numeric id throws NumberFormatException here.
        long cycCollectTaskId = 0;
        if (HRStringUtils.isNotEmpty(cycCollectTaskIdStr)) {
            cycCollectTaskId = Long.parseLong(cycCollectTaskIdStr);
        }

        // 查询当前执行日期下的填报任务分录
        DynamicObject[] queryTaskEntries = queryInDateEntries(executeDate, cycCollectTaskId);
        // With nothing due, the method returns before any validation, saving or transaction takes
        // place.
        if (HRArrayUtils.isEmpty(queryTaskEntries)) {
            LOG.info("CycGenCollectTask.execute queryTaskEntries is null");
            return;
        }

        // 获取当前执行日期下的有效的周期填报任务定义信息
        List<EnableCollectTask> enableCollectTasks = convertCanGenCycCollectTasks(queryTaskEntries);
        // Logs the primary keys of the cyclic tasks behind the grouped entries, one per
        // EnableCollectTask, so a task with two fill windows appears twice.
        LOG.info("CycGenCollectTask.execute collectTask size = {}, datas is {}"
                , enableCollectTasks.size(), enableCollectTasks.stream().map(EnableCollectTask::getCycCollectTask)
                        .map(DynamicObject::getPkValue)
                        .collect(Collectors.toList()));

        // 填报任务分录为空则终止任务
        if (HRCollUtil.isEmpty(enableCollectTasks)) {
            LOG.info("CycGenCollectTask.execute enableCollectTasks is null");
            return;
        }

        //检查周期填报任务是否可以生成填报任务。
        checkCanGenFillTask(enableCollectTasks);
        // Declared outside the try blocks so the generated pairs are still available after the
        // transaction for the attachment copy.
        List<Pair<DynamicObject, EnableCollectTask>> collectTaskPairCycTask;
        // Generation, publishing and record saving share one transaction handle; on any Throwable
        // the handle is marked for rollback and the error is rethrown, so the scheduler still sees
        // the failure.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 根据周期填报任务生成填报任务记录，并且发布填报任务
                collectTaskPairCycTask = genCollectTaskByCycTask(requestContext, enableCollectTasks);
            } catch (Throwable th) {
                txHandle.markRollback();
                throw th;
            }
        }
        // 更新查询到的填报任务分录的isDone为true、防止重复生成相同识别的任务
        List<String> errorEntryKeys = enableCollectTasks.stream()
                .filter(enableCollectTask -> enableCollectTask.getGenStatus() == 0)
                .map(t -> entryGroupKey(t.getCycCollectTask().getLong("id"), t.getFillStartDate(), t.getFillEndDate(), t.getBelongYear()))
                .collect(Collectors.toList());
        // Only entries whose EnableCollectTask ended with genStatus 0 keep isdone unset, so a
        // later run can pick them up again. For example, with tasks carrying entry ids 11 and 12
        // where 12 failed, every queried entry outside 12's group gets "1". Entries are matched to
        // their group by cyclic task, start date, end date and belong year.
        for (DynamicObject queryTaskEntry : queryTaskEntries) {
            if (!errorEntryKeys.contains(entryGroupKey(queryTaskEntry.getLong("cid"), queryTaskEntry.getDate("startdateval"),
                    queryTaskEntry.getDate("enddateval"), queryTaskEntry.getString("belongyear")))) {
                queryTaskEntry.set("isdone", "1");
            }
        }
        // All queried entries are saved, including those left unchanged and those whose cyclic
        // task was not loaded.
        queryDisDateEntryHelper.save(queryTaskEntries);
        LOG.info("CycGenCollectTask.execute genCollectTask is done....");

        // 将周期填报任务的附件复制到生成的填报任务上
        addAutoRecordAndFile(collectTaskPairCycTask);
    }

    /**
     * 根据周期填报任务生成填报任务，并且发布
     *
     * @return 填报任务集合
     */
    public List<Pair<DynamicObject, EnableCollectTask>> genCollectTaskByCycTask(RequestContext requestContext,
                                                                                List<EnableCollectTask> enableCollectTasks) {
        // Builds one collect task per EnableCollectTask, publishes it directly or level by level,
        // and collects the root and any sub tasks paired with their source. Records for failures
        // are gathered alongside, and all records are saved in one batch at the end.
        List<Pair<DynamicObject, EnableCollectTask>> collectTaskPairCycTask = Lists.newArrayListWithExpectedSize(enableCollectTasks.size());

        // Holds records for tasks that failed the checks (added inside the loop) and for every
        // task in the pair list (added after the loop).
        List<DynamicObject> autoCollRecords = Lists.newArrayListWithExpectedSize(enableCollectTasks.size());

        // 生成填报任务
        for (EnableCollectTask enableCollectTask : enableCollectTasks) {
            // 遍历生成并且发布
            boolean flag = !HRObjectUtils.isEmpty(enableCollectTask.getCycCollectTask().getDynamicObject("msgtemplate"));
            // A value of 0 here comes from checkCanGenFillTask; such tasks still get a number and
            // name below so their failure record can show them.
            int genStatus = enableCollectTask.getGenStatus();
            // 组织基础字段信息
            DynamicObject collectTask = collectTaskService.generateEmptyDynamicObject();
            // The id is allocated up front so idlinks can hold it; sub tasks created by level
            // publishing are later found through an idlinks value containing this id.
            long longId = DBServiceHelper.genLongIds(collectTaskService.getEntityName(), 1)[0];
            collectTask.set("id", longId);
            collectTask.set("idlinks", String.valueOf(longId));
            List<CollectRptTplOrgs> rptTplMapOrgs = enableCollectTask.getRptTplMapOrgs();
            DynamicObject cycTask = enableCollectTask.getCycCollectTask();

            // Template names are gathered only for the log line that follows.
            List<String> rptTplNames = rptTplMapOrgs.stream().map(ro -> ro.getRptTpl().getString("name"))
                    .collect(Collectors.toList());

            LOG.info("CycGenCollectTask.genCollectTaskByCycTask genStatus = {} , cycCollectTaskName = {} , rptTplNames = {}"
                    , genStatus, cycTask.getString("name"), rptTplNames);

            String collectTaskNumber;
            // When no code rule exists, the number is the cyclic task number plus "-", the current
            // date as yyyy-MM-dd, "-" and three random characters from genThreeRandom. The current
            // date is used, not executeDate.
            boolean exist = CodeRuleServiceHelper.isExist("soehrr_collecttask", collectTask, null);
            if (exist) {
                collectTaskNumber = CodeRuleServiceHelper.getNumber("soehrr_collecttask", collectTask, null);
            } else {
                String suffix = "-" + HRDateTimeUtils.format(new Date(), "yyyy-MM-dd") + "-" + SoehrrCommonUtils.genThreeRandom();
                collectTaskNumber = cycTask.getString("number") + suffix;
            }
            String genCollectTaskName;
            // A yearly cycle gives "name（<year>年）"; any other cycle also appends the belong period
            // name, giving "name（<year>年<period name>）".
            if (CollectTaskConstants.RPT_YEAR_ID.longValue() == cycTask.getLong("cycperiodtype.id")) {
                genCollectTaskName = cycTask.getString("name") + "（" + enableCollectTask.getBelongYear() + "年）";
            } else {
                genCollectTaskName = cycTask.getString("name") + "（" + enableCollectTask.getBelongYear() + "年" + enableCollectTask.getBelongPeriod().getString("name") + "）";
            }
            // Number, name and the three flags are set before the failure branch because the
            // failure record copies name and number from this object.
            collectTask.set("number", collectTaskNumber);
            // The name is stored only under the current request language.
            collectTask.set("name", new LocaleString(RequestContext.get().getLang().name(), genCollectTaskName));
            collectTask.set("islarge", cycTask.get("islarge"));
            collectTask.set("isfastautofill", cycTask.get("isfastautofill"));
            collectTask.set("issuefillunitlevel", cycTask.get("issuefillunitlevel"));

            // 生成状态为失败时，直接生成一条失败记录，不再生成并发布填报任务。
            if (genStatus == 0) {
                // For a failed task the collect task object is never saved; it only supplies the
                // name and number for the record.
                autoCollRecords.add(genAutoPubCollectRecord(enableCollectTask, collectTask));
                continue;
            }
            // From here on only tasks that passed the checks are built and published.
            collectTask.set("org", cycTask.getDynamicObject("org"));
            DynamicObject disunit = cycTask.getDynamicObject("disunit");
            collectTask.set("disunit", disunit);

            DynamicObject reportclassify = cycTask.getDynamicObject("reportclassify");
            collectTask.set("reportclassify", reportclassify);
            collectTask.set("year", enableCollectTask.getBelongYear());
            collectTask.set("starttime", enableCollectTask.getFillStartDate());
            collectTask.set("endtime", enableCollectTask.getFillEndDate());
            collectTask.set("desc", cycTask.getString("description"));
            // reporttype is "1" only for large tasks and null otherwise.
            collectTask.set("reporttype", cycTask.getBoolean("islarge") ? "1" : null);
            collectTask.set("tasksource", "1");
            collectTask.set("cyctask", enableCollectTask.getCycCollectTask());
            collectTask.set("ismsg", flag);
            // Creator and modifier are both fixed to user id 1.
            collectTask.set("creator", 1L);
            collectTask.set("modifier", 1L);
            collectTask.set("status", "A");

            // New unit rows are created with addNew on the cleared exeunits collection, also
            // gathered into a separate collection, and that collection then replaces exeunits.
            DynamicObjectCollection exeUnits = collectTask.getDynamicObjectCollection("exeunits");
            exeUnits.clear();
            DynamicObjectCollection collection = new DynamicObjectCollection();


            // 根据填报单位方案自动填充填报单位
            DynamicObject[] dynamicObjects = FILL_UNIT_PALAN_QUERY_SERVICE.queryFillUnitPlanByRptcls(disunit.getLong("id"), reportclassify.getLong("id"));

            // 参与填报的组织集合
            List<DynamicObject> fillUnitList = Lists.newArrayListWithExpectedSize(16);

            // 存储有效的填报单位方案信息。
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                // 拉平扁平化获取填报组织
                List<DynamicObject> collect = Arrays.stream(dynamicObjects)
                        .flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("entryentity").stream())
                        .map(dynamicObject -> dynamicObject.getDynamicObject("exeunit")).collect(Collectors.toList());
                // Rows from every matching plan are flattened without removing duplicates, so an
                // organization listed in two plans appears twice in both exeunits and
                // fillUnitList.
                for (DynamicObject fillUnit : collect) {
                    DynamicObject exeUnit = exeUnits.addNew();
                    exeUnit.set("fbasedataid", fillUnit);
                    collection.add(exeUnit);
                    fillUnitList.add(fillUnit);
                }
            }
            collectTask.set("exeunits", collection);
            // Each report template entry receives the full fillUnitList gathered above.
            DynamicObjectCollection taskFillObjects = collectTask.getDynamicObjectCollection("taskfillobjs");

            // 构建填报任务分录，包含报表模版、参与填报单位
            setFillTaskEntry(taskFillObjects, enableCollectTask, fillUnitList);

            // 信息告知
            collectTask.set("ifinform", "1");
            collectTask.set("starttime", enableCollectTask.getFillStartDate());
            collectTask.set("endtime", enableCollectTask.getFillEndDate());
            // The pair is added before publishing; a failed direct publish takes it out again and
            // records the failure at once, while a failed level publish stays in the list and, in
            // the loop after generation, gets a record carrying genStatus 0 and the error message.
            collectTaskPairCycTask.add(Pair.of(collectTask, enableCollectTask));
            OperateOption operateOption = OperateOption.create();
            // These variables are read by the publish operations; the second asks the operation to
            // skip the organization data permission check.
            operateOption.setVariableValue("ishasright", "true");
            // 跳过组织数据校验
            operateOption.setVariableValue("skipCheckDataPermission", "true");

            // 直接发布
            if (!HRStringUtils.equals(cycTask.getString("issuefillunitlevel"), "1")) {
                // Any issuefillunitlevel other than "1" publishes the single task directly.
                OperationResult operationResult = OperationServiceHelper.executeOperate("publish", "soehrr_collecttask", new DynamicObject[]{collectTask}, operateOption);
                if (!operationResult.isSuccess()) {
                    // Only the first error or validation message is kept as the task's error text.
                    String errMsg = operationResult.getAllErrorOrValidateInfo().get(0).getMessage();
                    enableCollectTask.setErrorMsg(errMsg);
                    enableCollectTask.setGenStatus(0);
                    LOG.error("CycGenCollectTask.genCollectTaskByCycTask has error {}", operationResult.getMessage());
                    collectTaskPairCycTask.remove(collectTaskPairCycTask.size() - 1);
                    autoCollRecords.add(genAutoPubCollectRecord(enableCollectTask, collectTask));
                    continue;
                }
                // A message is sent only when the cyclic task has a message template and
                // publishing succeeded.
                if (flag) {
                    CycGenCollectTaskService cycGenCollectTaskService = new CycGenCollectTaskService();
                    cycGenCollectTaskService.sendMsg(collectTask, enableCollectTask);
                }
            } else {
                // 按层级下发
                // 构建 treeNodes 并注入操作参数
                String treeNodesBase64 = buildTreeNodesBase64(collectTask);
                // The serialized tree of fill units is passed to the level publish operation
                // through this option variable.
                operateOption.setVariableValue("allLevel_treeNodes", treeNodesBase64);
                // 先保存填报任务，再执行逐级发布
                collectTaskService.save(new DynamicObject[]{collectTask});
                DynamicObject savedCollectTask = collectTaskService.loadOne(collectTask.getLong("id"));
                savedCollectTask.set("exeunits", collection);
                OperationResult operationResult = OperationServiceHelper.executeOperate("alllevelpublish_do", "soehrr_collecttask", new DynamicObject[]{savedCollectTask}, operateOption);
                // If the level publish fails, the task saved just before stays in place, and the
                // failure is only recorded on enableCollectTask.
                if (!operationResult.isSuccess()) {
                    String errMsg = operationResult.getAllErrorOrValidateInfo().get(0).getMessage();
                    enableCollectTask.setErrorMsg(errMsg);
                    enableCollectTask.setGenStatus(0);
                    LOG.error("CycGenCollectTask.genCollectTaskByCycTask has error {}", operationResult.getMessage());
                    continue;
                }

                // 查询发布下级后产生的所有任务
                long rootCollectTaskId = collectTask.getLong("id");
                DynamicObject[] subCollectTasks = collectTaskService.loadDynamicObjectArray(
                        new QFilter[]{new QFilter("idlinks", "like", "%" + rootCollectTaskId + ",%")});
                // Sub tasks join the pair list, so each gets its own record and a copy of the
                // attachments.
                for (DynamicObject subCollectTask : subCollectTasks) {
                    collectTaskPairCycTask.add(Pair.of(subCollectTask, enableCollectTask));
                }

                // 发消息 给每个下级任务都发送消息
                if (flag) {
                    // The root and every sub task each get a message, all built from the same
                    // enableCollectTask.
                    CycGenCollectTaskService cycGenCollectTaskService = new CycGenCollectTaskService();
                    cycGenCollectTaskService.sendMsg(collectTask, enableCollectTask);
                    for (DynamicObject subCollectTask : subCollectTasks) {
                        cycGenCollectTaskService.sendMsg(subCollectTask, enableCollectTask);
                    }
                }
            }
        }

        // 遍历所有处理后的任务，进行自动化记录数据的生成
        for (Pair<DynamicObject, EnableCollectTask> taskPair : collectTaskPairCycTask) {
            // Records are built from the final genStatus, so a task whose publish failed records 0
            // together with its error message.
            EnableCollectTask enableCollectTask = taskPair.getRight();
            DynamicObject collectTask = taskPair.getLeft();
            autoCollRecords.add(genAutoPubCollectRecord(enableCollectTask, collectTask));
        }

        // 批量保存自动化记录
        autoCollRecordHelper.save(autoCollRecords.toArray(new DynamicObject[0]));

        // Returned pairs include failed level-publish roots as well as sub tasks; execute passes
        // them to the attachment copy.
        return collectTaskPairCycTask;
    }

    /**
     * 将周期填报任务的附件复制到生成的填报任务上
     *
     * @param collectTaskPairCycTask 填报任务和周期填报任务集合
     */
    public void addAutoRecordAndFile(List<Pair<DynamicObject, EnableCollectTask>> collectTaskPairCycTask) {
        // Only attachments are copied here; the records were already saved during generation. An
        // empty list does nothing.
        if (HRCollUtil.isEmpty(collectTaskPairCycTask)) {
            return;
        }
        // 遍历生成的填报任务集合、处理相应的文件信息
        for (Pair<DynamicObject, EnableCollectTask> taskPair : collectTaskPairCycTask) {
            EnableCollectTask enableCollectTask = taskPair.getRight();
            DynamicObject collectTask = taskPair.getLeft();
            // Pairs with an empty collect task are skipped; each remaining one receives the
            // attachments of its source cyclic task.
            if (!HRObjectUtils.isEmpty(collectTask)) {
                copyFile(enableCollectTask.getCycCollectTask(), collectTask);
            }
        }

    }

    /**
     * 根据周期填报任务分录、构建填报任务分录数据
     *
     * @param taskFillObjects     填报任务分录
     * @param enableCollectTask   周期填报任务分录
     * @param fillUnitList 参与填报单位集合
     */
    public void setFillTaskEntry(DynamicObjectCollection taskFillObjects, EnableCollectTask enableCollectTask, List<DynamicObject> fillUnitList) {
        // Adds one entry per report template, each listing every unit in fillUnitList. For
        // example, two templates and three organizations give two entries with three fillunits
        // rows each.
        List<CollectRptTplOrgs> rptTplMapOrgs = enableCollectTask.getRptTplMapOrgs();
        for (CollectRptTplOrgs rptTplMapOrg : rptTplMapOrgs) {
            DynamicObject taskFillEntry = new DynamicObject(taskFillObjects.getDynamicObjectType());
            DynamicObject rptTpl = rptTplMapOrg.getRptTpl();
            taskFillEntry.set("rpttpl", rptTpl);
            DynamicObjectCollection fillUnits = taskFillEntry.getDynamicObjectCollection("fillunits");
            fillUnits.clear();
            fillUnitList.forEach(adminOrg -> {
                DynamicObject fillUnit = fillUnits.addNew();
                fillUnit.set("fbasedataid", adminOrg);
            });
            // The period type comes from the template, while the belong period and data range come
            // from the template/org mapping.
            taskFillEntry.set("periodtype", rptTpl.getDynamicObject("periodtype"));
            taskFillEntry.set("belongperiod", rptTplMapOrg.getBelongPeriod());
            taskFillEntry.set("datastarttime", rptTplMapOrg.getDataStartTime());
            taskFillEntry.set("dataendtime", rptTplMapOrg.getDataEndTime());
            // repentryid points at the id of the template's newest version entry, as returned by
            // RptTplService.
            taskFillEntry.set("repentryid", RptTplService.getInstance().getNewVersionEntry(rptTpl).getLong("id"));
            taskFillObjects.add(taskFillEntry);
        }

    }

    /**
     * 创建自动填报记录数据
     *
     * @param enableCollectTask 启用的填报任务
     * @return 自动生成记录表单
     */
    public DynamicObject genAutoPubCollectRecord(EnableCollectTask enableCollectTask, DynamicObject collectTask) {
        // 新增生成填报任务记录

        DynamicObject autoCollRecord = autoCollRecordHelper.generateEmptyDynamicObject();
        // genStatus, the error text and the belong period come from enableCollectTask, while the
        // name and number come from the collect task, which may be a sub task.
        int genStatus = enableCollectTask.getGenStatus();
        autoCollRecord.set("genstatus", genStatus);
        // Stores the cyclic task's primary key value.
        autoCollRecord.set("cyctask", enableCollectTask.getCycCollectTask().getPkValue());
        autoCollRecord.set("name", collectTask.getString("name"));
        autoCollRecord.set("number", collectTask.getString("number"));
        // 错误信息
        String errorMsg = enableCollectTask.getErrorMsg();
        // description is filled only when an error message was set, so successful records leave it
        // unset.
        if (HRStringUtils.isNotEmpty(errorMsg)) {
            autoCollRecord.set("description", errorMsg);
        }
        autoCollRecord.set("belongperiod", enableCollectTask.getBelongPeriod());
        return autoCollRecord;
    }

    /**
     * 检查当前模版任务是否可生成、不可则修改生成状态，更新错误信息。
     *
     * @param enableCollectTasks 周期填报任务
     */
    public void checkCanGenFillTask(List<EnableCollectTask> enableCollectTasks) {
        // The base-data check runs first; only tasks that pass it query a fill unit plan. Tasks
        // with a plan get genStatus 2, and tasks without one get 0 plus an error message.
        for (EnableCollectTask enableCollectTask : enableCollectTasks) {
            checkCycBaseDataIsRight(enableCollectTask);
            if (enableCollectTask.getGenStatus() == 0) {
                continue;
            }
            DynamicObject[] plans = FILL_UNIT_PALAN_QUERY_SERVICE.queryFillUnitPlanByRptcls(enableCollectTask.getCycCollectTask().getLong("disunit.id"),
                    enableCollectTask.getCycCollectTask().getLong("reportclassify.id"));
            // A null or empty plan array counts as no effective plan.
            if (plans == null || plans.length == 0) {
                enableCollectTask.setGenStatus(0);
                String msg = ResManager.loadKDString("未匹配到生效的填报单位方案。", "CycGenCollectTask_1", "sihc-soehrr-business", new Object[]{});
                enableCollectTask.setErrorMsg(msg);
            } else {
                // Any non-zero status lets genCollectTaskByCycTask build and publish the task.
                enableCollectTask.setGenStatus(2);
            }
        }
    }


    /**
     * 校验周期填报任务分录中的基础数据是否正确
     */
    public void checkCycBaseDataIsRight(EnableCollectTask enableCollectTask) {
        // Sets genStatus 0 and an error message when the report classify has no audited, enabled
        // quick-fill config, or when any referenced template fails the enable or status test.
        DynamicObject cycCollectTask = enableCollectTask.getCycCollectTask();
        // 校验报表分类下是否存在启用/生效的填报配置
        DynamicObject rptClassify = cycCollectTask.getDynamicObject("reportclassify");
        // The lookup is keyed by the report classify id; an empty result fails the task and skips
        // the template check.
        DynamicObject queryRptClassify = QuickFillConfigQueryService.getAuditEnableQuickFillConfigByReportClass(rptClassify.getLong("id"));
        if (HRObjectUtils.isEmpty(queryRptClassify)) {
            enableCollectTask.setGenStatus(0);
            String msg = ResManager.loadKDString("未找到有效的报表分类。", "CycGenCollectTask_3", "sihc-soehrr-business", new Object[]{});
            enableCollectTask.setErrorMsg(msg);
            return;
        }
        // 校验报表模版是否启用/生效
        List<CollectRptTplOrgs> rptTplMapOrgs = enableCollectTask.getRptTplMapOrgs();
        // An empty template mapping skips the template check, so the task passes this method.
        if (HRCollUtil.isNotEmpty(rptTplMapOrgs)) {
            List<Long> rtIds = rptTplMapOrgs.stream().map(CollectRptTplOrgs::getRptTplId).collect(Collectors.toList());
            DynamicObject[] rptTpls = rptTplQueryService.queryRptTpl(rtIds);
            // A null query result is only logged, and the task's status is left as it was.
            if (rptTpls == null) {
                LOG.error("CycGenCollectTask.checkCycBaseDataIsRight rptTpls is empty");
                return;
            }
            List<String> result = Lists.newArrayListWithCapacity(rptTpls.length);
            for (DynamicObject rptTpl : rptTpls) {
                // A template fails when enable is not "1" or status is not "C". Every failing
                // template is collected, not just the first.
                boolean notEnable = !"1".equals(rptTpl.getString("enable"));
                String status = rptTpl.getString("status");
                if (notEnable || !status.equals("C")) {
                    enableCollectTask.setGenStatus(0);
                    result.add(rptTpl.getString("name"));
                }
            }
            if (!result.isEmpty()) {
                // The names of all failing templates are joined with "、" into a single message.
                // For example, failing templates A and B give one message listing "A、B".
                String msg = String.format(Locale.ROOT, ResManager.loadKDString("报表模板“%s”已失效。", "CycGenCollectTask_4", "sihc-soehrr-business", new Object[]{}), String.join("、", result));
                enableCollectTask.setErrorMsg(msg);
            }
        }

    }

    /**
     * 复制周期任务的附件到填报任务上
     *
     * @param cycTask        周期任务
     * @param collectTask    填报任务
     */
    public void copyFile(DynamicObject cycTask, DynamicObject collectTask) {
        // 复制附件
        List<Map<String, Object>> attachmentDatas = AttachmentServiceHelper.getAttachments(cycTask.getDynamicObjectType().getName(), cycTask.getLong("id"), "attachmentpanelap", false);
        // Attachments are read from the cyclic task's panel "attachmentpanelap", adjusted in
        // place, and uploaded under the same panel key to the collect task's id. An empty list
        // uploads nothing.
        if (!attachmentDatas.isEmpty()) {
            for (Map<String, Object> attachmentMap : attachmentDatas) {
                // Each copied attachment's "visible" entry is set to "1001" before upload.
                attachmentMap.put("visible", "1001");
                Timestamp lastModified = (Timestamp) attachmentMap.get("lastModified");
                // The cast assumes lastModified is a Timestamp; it is replaced by its epoch
                // milliseconds as a long.
                attachmentMap.put("lastModified", lastModified.getTime());
                // The download url is replaced by the path that collectTaskFormService extracts
                // from it, when it maps to one; otherwise the original url is kept.
                String serverPath = collectTaskFormService.getPathfromDownloadUrl(String.valueOf(attachmentMap.get("url")));
                if (HRStringUtils.isNotEmpty(serverPath)) {
                    attachmentMap.put("url", serverPath);
                }
            }
            AttachmentServiceHelper.upload("soehrr_collecttask", collectTask.getLong("id"), "attachmentpanelap", attachmentDatas);
        }
    }

    /**
     * @param queryTaskEntries 查询到的填报任务分录
     * @return 填报任务分录
     */
    public List<EnableCollectTask> convertCanGenCycCollectTasks(DynamicObject[] queryTaskEntries) {

        // 根据填报任务id进行分组
        Map<Long, List<DynamicObject>> cycTaskGroups = Arrays.stream(queryTaskEntries)
                .collect(Collectors.groupingBy(qt -> qt.getLong("cid")));

        // 构建过滤条件
        QFilter qFilter = new QFilter("id", "in", cycTaskGroups.keySet()).and(HrrQfilterUtils.enable());
        // 查询周期填报信息
        DynamicObject[] cycCollectTasks = cycCollService.loadDynamicObjectArray(qFilter.toArray());

        // Only enabled cyclic tasks whose ids appear among the entries are loaded. Entries whose
        // task is not loaded produce no EnableCollectTask, and execute later marks them done. When
        // two loaded tasks share an id, the later one is kept.
        Map<Long, DynamicObject> idMapTask = Arrays.stream(cycCollectTasks).collect(Collectors.toMap(cct -> cct.getLong("id"), cct -> cct, (ky, va) -> va));

        // Holds the merged EnableCollectTask objects of all cyclic tasks, in the iteration order
        // of the grouping and hash maps.
        List<EnableCollectTask> result = Lists.newArrayListWithExpectedSize(10);
        // 遍历有效的周期填报任务
        for (Map.Entry<Long, DynamicObject> entry : idMapTask.entrySet()) {
            // 按开始日期、结束日期与所属年度合并相同的分录
            Map<String, EnableCollectTask> sameStartEndMemo = Maps.newHashMapWithExpectedSize(16);
            // 周期填报任务id
            Long cycCollectTaskId = entry.getKey();
            // cycCollectTaskId 所属周期填报任务信息
            DynamicObject cycCollectTask = entry.getValue();
            // cycCollectTaskId 所属分录信息
            List<DynamicObject> disDateEntries = cycTaskGroups.get(cycCollectTaskId);
            // 周期填报任务下的填报对象分录
            DynamicObjectCollection taskConfList = cycCollectTask.getDynamicObjectCollection("taskfillobjs");
            // A cyclic task with no grouped entries is skipped.
            if (HRCollUtil.isEmpty(disDateEntries)) {
                continue;
            }


            // 周期填报任务下的报表分类
            DynamicObject cycTaskRptTplClassify = cycCollectTask.getDynamicObject("reportclassify");
            // Entries of one cyclic task that share start date, end date and belong year fold into
            // one EnableCollectTask. For example, two entries with start 1000 ms, end 5000 ms and
            // the same year share the key "1000_5000_<year>".
            for (DynamicObject dateEntry : disDateEntries) {
                Date startDate = dateEntry.getDate("startdateval");
                Date endDate = dateEntry.getDate("enddateval");
                int belongYear = dateEntry.getInt("belongyear");
                String memoKey = startDate.getTime() + "_" + endDate.getTime() + "_" + belongYear;
                // A repeated key only adds this entry's template/org mapping; the start and end
                // dates, belong period and entry id of the first entry are kept.
                if (sameStartEndMemo.containsKey(memoKey)) {
                    EnableCollectTask enableCollectTask = sameStartEndMemo.get(memoKey);
                    enableCollectTask.setRptOrgByTask(taskConfList, dateEntry, cycTaskRptTplClassify);
                    continue;
                }
                EnableCollectTask enableCollectTask = new EnableCollectTask();
                sameStartEndMemo.put(memoKey, enableCollectTask);
                enableCollectTask.setCycCollectTask(cycCollectTask);
                enableCollectTask.setFillStartDate(startDate);
                enableCollectTask.setFillEndDate(endDate);
                // The belong year is stored as the string form of the same field that was read as
                // an int for the key.
                enableCollectTask.setBelongYear(dateEntry.getString("belongyear"));
                enableCollectTask.setBelongPeriod(dateEntry.getDynamicObject("belongperiod"));
                enableCollectTask.setEntryId(dateEntry.getLong("id"));
                // The first entry of a group also contributes its template/org mapping, just as
                // later merged entries do.
                enableCollectTask.setRptOrgByTask(taskConfList, dateEntry, cycTaskRptTplClassify);
            }
            // Each cyclic task's groups are appended in hash map order, with no sorting.
            result.addAll(sameStartEndMemo.values());
        }

        // May be empty when none of the entries' cyclic tasks is enabled.
        return result;
    }

    /**
     * 根据`SoeHrrQueryDisDate`表查询填报任务分录
     *
     * @param executeDate     执行日期
     * @param cycCollectTaskId 周期填报任务id
     */
    public DynamicObject[] queryInDateEntries(Date executeDate, long cycCollectTaskId) {
        // 重置时间,避免因为执行日期带时分秒存在差异。
        Calendar calendar = Calendar.getInstance();
        // Time fields are set to zero in the default time zone. For example, 14:30 becomes 00:00
        // of the same day, which is then compared for equality with startdateval.
        calendar.setTime(executeDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        executeDate = calendar.getTime();
        LOG.info("CycGenCollectTask.queryInDateEntries executeDate is {}", executeDate);
        // 查询条件：开始日期等于执行日期；指定了周期填报任务时，且为该任务的分录
        QFilter between = new QFilter("startdateval", "=", executeDate);
        // With a task id, only that task's entries due that day are returned.
        if (cycCollectTaskId != 0) {
            between.and(new QFilter("cid", "=", cycCollectTaskId));
        }
        // Entries already marked done are left out.
        return queryDisDateEntryHelper.loadDynamicObjectArray(new QFilter[]{between, new QFilter("isdone", "!=", "1")});
    }

    private static String entryGroupKey(long cycTaskId, Date startDate, Date endDate, String belongYear) {
        return cycTaskId + "_" + startDate.getTime() + "_" + endDate.getTime() + "_" + belongYear;
    }

    /**
     * Builds the full fill-unit tree for level publishing from the task's root fill units, with an
     * empty mark set, and returns it serialized as Base64.
     */
    private String buildTreeNodesBase64(DynamicObject collectTask) {
        // 获取编制单位和报表分类
        DynamicObject disunit = collectTask.getDynamicObject("disunit");
        // A missing disunit or report classify gives id 0 instead of a null dereference.
        long disunitId = disunit != null ? disunit.getLong("id") : 0L;
        DynamicObject reportclassify = collectTask.getDynamicObject("reportclassify");
        long rptclsId = reportclassify != null ? reportclassify.getLong("id") : 0L;

        // 提取树的根节点
        Map<Long, DynamicObject> rootFillUnits = collectTaskService.extractRootFillUnits(collectTask);

        // 构建无标记的完整树
        List<TreeNodeDto> treeNodes = collectTaskService.buildAllTreeNodes(rootFillUnits, disunitId, rptclsId, Collections.emptySet());

        // 序列化为 Base64
        return SerializationUtils.serializeToBase64(treeNodes);
    }
}
