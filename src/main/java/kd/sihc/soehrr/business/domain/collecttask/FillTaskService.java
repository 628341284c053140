/*
 * Reads and updates fill task records through the base helper bound to the "soehrr_filltask"
 * entity, and builds the caches a spreadsheet view needs for one task or for a summary of several.
 * initCacheData clears the SheetManager, fills its per-sheet invokers with the task's user-input
 * cells, border styles and the template caches from every registered QueryInitCache handler, and
 * only then pushes everything to the view with a single setSheetCache call.
 * initCacheData4SumReport does the same from the handlers alone, merging several tasks.
 * queryRptCurJsonByTask joins reports, templates and area settings into one RptInfoByFillTask list
 * per task. The remaining methods are small field updates: fast-fill status codes, the
 * modify-after-fill flag, submit times and hatch solution references.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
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
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.DataTableManager;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.invoker.ReportCacheInvoker;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.quickfill.FillByUserInputService;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.common.dto.BorderStyleRecordDto;
import kd.sihc.soehrr.common.dto.UserInputRecordDto;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;
import kd.sihc.soehrr.common.entity.TaskRptFillArea;
import kd.sihc.soehrr.common.entity.cyccollecttask.HandelCollectTaskIdLinkEntity;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 填报任务数据服务
 *
 */
public class FillTaskService extends HRBaseServiceHelper {

    /**
     * Collaborators are created per FillTaskService object, so the shared ins() instance and any
     * instance made with new each hold their own; rptTplService is the one exception, taken from
     * RptTplService.getInstance().
     */
    private final FillTaskCheckStyleService fillTaskCheckStyleService = new FillTaskCheckStyleService();
    private final ReportQueryService reportQueryService = new ReportQueryService();
    private final CollectTaskApplicationService collectTaskAppService = new CollectTaskApplicationService();
    private final RptTplService rptTplService = RptTplService.getInstance();
    private static final Log LOG = LogFactory.getLog(FillTaskService.class);
    /**
     * Maps each handler's entity name to the handler and is filled once in the static block; both
     * cache initialisers iterate it, so a handler registered here feeds every sheet cache, and a
     * second put under the same entity name replaces the earlier handler.
     */
    private static final Map<String, QueryInitCache> QUERY_CACHE_HANDLERS = new NullableConcurrentHashMap<>(16);
    static {
        QUERY_CACHE_HANDLERS.put(RptTplValidatorService.getInstance().getEntityName(), RptTplValidatorService.getInstance());
        QUERY_CACHE_HANDLERS.put(RptTplAreaService.ins().getEntityName(), RptTplAreaService.ins());
        QUERY_CACHE_HANDLERS.put(RapidAccessService.ins().getEntityName(), RapidAccessService.ins());
        QUERY_CACHE_HANDLERS.put(ReverseCheckService.ins().getEntityName(), ReverseCheckService.ins());
    }

    /**
     * 根据填报ID获取任务任务
     * @param fillTaskIds 任务ids
     * @return 任务
     */
    public DynamicObject[] getFillTasks(List<Long> fillTaskIds) {
        // Loads full task records whose id is in the list, from the entity bound in the
        // constructor.
        return loadDynamicObjectArray(new QFilter("id", "in", fillTaskIds).toArray());
    }

    /**
     * 根据任务id获取指定的字段内容
     * @param fillTaskIds 任务ids
     * @return 任务
     */
    public DynamicObject[] getFillTasks(List<Long> fillTaskIds, String prop){
        // prop is the comma-separated field list passed to load, in the same form as the
        // "id,hatchsolution" strings used elsewhere in this class.
        return load(prop, new QFilter("id", "in", fillTaskIds).toArray());
    }

    /**
     * 根据填报ID获取任务任务信息
     * @param fillTaskId 任务id
     * @param prop 字段
     * @return 任务
     */
    public DynamicObject getFillTask(long fillTaskId, String prop) { return loadOne(prop , new QFilter("id","=",fillTaskId).toArray()); }

    /**
     * 根据任务任务id从驳回记录中获取相关的记录
     *
     * @param fillTaskId 任务id
     * @return 驳回记录
     */
    public DynamicObject[] getRepulseRecord(Long fillTaskId) {
        // Repulse records live in another entity, so a temporary helper bound to
        // "soehrr_repulserecord" is used instead of this one; it loads only id, matched on the
        // taskid field.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soehrr_repulserecord");
        return serviceHelper.load("id",new QFilter("taskid", "=", fillTaskId).toArray());
    }

