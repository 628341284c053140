/* Whether a fill task's templates may be edited only in their details, read through a cache per task. */
package kd.sihc.soehrr.business.domain.sysstrategy;

import static kd.sihc.soehrr.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.store.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads go from a task through its soehrr_report rows, which give the template number and the
 * repentryid, to the soehrr_rapidaccess flag stored under that same repentryid.
 */
class DataStrategyServiceTest {
    private final HRBaseServiceHelper rapidAccess = new HRBaseServiceHelper("soehrr_rapidaccess");
    private long fillTaskId;

    @BeforeEach
    void seed() {
        MemoryStore.clear();
        fillTaskId = save("soehrr_filltask").getLong("id");
        // The service is a shared instance, so its cache outlives a single test. Dropping this
        // task's entry before seeding means the first read loads the rows saved below.
        DataStrategyService.ins().invalidateEditOnlyCache(fillTaskId);
        report("RPT01", "Salaries", 501L, true);
        report("RPT02", "Headcount", 502L, false);
    }

    /**
     * Each report links a template to this fill task and to a repentryid, and a rapidaccess row
     * stores the edit-only flag under that same repentryid.
     */
    private void report(String number, String name, long repEntryId, boolean editOnly) {
        DynamicObject template = save("soehrr_rpttpl", "number", number, "name", new LocaleString(name));
        save("soehrr_report", "filltask", fillTaskId, "rpttpl", template, "repentryid", repEntryId);
        save("soehrr_rapidaccess", "repentryid", repEntryId, "editonlyindetails", editOnly);
    }

    @Test
    void editOnlyInDetailsFollowsTheTemplatesQuickFillSettingThroughTheCache() {
        DataStrategyService service = DataStrategyService.ins();
        assertTrue(service.isEditOnlyInDetails(fillTaskId, "RPT01"));
        assertFalse(service.isEditOnlyInDetails(fillTaskId, "RPT02"));
        // A template number with no report in the task gives false rather than an error.
        assertFalse(service.isEditOnlyInDetails(fillTaskId, "RPT99"));
        // Of the requested numbers, only those flagged edit-only are returned, mapped to their
        // template names.
        assertEquals(Collections.singletonMap("RPT01", "Salaries"),
                service.getEditOnlyInDetailsRptNames(fillTaskId, new HashSet<>(Arrays.asList("RPT01", "RPT02"))));

        DynamicObject second = rapidAccess.loadDynamicObject(new kd.bos.orm.query.QFilter("repentryid", "=", 502L));
        second.set("editonlyindetails", true);
        rapidAccess.saveOne(second);
        // The store now says true, but the value cached for the task is still read until the entry
        // is invalidated.
        assertFalse(service.isEditOnlyInDetails(fillTaskId, "RPT02"));
        service.invalidateEditOnlyCache(fillTaskId);
        assertTrue(service.isEditOnlyInDetails(fillTaskId, "RPT02"));
        // An empty set of numbers gives an empty map.
        assertEquals(Collections.emptyMap(), service.getEditOnlyInDetailsRptNames(fillTaskId, Collections.emptySet()));
    }
}
