/*
 * Drives the quick-fill settings on the report template form. It opens the soehrr_rapidaccess
 * modal with context taken from the template, writes chosen settings into the sheet cache, and
 * reacts when the template's report classification changes. Settings live as DTOs in a per-sheet
 * CacheObjInvoker. A change never removes a DTO: the old one is marked OperateEnum.DELETE and a
 * new one is added, and SheetManager.setSheetCache must then be called to write the cache back to
 * the view. A classification change may defer its follow-up to a confirm dialog, tracked on the
 * page by PropChangeEnsure.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.cyccollecttask.CycCollService;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.dto.ReverseCheckDto;
import kd.sihc.soehrr.common.entity.PropChangeEnsure;

public final class AutoGetNumFormHelper {

    private static final Log LOG = LogFactory.getLog(AutoGetNumFormHelper.class);

    /**
     * Static-only helper; the private constructor keeps it from being instantiated.
     */
    private AutoGetNumFormHelper(){
        super();
    }

    /**
     * Opens the modal only after two checks pass: a fill or total area must be cached for the
     * sheet, and the reloaded entry's report classification must be a quick-fill data source.
     * Either failure shows a tip and opens nothing.
     */
    public static void showRapidAccessPage(IFormPlugin plugin, SpreadModelParam paramSpreadModel) {
        SheetManager sheetManager = paramSpreadModel.getSheetManager();
        IFormView rptTplView = paramSpreadModel.getView();
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(sheetManager.getInvoker());
        if (null == fillOrTotalArea) {
            rptTplView.showTipNotification(ResManager.loadKDString("请先设置填报区。","AutoGetNumFormHelper_0", "sihc-soehrr-business", new Object[0]));
            return;
        }
        //1.创建动态页面
        DynamicObject rptTpl = rptTplView.getModel().getDataEntity();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_rapidaccess");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The id param holds the form's own primary key, taken before rptTpl is replaced on the
        // next line by the reloaded current entry; every later param reads from that reloaded
        // object.
        parameter.setCustomParam("id", rptTpl.getPkValue().toString());
        rptTpl = RptTplService.getInstance().queryNowEntryEntity(null, (Long) rptTpl.getPkValue());
        parameter.setCustomParam("repentryid", RptTplService.getInstance().getCurrentEntryId(rptTpl));

        parameter.setCustomParam("soehrr_rpttpl", paramSpreadModel.getView().getPageId());

        Boolean isquickFillDataSources = QuickFillConfigQueryService.isQuickFillDataSource(rptTpl.getLong("reportclassify.id"));
        if (!isquickFillDataSources) {
            rptTplView.showTipNotification(ResManager.loadKDString("未检测到“后台数据源”，请检查“报表分类”配置及状态是否正确。", "AutoGetNumFormHelper_1", "sihc-soehrr-business", new Object[0]));
            return;
        }
        // Cached settings, if any, go gzip-serialized under the DTO class name; with none cached
        // the param is simply absent.
        RapidAccessDto rapidAccess = getRapidAccessByCache(sheetManager.getInvoker());
        if (null != rapidAccess) {
            parameter.setCustomParam(RapidAccessDto.class.getName(), GzipTools.toByteSerialized(rapidAccess));
        }
        parameter.setCustomParam("rpttype", rptTpl.getString("rpttype"));
        parameter.setCustomParam("collecttype", rptTpl.getString("collecttype"));
        parameter.setCustomParam("fillarea", fillOrTotalArea.getAreaPoint());
        parameter.setCustomParam("reportclassify", rptTpl.getLong("reportclassify.id"));
        // The close callback targets the given plugin with the key soehrr_rapidaccess.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "soehrr_rapidaccess"));
        rptTplView.showForm(parameter);
    }

    /**
     * Returns the first enabled cached quick-fill DTO, or null; only index 0 is ever used, so a
     * sheet is treated as having one set of settings.
     */
    public static RapidAccessDto getRapidAccessByCache(CacheObjInvoker invoker){
        List<RapidAccessDto> rapidAccesses  = invoker.getAllEnableByEntityId("soehrr_rapidaccess");
        if(HRCollUtil.isNotEmpty(rapidAccesses)){
            return rapidAccesses.get(0);
        }
        return null;
    }
    /**
     * Same first-or-null lookup for the reverse-check DTO.
     */
    public static ReverseCheckDto getReverseCheckByCache(CacheObjInvoker invoker){
        List<ReverseCheckDto> reverseCheck = invoker.getAllEnableByEntityId("soehrr_reversecheck");
        if(HRCollUtil.isNotEmpty(reverseCheck)){
            return reverseCheck.get(0);
        }
        return null;
    }

    /**
     * Replaces the sheet's quick-fill settings with the record under returnData's data key. The
     * old DTO is only marked DELETE, the new DTO is added through setCacheDto, and the sheet cache
     * is written back to the view. Null or empty returnData leaves everything unchanged.
     */
    public static void setRapidAccess(Map<String, Object> returnData, SpreadModelParam paramSpreadModel){
        if (HRMapUtils.isEmpty(returnData)) {
            return;
        }
        DynamicObject rapidAccessDy = (DynamicObject) returnData.get("data");
        SheetManager sheetManager = paramSpreadModel.getSheetManager();
        RapidAccessDto rapidAccessDto = getRapidAccessByCache(sheetManager.getInvoker());
        if(null != rapidAccessDto){
            rapidAccessDto.setOperate(OperateEnum.DELETE);
        }
        // Only when cache_UpdateDatastrategy has a non-null value is the cached reverse-check DTO
        // also marked for deletion.
        if (Objects.nonNull(returnData.get("cache_UpdateDatastrategy"))) {
            //删除反查
            ReverseCheckDto reverseCheckDto = getReverseCheckByCache(sheetManager.getInvoker());
            if(null != reverseCheckDto){
                reverseCheckDto.setOperate(OperateEnum.DELETE);
            }
        }
        RapidAccessDto newRapidAccessDto = new RapidAccessDto(rapidAccessDy);
        sheetManager.getInvoker().setCacheDto(newRapidAccessDto);
        sheetManager.setSheetCache(paramSpreadModel.getView());
    }
    /**
     * Marks the quick-fill DTO for deletion without writing the sheet cache; the caller must call
     * setSheetCache itself, as clearRapidAccessAndCloseReverseCheck does.
     */
    public static void setRapidAccessDel(CacheObjInvoker invoker){
        RapidAccessDto rapidAccessDto = getRapidAccessByCache(invoker);
        if(null != rapidAccessDto){
            rapidAccessDto.setOperate(OperateEnum.DELETE);
        }
    }
    /**
     * Marks quick-fill for deletion and passes the reverse-check DTO, possibly null, to
     * updateReverseCheckDto with 0L and true. It then flags key_change_rptclassify on the view's
     * show parameter and stores both the show parameter and the sheet cache.
     */
    public static void clearRapidAccessAndCloseReverseCheck(SpreadModelParam spreadModelParam) {
        CacheObjInvoker invoker = spreadModelParam.getSheetManager().getInvoker();
        setRapidAccessDel(invoker);
        ReverseCheckDto reverseCheck = getReverseCheckByCache(invoker);
        ReverseCheckService.ins().updateReverseCheckDto(reverseCheck,spreadModelParam,0L,true);

        IFormView rptTplView = spreadModelParam.getView();
        rptTplView.getFormShowParameter().setCustomParam("key_change_rptclassify", Boolean.TRUE);
        // Stores the changed show parameter so the flag set above is kept with the view.
        rptTplView.cacheFormShowParameter();
        spreadModelParam.getSheetManager().setSheetCache(rptTplView);
    }
    /**
     * Handles a change of the template's report classification. If a PropChangeEnsure is cached
     * for the page, which the branches below do before a confirm dialog, this call only removes it
     * and returns. Otherwise it builds two optional tips, one about cycle collection tasks and one
     * about the data strategy, and picks one of four outcomes from which tips are set.
     */
    public static void checkChangeRptClassify(IFormView rptTplView, IFormPlugin rptTplFormPlugin, DynamicObject newRepClassify,DynamicObject oldRepClassify,SpreadModelParam spreadParam){
        long rptTplId = (Long) rptTplView.getModel().getDataEntity().getPkValue();
        PropChangeEnsure byPage = PropChangeEnsure.getByPage(rptTplView);
        if (Objects.nonNull(byPage)) {
            byPage.remove(rptTplView);
            return;
        }
        String cycTip = null;
        // Both classifications must be present, so setting the first one or clearing it skips the
        // cyclical check.
        if (!HRObjectUtils.isEmpty(oldRepClassify) && !HRObjectUtils.isEmpty(newRepClassify)) {
            //1.周期性拦截
            boolean oldIsCycRpt = oldRepClassify.getBoolean("iscycrpt");
            boolean newIsCycRpt = newRepClassify.getBoolean("iscycrpt");
            // Cyclical to non-cyclical names the first cycle collection task that uses this
            // template, if one exists. Both switch directions flag key_change_iscyctype, but
            // staying the same does not.
            if (Boolean.TRUE.equals(oldIsCycRpt) && Boolean.FALSE.equals(newIsCycRpt)) {
                //周期性->非周期性，提示引用该模板的周期采集方案
                CycCollService cycCollService = ServiceFactory.getService(CycCollService.class);
                DynamicObject[] cycCollectTasks = cycCollService.queryByRptTplId(rptTplId);
                if(HRArrayUtils.isNotEmpty(cycCollectTasks)){
                    String cycName = cycCollectTasks[0].getString("name");
                    cycTip = String.format(Locale.ROOT,ResManager.loadKDString("修改后报表分类无周期性，建议调整引用该报表模板的周期采集方案“%s”。","AutoGetNumFormHelper_2", "sihc-soehrr-business", new Object[0]),cycName);
                }
                rptTplView.getFormShowParameter().setCustomParam("key_change_iscyctype", Boolean.TRUE);
                rptTplView.cacheFormShowParameter();
            } else if (Boolean.FALSE.equals(oldIsCycRpt) && Boolean.TRUE.equals(newIsCycRpt)) {

                //非周期性->周期性
                rptTplView.getFormShowParameter().setCustomParam("key_change_iscyctype", Boolean.TRUE);
                rptTplView.cacheFormShowParameter();
            }
        }
        String dataStrategyTip = null;
        //2.系统取数策略拦截
        RapidAccessDto rapidAccessDto = RapidAccessService.ins().getRapidAccessByView(rptTplView);
        // Needs cached quick-fill settings and a new classification. Example: the settings use
        // strategy 7 and the new classification offers strategies 3 and 5; 7 is missing, so a tip
        // is built, and for rpttype equal to RptTypeEnum.STATISTICS its wording also says reverse
        // check will be closed.
        if (null != rapidAccessDto && !HRObjectUtils.isEmpty(newRepClassify)) {
            long oldDataStrategy = rapidAccessDto.getDatastrategy();
            List<DynamicObject> dataStrategys = RapidAccessService.ins().getDataStrategysClassify(newRepClassify.getLong("id"));
            List<Long> dataStrategyIds = dataStrategys.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
            if(!dataStrategyIds.contains(oldDataStrategy)) {
                DynamicObject rptTpl = rptTplView.getModel().getDataEntity();
                String rptTplType = rptTpl.getString("rpttype");
                if(RptTypeEnum.STATISTICS.getType().equals(rptTplType)){
                    dataStrategyTip = ResManager.loadKDString("修改后报表分类的“系统取数策略”，不包含当前报表模板引用的“系统取数策略”，将清空快速填报规则并关闭反查，确定继续？", "AutoGetNumFormHelper_3", "sihc-soehrr-business", new Object[0]);
                }else{
                    dataStrategyTip = ResManager.loadKDString("修改后报表分类的“系统取数策略”，不包含当前报表模板引用的“系统取数策略”，将清空快速填报规则，确定继续？", "AutoGetNumFormHelper_4", "sihc-soehrr-business", new Object[0]);
                }
            }
        }

        //用户提示
        CacheObjInvoker invoker = spreadParam.getSheetManager().getInvoker();
        // Cycle tip only: the message box offers just OK, and reverse check is refreshed with 0L
        // and false at once, followed by the sheet cache write.
        if (cycTip != null && dataStrategyTip == null) {
            rptTplView.showConfirm(cycTip, MessageBoxOptions.OK);
            ReverseCheckService.ins().updateReverseCheckDto(getReverseCheckByCache(invoker),spreadParam,0L,false);
            spreadParam.getSheetManager().setSheetCache(rptTplView);
        } else if (cycTip == null && dataStrategyTip != null) {
            // Strategy tip only: old and new classification are cached first, then OK/Cancel is
            // asked with callback key reportclassify on the form plugin.
            new PropChangeEnsure(oldRepClassify, newRepClassify, "reportclassify", false).cacheByView(rptTplView);
            rptTplView.showConfirm(dataStrategyTip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("reportclassify", rptTplFormPlugin));
        } else if (cycTip != null) {
            new PropChangeEnsure(oldRepClassify, newRepClassify, "reportclassify", false).cacheByView(rptTplView);
            String cycPre = ResManager.loadKDString("温馨提示：", "AutoGetNumFormHelper_5", "sihc-soehrr-business", new Object[0]);
            rptTplView.showConfirm(dataStrategyTip, cycPre + cycTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("reportclassify", rptTplFormPlugin));
        } else {
            // Neither tip: refreshes reverse check and writes the cache, the same as the
            // cycle-only case.
            ReverseCheckService.ins().updateReverseCheckDto(getReverseCheckByCache(invoker),spreadParam,0L,false);
            spreadParam.getSheetManager().setSheetCache(rptTplView);
        }
    }

    /**
     * Refreshes the open sample view, if there is one. When islocksample is true it is set false
     * around the refresh and sendFormAction, then set back, so both run with the flag false and
     * the model ends with its first value.
     */
    public static void refreshSamplePage(IFormView rptTplView) {
        IFormView sampleView = RptSampleFormHelper.getSampleView(rptTplView);
        if (null != sampleView) {
            DynamicObject rptTpl = rptTplView.getModel().getDataEntity();
            boolean isLockSample = rptTpl.getBoolean("islocksample");
            if (isLockSample) {
                rptTplView.getModel().setValue("islocksample", false);
            }
            sampleView.invokeOperation("refresh");
            rptTplView.sendFormAction(sampleView);
            if (isLockSample) {
                rptTplView.getModel().setValue("islocksample", true);
            }
        }
    }
}
