/*
 * Spreadsheet callbacks of the fill-task screen, started as the host starts them: through
 * FillTaskCallBackHandler.invokeMethod with the callback name and the client's workbook.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.extpoint.IDataValidateService;
import kd.sdk.sihc.soehrr.business.extpoint.IRptAreaActionServcie;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.model.rpt.FTReportCellValue;
import kd.sihc.soehrr.business.application.report.ReportVerResult;
import kd.sihc.soehrr.business.domain.quickfill.FillByUserInputService;
import kd.sihc.soehrr.business.listener.filltask.FillTaskUpdCellListener;
import kd.sihc.soehrr.common.dto.BorderStyleRecordDto;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.spread.notify.NotifyEvent;

/**
 * Drives the fill-task spreadsheet callbacks through FillTaskCallBackHandler. Checks saving,
 * submitting, rejecting, splitting, importing, rule checks, per-cell checks and extension plugins
 * against a FillTaskSeed.
 */
class FillTaskCallBackHandlerTest {

    /**
     * IFormPlugin is implemented here by a lambda returning "filltaskplugin", and it is passed to
     * every callback.
     */
    private static final IFormPlugin PLUGIN = () -> "filltaskplugin";

    /** The seeded workbook as the client sends it back, with one cell changed and sheet extras added. */
    private static String clientJson(FillTaskSeed s, int t01c3, Consumer<JSONObject> editT01) {
        // Each call starts again from the stored trepcontent_tag, so edits from an earlier call
        // are not carried over. Only T01 row 2 column 3 and the editT01 changes differ from
        // storage.
        JSONObject workbook = FillTaskSeed.workbook(FillTaskSeed.load("soehrr_filltask", s.fillTaskId).getString("trepcontent_tag"));
        JSONObject t01 = workbook.getJSONObject("sheets").getJSONObject("T01");
        cell(t01, 2, 3).put("value", t01c3);
        editT01.accept(t01);
        return GzipTools.compressJson(workbook.toJSONString());
    }

    private static JSONObject cell(JSONObject sheet, int row, int col) {
        // The dataTable is keyed by row string, then column string. The cell must already exist: a
        // missing key makes getJSONObject return null, and the next call fails.
        return sheet.getJSONObject("data").getJSONObject("dataTable").getJSONObject(String.valueOf(row)).getJSONObject(String.valueOf(col));
    }

    private static void invoke(FillTaskSeed s, CallBackEnum callBack, String json) {
        // Callbacks are started by the enum's method name from getM(), the same way the host
        // starts them.
        FillTaskCallBackHandler.ins().invokeMethod(callBack.getM(), json, s.param, PLUGIN);
    }

