/* An admin division maps to the code of its top province, or to the code of its country or region. */
package kd.sihc.soehrr.business.domain.quickfill;

import static kd.sihc.soehrr.business.Seed.ref;
import static kd.sihc.soehrr.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.store.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ReportFunctionHelperTest {
    private final HRBaseServiceHelper divisions = new HRBaseServiceHelper("bd_admindivision");

    @BeforeEach
    void clear() {
        MemoryStore.clear();
    }

    /**
     * Saves a division with its name, country and parent, and returns its primary key as a string.
     */
    private static String division(String name, long countryId, DynamicObject parent) {
        return String.valueOf(save("bd_admindivision", "name", new LocaleString(name), "country", ref("bd_country", countryId),
                "parent", parent).getPkValue());
    }

    @Test
    void aDivisionMapsToItsProvinceCodeOrItsRegion() {
        // Builds a chain province → city → district, all in country 1000001.
        String province = division("广东", 1000001L, null);
        String city = division("深圳市", 1000001L, divisions.loadSingle(province));
        String district = division("南山区", 1000001L, divisions.loadSingle(city));

        // The district walks up its parents to the province, so it returns the same "18" as the
        // province itself.
        assertEquals("18", ReportFunctionHelper.getTopLevelDivisions(district));
        assertEquals("18", ReportFunctionHelper.getTopLevelDivisions(province));
        // Divisions with no parent in countries 1000003 and 1000099 map to their country's codes,
        // "31" and "32".
        assertEquals("31", ReportFunctionHelper.getTopLevelDivisions(division("香港", 1000003L, null)));
        assertEquals("32", ReportFunctionHelper.getTopLevelDivisions(division("东京", 1000099L, null)));
    }
}
