package kd.sihc.soehrr.business.domain.sysstrategy;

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

class DataStrategyServiceTest {
    private final HRBaseServiceHelper rapidAccess = new HRBaseServiceHelper("soehrr_rapidaccess");
    private long fillTaskId;

    @BeforeEach
    void seed() {
        MemoryStore.clear();
        fillTaskId = (Long) new HRBaseServiceHelper("soehrr_filltask").saveOne(new HRBaseServiceHelper("soehrr_filltask").generateEmptyDynamicObject());
        DataStrategyService.ins().invalidateEditOnlyCache(fillTaskId);
        report("RPT01", "Salaries", 501L, true);
        report("RPT02", "Headcount", 502L, false);
    }

    private void report(String number, String name, long repEntryId, boolean editOnly) {
        HRBaseServiceHelper templates = new HRBaseServiceHelper("soehrr_rpttpl");
        DynamicObject template = templates.generateEmptyDynamicObject();
        template.set("number", number);
        template.set("name", new LocaleString(name));
        templates.saveOne(template);
        HRBaseServiceHelper reports = new HRBaseServiceHelper("soehrr_report");
        DynamicObject report = reports.generateEmptyDynamicObject();
        report.set("filltask", fillTaskId);
        report.set("rpttpl", template);
        report.set("repentryid", repEntryId);
        reports.saveOne(report);
        DynamicObject access = rapidAccess.generateEmptyDynamicObject();
        access.set("repentryid", repEntryId);
        access.set("editonlyindetails", editOnly);
        rapidAccess.saveOne(access);
    }

    @Test
    void editOnlyInDetailsFollowsTheTemplatesQuickFillSettingThroughTheCache() {
        DataStrategyService service = DataStrategyService.ins();
        assertTrue(service.isEditOnlyInDetails(fillTaskId, "RPT01"));
        assertFalse(service.isEditOnlyInDetails(fillTaskId, "RPT02"));
        assertFalse(service.isEditOnlyInDetails(fillTaskId, "RPT99"));
        assertEquals(Collections.singletonMap("RPT01", "Salaries"),
                service.getEditOnlyInDetailsRptNames(fillTaskId, new HashSet<>(Arrays.asList("RPT01", "RPT02"))));

        DynamicObject second = rapidAccess.loadDynamicObject(new kd.bos.orm.query.QFilter("repentryid", "=", 502L));
        second.set("editonlyindetails", true);
        rapidAccess.saveOne(second);
        assertFalse(service.isEditOnlyInDetails(fillTaskId, "RPT02"));
        service.invalidateEditOnlyCache(fillTaskId);
        assertTrue(service.isEditOnlyInDetails(fillTaskId, "RPT02"));
        assertEquals(Collections.emptyMap(), service.getEditOnlyInDetailsRptNames(fillTaskId, Collections.emptySet()));
    }
}
