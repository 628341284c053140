/*
 * In the template designer the range selected after drawing a last-period fetch area becomes
 * its target, and clicking a fetch area outlines that target (BeforeSelectHighlightListener started
 * by doNotify, and the "LAST_GETNUM_GETJSON" callback it asks the client for).
 */
package kd.sihc.soehrr.business.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sihc.soehrr.business.domain.rpttpl.TplSettingSeed;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.spread.notify.NotifyEvent;

class BeforeSelectHighlightListenerTest {

    /** The designer fires the listener on a selection, with the sheet cache of this request. */
    private static void select(TplSettingSeed s, String area) {
        s.param.setSheetManager(s.cached());
        s.param.setSelector(new SpreadSelector(area));
        new BeforeSelectHighlightListener(s.view, "spreadap").doNotify(new NotifyEvent(s.param.getSheetManager(), s.param.getSelector()));
    }

    private static TplSettingSeed drawLastPeriodArea() {
        TplSettingSeed s = TplSettingSeed.seed().withFillArea().open("8:1:1:3");
        draw(s);
        return s;
    }

    /** The user marks row 8, columns 1-3 as a last-period fetch area. */
    private static void draw(TplSettingSeed s) {
        s.param.setSheetManager(s.cached());
        s.param.setSelector(new SpreadSelector("8:1:1:3"));
        s.callBack(CallBackEnum.LAST_PERIOD_NUM_AREA.getM(), null);
    }

    /** The last-period area drawn last, as the sheet cache holds it. */
    private static AreaSettingDto lastPeriodArea(TplSettingSeed s) {
        AreaSettingDto last = null;
        for (Object area : s.cached().getInvoker().getAllEnableByEntityId("soehrr_rpttplarea")) {
            if (((AreaSettingDto) area).getAreaSetting() == AreaSettingEnum.LAST_GET_NUM) {
                last = (AreaSettingDto) area;
            }
        }
        return last;
    }

    @Test
    void linksTheTargetAndOutlinesItOnClick() {
        TplSettingSeed s = drawLastPeriodArea();
        select(s, "12:1:1:3");
        assertEquals("12:1:1:3", lastPeriodArea(s).getOtherAreaPoint());
        assertNull(s.cached().getRelationDto());
        List<?> setArea = (List<?>) s.calls("setArea").get(1).getArgs().get(0);
        assertEquals("[{r=8, c=1, rc=1, cc=3}]", ((Map<?, ?>) setArea.get(0)).get("ranges").toString());
        assertEquals(6, ((Map<?, ?>) setArea.get(0)).get("type"));

        // A click in the fetch area asks for the workbook, which comes back to LAST_GETNUM_GETJSON.
        select(s, "8:2:1:1");
        assertEquals(CallBackEnum.LAST_GETNUM_GETJSON.getM(), ((Map<?, ?>) s.calls("getSpreadJson").get(0).getArgs().get(0)).get("callback"));
        s.callBack(CallBackEnum.LAST_GETNUM_GETJSON.getM(), GzipTools.compressJson(TplSettingSeed.WORKBOOK));
        Map<?, ?> outline = (Map<?, ?>) s.calls("setBorderHlStyle").get(0).getArgs().get(0);
        assertEquals("#0070C0", outline.get("color"));
        assertEquals("[[{r=12, c=1}, {r=12, c=2}, {r=12, c=3}]]", outline.get("cells").toString());
        assertEquals(3, s.cached().getHighlightArea().get(0).size());

        // A click elsewhere gives the outlined cells their own borders back.
        select(s, "15:5:1:1");
        Map<?, ?> restore = (Map<?, ?>) s.calls("setBorderHlStyle").get(1).getArgs().get(0);
        assertEquals(Boolean.TRUE, restore.get("restore"));
        assertTrue(restore.get("cells").toString().contains("#FF0000"), restore.toString());
        assertTrue(s.cached().getHighlightArea().isEmpty());
    }

    @Test
    void aTargetOfSeveralRowsAndColumnsOrOverlappingTheSourceIsRefused() {
        TplSettingSeed s = drawLastPeriodArea();
        select(s, "12:1:2:2");
        assertEquals(2, s.view.getTips().size());
        assertNull(s.cached().getRelationDto());

        draw(s);
        select(s, "8:3:3:1");
        assertEquals(1, s.view.getErrors().size());
        assertNull(s.cached().getRelationDto());
        assertNull(lastPeriodArea(s).getOtherAreaPoint());
        assertEquals(2, s.calls("setArea").size());
    }
}
