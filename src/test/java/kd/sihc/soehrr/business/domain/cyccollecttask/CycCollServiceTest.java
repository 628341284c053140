/* The cyclic collect-task form fills its report entry and the distribution dates of its period tab. */
package kd.sihc.soehrr.business.domain.cyccollecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soehrr.business.CollectSeed;

class CycCollServiceTest {

    /**
     * The expected periods are built from the current year, so the asserts follow the year the
     * tests run in.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);

    @BeforeEach
    void seed() {
        CollectSeed.base();
        CollectSeed.employee(701L, "Ann Lee");
        CollectSeed.plan(new long[] {CollectSeed.U1, CollectSeed.U2}, new long[] {701L, 0L});
        CollectSeed.cycPlan(600L, null);
        // Period type 1040 gets twelve belong periods, one per month; the month tab and the entry
        // rows read them.
        for (int month = 1; month <= 12; month++) {
            CollectSeed.belongPeriod(1040L, month);
        }
    }

    /**
     * Registers the tab and the three entry grids the handlers reach by key on the view.
     */
    private BaseView form(DynamicObject task) {
        BaseView view = CollectSeed.view("soehrr_cyccollecttask", task);
        view.addControl(new Tab("tabap"));
        view.addControl(new EntryGrid("taskfillobjs"));
        view.addControl(new EntryGrid("monthentryentity"));
        view.addControl(new EntryGrid("quarterentryentity"));
        return view;
    }

    /**
     * Renders each row as "start..end" of its data period and, once fill dates are set, " fill
     * start..end". The prefix picks the field set: "m" for month rows, "q" for quarter rows and ""
     * for the main entry.
     */
    private List<String> dates(DynamicObject task, String entry, String prefix) {
        return task.getDynamicObjectCollection(entry).stream()
                .map(r -> HRDateTimeUtils.formatDate(r.getDate(prefix + "datastarttimeval")) + ".." + HRDateTimeUtils.formatDate(r.getDate(prefix + "dataendtimeval"))
                        + (r.getDate(prefix + "startdateval") == null ? "" : " fill " + HRDateTimeUtils.formatDate(r.getDate(prefix + "startdateval"))
                        + ".." + HRDateTimeUtils.formatDate(r.getDate(prefix + "enddateval"))))
                .collect(Collectors.toList());
    }

    @Test
    void classifyFillsReportsAndMonthRowsThatBatchDatesCompleteAndStore() {
        DynamicObject task = CollectSeed.form("soehrr_cyccollecttask");
        task.set("cycperiodtype", CollectSeed.load("soehrr_periodtype", 1040L));
        BaseView view = form(task);
        CycCollService service = new CycCollService();
        // The classify changes from nothing to the task's classify, which builds the report rows
        // and, for the monthly type, the month tab.
        service.reportClassifyChangeHandler(new PropertyChangedArgs(new ChangeData(task.get("reportclassify"), null)), view, null);

        // Each row prints as the template number with its unit ids, here the plan's units 101 and
        // 102.
        assertEquals(Arrays.asList("T01 [101, 102]", "T02 [101, 102]"), CollectSeed.rows(task));
        assertEquals("monthtabpageap", ((Tab) view.getControl("tabap")).getCurrentTab());
        List<String> months = dates(task, "monthentryentity", "m");
        assertEquals(12, months.size());
        assertEquals(year + "-02-01.." + year + "-02-" + (year % 4 == 0 ? 29 : 28), months.get(1));

        Map<String, Integer> batch = new HashMap<>();
        batch.put("startdatemonth", 1);
        batch.put("startdateday", 1);
        batch.put("enddatemonth", 1);
        batch.put("enddateday", 31);
        // Month offset 1 from day 1 to day 31: the January period fills from February 1, and day
        // 31 is cut to the last day of February.
        service.batchSetDateHandler(new ClosedCallBackEvent(batch), view);
        months = dates(task, "monthentryentity", "m");
        assertEquals(year + "-01-01.." + year + "-01-31 fill " + year + "-02-01.." + year + "-02-" + (year % 4 == 0 ? 29 : 28), months.get(0));
        // December's fill window rolls into January of the next year.
        assertEquals(year + "-12-01.." + year + "-12-31 fill " + (year + 1) + "-01-01.." + (year + 1) + "-01-31", months.get(11));
        // The shown start date is text with the month and day only.
        assertEquals("02月01日", task.getDynamicObjectCollection("monthentryentity").get(0).getString("mstartdate"));

        service.setShowEntryToDisDate(task);
        assertEquals(months, dates(task, "entryentity", ""));
        // Row three of the main entry belongs to the period with index 3.
        assertEquals(3L, task.getDynamicObjectCollection("entryentity").get(2).getLong("belongperiod.index"));

        // Reopened after saving, the stored dates come back into the month tab.
        task.set("id", 650L);
        // The month rows are cleared before saving, so after reloading they can only come back
        // from the stored main-entry dates.
        task.getDynamicObjectCollection("monthentryentity").clear();
        CollectSeed.save(task);
        DynamicObject saved = CollectSeed.load("soehrr_cyccollecttask", 650L);
        service.initDistributeDateEntry(form(saved));
        assertEquals(months, dates(saved, "monthentryentity", "m"));
    }

    @Test
    void defaultReportsAreAddedAfterRowsAlreadyPicked() {
        DynamicObject task = CollectSeed.form("soehrr_cyccollecttask");
        DynamicObject month = CollectSeed.load("soehrr_periodtype", 1040L);
        task.set("cycperiodtype", month);
        task.getDynamicObjectCollection("taskfillobjs").addNew().set("rpttpl", CollectSeed.load("soehrr_rpttpl", CollectSeed.T2));
        new CycCollService().reportPeriodChangeHandler(new PropertyChangedArgs(new ChangeData(month, null)), form(task), null);
        // The T02 row picked before stays first with no units, and the default rows follow it, so
        // T02 appears twice.
        assertEquals(Arrays.asList("T02 []", "T01 [101, 102]", "T02 [101, 102]"), CollectSeed.rows(task));
    }

