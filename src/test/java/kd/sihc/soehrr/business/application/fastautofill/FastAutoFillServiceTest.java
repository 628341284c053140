/*
 * The source records behind a quick-filled cell of a summary fill task,
 * drawn from the fill tasks it quotes.
 */
package kd.sihc.soehrr.business.application.fastautofill;

import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.SOURCE;
import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.cond;
import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;
import kd.sihc.soehrr.business.task.fastfill.QuickFillSeed;

class FastAutoFillServiceTest {

    /**
     * Status "B" is the one the cells count, unlike "A" in the second test.
     */
    private static long person(long taskId, String gender, int age, int salary) {
        return person(taskId, "B", gender, age, salary);
    }

    private static long person(long taskId, String status, String gender, int age, int salary) {
        // Saves one source row of the fill task and returns its generated id.
        return save(SOURCE, "filltask", taskId, "fillbusinessstatus", status, "gender", gender, "age", age,
                "salary", salary).getLong("id");
    }

    @Test
    void reverseCheckGivesTheQuotedTasksRecordsOfTheCell() {
        MemoryStore.clear();
        // Field 501 is what the salary column's condition refers to.
        save("soehrr_reportfield", "id", 501L, "number", "salary", "sort", 1);
        // Row 2 selects gender M and row 3 gender F. Column 1 selects age >= 30, and column 2
        // selects salary > 0 on field 501.
        long summary = QuickFillSeed.seedTask("0", "2:1:2:2", 4, 3,
                new Object[][]{{2, cond("gender", "=", "M")}, {3, cond("gender", "=", "F")}},
                new Object[][]{{1, "0", 0L, cond("age", ">=", 30)}, {2, "1", 501L, cond("salary", ">", 0)}});
        // The ids are offsets only; the link rows below are what tie the units to the summary.
        long unitA = summary + 100;
        long unitB = summary + 200;
        save("soehrr_ftlinktable", "filltaskid", summary, "quotedfilltaskid", unitA);
        save("soehrr_ftlinktable", "filltaskid", summary, "quotedfilltaskid", unitB);
        long ann = person(unitA, "F", 41, 300);
        long dora = person(unitB, "F", 29, 50);
        long bob = person(unitB, "M", 35, 100);
        long older = person(summary + 300, "F", 60, 900); // a unit the summary does not quote
        person(summary, "F", 33, 70); // the summary's own row: replaced by the rows of the quoted tasks
        // The first template access cached for the summary task.
        RapidAccessDto access = (RapidAccessDto) RapidAccessService.ins().getRptTplCacheByFillTask(summary).get(0);
        FastAutoFillService service = FastAutoFillService.ins();

        // Row 3, column 2 means F with salary > 0 among the quoted tasks. That gives ann (300) and
        // dora (50). It excludes older, because its unit is not quoted, and the summary's own row.
        // The list is sorted because the result order is not fixed.
        assertEquals(Arrays.asList(ann, dora), sorted(service.getReverseCheckDataIds(summary, access, new int[]{3}, new int[]{2})));
        // Column 1 needs age >= 30, which leaves out dora, who is 29.
        assertEquals(Collections.singletonList(ann), service.getReverseCheckDataIds(summary, access, new int[]{3}, new int[]{1}));

        // Row 2, column 1 means M with age >= 30, which matches bob at 35.
        QFilter filter = service.getReverseCheckDataFilters(Collections.singletonList(summary), access, new int[]{2}, new int[]{1});
        assertEquals(Collections.singletonList(bob), ids(new HRBaseServiceHelper(SOURCE).query("id", new QFilter[]{filter})));

        // a unit's own task quotes no other task: it stands for itself
        assertEquals(Collections.singletonList(dora), service.getReverseCheckDataIds(unitB, access, new int[]{3}, new int[]{2}));
        // asked together with the summary, a task quoting none still stands for itself
        filter = service.getReverseCheckDataFilters(Arrays.asList(summary, summary + 300), access, new int[]{3}, new int[]{1});
        // Row 3, column 1 gives ann (F, 41) through the summary, and older (F, 60) through its own
        // task. Dora is left out at 29.
        assertEquals(Arrays.asList(ann, older), ids(new HRBaseServiceHelper(SOURCE).query("id", new QFilter[]{filter})));
    }

    @Test
    void reverseCheckLeavesOutTheRowsStillWaitingToBeMadeUp() {
        MemoryStore.clear();
        // One row (gender F) and one column (age >= 30).
        long summary = QuickFillSeed.seedTask("0", "2:1:1:1", 4, 3,
                new Object[][]{{2, cond("gender", "=", "F")}}, new Object[][]{{1, "0", 0L, cond("age", ">=", 30)}});
        long unit = summary + 100;
        save("soehrr_ftlinktable", "filltaskid", summary, "quotedfilltaskid", unit);
        long ann = person(unit, "F", 41, 300);
        long cleo = person(unit, "F", 52, 80);
        person(unit, "A", "F", 45, 0); // still waiting to be made up: the cell does not count it
        RapidAccessDto access = (RapidAccessDto) RapidAccessService.ins().getRptTplCacheByFillTask(summary).get(0);
        FastAutoFillService service = FastAutoFillService.ins();

        // Ann at 41 and cleo at 52 both match. The row at 45 matches too but is left out because
        // of its status.
        assertEquals(Arrays.asList(ann, cleo), sorted(service.getReverseCheckDataIds(summary, access, new int[]{2}, new int[]{1})));
        QFilter filter = service.getReverseCheckDataFilters(Collections.singletonList(summary), access, new int[]{2}, new int[]{1});
        assertEquals(Arrays.asList(ann, cleo), ids(new HRBaseServiceHelper(SOURCE).query("id", new QFilter[]{filter})));
    }

    /**
     * Sorts so that the comparison does not depend on the service's order.
     */
    private static List<Long> sorted(List<Long> ids) {
        return ids.stream().sorted().collect(Collectors.toList());
    }

    private static List<Long> ids(kd.bos.dataentity.entity.DynamicObject[] rows) {
        // Ids of the queried rows in ascending order.
        return Arrays.stream(rows).map(row -> row.getLong("id")).sorted().collect(Collectors.toList());
    }
}
