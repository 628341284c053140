/*
 * A large-detail fill task (its detail rows kept as CSV files): the calls the
 * form plugin makes on FillDetailRptCallBackHandler to step through sheets, save and submit,
 * reject, and import a summary's detail files.
 */
package kd.sihc.soehrr.business.domain.largedetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskSeed;

/**
 * Each test builds a fresh detail task, drives the handler through its param and reads the effects
 * back from its view and from the stored records.
 */
class FillDetailRptCallBackHandlerTest {

    /** The fill task of FillTaskSeed with T02 a detail template, one imported and one own detail file. */
    private static FillTaskSeed detailTask() {
        FillTaskSeed s = FillTaskSeed.seed();
        // Marks T02 as a detail template before the task is opened, so its sheet is fed from the
        // task's file entries.
        s.t02.set("rpttype", "1");
        FillTaskSeed.save(s.t02);
        DynamicObject task = FillTaskSeed.load("soehrr_filltask", s.fillTaskId);
        task.set("reporttype", "1");
        // A two-row file for rows 0-1 of T02, keeping the default content type "0" that fileEntry
        // sets.
        DetailFileSeed.fileEntry(task, "entryentity", "T02", 0, 1, DetailFileSeed.upload("old1", "old2"));
        // A one-row file for row 2 with content type "1"; the import test below shows this entry
        // surviving while the type "0" entry is replaced.
        DetailFileSeed.fileEntry(task, "entryentity", "T02", 2, 2, DetailFileSeed.upload("own")).set("contenttype", "1");
        FillTaskSeed.save(task);
        // open() gives the seed with a view and a spread param over the stored task; every handler
        // call below takes that param.
        return s.open();
    }

    /**
     * The names of a report's attachments joined by commas, or an empty string when it has none.
     */
    private static String attachments(long reportId) {
        return AttachmentServiceHelper.getAttachments("soehrr_report", reportId, "attachmentpanelap").stream()
                .map(file -> (String) file.get("name")).collect(Collectors.joining(","));
    }

    @Test
    void stepsThroughTheSheets() {
        FillTaskSeed s = detailTask();
        // From T01 the next step moves to T02, which is the last sheet, so the next-step button is
        // disabled.
        FillDetailRptCallBackHandler.nextStep(s.param);
        assertEquals("T02", s.view.getModel().getValue("sheetcombo"));
        assertEquals(Boolean.FALSE, s.view.getEnabled().get("filltasknextstep"));
        // On the last sheet next switches nothing.
        FillDetailRptCallBackHandler.nextStep(s.param);
        // Still only one setActiveSheet call, so the second nextStep switched no sheet.
        assertEquals(1, s.calls("setActiveSheet").size());

        FillDetailRptCallBackHandler.previousStep(s.param);
        assertEquals("T01", s.view.getModel().getValue("sheetcombo"));
        // The second setActiveSheet call carries a map whose "name" is the sheet that was switched
        // to.
        assertEquals("T01", ((Map<String, Object>) s.calls("setActiveSheet").get(1).getArgs().get(0)).get("name"));
        // Back on the first sheet, previous is disabled and next is enabled again.
        assertEquals(Boolean.FALSE, s.view.getEnabled().get("filltaskpreviousstep"));
        assertEquals(Boolean.TRUE, s.view.getEnabled().get("filltasknextstep"));
    }

    @Test
    void savesMovesAttachmentsByTemplateNameAndSubmits() {
        FillTaskSeed s = detailTask();
        Map<String, Object> pay = new HashMap<>();
        pay.put("name", "pay.xlsx");
        pay.put("description", "Pay");
        pay.put("url", "/att/pay.xlsx");
        // An attachment named after no template stays with the fill task.
        Map<String, Object> misc = new HashMap<>(pay);
        misc.put("name", "misc.xlsx");
        misc.put("description", "Misc");
        AttachmentServiceHelper.upload("soehrr_filltask", s.fillTaskId, "attachmentpanelap", Arrays.asList(pay, misc));
        // An unsaved change to the task name, which saveSpreadData must write to the stored task.
        s.view.getModel().setValue("name", "Fill 2024 v2");

        FillDetailRptCallBackHandler.saveSpreadData(s.param);
        assertEquals("Fill 2024 v2", FillTaskSeed.load("soehrr_filltask", s.fillTaskId).getString("name"));
        Map<String, String> byTemplate = new HashMap<>();
        // One report per template of the task, keyed by template number, each mapped to its
        // attachment names.
        for (DynamicObject report : new HRBaseServiceHelper("soehrr_report").query("id,rpttpl.number", new QFilter("filltask", "=", s.fillTaskId).toArray())) {
            byTemplate.put(report.getString("rpttpl.number"), attachments(report.getLong("id")));
        }
        assertEquals("", byTemplate.get("T01"));
        // pay.xlsx is moved onto the T02 report, and T01 gets nothing.
        assertEquals("pay.xlsx", byTemplate.get("T02"));
        assertTrue(s.view.getErrors().isEmpty());

        // Submitting changes the stored bill status to "B" and stamps a submit time.
        FillDetailRptCallBackHandler.saveAndSubmit(s.param);
        DynamicObject submitted = FillTaskSeed.load("soehrr_filltask", s.fillTaskId);
        assertEquals("B", submitted.getString("billstatus"));
        assertNotNull(submitted.getDate("submittime"));
    }

