/*
 * Reverse check of quick-filled cells on the fill screen: which cells get a link, and the
 * drill-down list a click on one opens (LINK_CALL_BACK) with the cell's recomputed value; on a
 * summary, the list with the cell's value added up over the summed tasks.
 */
package kd.sihc.soehrr.business.domain.reversecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.store.MemoryStore;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;
import kd.sihc.soehrr.business.application.fastautofill.FastAutoFillService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskCallBackHandler;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskSeed;
import kd.sihc.soehrr.business.domain.quickfill.AutoGetNumFormHelper;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;
import kd.sihc.soehrr.business.task.fastfill.QuickFillSeed;
import kd.sihc.soehrr.common.dto.ReverseCheckDto;
import kd.sihc.soehrr.common.enums.CallBackEnum;

/**
 * Two cases share the reverse-check service. The first sets up one fill task and checks which
 * cells get a link and what a click opens. The second drills into a summary spread over two tasks.
 */
class ReverseCheckServiceTest {

    /**
     * Builds a one-row filter JSON in which the value is quoted as text, so cond("age", "<", 40)
     * yields "value":"40". The seed's own QuickFillSeed.cond is used in the summary case.
     */
    private static String cond(String field, String cp, Object value) {
        return "{\"filterRow\":[{\"fieldName\":\"" + field + "\",\"compareType\":\"" + cp + "\",\"value\":\"" + value + "\"}]}";
    }

    @Test
    void linksQuickFilledCellsAndDrillsDownOnClick() {
        FillTaskSeed s = FillTaskSeed.seed();
        // Row 2 takes men and row 3 takes women, and column 1 adds the condition age under 40. The
        // cell at 2:1 therefore counts men under 40.
        DynamicObject rapid = QuickFillSeed.rapidAccess(s.t01, FillTaskSeed.entryId(s.t01), "hrpi_empdetail",
                new Object[][]{{2, cond("gender", "=", "M")}, {3, cond("gender", "=", "F")}},
                new Object[][]{{1, "0", null, cond("age", "<", 40)}});
        // Source rows must also have fillbusinessstatus B, which is what drops the man aged 20
        // with status A.
        rapid.set("filtercondition", cond("fillbusinessstatus", "=", "B"));
        FillTaskSeed.save(rapid);
        // Without an enabled reverse-check row for this template entry, no cell would get a link.
        FillTaskSeed.save("soehrr_reversecheck", "reportconfid", s.t01, "repentryid", FillTaskSeed.entryId(s.t01), "enable", Boolean.TRUE);
        List<Long> young = new ArrayList<>();
        // Trace of the five rows: men under 40 with status B are the ones aged 30 and 35, giving 2
        // in cell 2:1. The only woman under 40 is 28, giving 1 in 3:1, but the user's input below
        // replaces that with 7.
        for (Object[] emp : new Object[][]{{"M", 30, "B"}, {"M", 35, "B"}, {"M", 50, "B"}, {"F", 28, "B"}, {"M", 20, "A"}}) {
            DynamicObject row = FillTaskSeed.save("hrpi_empdetail", "filltask", s.fillTaskId, "gender", emp[0], "age", emp[1], "fillbusinessstatus", emp[2]);
            // Repeats the cell's three conditions so that young holds the ids the drill-down must
            // return, in the order they were saved.
            if ("M".equals(emp[0]) && (int) emp[1] < 40 && "B".equals(emp[2])) {
                young.add(row.getLong("id"));
            }
        }
        // The women's count was typed over by the user: it is no longer the data source's.
        FillTaskSeed.save("soehrr_fillbyuserinput", "filltaskid", s.fillTaskId, "sheetcombo", "T01", "r", 3, "c", 1, "v", "7");
        DynamicObject task = FillTaskSeed.load("soehrr_filltask", s.fillTaskId);
        // The task is marked as quick-filled, which is what the reverse check is run for.
        task.set("isfastautofill", Boolean.TRUE);
        FillTaskSeed.save(task);
        // Opens the fill screen so that s.param has a sheet manager and a view for the calls that
        // follow.
        s.open();

        List<Cell> linked = ReverseCheckService.ins().checkAndOpenReverse(s.param, task, "T01", false);
        // Only 2:1 is linked, because 3:1 holds a value typed in by the user.
        assertEquals("[2:1]", linked.stream().map(Cell::getRowAndCol).collect(Collectors.toList()).toString());
        assertEquals(1, s.calls("setHyperLinkCell").size());

        // Clicking the cell the user typed over shows a tip and opens no list.
        FillTaskCallBackHandler.ins().invokeMethod(CallBackEnum.LINK_CALL_BACK.getM(), "3:1", s.param, () -> "filltaskplugin");
        assertEquals(1, s.view.getTips().size());
        FillTaskCallBackHandler.ins().invokeMethod(CallBackEnum.LINK_CALL_BACK.getM(), "2:1", s.param, () -> "filltaskplugin");
        FormShowParameter list = s.view.getShownForms().get(0);
        assertEquals("soehrr_listf7", list.getFormId());
        // The list carries the recomputed count, 2, and the template's name.
        assertEquals("2", list.getCustomParam("value"));
        assertEquals("Staff", list.getCustomParam("rpttpl_name"));
        // A second click within two seconds opens nothing.
        FillTaskCallBackHandler.ins().invokeMethod(CallBackEnum.LINK_CALL_BACK.getM(), "2:1", s.param, () -> "filltaskplugin");
        assertEquals(1, s.view.getShownForms().size());
        // The list shows the records behind the value.
        assertEquals(young, FastAutoFillService.ins().getReverseCheckDataIds(s.fillTaskId,
                AutoGetNumFormHelper.getRapidAccessByCache(s.param.getSheetManager().getInvokerByName("T01")), new int[]{2}, new int[]{1}));
    }