    @Test
    void otherPeriodTypesAndMistakes() {
        DynamicObject task = new DynamicObject("soehrr_cyccollecttask");
        BaseView view = form(task);
        CycCollService service = new CycCollService();
        // Period type 1030 builds four quarter rows and hides the month tab.
        service.initDistributeDateEntryByProperChange(view, 1030L);
        assertEquals(Arrays.asList(year + "-01-01.." + year + "-03-31", year + "-04-01.." + year + "-06-30",
                year + "-07-01.." + year + "-09-30", year + "-10-01.." + year + "-12-31"), dates(task, "quarterentryentity", "q"));
        assertEquals(Boolean.FALSE, view.getVisibility().get("monthtabpageap"));

        KDException unknown = assertThrows(KDException.class, () -> service.getHandlerByPeriodTypeId(9999L));
        // An unknown period type id has no date handler and fails with this message.
        assertEquals("回调处理失败：AbstractDateHandler", unknown.getMessage());

        // Clearing the classify is refused: the old one is written back.
        DynamicObject cls = CollectSeed.load("soehrr_reportclassify", CollectSeed.CLS);
        // The new value is null and the old one is the classify, so the handler puts the old one
        // back.
        service.reportClassifyChangeHandler(new PropertyChangedArgs(new ChangeData(null, cls)), view, null);
        assertEquals(CollectSeed.CLS, task.getLong("reportclassify.id"));
    }

    @Test
    void periodTypeLargeSwitchAndPickers() {
        DynamicObject task = CollectSeed.form("soehrr_cyccollecttask");
        DynamicObject month = CollectSeed.load("soehrr_periodtype", 1040L);
        task.set("cycperiodtype", month);
        BaseView view = form(task);
        CycCollService service = new CycCollService();
        // The first period type builds the rows of the classify's monthly templates and the month tab.
        service.reportPeriodChangeHandler(new PropertyChangedArgs(new ChangeData(month, null)), view, null);
        assertEquals(Arrays.asList("T01 [101, 102]", "T02 [101, 102]"), CollectSeed.rows(task));
        assertEquals(12, task.getDynamicObjectCollection("monthentryentity").size());
        // The batch form gets the period type and the first month row's data start date.
        service.openBatchSetDateEntry(null, view);
        assertEquals(Arrays.asList("soehrr_cycbatchsetting", 1040L, task.getDynamicObjectCollection("monthentryentity").get(0).getDate("mdatastarttimeval")),
                Arrays.asList(view.getShownForms().get(0).getFormId(), view.getShownForms().get(0).getCustomParam("periodtype"),
                        view.getShownForms().get(0).getCustomParam("realStartDataTime")));
        // With rows a change asks first; clearing it is refused.
        DynamicObject yearType = CollectSeed.load("soehrr_periodtype", 1010L);
        // Rows are already present here, so changing to the yearly type asks for confirmation
        // instead of rebuilding at once.
        service.reportPeriodChangeHandler(new PropertyChangedArgs(new ChangeData(yearType, month)), view, null);
        task.set("cycperiodtype", null);
        service.reportPeriodChangeHandler(new PropertyChangedArgs(new ChangeData(null, month)), view, null);
        assertEquals(1040L, task.getLong("cycperiodtype.id"));
        service.isLargeChangeHandler(new PropertyChangedArgs(new ChangeData(true, false)), view, null);
        view.getPageCache().put("flag_islarge", "cancel");
        // Of the two isLarge changes, only one adds a confirm; the second runs with flag_islarge
        // set to cancel in the page cache.
        service.isLargeChangeHandler(new PropertyChangedArgs(new ChangeData(false, true)), view, null);
        assertEquals(Arrays.asList("changeperiodtype", "changeLarge"),
                view.getConfirms().stream().map(c -> c.getListener().getCallBackId()).collect(Collectors.toList()));

        // The template picker offers what the entry lacks of the period type; the pick is appended with the plan's units.
        CollectTaskFormService formService = new CollectTaskFormService();
        formService.openAddReportF7FormCyc(null, view);
        // Both of the monthly templates are already in the entry, so no picker opens and only a
        // tip is shown.
        assertEquals(Arrays.asList("暂无可选择的报表。"), view.getTips());
        // Once the T02 row is removed, the picker's filter offers T2 alone.
        task.getDynamicObjectCollection("taskfillobjs").remove(1);
        formService.openAddReportF7FormCyc(null, view);
        assertEquals(Arrays.asList(CollectSeed.T2), Arrays.stream(new HRBaseServiceHelper("soehrr_rpttpl").loadDynamicObjectArray(
                ((ListShowParameter) view.getShownForms().get(1)).getListFilterParameter().getFilter().toArray())).map(t -> t.getLong("id")).collect(Collectors.toList()));
        service.addReportCloseCallBackHandler(new ClosedCallBackEvent(CollectSeed.picked(CollectSeed.T2)), view);
        // The unit picker replaces the units of the selected rows in pick order.
        ((EntryGrid) view.getControl("taskfillobjs")).selectRows(1);
        service.fillUnitsCloseCallBackHandler(new ClosedCallBackEvent(CollectSeed.picked(CollectSeed.U3, CollectSeed.U1)), view);
        // The picked units replace the row's units in pick order: U3 (103), then U1 (101).
        assertEquals(Arrays.asList("T01 [101, 102]", "T02 [103, 101]"), CollectSeed.rows(task));
    }
}
