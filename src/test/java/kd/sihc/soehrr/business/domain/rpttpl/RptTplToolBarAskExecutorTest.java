/*
 * The template toolbar's server calls (rows, columns, file upload), started as the host
 * starts them: RptTplToolBarAskExecutor.invokeMethod with the client's SpreadCBackParam.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.common.dto.RepRuntimeVar;
import kd.sihc.soehrr.common.enums.AskExecuteEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

/**
 * Each test seeds T01 and opens it. Template variables are read back from the sheet invoker, where
 * each has a "row:col" point and an operate flag recording what the next save does with it.
 */
class RptTplToolBarAskExecutorTest {

    /**
     * The client's parameters are a JSON object whose "data" field carries the count or the
     * indexes.
     */
    private static void ask(TplSeed s, AskExecuteEnum ask, String area, String params) {
        RptTplToolBarAskExecutor.ins().invokeMethod(new SpreadCBackParam(ask.getM(), params), s.select(area), TplSeed.PLUGIN);
    }

    /**
     * Returns the soehrr_rpttplvar runtime variables held by the page's sheet invoker, in the
     * order the assertions index them.
     */
    private static List<RepRuntimeVar> vars(TplSeed s) {
        return SheetManager.getSheetFromView(s.view).getInvoker().getAllByEntityId("soehrr_rpttplvar");
    }

    /** T01 with the variable dept at 3:1 and at 0:2, opened. */
    private static TplSeed seedWithVars() {
        TplSeed s = TplSeed.seed();
        // One classify variable, dept, used by both template variables.
        DynamicObject dept = TplSeed.save("soehrr_rptclassifyvar", "name", "dept", "reportclassify", s.classify);
        // Template variable at row 3, column 1.
        TplSeed.save("soehrr_rpttplvar", "reportconfid", s.tpl, "repentryid", s.entryId, "point", "3:1", "reportvar", dept);
        // Template variable at row 0, column 2.
        TplSeed.save("soehrr_rpttplvar", "reportconfid", s.tpl, "repentryid", s.entryId, "point", "0:2", "reportvar", dept);
        return s.open(null);
    }

    @Test
    void rowsAndColumnsMoveOrDropTheTemplateVariables() {
        TplSeed s = seedWithVars();
        // Two rows are inserted at row 2. The variable at 3:1 is at or below that row and moves to
        // 5:1, while 0:2 is above and stays.
        ask(s, AskExecuteEnum.INSERT_ROW, "2:0:1:1", "{\"data\":{\"count\":2}}");
        assertEquals(Arrays.asList("5:1", "0:2"), Arrays.asList(vars(s).get(0).getPoint(), vars(s).get(1).getPoint()));
        // The moved variable is marked ADD.
        assertEquals(OperateEnum.ADD, vars(s).get(0).getOperate());
        Map<?, ?> insert = (Map<?, ?>) s.calls("insertRows").get(0).getArgs().get(0);
        assertEquals(Arrays.asList(2, Collections.singletonList(2)), Arrays.asList(insert.get("count"), insert.get("rows")));

        // Column 1 is deleted. The variable at 5:1 sits in that column and is marked DELETE, while
        // 0:2 shifts left to 0:1.
        ask(s, AskExecuteEnum.DELETE_COL, "0:1:1:1", "{\"data\":[1]}");
        assertEquals(Arrays.asList(OperateEnum.DELETE, OperateEnum.ADD), Arrays.asList(vars(s).get(0).getOperate(), vars(s).get(1).getOperate()));
        assertEquals("0:1", vars(s).get(1).getPoint());
        assertEquals(1, s.calls("deleteColumns").size());
        // A method the toolbar does not know does nothing.
        ask(s, AskExecuteEnum.INSERT_ROWSMALL, "2:0:1:1", "{\"data\":{\"count\":1}}");
        assertEquals(2, s.view.getService(kd.bos.mvc.form.ClientViewProxy.class).getCalls().size());
    }

    @Test
    void uploadKeepsOneCleanedSheetNamedAfterTheTemplate() {
        TplSeed s = TplSeed.seed().open(null);
        // One name and one validation use a "#REF!" formula. The other name refers to Book!A1, and
        // there is a second sheet at index 1.
        String upload = "{\"names\":[{\"name\":\"bad\",\"formula\":\"#REF!\"},{\"name\":\"ok\",\"formula\":\"Book!A1\"}],"
                + "\"sheets\":{\"Book\":{\"name\":\"Book\",\"index\":0,\"validations\":[{\"condition\":{\"formula\":\"#REF!\"}}]},"
                + "\"Other\":{\"name\":\"Other\",\"index\":1}}}";
        ask(s, AskExecuteEnum.UPLOAD_FILE, "0:0:1:1", "{\"data\":\"" + GzipTools.compressJson(upload) + "\"}");
        String cleaned = GzipTools.uncompressJson((String) ((Map<?, ?>) s.calls("setSpreadJson").get(0).getArgs().get(0)).get("json"));
        // The entries with "#REF!" are removed and the valid name is kept.
        assertTrue(!cleaned.contains("#REF!") && cleaned.contains("Book!A1"));
        // The first sheet is renamed to the template number, T01.
        assertEquals(Collections.singletonList("T01"), ((Map<?, ?>) s.calls("setSheetName").get(0).getArgs().get(0)).get("names"));
        // Every sheet after the first, here index 1, is deleted on the client.
        assertEquals(Collections.singletonList(1), ((Map<?, ?>) s.calls("deleteSheets").get(0).getArgs().get(0)).get("indexes"));
        // The page's sheet manager lists tables under the uploaded sheet names, Book and Other.
        assertEquals(Arrays.asList("Book", "Other"), Arrays.asList(SheetManager.getSheetFromView(s.view).getDataTableManagers()
                .stream().map(t -> t.getSheetName()).toArray()));
    }

    @Test
    void columnInsertAndRowDeleteMoveOrDropTheVariables() {
        TplSeed s = seedWithVars();
        // Two columns are inserted at column 2. The variable at 3:1 lies left of it and stays,
        // while 0:2 moves to 0:4.
        ask(s, AskExecuteEnum.INSERT_COL, "0:2:1:1", "{\"data\":{\"count\":2}}");
        assertEquals(Arrays.asList("3:1", "0:4"), Arrays.asList(vars(s).get(0).getPoint(), vars(s).get(1).getPoint()));
        Map<?, ?> insert = (Map<?, ?>) s.calls("insertColumns").get(0).getArgs().get(0);
        assertEquals(Arrays.asList(2, Collections.singletonList(2)), Arrays.asList(insert.get("count"), insert.get("cols")));

        // Row 0 is deleted. The variable at 3:1 moves up to 2:1, and the one at 0:4 is marked
        // DELETE.
        ask(s, AskExecuteEnum.DELETE_ROW, "0:0:1:1", "{\"data\":[0]}");
        assertEquals(Arrays.asList("2:1", OperateEnum.DELETE), Arrays.asList(vars(s).get(0).getPoint(), vars(s).get(1).getOperate()));
        assertEquals(1, s.calls("deleteRows").size());
    }
}
