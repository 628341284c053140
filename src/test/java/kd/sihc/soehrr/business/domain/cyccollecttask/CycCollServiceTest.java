/* J7: the cyclic collect-task form fills its report entry and the distribution dates of its period tab. */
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
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soehrr.business.CollectSeed;

class CycCollServiceTest {

    private final int year = Calendar.getInstance().get(Calendar.YEAR);

    @BeforeEach
    void seed() {
        CollectSeed.base();
        CollectSeed.employee(701L, "Ann Lee");
        CollectSeed.plan(new long[] {CollectSeed.U1, CollectSeed.U2}, new long[] {701L, 0L});
        CollectSeed.cycPlan(600L, null);
        for (int month = 1; month <= 12; month++) {
            CollectSeed.belongPeriod(1040L, month);
        }
    }

    private BaseView form(DynamicObject task) {
        BaseView view = CollectSeed.view("soehrr_cyccollecttask", task);
        view.addControl(new Tab("tabap"));
        view.addControl(new EntryGrid("taskfillobjs"));
        view.addControl(new EntryGrid("monthentryentity"));
        view.addControl(new EntryGrid("quarterentryentity"));
        return view;
    }

    private List<String> dates(DynamicObject task, String entry, String prefix) {
        return task.getDynamicObjectCollection(entry).stream()
                .map(r -> HRDateTimeUtils.formatDate(r.getDate(prefix + "datastarttimeval")) + ".." + HRDateTimeUtils.formatDate(r.getDate(prefix + "dataendtimeval"))
                        + (r.getDate(prefix + "startdateval") == null ? "" : " fill " + HRDateTimeUtils.formatDate(r.getDate(prefix + "startdateval"))
                        + ".." + HRDateTimeUtils.formatDate(r.getDate(prefix + "enddateval"))))
                .collect(Collectors.toList());
    }

    @Test
    void classifyFillsReportsAndMonthRowsThatBatchDatesCompleteAndStore() {
        DynamicObject task = new DynamicObject("soehrr_cyccollecttask");
        task.set("org", CollectSeed.load("haos_adminorghrf7", CollectSeed.DIS));
        task.set("disunit", CollectSeed.load("haos_adminorghrf7", CollectSeed.DIS));
        task.set("cycperiodtype", CollectSeed.load("soehrr_periodtype", 1040L));
        task.set("reportclassify", CollectSeed.load("soehrr_reportclassify", CollectSeed.CLS));
        BaseView view = form(task);
        CycCollService service = new CycCollService();
        service.reportClassifyChangeHandler(new PropertyChangedArgs(new ChangeData(task.get("reportclassify"), null)), view, null);

        assertEquals(Arrays.asList("T01 [101, 102]", "T02 [101, 102]"), task.getDynamicObjectCollection("taskfillobjs").stream()
                .map(r -> r.getDynamicObject("rpttpl").getString("number") + " " + r.getDynamicObjectCollection("fillunits").stream()
                        .map(u -> u.getLong("fbasedataid.id")).collect(Collectors.toList())).collect(Collectors.toList()));
        assertEquals("monthtabpageap", ((Tab) view.getControl("tabap")).getCurrentTab());
        List<String> months = dates(task, "monthentryentity", "m");
        assertEquals(12, months.size());
        assertEquals(year + "-02-01.." + year + "-02-" + (year % 4 == 0 ? 29 : 28), months.get(1));

        Map<String, Integer> batch = new HashMap<>();
        batch.put("startdatemonth", 1);
        batch.put("startdateday", 1);
        batch.put("enddatemonth", 1);
        batch.put("enddateday", 31);
        service.batchSetDateHandler(new ClosedCallBackEvent(batch), view);
        months = dates(task, "monthentryentity", "m");
        assertEquals(year + "-01-01.." + year + "-01-31 fill " + year + "-02-01.." + year + "-02-" + (year % 4 == 0 ? 29 : 28), months.get(0));
        assertEquals(year + "-12-01.." + year + "-12-31 fill " + (year + 1) + "-01-01.." + (year + 1) + "-01-31", months.get(11));
        assertEquals("02月01日", task.getDynamicObjectCollection("monthentryentity").get(0).getString("mstartdate"));

        service.setShowEntryToDisDate(task);
        assertEquals(months, dates(task, "entryentity", ""));
        assertEquals(3L, task.getDynamicObjectCollection("entryentity").get(2).getLong("belongperiod.index"));

        // Reopened after saving, the stored dates come back into the month tab.
        task.set("id", 650L);
        task.getDynamicObjectCollection("monthentryentity").clear();
        CollectSeed.save(task);
        DynamicObject saved = CollectSeed.load("soehrr_cyccollecttask", 650L);
        service.initDistributeDateEntry(form(saved));
        assertEquals(months, dates(saved, "monthentryentity", "m"));
    }

    @Test
    void otherPeriodTypesAndMistakes() {
        DynamicObject task = new DynamicObject("soehrr_cyccollecttask");
        BaseView view = form(task);
        CycCollService service = new CycCollService();
        service.initDistributeDateEntryByProperChange(view, 1030L);
        assertEquals(Arrays.asList(year + "-01-01.." + year + "-03-31", year + "-04-01.." + year + "-06-30",
                year + "-07-01.." + year + "-09-30", year + "-10-01.." + year + "-12-31"), dates(task, "quarterentryentity", "q"));
        assertEquals(Boolean.FALSE, view.getVisibility().get("monthtabpageap"));

        KDException unknown = assertThrows(KDException.class, () -> service.getHandlerByPeriodTypeId(9999L));
        assertEquals("回调处理失败：AbstractDateHandler", unknown.getMessage());

        // Clearing the classify is refused: the old one is written back.
        DynamicObject cls = CollectSeed.load("soehrr_reportclassify", CollectSeed.CLS);
        service.reportClassifyChangeHandler(new PropertyChangedArgs(new ChangeData(null, cls)), view, null);
        assertEquals(CollectSeed.CLS, task.getLong("reportclassify.id"));
    }
}
