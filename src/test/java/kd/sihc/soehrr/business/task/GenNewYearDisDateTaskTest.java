/* The scheduled roll-over copies last year's distribution dates into the new year, one year later. */
package kd.sihc.soehrr.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soehrr.business.CollectSeed;

class GenNewYearDisDateTaskTest {

    /**
     * Every test starts from the base seed plus collect task 600, which holds two 2024 rows:
     * period 1 filled 2024-02-01..2024-02-10 and period 2 filled 2024-03-01..2024-03-10.
     */
    @BeforeEach
    void seed() throws Exception {
        CollectSeed.base();
        Date jan = HRDateTimeUtils.parseDate("2024-02-01");
        Date feb = HRDateTimeUtils.parseDate("2024-03-01");
        CollectSeed.cycPlan(600L, null, new Object[] {2024, 1, jan, HRDateTimeUtils.parseDate("2024-02-10")},
                new Object[] {2024, 2, feb, HRDateTimeUtils.parseDate("2024-03-10")});
    }

    /**
     * Passes the year to the task as a string, so a value that is not a number reaches the task
     * unchanged.
     */
    private static TaskInfo roll(String year) {
        return CollectSeed.dispatch(GenNewYearDisDateTask.class.getName(), Collections.singletonMap("year", year));
    }

    /**
     * Renders each entry of task 600 in stored order as "year dataStart..dataEnd fill
     * fillStart..fillEnd", so one list comparison checks both the order of the rows and every date
     * in them.
     */
    private List<String> rows() {
        return CollectSeed.load("soehrr_cyccollecttask", 600L).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getInt("belongyear") + " " + HRDateTimeUtils.formatDate(r.getDate("datastarttimeval")) + ".."
                        + HRDateTimeUtils.formatDate(r.getDate("dataendtimeval")) + " fill " + HRDateTimeUtils.formatDate(r.getDate("startdateval"))
                        + ".." + HRDateTimeUtils.formatDate(r.getDate("enddateval")))
                .collect(Collectors.toList());
    }

    @Test
    void lastYearRowsAreCopiedOneYearLaterOnce() {
        // Running the roll-over twice for the same year must not add the 2025 rows a second time.
        roll("2025");
        roll("2025");
        // The second 2024 row covers 2024-02-01..2024-02-29; its 2025 copy ends on 2025-02-28
        // because 2025 has no February 29, while the fill dates simply move one year.
        assertEquals(Arrays.asList(
                "2024 2024-01-01..2024-01-31 fill 2024-02-01..2024-02-10",
                "2024 2024-02-01..2024-02-29 fill 2024-03-01..2024-03-10",
                "2025 2025-01-01..2025-01-31 fill 2025-02-01..2025-02-10",
                "2025 2025-02-01..2025-02-28 fill 2025-03-01..2025-03-10"), rows());
    }

    @Test
    void aRowWithoutFillEndIsNotCopied() throws Exception {
        // Plan 610 has one 2024 row whose fill end is null, so that row is skipped and the plan
        // keeps its single 2024 row.
        CollectSeed.cycPlan(610L, null, new Object[] {2024, 1, HRDateTimeUtils.parseDate("2024-02-01"), null});
        roll("2025");
        assertEquals(Collections.singletonList(2024), CollectSeed.load("soehrr_cyccollecttask", 610L).getDynamicObjectCollection("entryentity")
                .stream().map(r -> r.getInt("belongyear")).collect(Collectors.toList()));
    }

    @Test
    void aYearThatIsNoNumberChangesNothing() {
        // "2O25" contains a letter, so it cannot be read as a year: the run ends FAILED and task
        // 600 still has its two rows.
        assertEquals(TaskInfo.FAILED, roll("2O25").getStatus());
        assertEquals(2, rows().size());
    }
}