    /**
     * 初始化数据的cache
     * @param spreadParam 实体参数
     */
    public void initCacheData(SpreadModelParam spreadParam){
        IFormView fillTaskView = spreadParam.getView();
        // The id is unboxed straight to a primitive long, so the view's model must already hold a
        // task with a non-null id or this line throws.
        long taskFillId = (long)fillTaskView.getModel().getValue("id");
        LOG.info("FillTaskService.initCacheData taskFillId = {},fillTaskName = {}", taskFillId, fillTaskView.getModel().getValue("name"));
        //获取边框样式
        DynamicObject[] borderStyles = fillTaskCheckStyleService.queryByFillTaskId(taskFillId);
        SheetManager sheetManager = spreadParam.getSheetManager();
        // Clearing must happen before any invoker is filled, so caches left from a previously
        // opened task cannot mix with this one.
        sheetManager.clearAllCache();
        //获取现有数据信息
        DynamicObject[] currentSheetCell = new FillByUserInputService().getCurrentSheetCell(taskFillId);
        for (DynamicObject cell : currentSheetCell) {
            // Each stored cell becomes a UserInputRecordDto stamped with this task id and is
            // routed to the invoker for its sheet name.
            UserInputRecordDto userInputRecordDto = new UserInputRecordDto();
            userInputRecordDto.dyConvert2Dto(cell);
            userInputRecordDto.setFillTaskId(taskFillId);
            CacheObjInvoker invokerByName = sheetManager.getInvokerByName(userInputRecordDto.getSheetName());
            invokerByName.setCacheDto(userInputRecordDto);
        }
        //初始化边框样式信息
        for (DynamicObject borderStyle : borderStyles) {
            // Border styles use the same routing by sheet name as the input cells; they were
            // queried before the clear, which is harmless because the query does not read the
            // cache.
            BorderStyleRecordDto styleRecordDto = new BorderStyleRecordDto();
            styleRecordDto.dyConvert2Dto(borderStyle);
            CacheObjInvoker invokerByName = sheetManager.getInvokerByName(styleRecordDto.getSheetName());
            invokerByName.setCacheDto(styleRecordDto);
        }
        //初始化报表模板相关缓存信息
        for (Map.Entry<String, QueryInitCache> initCacheEntry : QUERY_CACHE_HANDLERS.entrySet()) {
            // Template-level caches are routed by template number through the same
            // getInvokerByName lookup used above for sheet names.
            QueryInitCache queryInitCache = initCacheEntry.getValue();
            List<? extends ReportCacheDto> rptTplCaches = queryInitCache.getRptTplCacheByFillTask(taskFillId);
            for (ReportCacheDto rptTplCache : rptTplCaches) {
                CacheObjInvoker invokerByName = sheetManager.getInvokerByName(rptTplCache.getRptTplNumber());
                invokerByName.setCacheDto(rptTplCache);
            }
        }
        //最后将所有的都填充到缓存中去
        sheetManager.setSheetCache(fillTaskView);
    }

    /**
     * 初始化汇总任务的cache
     * @param spreadParam 实体参数
     * @param fillTaskIds 填报任务ids
     */
    public void initCacheData4SumReport(SpreadModelParam spreadParam, List<Long> fillTaskIds){
        // Unlike initCacheData, no user-input cells or border styles are loaded here, only the
        // handlers' template caches.
        IFormView fillTaskView = spreadParam.getView();
        SheetManager sheetManager = spreadParam.getSheetManager();
        sheetManager.clearAllCache();
        for (Map.Entry<String, QueryInitCache> initCacheEntry : QUERY_CACHE_HANDLERS.entrySet()) {
            QueryInitCache queryInitCache = initCacheEntry.getValue();
            // One merged list per handler, sized to the task count as a first guess; all tasks'
            // caches are gathered before any is routed.
            List<AreaSettingDto> rptTplCachesList = Lists.newArrayListWithCapacity(fillTaskIds.size());
            for (Long fillTaskId : fillTaskIds) {
                // Because caches of several tasks are merged, tasks that share a template number
                // feed the same invoker, in the order of fillTaskIds.
                List<AreaSettingDto> rptTplCaches = (List<AreaSettingDto>)queryInitCache.getRptTplCacheByFillTask(fillTaskId);
                rptTplCachesList.addAll(rptTplCaches);
            }
            for (ReportCacheDto rptTplCache : rptTplCachesList) {
                CacheObjInvoker invokerByName = sheetManager.getInvokerByName(rptTplCache.getRptTplNumber());
                invokerByName.setCacheDto(rptTplCache);
            }
        }
        // Called once, after every handler has been processed, so the view receives the complete
        // merged cache.
        sheetManager.setSheetCache(fillTaskView);
    }


