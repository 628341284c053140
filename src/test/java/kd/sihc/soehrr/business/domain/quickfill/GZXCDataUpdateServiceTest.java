/*
 * The report status passed on to the quick-fill detail records of fill tasks (in batches, by loaded
 * tasks, by collect tasks), and the report statuses of tasks and collect tasks.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import static kd.sihc.soehrr.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.thread.SIHCThreadExecutor;
import kd.sihc.soehrr.business.domain.report.ReportService;

class GZXCDataUpdateServiceTest {
    /**
     * Reads back the detail records and loads fill tasks for the assertions.
     */
    private final HRBaseServiceHelper details = new HRBaseServiceHelper("soehrr_gzxcdetail");
    private final HRBaseServiceHelper fillTasks = new HRBaseServiceHelper("soehrr_filltask");

    @BeforeEach
    void clear() {
        MemoryStore.clear();
    }

    /**
     * Links fill task id to a report through template 900+id and entry 800+id, whose strategy
     * points at soehrr_gzxcdetail; the offsets keep each task's keys distinct. Also seeds three
     * detail records with status "B".
     */
    private long fillTask(long collectTaskId, boolean fastFill, String taskStatus, String reportStatus) {
        long id = save("soehrr_filltask", "solution", collectTaskId, "isfastautofill", fastFill, "taskstatus", taskStatus).getLong("id");
        DynamicObject strategy = save("soehrr_datastrategy", "personbizobj", "soehrr_gzxcdetail");
        save("soehrr_rapidaccess", "reportconfid", 900L + id, "repentryid", 800L + id, "datastrategy", strategy);
        save("soehrr_report", "filltask", id, "collecttask", collectTaskId, "rpttpl", 900L + id, "repentryid", 800L + id,
                "reportstatus", reportStatus);
        for (int i = 0; i < 3; i++) {
            save("soehrr_gzxcdetail", "filltask", id, "reportstatus", "B");
        }
        return id;
    }

    /**
     * Joins the statuses of one task's detail records, e.g. "BBB" before any sync.
     */
    private String statuses(long fillTaskId) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject detail : details.query("reportstatus", new QFilter[]{new QFilter("filltask", "=", fillTaskId)})) {
            sb.append(detail.getString("reportstatus"));
        }
        return sb.toString();
    }

    @Test
    void aQuickFilledTasksDetailRecordsTakeTheStatusInBatches() throws Exception {
        long fast = fillTask(1L, true, "A", "A");
        long plain = fillTask(1L, false, "A", "A");

        // The service built with 2 still brings all three records of the quick-filled task to "A".
        new GZXCDataUpdateService(2).syncReportStatus(fast, "A");
        new GZXCDataUpdateService().syncReportStatus(plain, "A");
        // Id 0 matches no fill task, so this call changes nothing.
        new GZXCDataUpdateService().syncReportStatus(0L, "A");
        // The syncs run on SIHCThreadExecutor, so the test waits for them before reading.
        SIHCThreadExecutor.awaitAll(10);

        assertEquals("AAA", statuses(fast));
        // The task that is not quick-filled keeps "BBB" after syncReportStatus.
        assertEquals("BBB", statuses(plain));
    }

    @Test
    void everyReportOfATemplateBringsItsDetailRecords() throws Exception {
        long id = fillTask(1L, true, "A", "A");
        // a second report of the same template under another entry id, whose strategy fills another list
        DynamicObject strategy = save("soehrr_datastrategy", "personbizobj", "soehrr_gzxcother");
        save("soehrr_rapidaccess", "reportconfid", 900L + id, "repentryid", 700L + id, "datastrategy", strategy);
        save("soehrr_report", "filltask", id, "rpttpl", 900L + id, "repentryid", 700L + id, "reportstatus", "A");
        save("soehrr_gzxcother", "filltask", id, "reportstatus", "B");

        new GZXCDataUpdateService().syncReportStatus(id, "C");
        SIHCThreadExecutor.awaitAll(10);

        // Both lists take "C": the three soehrr_gzxcdetail records and the one soehrr_gzxcother
        // record.
        assertEquals("CCC", statuses(id));
        assertEquals("C", new HRBaseServiceHelper("soehrr_gzxcother").queryOne("reportstatus",
                new QFilter[]{new QFilter("filltask", "=", id)}).getString("reportstatus"));
    }

    @Test
    void reportStatusesOfTasksAndCollectTasks() {
        // Reports start at "A" and "B" under collect task 1, and at "D" under collect task 2.
        long first = fillTask(1L, true, "A", "A");
        long second = fillTask(1L, true, "A", "B");
        long other = fillTask(2L, true, "A", "D");
        ReportService reports = ReportService.ins();

        // After the first report is set to "E", finishing collect tasks 1 and 2 leaves it at "C";
        // the "B" report moves to "D" and the "D" one stays.
        reports.updateFillTaskReportStatus(first, "E");
        reports.updateReportStatusToFinish(Arrays.asList(1L, 2L));
        assertEquals("C", reports.queryOne("reportstatus", new QFilter[]{new QFilter("filltask", "=", first)}).getString("reportstatus"));
        assertEquals("D", reports.queryOne("reportstatus", new QFilter[]{new QFilter("filltask", "=", second)}).getString("reportstatus"));
        assertEquals("D", reports.queryOne("reportstatus", new QFilter[]{new QFilter("filltask", "=", other)}).getString("reportstatus"));
        // Stopping collect task 2 turns its "D" report into "C".
        reports.updateReportStatusToStop(Collections.singletonList(2L));
        assertEquals("C", reports.queryOne("reportstatus", new QFilter[]{new QFilter("filltask", "=", other)}).getString("reportstatus"));
    }

    @Test
    void loadedTasksAndTheTasksOfCollectTasksPassTheStatusOn() throws Exception {
        // Covers a non-quick-filled task, quick-filled tasks with statuses "A" and "B" under
        // collect task 2, and a task under collect task 3.
        long plain = fillTask(1L, false, "A", "A");
        long running = fillTask(2L, true, "A", "A");
        long submitted = fillTask(2L, true, "B", "A");
        long other = fillTask(3L, true, "A", "A");
        GZXCDataUpdateService service = new GZXCDataUpdateService();

        // loaded tasks are synced whether quick-filled or not
        service.syncReportStatusByFilltasks(fillTasks.query("id,solution", new QFilter[]{new QFilter("id", "=", plain)}), "C");
        // Collect task ids are passed as strings; the empty list that follows changes nothing.
        service.syncReportStatusByCollectTask(Collections.singletonList("2"), "F");
        service.syncReportStatusByCollectTask(Collections.emptyList(), "F");
        SIHCThreadExecutor.awaitAll(10);

        assertEquals("CCC", statuses(plain));
        // "F" reaches a task not yet submitted as "D"
        assertEquals("DDD", statuses(running));
        assertEquals("FFF", statuses(submitted));
        // Collect task 3 was never synced, so its records keep "B".
        assertEquals("BBB", statuses(other));
    }
}
