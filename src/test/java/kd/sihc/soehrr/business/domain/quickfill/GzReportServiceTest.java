/*
 * Compensation detail records (soehrr_gzreport): totals computed from their training and
 * competition entries, entries deleted with the totals recomputed, records reassigned to the
 * fill task's unit, found and deleted.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.ref;
import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class GzReportServiceTest {
    private static final String GZ = "soehrr_gzreport";
    /**
     * Field lists that read joins in order; read prints booleans as they are and every other field
     * as a whole number.
     */
    private static final String TRAIN = "isintrain|isabroadtrain|totaltraindays|zyzstraintimes|yyxdqtraintimes|dxtraintimes|xzxytraintimes|gxkytraintimes";
    private static final String COMP = "iscomp|iscompprize|gjcomptimes|gjcompprizetimes|jtcomptimes|jtcompprizetimes";

    private static String read(DynamicObject record, String fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields.split("\\|")) {
            Object value = record.get(field);
            text.append(text.length() == 0 ? "" : "|").append(value instanceof Boolean ? value : record.getBigDecimal(field).intValue());
        }
        return text.toString();
    }

    /**
     * Appends one training entry with its days, class, channel and abroad flag.
     */
    private static void train(DynamicObject record, int days, String trainClass, String channel, boolean abroad) {
        DynamicObject row = record.getDynamicObjectCollection("trainentity").addNew();
        row.set("trainday", days);
        row.set("trainclass", trainClass);
        row.set("trainchannel", channel);
        row.set("abroadtrain", abroad);
    }

    /**
     * Appends one competition entry with its category and whether it was awarded.
     */
    private static void compete(DynamicObject record, String category, boolean award) {
        DynamicObject row = record.getDynamicObjectCollection("competeentity").addNew();
        row.set("competecategory", category);
        row.set("competeaward", award);
    }

    @Test
    void totalsFollowTheEntriesAndRecordsFollowTheirFillTask() {
        MemoryStore.clear();
        save("haos_adminorghrf7", "id", 9001L, "number", "U1");
        save("hbss_unitmapadminorg", "adminorg", 9001L, "supervisoryunit", 8001L);
        // The task's unit is 9001, which maps to supervisory unit 8001, and the flag
        // ismodifyafterfill starts false.
        long taskId = save("soehrr_filltask", "exeunit", ref("haos_adminorghrf7", 9001L), "fastfillstatus", "D",
                "ismodifyafterfill", false).getLong("id");
        DynamicObject record = new DynamicObject(GZ);
        record.set("filltask", taskId);
        record.set("employee", 31L);
        record.set("fillunit", 0L);
        record.set("reportclassify", 0L);
        record.set("sourcetype", "1");
        record.set("supervisoryunit", 0L);
        record.set("belongdate", new java.util.Date(0L));
        record.set("reportstatus", "E");
        train(record, 3, "1", "0", false);
        train(record, 5, "1", "3", true);
        train(record, 2, "2", "1", false);
        compete(record, "0", true);
        compete(record, "0", false);
        compete(record, "4", true);
        record.set("belongdatetime", "2024-03");

        // Training: 3+5+2 = 10 days, abroad true from the second entry, and counts 2,1,1,1,1.
        // Competition: the two category "0" entries give 2, one of them awarded gives 1, and the
        // awarded category "4" entry gives 1 and 1.
        GZReportComputeService.compute(record);
        assertEquals("true|true|10|2|1|1|1|1", read(record, TRAIN));
        assertEquals("true|true|2|1|1|1", read(record, COMP));

        HRBaseServiceHelper helper = new HRBaseServiceHelper(GZ);
        helper.saveOne(record);
        long id = record.getLong("id");
        // Entry ids exist only after the save, so they are read here.
        long abroad = record.getDynamicObjectCollection("trainentity").get(1).getLong("id");
        long awardedGj = record.getDynamicObjectCollection("competeentity").get(0).getLong("id");
        GzReportService service = new GzReportService();

        // Each deletion returns true and recomputes the stored totals: removing the 5-day abroad
        // entry gives 10-5 = 5 days, abroad false, and one less in the first and last counts;
        // removing the awarded "0" entry leaves 1 and 0.
        assertTrue(service.deleteTrainEntityById(Collections.singletonList(abroad)));
        assertTrue(service.deleteCompeteEntityById(Collections.singletonList(awardedGj)));
        DynamicObject stored = helper.loadSingle(id);
        assertEquals("true|false|5|1|1|1|1|0", read(stored, TRAIN));
        assertEquals("true|true|1|0|1|1", read(stored, COMP));
        // an entry id that no record holds, or none at all: nothing to delete
        assertFalse(service.deleteTrainEntityById(Collections.singletonList(abroad)));
        assertFalse(service.deleteCompeteEntityById(Collections.emptyList()));

        // Reassigns the task's records: unit 9001 from the task, classify 5001, source "0",
        // supervisory unit 8001, status "A", and belong date 2024-03-01 from "2024-03".
        service.update(taskId, 5001L, GZ);
        stored = helper.loadSingle(id);
        assertEquals(9001L, stored.getLong("fillunit"));
        assertEquals("5001|0|8001|A", stored.getLong("reportclassify") + "|" + stored.getString("sourcetype") + "|"
                + stored.getLong("supervisoryunit") + "|" + stored.getString("reportstatus"));
        assertEquals(String.valueOf(kd.sihc.soehrr.business.task.DetailSeed.date(2024, 3, 1)), String.valueOf(stored.getDate("belongdate")));
        // Updating the records also sets ismodifyafterfill on the fill task.
        assertTrue(new HRBaseServiceHelper("soehrr_filltask").loadSingle(taskId).getBoolean("ismodifyafterfill"));

        // Only employee 31 has a record under the task, so 31 and 32 together find one.
        assertEquals(1, service.queryByFillTaskId(taskId, Arrays.asList(31L, 32L)).length);
        assertEquals(0, service.queryByFillTaskId(taskId, Collections.singletonList(32L)).length);
        // deleting through a layout of the list
        save("bos_formmeta", "number", "soehrr_gzreport_layout", "entityid", GZ);
        service.delete(new Object[]{id}, "soehrr_gzreport_layout");
        assertNull(helper.loadSingle(id));
    }
}
