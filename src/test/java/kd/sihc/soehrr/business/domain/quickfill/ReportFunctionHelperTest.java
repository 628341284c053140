package kd.sihc.soehrr.business.domain.quickfill;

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

    private DynamicObject country(long id) {
        DynamicObject country = new HRBaseServiceHelper("bd_country").generateEmptyDynamicObject();
        country.set("id", id);
        return country;
    }

    private String division(String name, long countryId, DynamicObject parent) {
        DynamicObject division = divisions.generateEmptyDynamicObject();
        division.set("name", new LocaleString(name));
        division.set("country", country(countryId));
        division.set("parent", parent);
        divisions.saveOne(division);
        return String.valueOf(division.getPkValue());
    }

    @Test
    void aDivisionMapsToItsProvinceCodeOrItsRegion() {
        String province = division("广东", 1000001L, null);
        String city = division("深圳市", 1000001L, divisions.loadSingle(province));
        String district = division("南山区", 1000001L, divisions.loadSingle(city));

        assertEquals("18", ReportFunctionHelper.getTopLevelDivisions(district));
        assertEquals("18", ReportFunctionHelper.getTopLevelDivisions(province));
        assertEquals("31", ReportFunctionHelper.getTopLevelDivisions(division("香港", 1000003L, null)));
        assertEquals("32", ReportFunctionHelper.getTopLevelDivisions(division("东京", 1000099L, null)));
    }
}