    @Test
    void summaryDrillDownAddsTheCellUpOverTheSummedTasks() {
        // Empties the in-memory store so that only this case's seeded rows are counted.
        MemoryStore.clear();
        // Row 2 men, column 1 count of age 30 and over.
        long unitA = QuickFillSeed.seedTask("0", "2:1:1:1", 3, 2, new Object[][]{{2, QuickFillSeed.cond("gender", "=", "M")}},
                new Object[][]{{1, "0", 0L, QuickFillSeed.cond("age", ">=", 30)}});
        // The rows of unitB + 1 lie outside the two summed tasks, so the man aged 70 is not
        // counted.
        long unitB = unitA + 100;
        // Trace for men aged 30 and over: unitA has 35 (25 is too young), and unitB has 40 and 50
        // (the woman aged 60 is left out). The sum is 3.
        for (Object[] emp : new Object[][]{{unitA, "M", 35}, {unitA, "M", 25}, {unitB, "M", 40}, {unitB, "M", 50}, {unitB, "F", 60}, {unitB + 1, "M", 70}}) {
            QuickFillSeed.save(QuickFillSeed.SOURCE, "filltask", emp[0], "fillbusinessstatus", "B", "gender", emp[1], "age", emp[2]);
        }
        // The quick-fill setting is read from unitA's template cache and applied to both tasks.
        RapidAccessDto access = (RapidAccessDto) RapidAccessService.ins().getRptTplCacheByFillTask(unitA).get(0);
        BaseView view = QuickFillSeed.view("soehrr_sumreports", new DynamicObject("soehrr_sumreports"));

        // Two clicks in a row, so the two-second guard should let only the first one open a list.
        for (int click = 0; click < 2; click++) {
            ReverseCheckService.ins().showReverseCheckF7List4Summary(view, access, new ReverseCheckDto(), Arrays.asList(unitA, unitB),
                    "2:1:1:1", new int[]{2}, new int[]{1}, "Group", "Template 1");
        }
        // The second click within two seconds opens nothing.
        assertEquals(1, view.getShownForms().size());
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals(QuickFillSeed.SOURCE, list.getBillFormId());
        assertEquals("3", list.getCustomParam("value"));
        // The list is given every summed task id, in the order they were passed in.
        assertEquals("[" + unitA + "," + unitB + "]", list.getCustomParam("filltaskids"));
    }
}
