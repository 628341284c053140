/*
 * Loading the template's configuration cache when the designer opens (RepCacheService
 * .initReportConfCache, customInitReportConfCache), as a template and as a copy.
 */
package kd.sihc.soehrr.business.domain.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.base.BaseShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sihc.soehrr.business.domain.rpttpl.TplSeed;

/**
 * Tests how RepCacheService loads a template's area, variable and verification-rule records into
 * the cache of the SheetManager bound to the designer view. seedAndOpen adds one variable, one
 * rule and a foreign-entry area on top of TplSeed.seed, then opens the designer as the template or
 * as a copy. Records of the edited entry load as QUERY with their ids, while a copy loads them as
 * ADD with zero ids. customInitReportConfCache is also checked on an unsaved template and as a
 * refill after clearing the cache.
 */
class RepCacheServiceTest {

    /**
     * isCopy null opens the template itself; TRUE opens it as a copy.
     */
    private static TplSeed seedAndOpen(Boolean isCopy) {
        TplSeed s = TplSeed.seed();
        DynamicObject var = TplSeed.save("soehrr_rptclassifyvar", "name", "dept", "reportclassify", s.classify);
        // Variable bound at cell 0:2 of the edited entry.
        TplSeed.save("soehrr_rpttplvar", "reportconfid", s.tpl, "repentryid", s.entryId, "point", "0:2", "reportvar", var);
        TplSeed.save("soehrr_rpttplverrule", "reportconfid", s.tpl, "repentryid", s.entryId,
                "expression", "T01!1:0+T01!1:1=T01!2:0", "comparator", "=", "checklevel", "0", "point", "2:0");
        // Entry 999 is not s.entryId, so this area must stay out of the cache; the one area that
        // does load comes from TplSeed.seed.
        TplSeed.save("soehrr_rpttplarea", "reportconfid", s.tpl, "repentryid", 999L, "areatype", "5", "areapoint", "2:0:1:1");
        return s.open(isCopy);
    }

    private static List<ReportCacheDto> cached(TplSeed s) {
        // The cache lives on the sheet's invoker, so it is read back through the SheetManager
        // bound to the view.
        return SheetManager.getSheetFromView(s.view).getInvoker().getCacheDtoList();
    }

    private static List<String> entities(List<ReportCacheDto> dtos) {
        // Sorted so that load order does not matter; duplicates are kept, which is how the refill
        // test counts two areas.
        return dtos.stream().map(ReportCacheDto::getEntityId).sorted().collect(Collectors.toList());
    }

    @Test
    void loadsTheEditingVersionsConfigurationIntoTheSheetCache() {
        TplSeed s = seedAndOpen(null);
        List<ReportCacheDto> dtos = cached(s);
        // The area of another version (entry 999) is not loaded.
        assertEquals(Arrays.asList("soehrr_rpttplarea", "soehrr_rpttplvar", "soehrr_rpttplverrule"), entities(dtos));
        // Loaded as queries of existing records, each with a real id.
        assertTrue(dtos.stream().allMatch(dto -> dto.getOperate() == OperateEnum.QUERY && dto.getId() != 0L));
        // Colour of the fill-area setting, held by the same SheetManager.
        assertEquals("#E2F0D9", SheetManager.getSheetFromView(s.view).areaConf(AreaSettingEnum.FILL).getBakColor());
    }

    @Test
    void copyLoadsTheSourceConfigurationAsNewRecords() {
        TplSeed s = seedAndOpen(Boolean.TRUE);
        List<ReportCacheDto> dtos = cached(s);
        assertEquals(3, dtos.size());
        assertEquals("Staff-复制", s.view.getModel().getValue("name"));
        // A copy gets the name suffix "-复制" and all three records as ADD with id 0 and reportId 0,
        // so none of them points at the source's records.
        assertTrue(dtos.stream().allMatch(dto -> dto.getOperate() == OperateEnum.ADD && dto.getId() == 0L && dto.getReportId() == 0L));
    }

    @Test
    void unsavedTemplateStartsWithAnEmptyCache() {
        TplSeed.seed();
        DynamicObject fresh = new DynamicObject("soehrr_rpttpl");
        // Touching the collection creates an empty entry list on the unsaved template.
        fresh.getDynamicObjectCollection("entryentity");
        BaseView view = new BaseView(new BaseShowParameter(), new AbstractFormDataModel(fresh));
        // Binds a SheetManager for sheet T09 to the bare view, because customInitReportConfCache
        // works through the view's sheet.
        new SheetManager("T09", null, false).setSheetCache(view);
        RepCacheService.ins().customInitReportConfCache(TplSeed.spread(view, SheetManager.getSheetFromView(view)));
        assertTrue(SheetManager.getSheetFromView(view).getInvoker().getCacheDtoList().isEmpty());
    }

    @Test
    void customInitRefillsTheCacheFromTheStore() {
        TplSeed s = seedAndOpen(null);
        SheetManager sheet = SheetManager.getSheetFromView(s.view);
        // Empties the cache first, so the refill starts from nothing.
        sheet.getInvoker().clearCache();
        // A second area on the edited entry, at row 3, columns 0 and 1.
        TplSeed.area(s, "5", "3:0:1:2");
        s.param.setSheetManager(sheet);
        RepCacheService.ins().customInitReportConfCache(s.param);
        // The refill reads the store again, so both areas of the entry appear alongside the
        // variable and the rule.
        assertEquals(Arrays.asList("soehrr_rpttplarea", "soehrr_rpttplarea", "soehrr_rpttplvar", "soehrr_rpttplverrule"), entities(cached(s)));
    }
}