    @Test
    void opensTheRejectTabWithTheStoredTask() {
        FillTaskSeed s = detailTask();
        // The supplier hands the handler the plugin name "detailplugin".
        FillDetailRptCallBackHandler.afterGetJsonToRepulse(s.param, () -> "detailplugin");
        FormShowParameter reject = s.view.getShownForms().get(0);
        assertEquals("soehrr_msgsend_reject", reject.getFormId());
        assertEquals("repulse", reject.getCustomParam("parameteroptype"));
        assertEquals("repulsebox", reject.getCloseCallBack().getActionId());
        // The reject form gets the fill task id and the task itself serialized to Base64.
        assertEquals(s.fillTaskId, reject.getCustomParam("id"));
        DynamicObject sent = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) reject.getCustomParam("filltask"));
        // The serialized task still carries both of its file entries.
        assertEquals(2, sent.getDynamicObjectCollection("entryentity").size());
        // Not opened from the trace list: no flag passed on.
        assertNull(reject.getCustomParam("fillTaskTraceList"));
    }

    /** A summary of two unit tasks of 2 and 3 detail rows of T02, with one detail file of 5 rows at url. */
    private static DynamicObject summary(FillTaskSeed s, String url) {
        DynamicObject sum = new DynamicObject("soehrr_sumreports");
        // Two unit tasks of 2 and 3 detail rows are summed.
        for (int rows = 2; rows <= 3; rows++) {
            long unit = FillTaskSeed.save("soehrr_filltask", "name", "Unit " + rows).getLong("id");
            // Each unit report of T02 has fill area "2:1:rows:3", 2 rows for the first unit and 3
            // for the second.
            FillTaskSeed.save("soehrr_report", "filltask", unit, "rpttpl", s.t02, "repentryid", FillTaskSeed.entryId(s.t02),
                    "fillarea", "2:1:" + rows + ":3");
            // Each unit task is listed on the summary's entry collection, which the import reads
            // back.
            sum.getDynamicObjectCollection("entryentity").addNew().set("filltask", unit);
        }
        // One summary file of rows 0-4 (totalnum 5) for T02, stored at url.
        DetailFileSeed.fileEntry(sum, "fileentryentity", "T02", 0, 4, url);
        return FillTaskSeed.save(sum);
    }

    @Test
    void importsTheSummaryDetailFilesAndSumsTheFillAreas() {
        FillTaskSeed s = detailTask();
        String url = DetailFileSeed.upload("a", "b", "c", "d", "e");
        DynamicObject sum = summary(s, url);

        // Opened without a summary: nothing is imported.
        FillDetailRptCallBackHandler.fillTaskImportData(s.param);
        // Without a summary id on the show parameter, isimportdata stays FALSE.
        assertEquals(Boolean.FALSE, FillTaskSeed.load("soehrr_filltask", s.fillTaskId).get("isimportdata"));

        // The summary's id is handed in as a custom parameter of the form, the way the form is
        // opened from a summary.
        s.view.getFormShowParameter().setCustomParam("soehrr_sumreports", sum.getLong("id"));
        FillDetailRptCallBackHandler.fillTaskImportData(s.param);
        DynamicObject task = FillTaskSeed.load("soehrr_filltask", s.fillTaskId);
        assertEquals(Boolean.TRUE, task.get("isimportdata"));
        List<String> files = task.getDynamicObjectCollection("entryentity").stream()
                .map(file -> file.getString("contenttype") + ":" + file.getInt("totalnum")).collect(Collectors.toList());
        // The own type "1" file of one row stays first; the imported type "0" file of two rows is
        // replaced by one type "0" entry of five rows.
        assertEquals(Arrays.asList("1:1", "0:5"), files);
        // The new entry points at the summary's own file path rather than a new upload.
        assertEquals(url, task.getDynamicObjectCollection("entryentity").get(1).getString("url"));
        // The T02 fill area in the cache and in the stored report both become 2:1:5:3, the third
        // part summed from the units' 2 + 3 rows.
        assertEquals("2:1:5:3", RepCacheService.ins().getFillOrTotalArea(s.param.getSheetManager().getInvokerByName("T02")).getAreaPoint());
        assertEquals("2:1:5:3", new HRBaseServiceHelper("soehrr_report").queryOne("fillarea",
                new QFilter("filltask", "=", s.fillTaskId).and("rpttpl.number", "=", "T02").toArray()).getString("fillarea"));
        // One link row per summed unit task, so 2.
        assertEquals(2, new HRBaseServiceHelper("soehrr_ftlinktable").query("id", new QFilter("filltaskid", "=", s.fillTaskId).toArray()).length);
        // "*" among the updated keys means the whole view was refreshed.
        assertTrue(s.view.getUpdatedKeys().contains("*"));
    }

    @Test
    void importIsKeptByTheNextSave() {
        FillTaskSeed s = detailTask();
        DynamicObject sum = summary(s, DetailFileSeed.upload("a", "b", "c", "d", "e"));
        s.view.getFormShowParameter().setCustomParam("soehrr_sumreports", sum.getLong("id"));
        FillDetailRptCallBackHandler.fillTaskImportData(s.param);
        // Saving right after the import must not undo it.
        FillDetailRptCallBackHandler.saveSpreadData(s.param);

        DynamicObject task = FillTaskSeed.load("soehrr_filltask", s.fillTaskId);
        assertEquals(Boolean.TRUE, task.get("isimportdata"));
        // The id of the summary that was imported is kept on the task.
        assertEquals(sum.getLong("id"), task.get("importsumreportid"));
        assertEquals(Arrays.asList("1:1", "0:5"), task.getDynamicObjectCollection("entryentity").stream()
                .map(file -> file.getString("contenttype") + ":" + file.getInt("totalnum")).collect(Collectors.toList()));
    }
}
