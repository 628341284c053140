/* The module parameters read at the HR root org, their defaults, and malformed or incomplete ones. */
package kd.sihc.soehrr.business.external;

import static kd.sihc.soehrr.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.store.MemoryStore;

class SystemParamExternalServiceTest {
    private final SystemParamExternalService service = new SystemParamExternalService();
    private long rootOrgId;

    @BeforeEach
    void seedRootOrg() {
        MemoryStore.clear();
        // A root org and a non-root org are both saved, and parameters are read only at the root.
        rootOrgId = save("haos_adminorghrf7", "isroot", Boolean.TRUE).getLong("id");
        save("haos_adminorghrf7", "isroot", Boolean.FALSE);
    }

    private static void param(long orgId, String key, Object value) {
        save("stub_appparam", "app", "soehrr", "org", orgId, "param", key, "value", value);
    }

    @Test
    void parametersAtTheHrRootOrgOverrideTheDefaults() {
        param(rootOrgId, "loadnum", "321");
        // This row sits under an org id other than the root's, so it is ignored and allowmaxrow
        // keeps its default of 1000.
        param(rootOrgId + 1, "allowmaxrow", "7");
        // The string "TRUE" is read as true.
        param(rootOrgId, "allowreversecheck", "TRUE");
        param(rootOrgId, "sreporttoolbar", Boolean.TRUE);
        param(rootOrgId, "datavali", Boolean.TRUE);
        param(rootOrgId, "extpluginpath", "a.b.Check");

        // Numeric parameters are stored as strings and parsed here, so "321" becomes 321.
        // filemaxnum was not set, so it falls back to 5000.
        assertEquals(321, service.getLoadnum());
        assertEquals(5000, service.getFilemaxnum());
        assertEquals(1000, service.getAllowMaxRow());
        assertTrue(service.getAllowReverseCheck());
        // The toolbar shows only when both the stored parameter and the argument are true.
        assertTrue(service.isDislayToolbar(true));
        assertFalse(service.isDislayToolbar(false));
        assertEquals(Pair.of(true, "a.b.Check"), service.getDatavaliParm());
    }

    @Test
    void incompleteOrMalformedParameters() {
        param(rootOrgId, "datavali", Boolean.TRUE);
        param(rootOrgId, "filemaxnum", "many");
        // A data-validation flag with no extpluginpath is reported as (false, ""), not as enabled
        // with an empty path.
        assertEquals(Pair.of(false, ""), service.getDatavaliParm());
        assertFalse(service.getAllowReverseCheck());
        // A non-numeric filemaxnum throws NumberFormatException rather than falling back to its
        // default.
        assertThrows(NumberFormatException.class, service::getFilemaxnum);
    }
}