    @Test
    void savesTaggedContentAttachmentsAndInputsThenSubmits() {
        FillTaskSeed s = FillTaskSeed.seed();
        // The rule checks 2 + 3 against T01 row 2 column 3, with the error cell at 2:3. The seeded
        // T01 values are 2 and 3, so 5 passes and 6 fails.
        s.rule(s.t01, "T01!2:1+T01!2:2=T01!2:3", "=", "0", "2:3");
        Map<String, Object> file = new HashMap<>();
        file.put("name", "staff.xlsx");
        file.put("description", "Staff");
        file.put("url", "/att/staff.xlsx");
        // The attachment is uploaded on the fill task. After saving, it is expected on the T01
        // report.
        AttachmentServiceHelper.upload("soehrr_filltask", s.fillTaskId, "attachmentpanelap", Collections.singletonList(file));
        s.open();
        DynamicObject typed = new HRBaseServiceHelper("soehrr_fillbyuserinput").generateEmptyDynamicObject();
        typed.set("filltaskid", s.fillTaskId);
        typed.set("sheetcombo", "T01");
        typed.set("r", 2);
        typed.set("c", 3);
        typed.set("v", "6");
        // The typed value 6 is stored through FillByUserInputService before the save callback. The
        // check at the end of the save part expects it to remain "6".
        new FillByUserInputService().saveOrUpdate(Collections.singletonList(typed), s.param);

        invoke(s, CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA, clientJson(s, 6, t01 -> {
            t01.put("comments", JSONObject.parseArray("[{\"rowIndex\":2,\"colIndex\":3,\"text\":\"why 6?\"},"
                    + "{\"rowIndex\":2,\"colIndex\":1,\"text\":\"【下发方批注】fill in\"}]"));
            // An empty url on column 1 and a non-empty url on column 2 show which hyperlinks the
            // save keeps.
            cell(t01, 2, 1).put("hyperlink", JSONObject.parseObject("{\"url\":\"\"}"));
            cell(t01, 2, 2).put("hyperlink", JSONObject.parseObject("{\"url\":\"http://x\"}"));
        }));

        JSONObject saved = FillTaskSeed.workbook(FillTaskSeed.load("soehrr_filltask", s.fillTaskId).getString("trepcontent_tag"));
        JSONObject t01 = saved.getJSONObject("sheets").getJSONObject("T01");
        // An untagged comment gets the filler tag on save. A comment that already carries the
        // issuer tag keeps its text.
        assertEquals("【填报方批注】why 6?", t01.getJSONArray("comments").getJSONObject(0).getString("text"));
        assertEquals("【下发方批注】fill in", t01.getJSONArray("comments").getJSONObject(1).getString("text"));
        assertEquals(6, cell(t01, 2, 3).getIntValue("value"));
        // A hyperlink with an empty url is removed from the cell; one with a url stays.
        assertFalse(cell(t01, 2, 1).containsKey("hyperlink"));
        assertTrue(cell(t01, 2, 2).containsKey("hyperlink"));
        long t01Report = new HRBaseServiceHelper("soehrr_report").queryOne("id", new QFilter("rpttpl.number", "=", "T01").toArray()).getLong("id");
        assertEquals("staff.xlsx", AttachmentServiceHelper.getAttachments("soehrr_report", t01Report, "attachmentpanelap").get(0).get("name"));
        assertEquals("6", new HRBaseServiceHelper("soehrr_fillbyuserinput").queryOne("v", new QFilter("filltaskid", "=", s.fillTaskId).toArray()).getString("v"));

        // Submitting 2+3=6 breaks the error-level rule: the result form opens, nothing is submitted.
        invoke(s, CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA, clientJson(s, 6, sheet -> { }));
        // With 6 the error-level rule fails, the validator results form opens, and no submit
        // operation runs.
        assertEquals("soehrr_validatorresults", s.view.getShownForms().get(0).getFormId());
        assertFalse(s.view.getOperations().contains("submit"));
        // With 5, 2 + 3 matches the total, so submit runs and billstatus becomes B.
        invoke(s, CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA, clientJson(s, 5, sheet -> { }));
        assertTrue(s.view.getOperations().contains("submit"));
        assertEquals("B", FillTaskSeed.load("soehrr_filltask", s.fillTaskId).getString("billstatus"));

        // An unknown callback name raises KDBizException rather than being ignored.
        assertThrows(KDBizException.class, () -> FillTaskCallBackHandler.ins().invokeMethod("NO_SUCH_CALLBACK", "{}", s.param, PLUGIN));
    }

