/*
 * A template cell typed over drops the runtime variable it held (UpdRunVarListener started by
 * doNotify with the changed cell, as the designer page fires it).
 */
package kd.sihc.soehrr.business.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sihc.soehrr.business.domain.rpttpl.TplSettingSeed;
import kd.sihc.soehrr.common.dto.RepRuntimeVar;
import kd.sihc.soehrr.common.spread.notify.NotifyEvent;

class UpdRunVarListenerTest {

    /**
     * The helper types a value into one cell, fires the listener for that cell, and returns the
     * state of the single runtime variable in the cache.
     */
    private static OperateEnum typeAndReadVarState(TplSettingSeed s, int row, int col, Object value) {
        Cell cell = new Cell(row, col);
        cell.setValue(value);
        new UpdRunVarListener(s.view).doNotify(new NotifyEvent(s.param.getSheetManager(), cell));
        RepRuntimeVar var = (RepRuntimeVar) s.cached().getInvoker().getAllByEntityId("soehrr_rpttplvar").get(0);
        return var.getOperate();
    }

    @Test
    void marksTheVariableOfAnOverwrittenCellDeleted() {
        TplSettingSeed s = TplSettingSeed.seed();
        // The variable is bound at point 3:2 to the classify variable "dept". This matches the
        // #{dept} placeholder that the seed's workbook has at row 3, column 2.
        s.config("soehrr_rpttplvar", "point", "3:2", "reportvar", TplSettingSeed.save("soehrr_rptclassifyvar", "name", "dept"));
        s.open("3:2:1:1");

        // Text that still contains #{dept} keeps the variable in QUERY state.
        assertEquals(OperateEnum.QUERY, typeAndReadVarState(s, 3, 2, "Total #{dept}"));
        // A change to a different cell leaves the variable alone.
        assertEquals(OperateEnum.QUERY, typeAndReadVarState(s, 3, 3, 12));
        // A plain value typed over the bound cell marks its variable DELETE.
        assertEquals(OperateEnum.DELETE, typeAndReadVarState(s, 3, 2, 12));
    }
}
