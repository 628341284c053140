/* The collect-task form's header defaults and date limits, and its report entry. */
package kd.sihc.soehrr.business.domain.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.control.EntryGrid;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import java.util.HashMap;
import java.util.Map;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soehrr.business.CollectSeed;

/**
 * Drives CollectTaskFormService handlers directly against a BaseView wrapping a collect-task
 * object, then reads back what the handlers changed. The checks cover the object's fields and rows
 * and the view's controls, visibility, enabled flags, tips, confirms and shown forms. The seed
 * step lays down base data and collect task 499 for unit U1; formTask reloads it with today's data
 * dates and an empty exeunits list. The tests cover header defaults and date limits, and year and
 * period changes that move row dates into the fill year. They also cover the classification and
 * type switches that rebuild taskfillobjs from the plan's units, the report and unit pickers with
 * their close callbacks, batch setting, and changes of the publishing unit. rows() renders each
 * row as its template number plus its fill unit ids, so whole entries compare as one list.
 */
class CollectTaskFormServiceTest {

    /**
     * JUnit makes a new test instance per method, so each test has its own service.
     */
    private final CollectTaskFormService service = new CollectTaskFormService();

    @BeforeEach
    void seed() {
        CollectSeed.base();
        CollectSeed.collectTask(499L, CollectSeed.U1);
    }

    private static String day(Object date) {
        // Formats to the second, so the 00:00:00 and 23:59:59 day boundaries show in asserts.
        return HRDateTimeUtils.format((Date) date, "yyyy-MM-dd HH:mm:ss");
    }

