/*
 * The template designer finishes a pending formula with the range selected next
 * (AfterSetFormulaSelectListener started by doNotify, as the designer page fires it).
 */
package kd.sihc.soehrr.business.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.business.domain.rpttpl.TplSettingSeed;
import kd.sihc.soehrr.common.spread.notify.NotifyEvent;

/**
 * A pending formula reaches the listener as a serialized Cell in the view's "cell" custom
 * parameter.
 */
class AfterSetFormulaSelectListenerTest {

    private static void select(TplSettingSeed s, String area) {
        // Each call builds a fresh listener on the shared param and fires it with the page's sheet
        // manager and the new selection.
        new AfterSetFormulaSelectListener(s.param).doNotify(new NotifyEvent(s.param.getSheetManager(), new SpreadSelector(area)));
    }

    @Test
    void writesTheSelectedRangeIntoThePendingFormulaCell() {
        // In the seed's workbook, row 8, column 1 holds the value 7.
        TplSettingSeed s = TplSettingSeed.seed().open("8:1:1:1");
        Cell pending = new Cell(8, 1);
        // The empty parentheses are where the next selected range will be inserted.
        pending.setValue("SUM()");
        s.view.getFormShowParameter().setCustomParam("cell", GzipTools.toByteSerialized(pending));

        // The selection 2:1:3:1 means row 2, column 1, three rows tall. In A1 notation column 1 is
        // B, and zero-based rows 2-4 are rows 3-5, so the range becomes B3:B5.
        select(s, "2:1:3:1");

        assertEquals("SUM(B3:B5)", s.cached().getCell(8, 1).getFormula());
        // Setting the formula leaves the cell's stored value 7 untouched.
        assertEquals(7, s.cached().getCell(8, 1).getValue());
        Map<?, ?> sent = (Map<?, ?>) s.calls("setFormula").get(0).getArgs().get(0);
        assertEquals("[{r=8, c=1, f=SUM(B3:B5)}]", sent.get("cells").toString());
        // The custom parameter is removed once it has been used.
        assertNull(s.view.getCachedCustomParams().get("cell"));

        // The parameter is spent: the next selection is an ordinary one and changes nothing.
        select(s, "4:4:1:1");
        assertEquals(1, s.calls("setFormula").size());
        assertEquals("SUM(B3:B5)", s.cached().getCell(8, 1).getFormula());
    }

    @Test
    void aPendingCellWithoutFormulaIsLeftAlone() {
        TplSettingSeed s = TplSettingSeed.seed().open("8:1:1:1");
        // The pending cell has no value, so there is no formula to complete and the parameter
        // stays in place.
        s.view.getFormShowParameter().setCustomParam("cell", GzipTools.toByteSerialized(new Cell(8, 1)));
        select(s, "2:1:3:1");
        assertTrue(s.calls("setFormula").isEmpty());
        assertNull(s.cached().getCell(8, 1).getFormula());
        assertNotNull(s.view.getFormShowParameter().getCustomParam("cell"));
    }
}
