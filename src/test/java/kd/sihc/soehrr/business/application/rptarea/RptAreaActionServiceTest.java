/*
 * The area action services that decide whether a newly drawn template area is allowed
 * (RepCacheService.drawDataAreaCheck underneath), on a designer page with a fill area rows 1-5.
 */
package kd.sihc.soehrr.business.application.rptarea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sihc.soehrr.business.domain.rpttpl.TplSeed;

/**
 * Exercises checkArea of the lock, previous-value, total-summary and fill area services on a
 * template that TplSeed opens in the designer. Selections are "row:column:row count:column count",
 * with commas between ranges. Each refused check returns false and adds one tip to the view, in
 * call order. Asking a service to check a setting other than its own throws KDException.
 */
class RptAreaActionServiceTest {

    @Test
    void dataAreasMustLieFreeInsideTheFillArea() {
        TplSeed s = TplSeed.seed();
        // An existing type-"5" area over row 2, columns 0 and 1. A lock area touching it, at 2:1,
        // is refused, while row 3 is free.
        TplSeed.area(s, "5", "2:0:1:2");
        s.open(null);
        LockAreaActionService lock = new LockAreaActionService();
        LastGetNumAreaActionService last = new LastGetNumAreaActionService();
        TotalSumAreaActionService total = new TotalSumAreaActionService();
        assertTrue(lock.checkArea(s.select("3:0:1:4"), AreaSettingEnum.LOCK));
        assertFalse(lock.checkArea(s.select("2:1:1:2"), AreaSettingEnum.LOCK));
        // Row 6 is outside the fill area.
        assertFalse(lock.checkArea(s.select("6:0:1:1"), AreaSettingEnum.LOCK));
        // Two ranges selected at once are refused, even though each lies inside the fill area.
        assertFalse(lock.checkArea(s.select("3:0:1:1,4:0:1:1"), AreaSettingEnum.LOCK));
        // Two rows by two columns is neither a single row nor a single column, so it is refused;
        // two rows by one column passes.
        assertFalse(last.checkArea(s.select("3:0:2:2"), AreaSettingEnum.LAST_GET_NUM));
        assertTrue(last.checkArea(s.select("3:0:2:1"), AreaSettingEnum.LYEAR_GET_NUM));
        // A total summary area must be on the first or last row of the fill area: row 3 is refused
        // and row 5, the last row, is accepted.
        assertFalse(total.checkArea(s.select("3:0:1:4"), AreaSettingEnum.TOTAL_SUMMARY));
        assertTrue(total.checkArea(s.select("5:0:1:4"), AreaSettingEnum.TOTAL_SUMMARY));
        // Five tips, one for each refusal above, in the order the checks ran.
        assertEquals(Arrays.asList("请在未设置过其他区域的“填报区”内设置“锁定区”。", "请选择“填报区”内的单元格设置“锁定区”。",
                "仅支持单区域操作，请勿多次选取。", "请选择单行或单列设为上期取数区。", "请将罗列汇总区设置在填报区内的首行或尾行。"), s.view.getTips());
        assertThrows(KDException.class, () -> total.checkArea(s.select("5:0:1:4"), AreaSettingEnum.LOCK));
        assertThrows(KDException.class, () -> last.checkArea(s.select("5:0:1:4"), AreaSettingEnum.LOCK));
    }

    @Test
    void fillAreaNeedsAnEmptyOldFillAreaAndMustHoldTheCalculationAreas() {
        TplSeed s = TplSeed.seed();
        // A type-"4" area at row 2, column 3. A new fill area must contain it: 0:0:4:4 covers rows
        // 0 to 3 and passes, while 0:0:2:4 covers only rows 0 and 1 and fails.
        TplSeed.area(s, "4", "2:3:1:1");
        s.open(null);
        FillAreaActionService fill = new FillAreaActionService();
        assertTrue(fill.checkArea(s.select("0:0:4:4"), AreaSettingEnum.FILL));
        assertFalse(fill.checkArea(s.select("0:0:2:4"), AreaSettingEnum.FILL));
        assertEquals("设置的填报区应包含所有计算区，请重新选择区域。", s.view.getTips().get(0));
        TplSeed.area(s, "5", "4:0:1:1");
        s.open(null);
        // Once a type-"5" area exists inside the current fill area, a new fill area is refused
        // even when the selection covers everything.
        assertFalse(fill.checkArea(s.select("0:0:8:8"), AreaSettingEnum.FILL));
        assertEquals("填报区已设置过其他区域，不允许再次设置，如需设置，请清除当前其他区域。", s.view.getTips().get(0));
    }

    @Test
    void withoutFillAreaTheTipNamesTheAreaOfTheCollectType() {
        TplSeed s = TplSeed.seed();
        // Collect type "1" combined with deleting all type-"1" areas leaves no fill area. The lock
        // tip then names the area of that collect type.
        s.tpl.set("collecttype", "1");
        TplSeed.save(s.tpl);
        new HRBaseServiceHelper("soehrr_rpttplarea").deleteByFilter(new QFilter[]{new QFilter("areatype", "=", "1")});
        s.open(null);
        assertFalse(new LockAreaActionService().checkArea(s.select("3:0:1:1"), AreaSettingEnum.LOCK));
        assertEquals("请选择“动态汇总区”内的单元格设置“锁定区”。", s.view.getTips().get(0));
    }
}