    /**
     * 保存表间关系数据
     * @param spreadParam 实体参数
     */
    public void  saveDependencyData(SpreadModelParam spreadParam){
        //需要将修改的表间依赖数据更新到对应的公式数据表中
        List<DataTableManager> dataTableManagers = spreadParam.getSheetManager().getDataTableManagers();
        // Each table is replaced in list order by the invoker's delete followed by its add,
        // matching the order stated in the comments below.
        for (DataTableManager dataTableManager : dataTableManagers) {
            //先删除对应的数据
            dataTableManager.getInvoker().delete();
            //再更新对应的表间数据
            dataTableManager.getInvoker().add();
        }
    }

    /**
     * 根据填报任务id集合获取对应的表间关系和json数据
     * @param taskIds 填报任务ids
     * @return 表间关系
     */
    public Map<Long, List<RptInfoByFillTask>> queryRptCurJsonByTask(List<Long> taskIds){
        // First pass indexes the reports: templates per task, entry id per template, and a
        // task/template fill area record. Second pass builds one RptInfoByFillTask per task and
        // template.
        DynamicObject[] reports = reportQueryService.queryReportByFillTasks(taskIds);
        Set<Long> rptTplIds = Sets.newHashSetWithExpectedSize(reports.length);
        Set<Long> rptTplEntryIds = Sets.newHashSetWithExpectedSize(reports.length);
        Map<Long, Set<Long>> taskMapRptTpl = Maps.newHashMapWithExpectedSize(reports.length);
        Map<Long, Long> entryMapRptId = Maps.newHashMapWithExpectedSize(reports.length);
        Map<Long, List<RptInfoByFillTask>> result = Maps.newHashMapWithExpectedSize(16);
        // 记录填报区域实体
        List<TaskRptFillArea> taskRptFillAreas = Lists.newArrayListWithExpectedSize(reports.length);
        for (DynamicObject report : reports) {
            long rptTplId = report.getDynamicObject("rpttpl").getLong("id");
            rptTplIds.add(rptTplId);
            long rptEntryId = report.getLong("repentryid");
            // Keyed by template id alone, so when two reports share a template with different
            // entry ids, the later report's entry is used for every task with that template.
            entryMapRptId.put(rptTplId, rptEntryId);
            rptTplEntryIds.add(rptEntryId);
            long fillTaskId = report.getLong("filltask");
            // Template ids are grouped per task in a set; if a task lists template 7 twice,
            // template 7 is processed once for it.
            Set<Long> taskRptIds = taskMapRptTpl.get(fillTaskId);
            if(Objects.isNull(taskRptIds)){
                taskRptIds = Sets.newHashSetWithExpectedSize(16);
                taskRptIds.add(rptTplId);
                taskMapRptTpl.put(fillTaskId, taskRptIds);
            } else {
                taskRptIds.add(rptTplId);
            }

            // Fill areas stay in a flat list and are matched later by task id and template id.
            TaskRptFillArea taskRptFillArea = new TaskRptFillArea(fillTaskId, rptTplId, report.getString("fillarea"));
            taskRptFillAreas.add(taskRptFillArea);
        }

        // The merge function keeps the later record when two templates share an id, instead of
        // letting toMap throw on the duplicate key.
        DynamicObject[] rptTpls = rptTplService.queryNowEntryEntityByIds(null, rptTplIds);
        Map<Long, DynamicObject> rptTplMaps = Arrays.stream(rptTpls).collect(Collectors.toMap(rpt -> rpt.getLong("id"), rpt -> rpt, (key, val) -> val));
        // 报表所有区域 cal/lock/dynamicSummary/fill/TotalSummary
        List<AreaSettingDto> areaSettingDtos = RptTplAreaService.ins().loadByRptTplEntryIds(rptTplEntryIds, Lists.newArrayList(
                AreaSettingEnum.CAL,
                AreaSettingEnum.LOCK,
                AreaSettingEnum.DYNAMIC_SUMMARY,
                AreaSettingEnum.FILL,
                AreaSettingEnum.TOTAL_SUMMARY
        ));
        // 根据分录id分组
        Map<Long, List<AreaSettingDto>> rptEntryIdMapArea = areaSettingDtos.stream().collect(Collectors.groupingBy(dto -> dto.getRepEntryId()));
        // Every task seen in the reports gets a result entry before its templates are processed,
        // so a task whose templates are all skipped still maps to an empty list.
        for (Map.Entry<Long, Set<Long>> taskEntryRpt : taskMapRptTpl.entrySet()) {
            Long fillTaskId = taskEntryRpt.getKey();
            List<RptInfoByFillTask> rptInfoByFillTasks = Lists.newArrayListWithExpectedSize(10);
            result.put(fillTaskId, rptInfoByFillTasks);
            Set<Long> rtIdsOfTask = taskEntryRpt.getValue();
            for (Long rptTplId : rtIdsOfTask) {
                DynamicObject rptTpl = rptTplMaps.get(rptTplId);
                // Precondition: every template id collected above must come back from
                // queryNowEntryEntityByIds, because rptTpl is dereferenced here without a null
                // check.
                long rptTplPkValue = (Long) rptTpl.getPkValue();
                // The template's primary key finds the entry id recorded in the first pass.
                Long rptEntryId = entryMapRptId.get(rptTplPkValue);
                // 根据报表分录ID，获取标记区域
                List<AreaSettingDto> entryAreas = rptEntryIdMapArea.get(rptEntryId);
                // A fresh invoker per template holds only this entry's areas, so the lookups below
                // cannot see areas of other templates; with no areas the invoker's list is left
                // unset.
                ReportCacheInvoker cacheInvoker = new ReportCacheInvoker();
                if (HRCollUtil.isNotEmpty(entryAreas)) {
                    cacheInvoker.setCacheDtoList(entryAreas);
                }
                List<AreaSettingDto> totalSummaries = RepCacheService.ins().getExistAreaByType(cacheInvoker, AreaSettingEnum.TOTAL_SUMMARY);
                AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(cacheInvoker);
                DynamicObject rptEntry = rptTplService.getEntryById(rptTpl, rptEntryId);
                // A template whose entry cannot be found is logged and skipped, so no info object
                // is produced for that task and template.
                if (null == rptEntry) {
                    LOG.info("FillTaskService.queryRptCurJsonByTask rptTpl={} entry is null", rptTplPkValue);
                    continue;
                }
                RptInfoByFillTask rptTaskInfo = new RptInfoByFillTask();
                rptTaskInfo.setCollectType(rptTpl.getString("collecttype"));
                rptTaskInfo.setRptType(rptTpl.getString("rpttype"));
                rptTaskInfo.setSpreadJson(rptEntry.getString("json_tag"));
                if (HRCollUtil.isNotEmpty(totalSummaries)) {
                    // 总计
                    AreaSettingDto totalSummary = totalSummaries.get(0);
                    // Only the first total-summary area is used; its direction is derived from the
                    // same per-template invoker.
                    int direct = RptTplAreaService.ins().totalSummaryDirect(cacheInvoker, totalSummary.convert2Selector());
                    rptTaskInfo.setDirect(direct);
                    rptTaskInfo.setTotalSummaryArea(totalSummary);
                }
                rptTaskInfo.setRptTplNumber(rptTpl.getString("number"));
                rptTaskInfo.setRptTplId(rptTplPkValue);
                rptTaskInfo.setRptEntryId(rptEntryId);
                rptTaskInfo.setFillTaskId(fillTaskId);
                // Calculation and lock areas are read from the per-template invoker by template id
                // and entry id.
                List<AreaSettingDto> cals = RptTplAreaService.ins().getAreaByEntryAndType
                        (cacheInvoker, rptTplPkValue, rptEntryId, AreaSettingEnum.CAL);
                List<AreaSettingDto> locks = RptTplAreaService.ins().getAreaByEntryAndType
                        (cacheInvoker, rptTplPkValue, rptEntryId, AreaSettingEnum.LOCK);
                rptTaskInfo.setCalAreas(cals);
                rptTaskInfo.setLockAreas(locks);
                // Scans all recorded fill areas; when several reports match the same task and
                // template, the last one in report order is the value kept.
                taskRptFillAreas.stream().forEach(data -> {
                            if(data.getFillTaskId() == fillTaskId.longValue() && data.getRptTplId() == rptTplPkValue) {
                                rptTaskInfo.setFillArea(data.getFillArea());
                            }
                        }
                );
                // 组装报表也的填报区域，如果存在
                if (Objects.nonNull(fillOrTotalArea)) {
                    // Set only when getFillOrTotalArea returned an area; this template-side area
                    // point is stored apart from the report's own fill area set just above.
                    rptTaskInfo.setRptTplFillArea(fillOrTotalArea.getAreaPoint());
                }
                rptInfoByFillTasks.add(rptTaskInfo);
            }
        }
        return result;
    }

