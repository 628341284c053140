/*
 * Shared header fields stamped on a batch of detail records from their fill task.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import static kd.sihc.soehrr.business.task.DetailSeed.date;
import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.ref;
import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.MemoryStore;

class GZXCDataFieldAssignServiceTest {

    /**
     * Seeds source type "1", unit 1, date 2000-01-01 and status "C", so stamp shows which fields
     * assignFields overwrote.
     */
    private static DynamicObject record(String entity, String belongDatetime) {
        return save(entity, "sourcetype", "1", "supervisoryunit", 1L, "belongdatetime", belongDatetime,
                "belongdate", date(2000, 1, 1), "reportstatus", "C");
    }

    /**
     * %tF formats the date as yyyy-MM-dd; a missing status shows as "null".
     */
    private static String stamp(DynamicObject record) {
        return record.getString("sourcetype") + "|" + record.getLong("supervisoryunit") + "|"
                + String.format("%tF", record.getDate("belongdate")) + "|" + record.getString("reportstatus");
    }

    @Test
    void recordsGetSourceUnitPeriodAndStatusOfTheirFillTask() {
        MemoryStore.clear();
        // Maps admin org 9001 to supervisory unit 8001; 9002 gets no mapping.
        save("hbss_unitmapadminorg", "adminorg", 9001L, "supervisoryunit", 8001L);
        // A start time a day ahead makes this fill task one that has not started yet.
        Date tomorrow = new Date(System.currentTimeMillis() + 86_400_000L);
        long notStarted = save("soehrr_filltask", "exeunit", ref("haos_adminorghrf7", 9001L), "starttime", tomorrow).getLong("id");
        long unmapped = save("soehrr_filltask", "exeunit", ref("haos_adminorghrf7", 9002L), "starttime", date(2024, 1, 1)).getLong("id");
        DynamicObject first = record("soehrr_gzreport", "2024Q2");
        DynamicObject second = record("soehrr_gzreport", "");
        GZXCDataFieldAssignService service = new GZXCDataFieldAssignService();

        // Both records end with date 2024-04-01 and status "E", even the one whose period is
        // empty.
        service.assignFields(new DynamicObject[]{first, second}, notStarted, false, 5001L);
        assertEquals("0|8001|2024-04-01|E", stamp(first));
        assertEquals("0|8001|2024-04-01|E", stamp(second));

        DynamicObject imported = record("soehrr_gzreport", "");
        // Imported, under a task whose unit has no mapping: source type becomes "0" and status
        // "A", while unit 1 and the old date stay.
        service.assignFields(new DynamicObject[]{imported}, unmapped, true, 5001L);
        assertEquals("0|1|2000-01-01|A", stamp(imported));

        // a list without a report status field is not one of these detail lists: left as it is
        DynamicObject other = save("soehrr_otherlist", "sourcetype", "1", "supervisoryunit", 1L, "belongdate", date(2000, 1, 1));
        service.assignFields(new DynamicObject[]{other}, notStarted, false, 5001L);
        // Every field keeps its seeded value, including source type "1".
        assertEquals("1|1|2000-01-01|null", stamp(other));
    }
}