    @Test
    void headerDefaultsDateLimitsAndRowPeriods() throws Exception {
        // Employee 700 on user 1, with a primary position in U1's company, plus a user role on U1:
        // the data from which initBelowOrg defaults the publishing unit to U1.
        DynamicObject me = CollectSeed.employee(700L, "Me");
        me.set("userid", 1L);
        CollectSeed.save(me);
        CollectSeed.save("hrpi_empposorgrel", "employee", me, "company", CollectSeed.load("haos_adminorghrf7", CollectSeed.U1),
                "isprimary", true, "businessstatus", "1");
        CollectSeed.save("perm_userrole", "user", 1L, "org", CollectSeed.U1);

        DynamicObject task = new DynamicObject("soehrr_collecttask");
        task.set("year", "2019");
        // Start three days ago and end two days ago, both in the past; setDate moves the start to
        // today and clears the end.
        task.set("starttime", new Date(System.currentTimeMillis() - 3 * 86400000L));
        task.set("endtime", new Date(System.currentTimeMillis() - 2 * 86400000L));
        DynamicObject row = task.getDynamicObjectCollection("taskfillobjs").addNew();
        row.set("datastarttime", HRDateTimeUtils.parseDate("2019-05-01"));
        row.set("dataendtime", HRDateTimeUtils.parseDate("2019-05-31"));
        BaseView view = CollectSeed.view("soehrr_collecttask", task);
        // The year combo must exist for setYearComboItems to fill it.
        view.addControl(new ComboEdit("year"));
        service.initBelowOrg(view);
        assertEquals(CollectSeed.U1, task.getLong("disunit.id"));
        service.setYearComboItems(view);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Last year, this year and next year, followed by the task's own 2019, which lies outside
        // those three.
        assertEquals(Arrays.asList(String.valueOf(year - 1), String.valueOf(year), String.valueOf(year + 1), "2019"),
                ((ComboEdit) view.getControl("year")).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        service.setDate(view.getModel());
        assertEquals(HRDateTimeUtils.formatDate(new Date()), HRDateTimeUtils.formatDate(task.getDate("starttime")));
        assertNull(task.get("endtime"));
        // An end picked as "now" is stretched to 23:59:59 of that day.
        service.endTimeChangeHandler(new PropertyChangedArgs(new ChangeData(new Date(), null)), view);
        assertEquals(HRDateTimeUtils.formatDate(new Date()) + " 23:59:59", day(task.get("endtime")));

        // A cyclic row takes its period's days in the fill year (February ends on the 29th in 2024).
        task.set("year", "2024");
        // The cyclic flag in the page cache makes the period handler rewrite the row's dates.
        view.getPageCache().put("iscycrpt", "true");
        DynamicObject february = new DynamicObject("soehrr_belongperiod");
        february.set("startdate", HRDateTimeUtils.parseDate("2023-02-01"));
        february.set("enddate", HRDateTimeUtils.parseDate("2023-02-28"));
        // The period is February 2023, but the row takes February of the fill year 2024. The end
        // comes out as the 29th, not a copied 28th.
        service.belongPeriodChangeHandler(new PropertyChangedArgs(new ChangeData(february, null)), 0, view);
        assertEquals(Arrays.asList("2024-02-01 00:00:00", "2024-02-29 00:00:00"),
                Arrays.asList(day(row.get("datastarttime")), day(row.get("dataendtime"))));
        // A start after the end is refused: the end is cleared with a tip naming the row.
        row.set("datastarttime", HRDateTimeUtils.parseDate("2024-03-01"));
        // The start of 1 March is after the end of 29 February, so the end is cleared and the tip
        // names row 1, counted from one.
        service.checkTime(0, view);
        assertNull(row.get("dataendtime"));
        assertEquals("分录第1行：数据截止日期应晚于数据开始日期，请重新选择。", view.getTips().get(0));
    }

    @Test
    void classifyBuildsReportRowsWithPlanUnits() {
        // A plan for the publisher with units U1 and U2, ids 101 and 102, which the rebuilt rows
        // take as fill units.
        CollectSeed.plan(new long[] {CollectSeed.U1, CollectSeed.U2}, new long[] {0L, 0L});
        DynamicObject task = CollectSeed.form("soehrr_collecttask");
        task.set("islarge", false);
        DynamicObject cls = task.getDynamicObject("reportclassify");
        BaseView view = CollectSeed.view("soehrr_collecttask", task);
        // One row per template of the classification (T01 on entry 3011, T02 on 3021), each with
        // the plan's two units. The large switch is shown, the header period is hidden, and the
        // first row defaults to period 1110.
        service.reportClassifyChangeHandler(new PropertyChangedArgs(new ChangeData(cls, null)), view, null);

        assertEquals(Arrays.asList("T01 3011 [101, 102]", "T02 3021 [101, 102]"), task.getDynamicObjectCollection("taskfillobjs").stream()
                .map(r -> r.getDynamicObject("rpttpl").getString("number") + " " + r.getLong("repentryid") + " " + r.getDynamicObjectCollection("fillunits")
                        .stream().map(u -> u.getLong("fbasedataid.id")).collect(Collectors.toList())).collect(Collectors.toList()));
        assertEquals(Boolean.TRUE, view.getVisibility().get("islarge"));
        assertEquals(Boolean.FALSE, view.getVisibility().get("belongperiod"));
        assertEquals(1110L, task.getDynamicObjectCollection("taskfillobjs").get(0).getLong("belongperiod.id"));

        // Picking a template again adds a row of it.
        service.addReportCloseCallBackHandler(new ClosedCallBackEvent(CollectSeed.picked(CollectSeed.T2)), view);
        // The picked T2 becomes a third row, index 2, on T2's entry 3021.
        assertEquals(3021L, task.getDynamicObjectCollection("taskfillobjs").get(2).getLong("repentryid"));

        // The publishing unit cannot be cleared.
        task.set("disunit", null);
        // New value null with old value DIS: the handler restores DIS and adds the tip.
        service.disUnitChangeHanlder(new PropertyChangedArgs(new ChangeData(null, CollectSeed.load("haos_adminorghrf7", CollectSeed.DIS))), view, null);
        assertEquals(CollectSeed.DIS, task.getLong("disunit.id"));
        assertEquals("不允许清空“发布单位”。", view.getTips().get(0));
    }
    private static PropertyChangedArgs change(Object newValue, Object oldValue) {
        // Builds a change event with the new value first, as the handlers read it.
        return new PropertyChangedArgs(new ChangeData(newValue, oldValue));
    }

    private static List<String> rows(DynamicObject task) {
        return task.getDynamicObjectCollection("taskfillobjs").stream().map(r -> r.getDynamicObject("rpttpl").getString("number") + " "
                + r.getDynamicObjectCollection("fillunits").stream().map(u -> u.getLong("fbasedataid_id")).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    /** Collect task 499 as the form holds it: rows with data dates, an empty execution-unit list. */
    private static DynamicObject formTask() {
        DynamicObject task = CollectSeed.load("soehrr_collecttask", 499L);
        // Touching the collection ensures an exeunits list exists, empty, before handlers add to
        // it.
        task.getDynamicObjectCollection("exeunits");
        // Both rows get data dates, so handlers that check or move dates have values to work on.
        task.getDynamicObjectCollection("taskfillobjs").forEach(r -> {
            r.set("datastarttime", new Date());
            r.set("dataendtime", new Date());
        });
        return task;
    }

    private static List<Long> tplIds(FormShowParameter list) {
        // Loads the templates that the list form's filter admits, i.e. the ones the picker would
        // offer.
        return Arrays.stream(new HRBaseServiceHelper("soehrr_rpttpl").loadDynamicObjectArray(((ListShowParameter) list)
                .getListFilterParameter().getFilter().toArray())).map(t -> t.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void endLimitYearChangeAndPeriodColumns() throws Exception {
        DynamicObject task = formTask();
        task.set("starttime", HRDateTimeUtils.parseDate("2024-03-05 15:30:00"));
        task.set("year", "2023");
        DynamicObject row = task.getDynamicObjectCollection("taskfillobjs").get(0);
        row.set("datastarttime", HRDateTimeUtils.parseDate("2024-02-29 10:00:00"));
        row.set("dataendtime", HRDateTimeUtils.parseDate("2024-03-31 10:00:00"));
        BaseView view = CollectSeed.view("soehrr_collecttask", task);
        view.addControl(new DateTimeEdit("endtime"));
        service.endTimeHandler(view);
        // The end's minimum is the start's day at midnight: 2024-03-05 15:30 gives 2024-03-05
        // 00:00:00.
        assertEquals("2024-03-05 00:00:00", day(((DateTimeEdit) view.getControl("endtime")).getMinDate()));
        task.set("starttime", null);
        service.endTimeHandler(view);
        // With no start, the minimum falls back to today at midnight.
        assertEquals(HRDateTimeUtils.formatDate(new Date()) + " 00:00:00", day(((DateTimeEdit) view.getControl("endtime")).getMinDate()));

        service.setFieldVisable(view);
        // Task 499 hides both period fields.
        assertEquals(Arrays.asList(false, false), Arrays.asList(view.getVisibility().get("periodtype"), view.getVisibility().get("belongperiod")));

        // The rows' data dates move into the new year (29 February becomes the 28th) with whole days; year rows are locked.
        service.yearChangeHandler(view);
        // Year 2023: 2024-02-29 10:00 becomes 2023-02-28 00:00:00, because 2023 has no 29
        // February, and 2024-03-31 10:00 becomes 2023-03-31 23:59:59. Times are dropped to whole
        // days.
        assertEquals(Arrays.asList("2023-02-28 00:00:00", "2023-03-31 23:59:59"), Arrays.asList(day(row.get("datastarttime")), day(row.get("dataendtime"))));
        // Keys read field#row, so this is the period of row 1, now locked.
        assertEquals(Boolean.FALSE, view.getEnabled().get("belongperiod#1"));
    }

    @Test
    void pickersOpenFilteredAndTheirCallbacksFillRows() {
        CollectSeed.plan(new long[] {CollectSeed.U1, CollectSeed.U2}, new long[] {0L, 0L});
        DynamicObject task = formTask();
        BaseView view = CollectSeed.view("soehrr_collecttask", task);
        EntryGrid grid = new EntryGrid("taskfillobjs");
        view.addControl(grid);
        // Both templates are in the entry already: nothing to pick.
        service.openAddReportF7(null, view);
        // Both templates are already in the entry, so no form opens and only the tip is shown.
        assertEquals(Arrays.asList("暂无可选择的报表。"), view.getTips());
        task.getDynamicObjectCollection("taskfillobjs").remove(1);
        service.openAddReportF7(null, view);
        assertEquals("addreport", view.getShownForms().get(0).getCloseCallBack().getActionId());
        // After row 1 is removed, the picker opens with action "addreport" and offers only T2.
        assertEquals(Arrays.asList(CollectSeed.T2), tplIds(view.getShownForms().get(0)));
        // The callback adds T2 back as row 1, the row the next picker event targets.
        service.addReportCloseCallBackHandler(new ClosedCallBackEvent(CollectSeed.picked(CollectSeed.T2)), view);

        // The row's own picker keeps the pick order and drops an org that no longer exists.
        BeforeF7SelectEvent f7 = new BeforeF7SelectEvent(new ListShowParameter(), 1);
        service.setFillUnitsShowParameter(f7, null, view);
        assertEquals("fillunits", f7.getFormShowParameter().getCloseCallBack().getActionId());
        // Picks U3, then 999, then U1. Id 999 is no org and is dropped, and row 1 keeps the pick
        // order 103, 101.
        service.fillUnitsCloseCallBackHandler(new ClosedCallBackEvent(CollectSeed.picked(CollectSeed.U3, 999L, CollectSeed.U1)), view);
        assertEquals(Arrays.asList("T01 [101]", "T02 [103, 101]"), rows(task));
        // Execution units are the union of every row's units: 101 from row 0, and 103 and 101 from
        // row 1.
        assertEquals(Arrays.asList(101L, 103L), task.getDynamicObjectCollection("exeunits").stream()
                .map(u -> u.getLong("fbasedataid.id")).sorted().collect(Collectors.toList()));

        // The unit picker of the selected rows replaces their units.
        service.openReportUnit(null, view);
        // The batch unit picker opens the org list with action "reportUnit".
        assertEquals(Arrays.asList("haos_adminorghrf7", "reportUnit"), Arrays.asList(view.getShownForms().get(1).getFormId(),
                view.getShownForms().get(1).getCloseCallBack().getActionId()));
        grid.selectRows(0, 1);
        // Both selected rows get exactly U2 and U3, replacing their previous units.
        service.batchReportUnitSettingHandler(new ClosedCallBackEvent(CollectSeed.picked(CollectSeed.U2, CollectSeed.U3)), view);
        assertEquals(Arrays.asList("T01 [102, 103]", "T02 [102, 103]"), rows(task));
    }

    @Test
    void batchSettingSetsUnitsPeriodAndDatesOfSelectedRows() throws Exception {
        DynamicObject task = formTask();
        BaseView view = CollectSeed.view("soehrr_collecttask", task);
        EntryGrid grid = new EntryGrid("taskfillobjs");
        view.addControl(grid);
        // Only row 1 is selected, so the batch callback touches row 1 alone.
        grid.selectRows(1);
        service.openBatchSetting(null, view);
        // For a non-cyclic classification the form gets iscycrpt false.
        assertEquals(Arrays.asList("soehrr_batchsetting", "batchsetting", false), Arrays.asList(view.getShownForms().get(0).getFormId(),
                view.getShownForms().get(0).getCloseCallBack().getActionId(), view.getShownForms().get(0).getCustomParam("iscycrpt")));
        task.getDynamicObject("reportclassify").set("iscycrpt", true);
        service.openBatchSetting(null, view);
        // A cyclic classification passes samePeriod "true", period type 1010 and the task's year
        // 2024 to the form.
        assertEquals(Arrays.asList("true", 1010L, "2024"), Arrays.asList(view.getShownForms().get(1).getCustomParam("samePeriod"),
                view.getShownForms().get(1).getCustomParam("periodtype"), view.getShownForms().get(1).getCustomParam("year")));

        Map<String, Object> data = new HashMap<>();
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        DynamicObject org = new DynamicObject("soehrr_batchsetting");
        org.set("fbasedataid", CollectSeed.load("haos_adminorghrf7", CollectSeed.U2));
        org.set("fbasedataid_id", CollectSeed.U2);
        orgs.add(org);
        data.put("fillorg", orgs);
        data.put("belongperiod", CollectSeed.load("soehrr_belongperiod", 1110L));
        data.put("datastarttime", HRDateTimeUtils.parseDate("2020-04-01"));
        data.put("dataendtime", HRDateTimeUtils.parseDate("2020-06-30"));
        // Units U2, period 1110 and data dates 2020-04-01 to 2020-06-30 from the batch form.
        service.batchTaskSettingCallBackHandler(new ClosedCallBackEvent(data), view);
        assertEquals(Arrays.asList("T01 [101]", "T02 [102]"), rows(task));
        DynamicObject row = task.getDynamicObjectCollection("taskfillobjs").get(1);
        // Dates move into the task year 2024, and the end is stretched to 23:59:59; row 0 keeps
        // unit 101.
        assertEquals(Arrays.asList("2024-04-01 00:00:00", "2024-06-30 23:59:59"), Arrays.asList(day(row.get("datastarttime")), day(row.get("dataendtime"))));
        // The cyclic period set in batch locks row 1's period field.
        assertEquals(Boolean.FALSE, view.getEnabled().get("belongperiod#1"));
        // Execution units become 101 from row 0 and 102 from row 1.
        assertEquals(Arrays.asList(101L, 102L), task.getDynamicObjectCollection("exeunits").stream()
                .map(u -> u.getLong("fbasedataid.id")).sorted().collect(Collectors.toList()));
    }

    @Test
    void largeSwitchReportTypeTaskConfigAndPublisherChange() {
        CollectSeed.plan(new long[] {CollectSeed.U1, CollectSeed.U2}, new long[] {0L, 0L});
        DynamicObject t2 = CollectSeed.load("soehrr_rpttpl", CollectSeed.T2);
        // Gives T2 report type "2", so the type filter can tell the two templates apart.
        t2.set("rpttype", "2");
        CollectSeed.save(t2);
        DynamicObject task = CollectSeed.form("soehrr_collecttask");
        task.set("islarge", true);
        task.set("reporttype", "2");
        BaseView view = CollectSeed.view("soehrr_collecttask", task);
        // The first type chosen with the large switch on takes only templates of that type.
        service.reportTypeChangeHandler(change("2", null), view, null);
        // With the large switch on, the first type chosen (old value null) keeps only templates of
        // type "2": T02 with the plan's units.
        assertEquals(Arrays.asList("T02 [101, 102]"), rows(task));
        // Switching the type or the large switch asks first.
        service.reportTypeChangeHandler(change("1", "2"), view, null);
        service.isLargeChangeHandler(change(false, true), view, null);
        // A change from a non-null type, or turning the large switch off, asks for confirmation
        // first; the confirms carry these callback ids in call order.
        assertEquals(Arrays.asList("changeReportType", "changeLarge"),
                view.getConfirms().stream().map(c -> c.getListener().getCallBackId()).collect(Collectors.toList()));
        // Issued from a fill task the entry is rebuilt at once.
        view.getFormShowParameter().setCustomParam("filltask", 900L);
        task.set("reporttype", "1");
        // Opened from fill task 900, the switch rebuilds the entry at once from type "1"
        // templates.
        service.isLargeChangeHandler(change(true, false), view, null);
        assertEquals(Arrays.asList("T01 [101, 102]"), rows(task));

        // Task configuration from the fill task's reports.
        CollectSeed.save("soehrr_report", "filltask", 900L, "rpttpl", t2, "repentryid", 3021L,
                "periodtype", CollectSeed.load("soehrr_periodtype", 1010L), "belongperiod", CollectSeed.load("soehrr_belongperiod", 1110L));
        // Rows are built from fill task 900's reports: T02 on entry 3021 with the plan's units.
        service.taskConfig(900L, view);
        assertEquals(Arrays.asList("T02 [101, 102]"), rows(task));
        assertEquals(3021L, task.getDynamicObjectCollection("taskfillobjs").get(0).getLong("repentryid"));

        // Another publisher: with fill units set it asks; with none the rows take its plan's units.
        DynamicObject u1 = CollectSeed.load("haos_adminorghrf7", CollectSeed.U1);
        task.set("disunit", u1);
        service.disUnitChangeHanlder(change(u1, CollectSeed.load("haos_adminorghrf7", CollectSeed.DIS)), view, null);
        // Row 0 still has fill units, so the change only asks, as the third confirm, index 2.
        assertEquals("changeDisUnit", view.getConfirms().get(2).getListener().getCallBackId());
        task.getDynamicObjectCollection("taskfillobjs").get(0).getDynamicObjectCollection("fillunits").clear();
        CollectSeed.plan(CollectSeed.U1, new long[] {CollectSeed.U3}, new long[] {0L});
        // With the units cleared and a plan for U1 holding U3, the rows take 103 without asking.
        service.disUnitChangeHanlder(change(u1, CollectSeed.load("haos_adminorghrf7", CollectSeed.DIS)), view, null);
        assertEquals(Arrays.asList("T02 [103]"), rows(task));
        // Still three confirms: the second publisher change added none.
        assertEquals(3, view.getConfirms().size());
    }
}