    /**
     * Every task referencing any of the given ids has its hatchsolution set to null and all are
     * saved together; with no match nothing is written.
     */
    public void deleteHatchsolution(List<Object> taskIds) {
        DynamicObject[] fillTasks = load("id,hatchsolution", new QFilter("hatchsolution", "in", taskIds).toArray());
        if(!HRArrayUtils.isEmpty(fillTasks)) {
            for (DynamicObject fillTask : fillTasks) {
                fillTask.set("hatchsolution", null);
            }
            update(fillTasks);
        }
    }

    /**
     * Holder idiom: the JVM initialises INSTANCE on the first call to ins(), so the shared service
     * is created lazily and exactly once.
     */
    private static class Instance {
        private static final FillTaskService INSTANCE = new FillTaskService();
    }

    public static FillTaskService ins() {
        return Instance.INSTANCE;
    }

    /**
     * Binds the base helper to "soehrr_filltask"; every unqualified load, query and update in this
     * class targets that entity.
     */
    public FillTaskService() {
        super("soehrr_filltask");
    }

    public Object[] updateFillTask(DynamicObject[] objects) {
        // ArrayUtils.isEmpty covers both null and a zero-length array, so neither reaches update
        // and the caller gets an empty array.
        if (ArrayUtils.isEmpty(objects)) {
            return ArrayUtils.EMPTY_OBJECT_ARRAY;
        }
        return update(objects);
    }

