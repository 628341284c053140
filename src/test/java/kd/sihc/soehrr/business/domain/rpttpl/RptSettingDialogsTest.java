/*
 * The template designer's setting dialogs, opened through their spreadsheet callbacks
 * ("RAPID_ACCESS", "REVERSE_CHECK_SET", "CELL_ABBREVIATION") and fed back by the form plugin when
 * they close (setRapidAccess / checkChangeRptClassify, setReverseCheck / updateReverseCheckDto,
 * setAbbreviation).
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.base.BaseView;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sihc.soehrr.business.domain.quickfill.AutoGetNumFormHelper;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;
import kd.sihc.soehrr.common.dto.CellAbbreviationDto;
import kd.sihc.soehrr.common.dto.ReverseCheckDto;
import kd.sihc.soehrr.common.enums.CallBackEnum;

/**
 * Each dialog is checked three ways: it is refused while its precondition is missing, it opens
 * modally with the template's data, and it replaces the cached setting when it closes.
 */
@SuppressWarnings("unchecked")
class RptSettingDialogsTest {

    /** The one form the designer showed, after checking how it is opened. */
    private static FormShowParameter shownForm(TplSettingSeed s, String formId) {
        // Exactly one form, opened modally, whose close callback id is its own form id, and which
        // carries the entry id and the designer's page id.
        assertEquals(1, s.view.getShownForms().size());
        FormShowParameter shown = s.view.getShownForms().get(0);
        assertEquals(formId, shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(formId, shown.getCloseCallBack().getActionId());
        assertEquals(s.entryId, shown.getCustomParam("repentryid"));
        assertEquals(s.view.getPageId(), shown.getCustomParam("soehrr_rpttpl"));
        return shown;
    }

    /**
     * Wraps the dialog's object under "data", the shape the plugin passes back on close.
     */
    private static Map<String, Object> returned(DynamicObject data) {
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("data", data);
        return returnData;
    }

    /** The DTOs of the entity in the page's sheet cache. */
    private static List<ReportCacheDto> cachedOf(TplSettingSeed s, String entity) {
        return s.cached().getInvoker().getAllByEntityId(entity);
    }

    /**
     * The operation of each DTO in order, for example "[DELETE, ADD]" when a setting is replaced.
     */
    private static String states(List<ReportCacheDto> dtos) {
        return dtos.stream().map(ReportCacheDto::getOperate).collect(Collectors.toList()).toString();
    }

    @Test
    void quickFillSettingOpensForAnAuditedDataSourceAndIsSwapped() {
        TplSettingSeed s = TplSettingSeed.seed().withFillArea();
        s.config("soehrr_rapidaccess", "datasource", "hrpi_employee", "datastrategy", 7L);
        s.config("soehrr_reversecheck", "enable", Boolean.TRUE, "reportclassify", s.classify);
        // With the classify in status A, the quick-fill dialog is refused with a tip about the
        // data source.
        s.classify.set("status", "A");
        TplSettingSeed.save(s.classify);
        s.open("0:0:1:1");

        s.callBack(CallBackEnum.RAPID_ACCESS.getM(), null);
        assertTrue(s.view.getTips().get(0).contains("后台数据源"));
        assertTrue(s.view.getShownForms().isEmpty());

        s.classify.set("status", "C");
        TplSettingSeed.save(s.classify);
        // With status C, the dialog opens.
        s.callBack(CallBackEnum.RAPID_ACCESS.getM(), null);
        FormShowParameter shown = shownForm(s, "soehrr_rapidaccess");
        assertEquals(TplSettingSeed.FILL_AREA, shown.getCustomParam("fillarea"));
        assertEquals(s.classify.getLong("id"), shown.getCustomParam("reportclassify"));
        // The current setting is sent in serialized form, keyed by the DTO's class name.
        RapidAccessDto sent = (RapidAccessDto) GzipTools.deSerializedBytes((String) shown.getCustomParam(RapidAccessDto.class.getName()));
        assertEquals(7L, sent.getDatastrategy());

        DynamicObject chosen = new DynamicObject("soehrr_rapidaccess");
        chosen.set("datasource", "hrpi_employee");
        chosen.set("datastrategy", 8L);
        Map<String, Object> returnData = returned(chosen);
        // This flag tells setRapidAccess that the data strategy changed.
        returnData.put("cache_UpdateDatastrategy", Boolean.TRUE);
        AutoGetNumFormHelper.setRapidAccess(returnData, s.param);
        List<ReportCacheDto> rapids = cachedOf(s, "soehrr_rapidaccess");
        // The cached setting is marked DELETE and the chosen one is added with strategy 8.
        assertEquals("[DELETE, ADD]", states(rapids));
        assertEquals(8L, ((RapidAccessDto) rapids.get(1)).getDatastrategy());
        // Because the strategy changed, the reverse-check setting is also marked for deletion.
        assertEquals(OperateEnum.DELETE, cachedOf(s, "soehrr_reversecheck").get(0).getOperate());

        // A classify without data strategy 8 needs the user's confirmation first.
        DynamicObject other = TplSettingSeed.classify("Pay", 9L);
        // Changing to a classify that lacks the current strategy does not switch at once. It asks
        // first, with reportclassify as the confirmation's callback id.
        AutoGetNumFormHelper.checkChangeRptClassify(s.view, TplSettingSeed.PLUGIN, other, s.classify, s.param);
        BaseView.Confirm confirm = s.view.getConfirms().get(0);
        assertTrue(confirm.getMessage().contains("关闭反查"));
        assertEquals("reportclassify", confirm.getListener().getCallBackId());
    }

    @Test
    void reverseCheckSettingNeedsQuickFillAndIsSwapped() {
        TplSettingSeed s = TplSettingSeed.seed().withFillArea();
        s.config("soehrr_reversecheck", "enable", Boolean.FALSE, "reportclassify", s.classify);
        s.open("0:0:1:1");
        s.callBack(CallBackEnum.REVERSE_CHECK_SET.getM(), null);
        // With no quick-fill setting, the reverse-check dialog is refused with a tip.
        assertTrue(s.view.getTips().get(0).contains("快速填报规则"));
        assertTrue(s.view.getShownForms().isEmpty());

        s.config("soehrr_rapidaccess", "datasource", "hrpi_employee", "datastrategy", 7L);
        // Reopened so that the page cache includes the quick-fill setting that was just added.
        s.open("0:0:1:1");
        s.callBack(CallBackEnum.REVERSE_CHECK_SET.getM(), null);
        FormShowParameter shown = shownForm(s, "soehrr_reversecheck");
        // The quick-fill strategy goes to the dialog, which is opened with the stored disabled
        // setting.
        assertEquals(7L, shown.getCustomParam("datastrategy"));
        assertEquals(s.classify.getLong("id"), shown.getCustomParam("reportclassify"));
        ReverseCheckDto sent = (ReverseCheckDto) GzipTools.deSerializedBytes((String) shown.getCustomParam(ReverseCheckDto.class.getName()));
        assertFalse(sent.isEnable());

        DynamicObject chosen = new DynamicObject("soehrr_reversecheck");
        chosen.set("enable", Boolean.TRUE);
        ReverseCheckService.ins().setReverseCheck(returned(chosen), s.param);
        List<ReportCacheDto> checks = cachedOf(s, "soehrr_reversecheck");
        // The stored setting is marked DELETE and the returned, enabled one is appended.
        assertEquals(OperateEnum.DELETE, checks.get(0).getOperate());
        assertTrue(((ReverseCheckDto) checks.get(1)).isEnable());

        // Kept over a classify change: the setting is copied, enabled, for the template's classify.
        ReverseCheckService service = ReverseCheckService.ins();
        CacheObjInvoker live = s.param.getSheetManager().getInvoker();
        // The live sheet cache's setting is passed with classify 0L and false.
        service.updateReverseCheckDto(service.getReverseCheckByCache(live), s.param, 0L, false);
        // The enabled entry added before is deleted too, and one copy is added: DELETE, DELETE,
        // ADD.
        assertEquals("[DELETE, DELETE, ADD]", states(live.getAllByEntityId("soehrr_reversecheck")));
        JSONArray dtos = live.toJson();
        // The last JSON entry is the copy. Its v object holds the template's classify id and is
        // enabled.
        JSONObject copy = dtos.getJSONObject(dtos.size() - 1).getJSONObject("v");
        assertEquals(s.classify.getLong("id"), copy.getLongValue("rptTplClassifyId"));
        assertTrue(copy.getBooleanValue("enable"));
    }

    @Test
    void cellAbbreviationSettingNeedsAFillAreaAndIsSwapped() {
        TplSettingSeed s = TplSettingSeed.seed();
        DynamicObject abbreviation = s.config("soehrr_rptabbreviation");
        DynamicObject cell = abbreviation.getDynamicObjectCollection("entryentity").addNew();
        cell.set("row", 3);
        cell.set("col", 2);
        cell.set("abbreviation", new LocaleString("Heads"));
        TplSettingSeed.save(abbreviation);
        s.open("0:0:1:1");
        s.callBack(CallBackEnum.CELL_ABBREVIATION.getM(), null);
        // The abbreviation dialog needs a fill area; without one it shows a tip and opens nothing.
        assertTrue(s.view.getTips().get(0).contains("填报区"));
        assertTrue(s.view.getShownForms().isEmpty());

        s.withFillArea();
        // Reopened after adding the fill area so that the page cache holds it.
        s.open("0:0:1:1");
        s.callBack(CallBackEnum.CELL_ABBREVIATION.getM(), null);
        FormShowParameter shown = shownForm(s, "soehrr_rptabbreviation");
        assertEquals(TplSettingSeed.FILL_AREA, shown.getCustomParam("fillarea"));
        // The dialog gets the fill area, report type "0" and the stored abbreviations, with Heads
        // at row 3, column 2.
        assertEquals("0", shown.getCustomParam("rpttype"));
        CellAbbreviationDto sent = (CellAbbreviationDto) GzipTools.deSerializedBytes((String) shown.getCustomParam(CellAbbreviationDto.class.getName()));
        assertEquals("Heads", sent.getCellAbbrevEntries().get(0).getAbbreviation());

        DynamicObject chosen = new DynamicObject("soehrr_rptabbreviation");
        DynamicObject chosenCell = chosen.getDynamicObjectCollection("entryentity").addNew();
        chosenCell.set("row", 4);
        chosenCell.set("col", 2);
        chosenCell.set("abbreviation", new LocaleString("Pay"));
        // The returned abbreviation, Pay at row 4, replaces the cached one: the old entry is
        // marked DELETE and the new one follows it.
        RptAbbreviationService.setAbbreviation(returned(chosen), s.param);
        List<ReportCacheDto> abbreviations = cachedOf(s, "soehrr_rptabbreviation");
        assertEquals(OperateEnum.DELETE, abbreviations.get(0).getOperate());
        assertEquals("Pay", ((CellAbbreviationDto) abbreviations.get(1)).getCellAbbrevEntries().get(0).getAbbreviation());
    }
}
