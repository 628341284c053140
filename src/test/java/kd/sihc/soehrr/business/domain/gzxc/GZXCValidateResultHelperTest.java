/* Storing a record's validation results (replacing the old ones) and reading them by sheet and row. */
package kd.sihc.soehrr.business.domain.gzxc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Each test starts from an empty in-memory store, so results written by one test never show up in
 * another test's counts.
 */
class GZXCValidateResultHelperTest {
    /**
     * Only builds empty objects of the validation-result entity; the helper under test stores and
     * reads them.
     */
    private final HRBaseServiceHelper results = new HRBaseServiceHelper("soehrr_gzxcvalidateres");

    @BeforeEach
    void clear() {
        // Every entity kept in memory is dropped before each test.
        MemoryStore.clear();
    }

    /**
     * One result of a fill-task record on a sheet at a row; check level differs between rows but
     * no read below filters on it.
     */
    private DynamicObject result(long bizObjId, String sheet, int row, String level) {
        DynamicObject result = results.generateEmptyDynamicObject();
        result.set("bizobjtype", "soehrr_filltask");
        result.set("bizobjid", bizObjId);
        result.set("form", sheet);
        result.set("errorrow", row);
        result.set("checklevel", level);
        return result;
    }

    @Test
    void writingReplacesTheRecordsResultsAndReadsGroupBySheetAndRow() {
        GZXCValidateResultHelper.updateValidateResult("soehrr_filltask", 7L, new DynamicObject[]{
                result(7L, "S1", 3, "1"), result(7L, "S1", 9, "1")});
        GZXCValidateResultHelper.updateValidateResult("soehrr_filltask", 8L, new DynamicObject[]{result(8L, "S1", 3, "1")});
        // The second write for record 7 comes after record 8 was written, and record 8's single
        // result is still read back at the end.
        GZXCValidateResultHelper.updateValidateResult("soehrr_filltask", 7L, new DynamicObject[]{
                result(7L, "S1", 4, "2"), result(7L, "S1", 4, "1"), result(7L, "S1", 6, "1"), result(7L, "S2", 4, "1")});

        // Rows 4 to 6 of S1 hold two results at row 4 and one at row 6, so 3; row 6 counting shows
        // the upper bound is inclusive.
        assertEquals(3, GZXCValidateResultHelper.queryValidateResult(7L, "S1", 4, 6).length);
        // With the range ending at 5, only the two results at row 4 remain.
        assertEquals(2, GZXCValidateResultHelper.queryValidateResult(7L, "S1", 4, 5).length);
        // Results are grouped by sheet, then by row; both row-4 results of S1 share one list even
        // though their check levels differ.
        Map<String, Map<Integer, List<DynamicObject>>> bySheet = GZXCValidateResultHelper.queryValidateResult(7L);
        assertEquals(2, bySheet.get("S1").get(4).size());
        assertEquals(1, bySheet.get("S1").get(6).size());
        assertEquals(1, bySheet.get("S2").get(4).size());
        assertEquals(2, bySheet.size());
        assertEquals(1, GZXCValidateResultHelper.queryValidateResult(8L).get("S1").get(3).size());
    }

    @Test
    void anEmptyResultSetLeavesTheOldResults() {
        GZXCValidateResultHelper.updateValidateResult("soehrr_filltask", 7L, new DynamicObject[]{result(7L, "S1", 3, "1")});
        // Writing an empty array leaves record 7's earlier row 3 in place, found by the range 0 to
        // 10.
        GZXCValidateResultHelper.updateValidateResult("soehrr_filltask", 7L, new DynamicObject[0]);
        assertEquals(1, GZXCValidateResultHelper.queryValidateResult(7L, "S1", 0, 10).length);
    }
}