    /**
     * Decides in two stages: the admin-org result for the task's exeunit, then the user's
     * permitted orgs for its org. Full access at either stage returns true at once, an exeunit
     * missing from the first list returns false, and an empty result skips its stage, so two empty
     * results return true.
     */
    @Deprecated
    public boolean checkPerm(DynamicObject fillTask, IFormView formView) {
        DynamicObject org = fillTask.getDynamicObject("org");
        DynamicObject exeUnit = fillTask.getDynamicObject("exeunit");
        //校验用户管理权限
        AuthorizedOrgResult userAdminOrgs = collectTaskAppService.getUserAdminOrgs("soehrr_filltask",
                "exeunit", formView.getFormShowParameter().getCheckRightAppId());


        // Queried before either check, so this permission lookup runs even when the first stage
        // alone decides the result.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(),true);
        if(!HRObjectUtils.isEmpty(userAdminOrgs)){
            //判断有所有权限
            if(userAdminOrgs.isHasAllOrgPerm()){
                return true;
            }
            List<Long> hasPermOrgs = userAdminOrgs.getHasPermOrgs();
            if(!hasPermOrgs.contains(exeUnit.getLong("id"))){
                return false;
            }
        }

        if(!HRObjectUtils.isEmpty(userHasPermOrgs)){
            //判断有所有权限
            if(userHasPermOrgs.hasAllOrgPerm()){
                return true;
            }
            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            return hasPermOrgs.contains(org.getLong("id"));
        }
        return true;
    }

