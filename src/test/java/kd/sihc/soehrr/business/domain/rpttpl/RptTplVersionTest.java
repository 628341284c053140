/*
 * Publishing a new template version carries the template's mappings onto the new
 * editing version (RptTplService.updRelationData with mark "1"), and the mappings of deleted
 * templates are deleted (setCacheDtosDeleteByIds + deleteRptTplDtos).
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;

/**
 * Each test seeds T01 with a fill area and one quick-fill setting. The store is then read back
 * with unfiltered loads to count the area and mapping rows per version entry.
 */
class RptTplVersionTest {

    private static DynamicObject[] rows(String entity) {
        // No filters, so every stored row of the entity is loaded.
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[0]);
    }

    /** T01 with a fill area (rows 2-6, columns 1-4) and a quick-fill setting reaching beyond it. */
    private static TplSettingSeed seedWithMappings() {
        TplSettingSeed s = TplSettingSeed.seed().withFillArea();
        DynamicObject rapid = s.config("soehrr_rapidaccess", "datasource", "hrpi_employee", "datastrategy", 7L);
        // Columns 2 and 7: only 2 lies inside the fill area.
        rapid.getDynamicObjectCollection("colentryentity").addNew().set("col", 2);
        rapid.getDynamicObjectCollection("colentryentity").addNew().set("col", 7);
        // Rows 3 and 10: only 3 lies inside the fill area.
        rapid.getDynamicObjectCollection("rowentryentity").addNew().set("row", 3);
        rapid.getDynamicObjectCollection("rowentryentity").addNew().set("row", 10);
        TplSettingSeed.save(rapid);
        return s;
    }

    @Test
    void publishesAVersionAndCarriesTheMappingsPrunedToTheFillArea() {
        TplSettingSeed s = seedWithMappings().open("0:0:1:1");

        // Mark "1" publishes. The current entry becomes the new version and a fresh editing entry
        // is added.
        RptTplService.getInstance().updRelationData(s.param, s.tpl, "1");

        DynamicObjectCollection entries = rows("soehrr_rpttpl")[0].getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        assertTrue(entries.get(0).getBoolean("isnewversion") && !entries.get(0).getBoolean("isnowedit"));
        assertTrue(entries.get(1).getBoolean("isnowedit") && !entries.get(1).getBoolean("isnewversion"));
        // The editing version starts from the published version's JSON.
        assertEquals(entries.get(0).getString("json_tag"), entries.get(1).getString("json_tag"));
        long editing = entries.get(1).getLong("id");
        List<Long> areaEntries = Arrays.stream(rows("soehrr_rpttplarea")).map(a -> a.getLong("repentryid")).sorted().collect(Collectors.toList());
        // The area is copied, so there is one row for the published entry and one for the editing
        // entry.
        assertEquals(Arrays.asList(s.entryId, editing), areaEntries);
        DynamicObject[] rapids = rows("soehrr_rapidaccess");
        assertEquals(2, rapids.length);
        for (DynamicObject rapid : rapids) {
            // The original is pruned as well as the copy: column 7 and row 10 are dropped, leaving
            // [2]/[3] on both.
            assertEquals("[2]/[3]", new RapidAccessDto(rapid).getColIndexs().stream().map(c -> c.getCol()).collect(Collectors.toList())
                    + "/" + new RapidAccessDto(rapid).getRowDims().stream().map(r -> r.getRow()).collect(Collectors.toList()));
        }
        // The page's sheet cache now holds the editing version's mappings.
        List<ReportCacheDto> cached = s.cached().getInvoker().getCacheDtoList();
        assertEquals(2, cached.size());
        // Both cached mappings belong to the editing entry and are marked QUERY, as loaded rather
        // than pending.
        assertTrue(cached.stream().allMatch(dto -> dto.getRepEntryId() == editing && dto.getOperate() == OperateEnum.QUERY));
    }

    @Test
    void storedMappingsOfTheNewVersionAreCopiedToTheEditingVersion() {
        seedWithMappings();
        DynamicObject stored = rows("soehrr_rpttpl")[0];
        DynamicObjectCollection entries = stored.getDynamicObjectCollection("entryentity");
        // The stored template is set up by hand as if it had just been published: entry 0 becomes
        // the new version and a new editing entry is added.
        entries.get(0).set("isnowedit", Boolean.FALSE);
        entries.get(0).set("isnewversion", Boolean.TRUE);
        entries.addNew().set("isnowedit", Boolean.TRUE);
        TplSettingSeed.save(stored);

        RptTplService.getInstance().copyNewToEditVersion(new DynamicObject[]{stored});

        long editing = entries.get(1).getLong("id");
        assertEquals(1, Arrays.stream(rows("soehrr_rpttplarea")).filter(a -> a.getLong("repentryid") == editing).count());
        assertEquals(1, Arrays.stream(rows("soehrr_rapidaccess")).filter(a -> a.getLong("repentryid") == editing).count());
        // Two areas and two quick-fill rows, so the copies are added and the originals kept.
        assertEquals(4, rows("soehrr_rpttplarea").length + rows("soehrr_rapidaccess").length);
    }

    @Test
    void aTemplateWithoutEditingVersionIsNotPublished() {
        TplSettingSeed s = seedWithMappings().open("0:0:1:1");
        DynamicObject stored = rows("soehrr_rpttpl")[0];
        // The only entry is no longer the editing version.
        stored.getDynamicObjectCollection("entryentity").get(0).set("isnowedit", Boolean.FALSE);
        TplSettingSeed.save(stored);

        // Publishing throws, and the assertions after it show nothing was added or changed.
        assertThrows(KDBizException.class, () -> RptTplService.getInstance().updRelationData(s.param, s.tpl, "1"));
        assertEquals(1, rows("soehrr_rpttpl")[0].getDynamicObjectCollection("entryentity").size());
        assertEquals(1, rows("soehrr_rapidaccess").length);
    }

    @Test
    void deletesTheMappingsOfDeletedTemplatesOnly() {
        TplSettingSeed s = seedWithMappings();
        DynamicObject other = TplSettingSeed.save("soehrr_rpttpl", "number", "T02", "name", "Pay");
        // An area of another template, which the delete must leave untouched.
        TplSettingSeed.save("soehrr_rpttplarea", "reportconfid", other, "repentryid", 5L, "areatype", "1", "areapoint", "0:0:2:2");

        // An id with no template gives no delete DTOs.
        assertTrue(RptTplService.getInstance().setCacheDtosDeleteByIds(new Object[]{123L}).isEmpty());
        List<ReportCacheDto> deletes = RptTplService.getInstance().setCacheDtosDeleteByIds(new Object[]{s.tpl.getPkValue()});
        // Two DTOs: T01's area and its quick-fill setting.
        assertEquals(2, deletes.size());
        assertTrue(deletes.stream().allMatch(dto -> dto.getOperate() == OperateEnum.DELETE));
        RptTplService.getInstance().deleteRptTplDtos(deletes);

        assertEquals(0, rows("soehrr_rapidaccess").length);
        DynamicObject[] areas = rows("soehrr_rpttplarea");
        assertEquals(1, areas.length);
        // The one area left belongs to T02.
        assertEquals(other.getLong("id"), areas[0].getLong("reportconfid"));
    }
}
