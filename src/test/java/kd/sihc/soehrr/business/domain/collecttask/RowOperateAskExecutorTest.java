/*
 * Inserting and deleting rows of the fill area through RowOperateAskExecutor.invokeMethod.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.common.enums.AskExecuteEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

class RowOperateAskExecutorTest {

    /**
     * Reads the area point of sheet T01's fill or total area from the report cache, so each assert
     * sees how the last ask moved its bounds; the third field counts rows, as the asserts show
     * (2:1:4:3 plus three rows gives 2:1:7:3).
     */
    private static String t01Area(FillTaskSeed s) {
        return RepCacheService.ins().getFillOrTotalArea(SheetManager.getSheetFromView(s.view).getInvokerByName("T01")).getAreaPoint();
    }

    /**
     * The selector is set on the shared param before the call so the executor reads this
     * selection; the data is wrapped as {"data": ...} with the ask's method name.
     */
    private static void ask(FillTaskSeed s, AskExecuteEnum ask, String selection, String data) {
        s.param.setSelector(new SpreadSelector(selection));
        RowOperateAskExecutor.ins().invokeMethod(new SpreadCBackParam(ask.getM(), "{\"data\":" + data + "}"), s.param, () -> "filltaskplugin");
    }

    @Test
    void insertsAndDeletesWithinFillAreaOnly() {
        FillTaskSeed s = FillTaskSeed.seed();
        // Caps the fill area at four rows; it is set before open() so it is already in place when
        // the view is built.
        s.appParam("allowmaxrow", "4");
        s.open();

        // Rows 2-4 are the fill area; row 8 is outside it.
        ask(s, AskExecuteEnum.INSERT_ROW, "8:1:1:1", "{\"count\":1}");
        assertEquals(1, s.view.getTips().size());
        // A refused insert only adds a tip and never sends insertRows to the client.
        assertEquals(0, s.calls("insertRows").size());

        // Two more rows would pass the limit of 4: one is inserted, with a tip.
        ask(s, AskExecuteEnum.INSERT_ROW, "3:1:1:1", "{\"count\":2}");
        assertEquals(2, s.view.getTips().size());
        assertEquals("2:1:4:3", t01Area(s));
        // The area grows from three rows to four, and the client call carries count 1, not the 2
        // that was asked for.
        assertEquals(1, ((Map<String, Object>) s.calls("insertRows").get(0).getArgs().get(0)).get("count"));

        // Here the test expects no cap: 4 + 3 gives seven rows, past allowmaxrow.
        ask(s, AskExecuteEnum.INSERT_ROWSMALL, "2:1:1:1", "{\"count\":3}");
        assertEquals("2:1:7:3", t01Area(s));

        // Row 0 lies above the fill area, so the delete is refused with a third tip.
        ask(s, AskExecuteEnum.DELETE_ROW, "0:0:1:1", "[1,2]");
        assertEquals(3, s.view.getTips().size());
        ask(s, AskExecuteEnum.DELETE_ROW, "3:0:1:1", "[3,4,5]");
        // Three of the seven rows go, so the count falls back to 4.
        assertEquals("2:1:4:3", t01Area(s));
        assertEquals(Arrays.asList(3, 4, 5), ((Map<String, Object>) s.calls("deleteRows").get(0).getArgs().get(0)).get("rows"));
    }
}