    /**
     * 根据任务id查询任务的导入状态
     * @param id 任务id
     * @return 导入状态
     */
    public Boolean isImportSuccess (Long id) {
        DynamicObject one = queryOne("id,isimportsuccess", id);
        // Defaults to true when the record is missing or was loaded without isimportsuccess, so
        // only a stored false reports a failed import.
        if(!HRObjectUtils.isEmpty(one) && one.containsProperty("isimportsuccess")) {
            return one.getBoolean("isimportsuccess");
        }
        return true;
    }

    /**
     * 通过明细附件ID，起始行标，sheet名称查询对应的明细附件
     * @param fillDetailId 明细附件
     * @param endNum 起始下标
     * @param activeSheetNumber sheet
     * @return 附件
     */
    public DynamicObject queryDetailFileByEndNum(long fillDetailId, int endNum, String activeSheetNumber){
        // 在原来下标的基础上+1
        QFilter endNumFilter = new QFilter("entryentity.startnum", "=", endNum+1);
        // All three conditions are joined with and; for endNum 100 the match must be this detail
        // record, sheet number activeSheetNumber and an entry whose startnum is 101.
        endNumFilter.and(new QFilter("id", "=", fillDetailId));
        endNumFilter.and(new QFilter("entryentity.rpttplnum", "=", activeSheetNumber));
        LOG.info("FillTaskService.queryDetailFileByEndNum qfilter = {}", endNumFilter);
        DynamicObject fillTaskDetail = this.queryOne("endnum,startnum,totalnum,url,rpttplnum,contenttype", endNumFilter.toArray());
        if(HRObjectUtils.isEmpty(fillTaskDetail)){
            return null;
        }
        // Only the first entry of the loaded collection is returned; an empty collection yields
        // null like a missing record.
        DynamicObjectCollection detailFiles = fillTaskDetail.getDynamicObjectCollection("entryentity");
        if(HRCollUtil.isNotEmpty(detailFiles)){
            return detailFiles.get(0);
        } else {
            return null;
        }
    }

    /**
     * 更新填报任务表是否允许填报后修改表样交互
     * @param fillTaskId 填报任务id
     * @param isModifyAfterFill 是否允许填报后修改表样 0：不允许，    1：允许
     */
    public void updateIsModifyAfterFill(long fillTaskId, boolean isModifyAfterFill){
        // Precondition: the task must exist, since the queried record is set on without a null
        // check.
        DynamicObject one = this.queryOne("id,ismodifyafterfill", fillTaskId);
        one.set("ismodifyafterfill", isModifyAfterFill);
        this.updateOne(one);
    }

    /**
     * 更新填报任务表是否允许填报后修改表样交互
     * @param fillTaskIds 填报任务id
     * @param isModifyAfterFill 是否允许填报后修改表样 0：不允许，    1：允许
     */
    public void updateIsModifyAfterFills(List<Long> fillTaskIds, boolean isModifyAfterFill){
        // Loads just id and ismodifyafterfill for all given tasks and writes them back in one
        // update call; ids that match no record simply contribute nothing.
        DynamicObject[] objects = this.query("id,ismodifyafterfill", new QFilter("id", "in", fillTaskIds).toArray());
        for (DynamicObject one : objects) {
            one.set("ismodifyafterfill", isModifyAfterFill);
        }
        this.update(objects);
    }

    /**
     * 更新填报任务表是否允许填报后修改表样交互
     * @param fillTaskId 填报任务id
     * @param isModifyAfterFill 是否允许填报后修改表样 0：不允许，    1：允许
     */
    public void updateIsModifyAfterFills(Long fillTaskId, boolean isModifyAfterFill){
        // Same as the list overload but with an equals filter on one id; the flag is set on
        // whatever records the filter returns.
        DynamicObject[] objects = this.query("id,ismodifyafterfill", new QFilter("id", "=", fillTaskId).toArray());
        for (DynamicObject one : objects) {
            one.set("ismodifyafterfill", isModifyAfterFill);
        }
        this.update(objects);
    }

