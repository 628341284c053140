/* J5, J6: the collect-task form's header defaults and date limits, and its report entry. */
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
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soehrr.business.CollectSeed;

class CollectTaskFormServiceTest {

    private final CollectTaskFormService service = new CollectTaskFormService();

    @BeforeEach
    void seed() {
        CollectSeed.base();
        CollectSeed.collectTask(499L, CollectSeed.U1);
    }

    private static String day(Object date) {
        return HRDateTimeUtils.format((Date) date, "yyyy-MM-dd HH:mm:ss");
    }

    @Test
    void headerDefaultsDateLimitsAndRowPeriods() throws Exception {
        DynamicObject me = CollectSeed.employee(700L, "Me");
        me.set("userid", 1L);
        CollectSeed.save(me);
        DynamicObject position = new DynamicObject("hrpi_empposorgrel");
        position.set("employee", me);
        position.set("company", CollectSeed.load("haos_adminorghrf7", CollectSeed.U1));
        position.set("isprimary", true);
        position.set("businessstatus", "1");
        CollectSeed.save(position);
        DynamicObject right = new DynamicObject("perm_userrole");
        right.set("user", 1L);
        right.set("org", CollectSeed.U1);
        CollectSeed.save(right);

        DynamicObject task = new DynamicObject("soehrr_collecttask");
        task.set("year", "2019");
        task.set("starttime", new Date(System.currentTimeMillis() - 3 * 86400000L));
        task.set("endtime", new Date(System.currentTimeMillis() - 2 * 86400000L));
        DynamicObject row = task.getDynamicObjectCollection("taskfillobjs").addNew();
        row.set("datastarttime", HRDateTimeUtils.parseDate("2019-05-01"));
        row.set("dataendtime", HRDateTimeUtils.parseDate("2019-05-31"));
        BaseView view = CollectSeed.view("soehrr_collecttask", task);
        view.addControl(new ComboEdit("year"));
        service.initBelowOrg(view);
        assertEquals(CollectSeed.U1, task.getLong("disunit.id"));
        service.setYearComboItems(view);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(Arrays.asList(String.valueOf(year - 1), String.valueOf(year), String.valueOf(year + 1), "2019"),
                ((ComboEdit) view.getControl("year")).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        service.setDate(view.getModel());
        assertEquals(HRDateTimeUtils.formatDate(new Date()), HRDateTimeUtils.formatDate(task.getDate("starttime")));
        assertNull(task.get("endtime"));
        service.endTimeChangeHandler(new PropertyChangedArgs(new ChangeData(new Date(), null)), view);
        assertEquals(HRDateTimeUtils.formatDate(new Date()) + " 23:59:59", day(task.get("endtime")));

        // A cyclic row takes its period's days in the fill year (February ends on the 29th in 2024).
        task.set("year", "2024");
        view.getPageCache().put("iscycrpt", "true");
        DynamicObject february = new DynamicObject("soehrr_belongperiod");
        february.set("startdate", HRDateTimeUtils.parseDate("2023-02-01"));
        february.set("enddate", HRDateTimeUtils.parseDate("2023-02-28"));
        service.belongPeriodChangeHandler(new PropertyChangedArgs(new ChangeData(february, null)), 0, view);
        assertEquals(Arrays.asList("2024-02-01 00:00:00", "2024-02-29 00:00:00"),
                Arrays.asList(day(row.get("datastarttime")), day(row.get("dataendtime"))));
        // A start after the end is refused: the end is cleared with a tip naming the row.
        row.set("datastarttime", HRDateTimeUtils.parseDate("2024-03-01"));
        service.checkTime(0, view);
        assertNull(row.get("dataendtime"));
        assertEquals("分录第1行：数据截止日期应晚于数据开始日期，请重新选择。", view.getTips().get(0));
    }

    @Test
    void classifyBuildsReportRowsWithPlanUnits() {
        CollectSeed.plan(new long[] {CollectSeed.U1, CollectSeed.U2}, new long[] {0L, 0L});
        DynamicObject task = new DynamicObject("soehrr_collecttask");
        task.set("org", CollectSeed.load("haos_adminorghrf7", CollectSeed.DIS));
        task.set("disunit", CollectSeed.load("haos_adminorghrf7", CollectSeed.DIS));
        task.set("islarge", false);
        DynamicObject cls = CollectSeed.load("soehrr_reportclassify", CollectSeed.CLS);
        task.set("reportclassify", cls);
        BaseView view = CollectSeed.view("soehrr_collecttask", task);
        service.reportClassifyChangeHandler(new PropertyChangedArgs(new ChangeData(cls, null)), view, null);

        assertEquals(Arrays.asList("T01 3011 [101, 102]", "T02 3021 [101, 102]"), task.getDynamicObjectCollection("taskfillobjs").stream()
                .map(r -> r.getDynamicObject("rpttpl").getString("number") + " " + r.getLong("repentryid") + " " + r.getDynamicObjectCollection("fillunits")
                        .stream().map(u -> u.getLong("fbasedataid.id")).collect(Collectors.toList())).collect(Collectors.toList()));
        assertEquals(Boolean.TRUE, view.getVisibility().get("islarge"));
        assertEquals(Boolean.FALSE, view.getVisibility().get("belongperiod"));
        assertEquals(1110L, task.getDynamicObjectCollection("taskfillobjs").get(0).getLong("belongperiod.id"));

        // Picking a template again adds a row of it.
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(CollectSeed.T2));
        service.addReportCloseCallBackHandler(new ClosedCallBackEvent(picked), view);
        assertEquals(3021L, task.getDynamicObjectCollection("taskfillobjs").get(2).getLong("repentryid"));

        // The publishing unit cannot be cleared.
        task.set("disunit", null);
        service.disUnitChangeHanlder(new PropertyChangedArgs(new ChangeData(null, CollectSeed.load("haos_adminorghrf7", CollectSeed.DIS))), view, null);
        assertEquals(CollectSeed.DIS, task.getLong("disunit.id"));
        assertEquals("不允许清空“发布单位”。", view.getTips().get(0));
    }
}