    @Test
    void rejectTagsIssuerCommentsAndOpensRejectTab() {
        FillTaskSeed s = FillTaskSeed.seed().open();
        // The trace flag arrives as the string "1" and is passed on to the reject form as Boolean
        // TRUE.
        s.view.getFormShowParameter().setCustomParam("fillTaskTraceList", "1");
        // The filler's earlier comment is tagged already and keeps its text; the new one is the issuer's.
        invoke(s, CallBackEnum.AFTER_GETJSON_TOREPULSE, clientJson(s, 5, t01 -> t01.put("comments", JSONObject.parseArray(
                "[{\"rowIndex\":2,\"colIndex\":1,\"text\":\"【填报方批注】from HR data\"},{\"rowIndex\":2,\"colIndex\":3,\"text\":\"wrong total\"}]"))));

        FormShowParameter reject = s.view.getShownForms().get(0);
        assertEquals("soehrr_msgsend_reject", reject.getFormId());
        assertEquals("repulse", reject.getCustomParam("parameteroptype"));
        assertEquals("repulsebox", reject.getCloseCallBack().getActionId());
        assertEquals(Boolean.TRUE, reject.getCustomParam("fillTaskTraceList"));
        // The reject form receives the fill task serialized to Base64. Its reportcontent_tag holds
        // the tagged workbook, and the same value is written back to the page model.
        DynamicObject sentTask = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) reject.getCustomParam("filltask"));
        JSONArray comments = FillTaskSeed.workbook(sentTask.getString("reportcontent_tag")).getJSONObject("sheets").getJSONObject("T01").getJSONArray("comments");
        assertEquals("【填报方批注】from HR data", comments.getJSONObject(0).getString("text"));
        assertEquals("【下发方批注】wrong total", comments.getJSONObject(1).getString("text"));
        assertEquals(sentTask.getString("reportcontent_tag"), s.view.getModel().getValue("reportcontent_tag"));
    }

    @Test
    void splitsWorkbookIntoReports() {
        FillTaskSeed s = FillTaskSeed.seed().open();
        // A report without template is left as it was.
        DynamicObject orphan = FillTaskSeed.save("soehrr_report", "filltask", s.fillTaskId, "json_tag", "old");
        invoke(s, CallBackEnum.FILLTASK_AUDIT_REPORT, clientJson(s, 7, t01 -> { }));

        // The filter rpttpl.number != null selects only the reports that have a template.
        for (DynamicObject report : new HRBaseServiceHelper("soehrr_report").loadDynamicObjectArray(new QFilter("rpttpl.number", "!=", null).toArray())) {
            JSONObject sheets = FillTaskSeed.workbook(report.getString("json_tag")).getJSONObject("sheets");
            String number = report.getDynamicObject("rpttpl").getString("number");
            // Each report's json_tag holds exactly one sheet, the one named by its template
            // number. The T01 report carries the client's 7.
            assertEquals(Collections.singleton(number), sheets.keySet());
            if ("T01".equals(number)) {
                assertEquals(7, cell(sheets.getJSONObject("T01"), 2, 3).getIntValue("value"));
            }
        }
        assertEquals("old", FillTaskSeed.load("soehrr_report", orphan.getLong("id")).getString("json_tag"));
    }

    @Test
    void importsSummarySheetAreaAndLinks() {
        FillTaskSeed s = FillTaskSeed.seed().open();
        DynamicObject quoted = FillTaskSeed.save("soehrr_filltask", "name", "Sub unit");
        // The quoted fill task already links to fill task 999 at level 1. Importing is expected to
        // add links for the opened fill task.
        FillTaskSeed.save("soehrr_ftlinktable", "filltaskid", quoted.getLong("id"), "quotedfilltaskid", 999L, "quotelevel", 1);
        DynamicObject sum = new DynamicObject("soehrr_sumreports");
        sum.set("recordjson_tag", "{\"T01\":{\"fillArea\":\"2:1:4:3\",\"collecttype\":\"0\",\"rpttype\":\"0\"}}");
        // The summary workbook has a six-row T01 with values 20 at 2:1 and 50 at 5:1. It has no
        // T02.
        sum.set("trepcontent_tag", GzipTools.compressJson("{\"sheets\":{\"T01\":{\"name\":\"T01\",\"rowCount\":6,"
                + "\"data\":{\"dataTable\":{\"2\":{\"1\":{\"value\":20}},\"5\":{\"1\":{\"value\":50}}}}}}}"));
        // The summary entry points to the quoted fill task, which ties it to the link rows.
        sum.getDynamicObjectCollection("entryentity").addNew().set("filltask", quoted.getLong("id"));
        FillTaskSeed.save(sum);
        String client = clientJson(s, 5, t01 -> { });

        // Opened without a summary report: nothing to import.
        invoke(s, CallBackEnum.FILLTASK_IMPORT_DATA, client);
        // Without the soehrr_sumreports custom parameter nothing is imported, and isimportdata is
        // set to false.
        assertEquals(Boolean.FALSE, s.view.getModel().getValue("isimportdata"));

        s.view.getFormShowParameter().setCustomParam("soehrr_sumreports", sum.getLong("id"));
        invoke(s, CallBackEnum.FILLTASK_IMPORT_DATA, client);
        JSONObject sheets = FillTaskSeed.workbook((String) s.view.getModel().getValue("trepcontent_tag")).getJSONObject("sheets");
        // The value 50 at row 5 and the row count 6 come from the summary sheet, which replaces
        // the client's T01.
        assertEquals(50, cell(sheets.getJSONObject("T01"), 5, 1).getIntValue("value"));
        assertEquals(6, sheets.getJSONObject("T01").getIntValue("rowCount"));
        // T02 is absent from the summary, so it keeps the seeded value 4 at 2:1.
        assertEquals(4, cell(sheets.getJSONObject("T02"), 2, 1).getIntValue("value"));
        assertEquals(Boolean.TRUE, s.view.getModel().getValue("isimportdata"));
        assertEquals(sum.getLong("id"), s.view.getModel().getValue("importsumreportid"));
        DynamicObject t01Report = new HRBaseServiceHelper("soehrr_report").queryOne("fillarea", new QFilter("rpttpl.number", "=", "T01").toArray());
        // The T01 report takes its fill area from the summary record's fillArea.
        assertEquals("2:1:4:3", t01Report.getString("fillarea"));
        DynamicObject[] links = new HRBaseServiceHelper("soehrr_ftlinktable").query("quotedfilltaskid,quotelevel", new QFilter("filltaskid", "=", s.fillTaskId).toArray());
        // The opened fill task ends up with two link rows.
        assertEquals(2, links.length);
        // The updated keys include "*".
        assertTrue(s.view.getUpdatedKeys().contains("*"));
    }

    @Test
    void checksAllRulesAndOutlinesFailedCells() {
        FillTaskSeed s = FillTaskSeed.seed();
        s.rule(s.t01, "T01!2:1+T01!2:2=T01!2:3", "=", "0", "2:3");
        // T02 row 2 column 2 holds 9 and T01's total is 5. Since 9 ≤ 5 is false, this rule fails,
        // with its error cell at 2:2.
        DynamicObject failing = s.rule(s.t02, "T02!2:2<=T01!2:3", "<=", "0", "2:2");
        // A rule on an empty cell is not checked.
        s.rule(s.t01, "T01!4:1>T01!2:3", ">", "0", "4:1");
        s.open();

        invoke(s, CallBackEnum.FILL_CHECKRULE_BUTTON, clientJson(s, 5, t01 -> { }));
        ReportVerResult result = (ReportVerResult) SerializationUtils.deSerializeFromBase64(
                (String) s.view.getShownForms().get(0).getCustomParam("checkresult"));
        // isValid is 0 when an error-level rule fails, and only that rule is reported as an error.
        assertEquals(0, result.isValid());
        assertEquals(1, result.getErrors().size());
        Map<String, String> error = result.getErrors().get(0);
        assertEquals("T02", error.get(ReportVerResult.ERROR_SHEET_NUMBER));
        assertEquals("Pay", error.get(ReportVerResult.ERROR_SHEET));
        assertEquals("2:2", error.get(ReportVerResult.ERROR_CELL));
        // The failing rule's id is given as a string under rptverruleid.
        assertEquals(String.valueOf(failing.getLong("id")), error.get("rptverruleid"));
        assertEquals("小于或等于StaffD3", error.get(ReportVerResult.ERROR_MSG));
        assertEquals(2, result.getSuccess().size());
        // The first setBorderHlStyle call outlines the failing cell in red on sheet index 1 (T02),
        // column 2.
        Map<String, Object> border = (Map<String, Object>) s.calls("setBorderHlStyle").get(0).getArgs().get(0);
        assertEquals(1, border.get("si"));
        assertEquals("#FF0000", border.get("color"));
        assertEquals(2, ((Map<String, Object>) ((List<List<Object>>) border.get("cells")).get(0).get(0)).get("c"));
        // The outline is also recorded on T02's invoker under soehrr_filltaskcheckstyle. The third
        // entry of its comma-separated border colors is blue.
        BorderStyleRecordDto record = (BorderStyleRecordDto) s.param.getSheetManager().getInvokerByName("T02")
                .getAllEnableByEntityId("soehrr_filltaskcheckstyle").get(0);
        assertEquals("#0000FF", record.getBorderColor().split(",")[2]);

        // With T02!2:2 lowered to 4 every rule holds.
        JSONObject fixed = FillTaskSeed.workbook(clientJson(s, 5, t01 -> { }));
        // With 4 at T02 2:2, 4 ≤ 5 holds. The success notice appears and no new outline call is
        // made, so the call count stays at 1.
        cell(fixed.getJSONObject("sheets").getJSONObject("T02"), 2, 2).put("value", 4);
        invoke(s, CallBackEnum.FILL_CHECKRULE_BUTTON, GzipTools.compressJson(fixed.toJSONString()));
        assertEquals(1, s.view.getSuccesses().size());
        assertEquals(1, s.calls("setBorderHlStyle").size());
    }

    @Test
    void reportsAndOutlinesTheFirstCellOfASummedLeftSide() {
        FillTaskSeed s = FillTaskSeed.seed();
        // The error cell here is 2:1, the first cell of the summed left side, rather than the
        // total.
        s.rule(s.t01, "T01!2:1+T01!2:2=T01!2:3", "=", "0", "2:1");
        s.open();

        invoke(s, CallBackEnum.FILL_CHECKRULE_BUTTON, clientJson(s, 6, t01 -> { }));
        ReportVerResult result = (ReportVerResult) SerializationUtils.deSerializeFromBase64(
                (String) s.view.getShownForms().get(0).getCustomParam("checkresult"));
        assertEquals("2:1", result.getErrors().get(0).get(ReportVerResult.ERROR_CELL));
        Map<String, Object> border = (Map<String, Object>) s.calls("setBorderHlStyle").get(0).getArgs().get(0);
        // The outline follows the rule's error cell: column 1 instead of 3.
        assertEquals(1, ((Map<String, Object>) ((List<List<Object>>) border.get("cells")).get(0).get(0)).get("c"));
    }

    /** An extra validator: T01 row 2 col 1 (the headcount) below 3 is a warning. */
    public static class HeadcountValidator implements IDataValidateService {
        @Override
        public List<Map<String, String>> validate(DynamicObject fillTask) {
            JSONObject t01 = FillTaskSeed.workbook(fillTask.getString("trepcontent_tag")).getJSONObject("sheets").getJSONObject("T01");
            Map<String, String> warning = new HashMap<>();
            warning.put("level", "1");
            // The warning map holds only the level and no message fields.
            return cell(t01, 2, 1).getIntValue("value") < 3 ? Collections.singletonList(warning) : Collections.emptyList();
        }
    }

    @Test
    void addsTheExtensionValidatorsWarnings() {
        FillTaskSeed s = FillTaskSeed.seed();
        // Extension validation is switched on by app parameters: datavali true, and extpluginpath
        // naming the validator class.
        s.appParam("datavali", Boolean.TRUE);
        s.appParam("extpluginpath", HeadcountValidator.class.getName());
        s.open();
        invoke(s, CallBackEnum.FILL_CHECKRULE_BUTTON, clientJson(s, 5, t01 -> { }));
        ReportVerResult result = (ReportVerResult) SerializationUtils.deSerializeFromBase64(
                (String) s.view.getShownForms().get(0).getCustomParam("checkresult"));
        // With only a warning, isValid is 1 and the warning still appears among the errors with
        // level "1".
        assertEquals(1, result.isValid());
        assertEquals("1", result.getErrors().get(0).get("level"));

        // Setting the headcount to 3 removes the warning, and the success notice appears.
        invoke(s, CallBackEnum.FILL_CHECKRULE_BUTTON, clientJson(s, 5, t01 -> cell(t01, 2, 1).put("value", 3)));
        assertEquals(1, s.view.getSuccesses().size());
    }

    /** The user types v into T01 row 2 col 3; the listener queues the check and asks for the ranges. */
    private static void typeT01Total(FillTaskSeed s, int v) {
        // The listener receives the typed cell as a SpreadPostDataInfo wrapped in a NotifyEvent
        // and queues a check.
        new FillTaskUpdCellListener(s.param).doNotify(new NotifyEvent(s.param.getSheetManager(),
                new SpreadPostDataInfo(Collections.singletonList(FillTaskSeed.typed(2, 3, v)))));
    }

    /** The client's answer for one sheet: the 3x3 fill area's values row by row, then the range. */
    private static SpreadCBackParam rangeValues(int si, Object... values) {
        // The nine values fill rows 2–4, columns 1–3 in order. So (0, 2, 3, 6, …) gives T01 2:1=2,
        // 2:2=3, 2:3=6. The range object follows the values.
        JSONArray cells = new JSONArray(new ArrayList<>(Arrays.asList(values)));
        cells.add(JSONObject.parseObject("{\"r\":2,\"c\":1,\"rc\":3,\"cc\":3}"));
        JSONObject params = new JSONObject();
        params.put("si", si);
        // The data is a compressed JSON list that holds one array for the range.
        params.put("data", GzipTools.compressJson(JSONArray.toJSONString(Collections.singletonList(cells))));
        return new SpreadCBackParam("getRangeValues", params.toJSONString());
    }

    @Test
    void checksEditedCellOnceAllSheetsAnswered() {
        FillTaskSeed s = FillTaskSeed.seed();
        DynamicObject rule = s.rule(s.t01, "T01!2:1+T01!2:2=T01!2:3", "=", "0", "2:3");
        s.open();
        typeT01Total(s, 6);
        // T02's answer: 4 and 9 in row 2, with the rest empty.
        Object[] t02 = {4, 9, null, null, null, null, null, null, null};

        // After only T02 has answered, T01 is still pending, so no outline is drawn.
        FillTaskCallBackHandler.fillTaskCheckCell(rangeValues(1, t02), s.param, PLUGIN);
        assertEquals(0, s.calls("setBorderHlStyle").size());
        // Once T01 answers, the check runs: 2 + 3 ≠ 6 outlines sheet 0 in red.
        FillTaskCallBackHandler.fillTaskCheckCell(rangeValues(0, 2, 3, 6, null, null, null, null, null, null), s.param, PLUGIN);
        Map<String, Object> outline = (Map<String, Object>) s.calls("setBorderHlStyle").get(0).getArgs().get(0);
        assertEquals(0, outline.get("si"));
        assertEquals("#FF0000", outline.get("color"));
        BorderStyleRecordDto record = (BorderStyleRecordDto) s.param.getSheetManager().getInvokerByName("T01")
                .getAllEnableByEntityId("soehrr_filltaskcheckstyle").get(0);
        // The record keeps the rule's id and the cell's border style, which is used to restore the
        // border later.
        assertEquals(rule.getLong("id"), record.getRptVerRuleId());
        assertEquals("THIN,EMPTY,EMPTY,EMPTY", record.getBorderStyle());

        // An answer with no check pending is ignored.
        FillTaskCallBackHandler.fillTaskCheckCell(rangeValues(0, 2, 3, 6, null, null, null, null, null, null), s.param, PLUGIN);
        assertEquals(1, s.calls("setBorderHlStyle").size());

        // Typing the right total puts the cell's own border back.
        typeT01Total(s, 5);
        // Typing 5 queues a new check. It runs after both answers, in either order, and the second
        // setBorderHlStyle call restores the cell.
        FillTaskCallBackHandler.fillTaskCheckCell(rangeValues(0, 2, 3, 5, null, null, null, null, null, null), s.param, PLUGIN);
        FillTaskCallBackHandler.fillTaskCheckCell(rangeValues(1, t02), s.param, PLUGIN);
        Map<String, Object> restore = (Map<String, Object>) s.calls("setBorderHlStyle").get(1).getArgs().get(0);
        assertEquals(Boolean.TRUE, restore.get("restore"));
        Map<String, Object> restored = ((List<List<Map<String, Object>>>) restore.get("cells")).get(0).get(0);
        assertEquals("#000000", ((String[]) restored.get("borderColors"))[0]);
        // The restore also removes the check-style record from T01's invoker.
        assertTrue(s.param.getSheetManager().getInvokerByName("T01").getAllEnableByEntityId("soehrr_filltaskcheckstyle").isEmpty());
    }

    @Test
    void checksOnceTheAskedSheetsAnsweredWhenOneIsADetailSheet() {
        FillTaskSeed s = FillTaskSeed.seed();
        // rpttype "1" makes T02 a detail sheet, which is not asked for range values.
        s.t02.set("rpttype", "1");
        FillTaskSeed.save(s.t02);
        s.rule(s.t01, "T01!2:1+T01!2:2=T01!2:3", "=", "0", "2:3");
        s.open();
        typeT01Total(s, 6);

        // Only the statistics sheet T01 was asked, and its answer runs the check.
        FillTaskCallBackHandler.fillTaskCheckCell(rangeValues(0, 2, 3, 6, null, null, null, null, null, null), s.param, PLUGIN);
        Map<String, Object> outline = (Map<String, Object>) s.calls("setBorderHlStyle").get(0).getArgs().get(0);
        assertEquals(0, outline.get("si"));
        assertEquals("#FF0000", outline.get("color"));
    }

    /** An extension area plugin: the unit's headcount for T01 row 2 col 1, and a value for a sheet the task lacks. */
    public static class HeadcountPlugin implements IRptAreaActionServcie {
        @Override
        public List<FTReportCellValue> calculateData(DynamicObject fillTask) {
            int headcount = new HRBaseServiceHelper("hrpi_employee").count(null,
                    new QFilter("org", "=", fillTask.getLong("exeunit.id")).toArray());
            return Arrays.asList(new FTReportCellValue("T01", 2, 1, headcount), new FTReportCellValue("T99", 1, 1, 0));
        }

        @Override
        public void collectData(List<DynamicObject> fillTasks, Long collectTaskId, JSONObject workbook) {
            // Neither method is reached in these tests; a call would throw and fail the test.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean checkArea(SpreadModelParam spreadModelParam, AreaSettingEnum areaSetting) {
            throw new UnsupportedOperationException();
        }
    }

    /** An extension area plugin that puts 9 into T01 row 2 col 1. */
    public static class NinePlugin extends HeadcountPlugin {
        @Override
        public List<FTReportCellValue> calculateData(DynamicObject fillTask) {
            return Collections.singletonList(new FTReportCellValue("T01", 2, 1, 9));
        }
    }

    /** The seed's classify opened to extensions and the plugin on an area of T01. */
    private static FillTaskSeed withExtension(Class<? extends IRptAreaActionServcie> plugin) {
        FillTaskSeed s = FillTaskSeed.seed();
        DynamicObject classify = s.t01.getDynamicObject("reportclassify");
        classify.set("issyspreset", Boolean.FALSE);
        FillTaskSeed.save(classify);
        FillTaskSeed.save("soehrr_rptareaconf", "id", 9L, "actionplugin",
                FillTaskSeed.save("soehrr_extplugin", "extsrvpath", plugin.getName()));
        FillTaskSeed.area(s.t01, "9", "0:0:1:1");
        return s;
    }

    @Test
    void pushesExtensionValuesToTheOpenSheet() {
        FillTaskSeed s = withExtension(HeadcountPlugin.class);
        // Three employees on the seed's org give a headcount of 3.
        for (int i = 0; i < 3; i++) {
            FillTaskSeed.save("hrpi_employee", "org", s.orgId);
        }
        s.open();

        invoke(s, CallBackEnum.INVOKE_EXTSERVICE, clientJson(s, 5, t01 -> { }));
        // The values reach the open sheet through one batchInvoke call whose first method is
        // updateValues.
        Map<String, Object> update = ((List<Map<String, Object>>) s.calls("batchInvoke").get(0).getArgs().get(0)).get(0);
        assertEquals("updateValues", update.get("method"));
        List<Map<String, Object>> bySheet = (List<Map<String, Object>>) update.get("params");
        // Only sheet index 0 gets values; the T99 value is dropped because the task has no such
        // sheet.
        assertEquals(1, bySheet.size());
        assertEquals(0, bySheet.get(0).get("si"));
        assertEquals(3, ((List<Map<String, Object>>) bySheet.get(0).get("cells")).get(0).get("v"));
    }

    @Test
    void traceSaveRunsTheExtensionOnTheContentSaved() {
        FillTaskSeed s = withExtension(NinePlugin.class).open();
        // Setting the custom parameter from to "trace" sends the save to reportcontent_tag instead
        // of the fill content.
        s.view.getFormShowParameter().setCustomParam("from", "trace");
        invoke(s, CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA, clientJson(s, 7, t01 -> { }));

        DynamicObject saved = FillTaskSeed.load("soehrr_filltask", s.fillTaskId);
        JSONObject traced = FillTaskSeed.workbook(saved.getString("reportcontent_tag")).getJSONObject("sheets").getJSONObject("T01");
        JSONObject filled = FillTaskSeed.workbook(saved.getString("trepcontent_tag")).getJSONObject("sheets").getJSONObject("T01");
        // The traced content holds the plugin's 9 and the client's 7. trepcontent_tag still holds
        // the seeded 2 and 5.
        assertEquals(Arrays.asList(9, 7, 2, 5), Arrays.asList(cell(traced, 2, 1).getIntValue("value"), cell(traced, 2, 3).getIntValue("value"),
                cell(filled, 2, 1).getIntValue("value"), cell(filled, 2, 3).getIntValue("value")));
        // The page model's reportcontent_tag matches what was stored.
        assertEquals(saved.getString("reportcontent_tag"), s.view.getModel().getValue("reportcontent_tag"));
    }
}