    /**
     * 下发时候，重置快填状态为未拉取以及未录入直接设置
     * @param fillTaskId 设置填报任务id
     */
    public void resetFastFillStatusWhenIssued(Long fillTaskId){
        // On issue, fastfillstatus goes back to code A and the modify-after-fill flag to false; a
        // task that cannot be found is left untouched.
        DynamicObject one = this.queryOne("id,fastfillstatus,ismodifyafterfill",fillTaskId);
        if(!HRObjectUtils.isEmpty(one)){
            one.set("fastfillstatus","A");
            one.set("ismodifyafterfill", Boolean.FALSE);
            this.updateOne(one);
        }
    }
    /**
     * 拉取之前,设置为已设置快填以及待拉取状态
     * @param fillTaskId 需要更新任务的ID
     */
    public void setFastFillStatusWaitPull(Long fillTaskId){
        // Status codes advance A on issue, B before pulling, C after pulling and D when filling
        // completes; nothing in these setters enforces that order.
        setFastFillStatusByCode(fillTaskId,"B");
    }
    /**
     * 拉取之后,设置为拉取完程状态
     * @param fillTaskId 需要更新任务的ID
     */
    public void setFastFillStatusPullFinish(Long fillTaskId){
        setFastFillStatusByCode(fillTaskId,"C");
    }
    /**
     * 补充数据,设置为填报完成
     * @param fillTaskId 需要更新任务的ID
     */
    public void setFastFillStatusFillComplete(Long fillTaskId){
        setFastFillStatusByCode(fillTaskId,"D");
    }
    /**
     * 根据任务ID,设置快填任务中间状态
     * @param fillTaskId 需要更新任务的ID
     * @param fillStatus 需要更新到任务的快填状态
     */
    public void setFastFillStatusByCode(Long fillTaskId,String fillStatus){
        // Shared by the B, C and D setters: loads the task through FillTaskQueryService, sets the
        // code, marks ismaintaindetail true on every call and saves through the same service; a
        // missing task is ignored.
        FillTaskQueryService fillTaskQueryService = new FillTaskQueryService();
        DynamicObject fillTaskDO = fillTaskQueryService.queryFillTask(fillTaskId);
        if (Objects.nonNull(fillTaskDO)) {
            fillTaskDO.set("fastfillstatus", fillStatus);
            fillTaskDO.set("ismaintaindetail",true);
            fillTaskQueryService.updateFillTasks(new DynamicObject[]{fillTaskDO});
        }

    }


    public List<DynamicObject> getAllFillTaskExistHatchSolution() {
        // The only filter is HrrQfilterUtils.all(), with no condition on hatchsolution, so callers
        // must check that field themselves; an empty result becomes an empty list.
        DynamicObject[] hatchsolutions = query("id,solution,hatchsolution,reporttime,submittime", HrrQfilterUtils.all().toArray());
        if(HRArrayUtils.isEmpty(hatchsolutions)) {
            return Lists.newArrayListWithCapacity(0);
        } else {
            return Arrays.stream(hatchsolutions).collect(Collectors.toList());
        }
    }

    /**
     * Copies submit times from the link entities onto matching tasks and saves them in one batch;
     * an empty list returns before any query.
     */
    public void updateFillTaskSubmitTime(List<HandelCollectTaskIdLinkEntity> handelCollectTaskIdLinkEntities) {
        if(handelCollectTaskIdLinkEntities.isEmpty()) {
            return;
        }
        List<Long> collect = handelCollectTaskIdLinkEntities.stream().map(HandelCollectTaskIdLinkEntity::getFillTaskId).collect(Collectors.toList());
        DynamicObject[] query = query("id,submittime", new QFilter("id", "in", collect).toArray());
        for (DynamicObject dynamicObject : query) {
            long fillTaskId = dynamicObject.getLong("id");
            // The first link with a matching id wins, found by a linear scan per task, so the work
            // grows with tasks times links; a null submit time leaves the stored value unchanged.
            Optional<HandelCollectTaskIdLinkEntity> first = handelCollectTaskIdLinkEntities.stream().filter(task -> (task.getFillTaskId().longValue() == fillTaskId)).findFirst();
            if(first.isPresent() && first.get().getSubmitTime() != null) {
                dynamicObject.set("submittime", first.get().getSubmitTime());
            }
        }
        updateDatas(query);
    }

    public boolean isaDetailFillTask(DynamicObject fillTask) {
        // A record loaded without the reporttype field counts as not a detail task, even if the
        // stored value is "1".
        return fillTask.containsProperty("reporttype") && "1".equals(fillTask.getString("reporttype"));
    }
}
