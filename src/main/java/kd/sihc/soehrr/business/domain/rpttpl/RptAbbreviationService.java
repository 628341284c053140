/*
 * Opens a modal form for editing a report template's cell abbreviation, stores the record that
 * form returns in the sheet cache, and loads stored abbreviation records for cache initialisation.
 * showRapidAccessPage packs the template id, current entry id, page id, any cached abbreviation
 * DTO, report and collect type and the fill area point into custom parameters, and registers a
 * close callback keyed by the form id. setAbbreviation takes a returned map holding a "data"
 * record, flags the currently cached DTO for deletion and puts a new DTO into the sheet cache.
 * Both methods read the current DTO through getCellAbbreviationByCache.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.common.dto.CellAbbreviationDto;

/**
 * The constructor binds the inherited loadDynamicObjectArray calls to the "soehrr_rptabbreviation"
 * entity, so every query below runs against that entity.
 */
public class RptAbbreviationService extends HRBaseServiceHelper implements QueryInitCache {

    public RptAbbreviationService() {
        super("soehrr_rptabbreviation");
    }

    /**
     * Holder class, so the shared instance is created on the first call to ins().
     */
    private static class Instance {
        private static final RptAbbreviationService INSTANCE = new RptAbbreviationService();
    }

    public static RptAbbreviationService ins() {
        return Instance.INSTANCE;
    }

    public static void showRapidAccessPage(IFormPlugin plugin, SpreadModelParam spreadParam) {
        final SheetManager sheetManager = spreadParam.getSheetManager();
        final IFormView rptTplView = spreadParam.getView();
        // Without a fill or total area nothing is opened; the user gets a tip, and the method
        // returns before any parameter is built.
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(sheetManager.getInvoker());
        if (null == fillOrTotalArea) {
            rptTplView.showTipNotification(
                    ResManager.loadKDString("请先设置填报区。", "AutoGetNumFormHelper_0",
                            "sihc-soehrr-business", new Object[0]));
            return;
        }

        DynamicObject rptTpl = rptTplView.getModel().getDataEntity();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_rptabbreviation");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The id is read from the form's data entity before rptTpl is replaced by the reloaded
        // record below.
        parameter.setCustomParam("id", rptTpl.getPkValue().toString());
        //入参取最新分录
        rptTpl = RptTplService.getInstance().queryNowEntryEntity(null, (long) rptTpl.getPkValue());
        // From here on rptTpl is the reloaded record, so the entry id, rpttype and collecttype
        // come from the current entry rather than from the form model.
        parameter.setCustomParam("repentryid", RptTplService.getInstance().getCurrentEntryId(rptTpl));
        parameter.setCustomParam("soehrr_rpttpl", spreadParam.getView().getPageId());

        // When no enabled abbreviation is cached the parameter is left out, so the opened form
        // gets no serialized DTO under the class-name key.
        CellAbbreviationDto cellAbbreviations = getCellAbbreviationByCache(sheetManager.getInvoker());
        if (null != cellAbbreviations) {
            parameter.setCustomParam(CellAbbreviationDto.class.getName(),
                    GzipTools.toByteSerialized(cellAbbreviations));
        }
        parameter.setCustomParam("rpttype", rptTpl.getString("rpttype"));
        parameter.setCustomParam("collecttype", rptTpl.getString("collecttype"));

        parameter.setCustomParam("fillarea", fillOrTotalArea.getAreaPoint());
        // The callback action id equals the form id, which lets the plugin tell this form's close
        // apart from other popups.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "soehrr_rptabbreviation"));
        rptTplView.showForm(parameter);
    }

    public static void setAbbreviation(Map<String, Object> returnData, SpreadModelParam spreadParam) {
        // A null or empty map leaves the cache untouched.
        if (HRMapUtils.isEmpty(returnData)) {
            return;
        }
        // 返回给页面的是 dy跟设置的方式
        DynamicObject abbreviationDy = (DynamicObject) returnData.get("data");
        SheetManager sheetManager = spreadParam.getSheetManager();
        CellAbbreviationDto rapidAccessDto = getCellAbbreviationByCache(sheetManager.getInvoker());
        // The previous DTO is flagged DELETE rather than removed, and the new DTO is added after
        // it.
        if (null != rapidAccessDto) {
            rapidAccessDto.setOperate(OperateEnum.DELETE);
        }
        CellAbbreviationDto cellAbbreviationDto = new CellAbbreviationDto(abbreviationDy);
        // 设置到缓存
        sheetManager.getInvoker().setCacheDto(cellAbbreviationDto);
        // Writes the updated invoker cache back to the sheet of the given view; without it the new
        // DTO stays only in the invoker.
        sheetManager.setSheetCache(spreadParam.getView());
    }

    public static CellAbbreviationDto getCellAbbreviationByCache(CacheObjInvoker invoker) {
        // Only the first enabled entry is returned; null when the list is empty.
        List<CellAbbreviationDto> rapidAccesses = invoker.getAllEnableByEntityId("soehrr_rptabbreviation");
        if (HRCollUtil.isNotEmpty(rapidAccesses)) {
            return rapidAccesses.get(0);
        }
        return null;
    }

    @Override
    public DynamicObject[] loadByRptEntryIds(List<Long> rptEntryIds) {
        // One "in" filter over all given entry ids returns the records of every entry in one
        // query.
        QFilter and = new QFilter("repentryid", "in", rptEntryIds);
        return loadDynamicObjectArray(and.toArray());
    }

    @Override
    public List<DynamicObject> queryByRepConfId(long reportConfId, long currentEntryId) {
        // The filter pair comes from eqReportConf, which is given both the report config id and
        // the current entry id.
        QFilter[] qFilters = HrrQfilterUtils.eqReportConf(reportConfId, currentEntryId);
        DynamicObject[] abbreviation = loadDynamicObjectArray(qFilters);
        // Arrays.asList gives a fixed-size view, so callers cannot add to or remove from the list.
        return Arrays.asList(abbreviation);
    }

    @Override
    public String getCacheClass() {
        // The same class name is used as the custom-parameter key in showRapidAccessPage.
        return CellAbbreviationDto.class.getName();
    }



    @Override
    public void refreshCopyNumber(List<ReportCacheDto> cacheList, SpreadModelParam spreadParam, DynamicObject simpleRptTpl, String newRptTplNumber) {

    }

    @Override
    public DynamicObject[] queryByRptTplId(List<Long> sourceRptTplIds) {
        // The source template ids are matched against the reportconfid field.
        QFilter and = new QFilter("reportconfid", "in", sourceRptTplIds);
        return super.loadDynamicObjectArray(new QFilter[]{and});
    }
}
