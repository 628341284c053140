/*
 * The template's data-check rules run against the client's workbook ("DATA_CHECK", then
 * "DATA_CHECK_INCLUDE_JSON" with the workbook), and clearing rules asks first ("DEL_DATA_CHECK").
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.business.application.report.ReportVerResult;
import kd.sihc.soehrr.common.enums.CallBackEnum;

/**
 * DATA_CHECK only requests the workbook. The rules are run when DATA_CHECK_INCLUDE_JSON comes back
 * with the workbook.
 */
class DataCheckRuleTest {

    /**
     * Gzipped spread JSON in which sheet T01, row 2, holds 2 in column 1, 3 in column 2 and total
     * in column 3. The rule below passes for total 5 and fails for 6.
     */
    private static String workbook(int total) {
        return GzipTools.compressJson("{\"sheets\":{\"T01\":{\"name\":\"T01\",\"data\":{\"dataTable\":{\"2\":{"
                + "\"1\":{\"value\":2},\"2\":{\"value\":3},\"3\":{\"value\":" + total + "}}}}}}}");
    }

    private static TplSettingSeed seedWithRule() {
        TplSettingSeed s = TplSettingSeed.seed();
        // the HR root org whose module parameters (no extra validator here) the check reads
        TplSettingSeed.save("haos_adminorghrf7", "name", "Group", "isroot", Boolean.TRUE);
        s.withFillArea();
        // The rule is that the cell at 2:3 must equal the sum of 2:1 and 2:2, at check level 0.
        // Its point 2:3 is where an error is reported.
        s.config("soehrr_rpttplverrule", "expression", "T01!2:3=T01!2:1+T01!2:2", "comparator", "=",
                "checklevel", "0", "point", "2:3");
        // The selection 2:1:1:3 covers the rule's point, which the clearing case relies on.
        return s.open("2:1:1:3");
    }

    @Test
    void checksTheRulesAgainstTheClientWorkbook() {
        TplSettingSeed s = seedWithRule();
        s.callBack(CallBackEnum.DATA_CHECK.getM(), null);
        // The check first asks the client for its workbook and names DATA_CHECK_INCLUDE_JSON as
        // the callback.
        assertEquals(CallBackEnum.DATA_CHECK_INCLUDE_JSON.getM(), ((Map<?, ?>) s.calls("getSpreadJson").get(0).getArgs().get(0)).get("callback"));

        // 2 + 3 = 5 passes: one success message and no results form.
        s.callBack(CallBackEnum.DATA_CHECK_INCLUDE_JSON.getM(), workbook(5));
        assertEquals(1, s.view.getSuccesses().size());
        assertTrue(s.view.getShownForms().isEmpty());

        // 2 + 3 is not 6, so the results form opens and the success count stays at 1.
        s.callBack(CallBackEnum.DATA_CHECK_INCLUDE_JSON.getM(), workbook(6));
        assertEquals("soehrr_validatorresults", s.view.getShownForms().get(0).getFormId());
        assertEquals(1, s.view.getSuccesses().size());
        ReportVerResult result = SerializationUtils.deSerializeFromBase64(
                (String) s.view.getShownForms().get(0).getCustomParam("checkresult"));
        Map<String, String> error = result.getErrors().get(0);
        // The error names the sheet by the template's name, Staff, rather than by T01.
        assertEquals("2:3/Staff/0", error.get(ReportVerResult.ERROR_CELL) + "/" + error.get(ReportVerResult.ERROR_SHEET)
                + "/" + error.get(ReportVerResult.ERROR_LEVEL));
        // The message writes cells in letter form: column 1 of row 2 becomes B3 and column 2
        // becomes C3, so both rows and columns count from zero.
        assertTrue(error.get(ReportVerResult.ERROR_MSG).contains("StaffB3+StaffC3"), error.toString());
    }

    @Test
    void clearingRulesAsksFirstAndOnlyWhereThereAreRules() {
        TplSettingSeed s = seedWithRule();
        // A selection that covers a rule gets a confirmation, with DEL_DATA_CHECK as its callback
        // id, before anything is deleted.
        s.callBack(CallBackEnum.DEL_DATA_CHECK.getM(), null);
        assertEquals(CallBackEnum.DEL_DATA_CHECK.getM(), s.view.getConfirms().get(0).getListener().getCallBackId());

        // A selection away from the rule's point 2:3.
        s.param.setSelector(new SpreadSelector("4:1:2:3"));
        s.callBack(CallBackEnum.DEL_DATA_CHECK.getM(), null);
        assertEquals(1, s.view.getConfirms().size());
        assertTrue(s.view.getTips().get(0).contains("暂无可清除的校核规则"));
        // Nothing was cleared: the rule is still in the sheet cache.
        assertEquals(1, s.cached().getAllSheetRuleByEntity("soehrr_rpttplverrule").size());
    }
}
