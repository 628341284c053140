package kd.sihc.soehrr.business.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class SystemParamExternalServiceTest {
    private final SystemParamExternalService service = new SystemParamExternalService();
    private long rootOrgId;

    @BeforeEach
    void seedRootOrg() {
        MemoryStore.clear();
        HRBaseServiceHelper orgs = new HRBaseServiceHelper("haos_adminorghrf7");
        DynamicObject root = orgs.generateEmptyDynamicObject();
        root.set("isroot", Boolean.TRUE);
        rootOrgId = (Long) orgs.saveOne(root);
        DynamicObject child = orgs.generateEmptyDynamicObject();
        child.set("isroot", Boolean.FALSE);
        orgs.saveOne(child);
    }

    private void param(long orgId, String key, Object value) {
        HRBaseServiceHelper params = new HRBaseServiceHelper("stub_appparam");
        DynamicObject param = params.generateEmptyDynamicObject();
        param.set("app", "soehrr");
        param.set("org", orgId);
        param.set("param", key);
        param.set("value", value);
        params.saveOne(param);
    }

    @Test
    void parametersAtTheHrRootOrgOverrideTheDefaults() {
        param(rootOrgId, "loadnum", "321");
        param(rootOrgId + 1, "allowmaxrow", "7");
        param(rootOrgId, "allowreversecheck", "TRUE");
        param(rootOrgId, "sreporttoolbar", Boolean.TRUE);
        param(rootOrgId, "datavali", Boolean.TRUE);
        param(rootOrgId, "extpluginpath", "a.b.Check");

        assertEquals(321, service.getLoadnum());
        assertEquals(5000, service.getFilemaxnum());
        assertEquals(1000, service.getAllowMaxRow());
        assertTrue(service.getAllowReverseCheck());
        assertTrue(service.isDislayToolbar(true));
        assertFalse(service.isDislayToolbar(false));
        assertEquals(Pair.of(true, "a.b.Check"), service.getDatavaliParm());
    }

    @Test
    void incompleteOrMalformedParameters() {
        param(rootOrgId, "datavali", Boolean.TRUE);
        param(rootOrgId, "filemaxnum", "many");
        assertEquals(Pair.of(false, ""), service.getDatavaliParm());
        assertFalse(service.getAllowReverseCheck());
        assertThrows(NumberFormatException.class, service::getFilemaxnum);
    }
}
