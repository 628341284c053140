/*
 * Finds the formulas a large-detail sheet repeats on every data row: the formulas of the first
 * fill row of the sheet in the workbook the page's record holds (trepcontent_tag of a fill task,
 * else json_tag), by column. Rows loaded later get these formulas moved to their own row.
 */
package kd.sihc.soehrr.common.utils;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;

public final class ReportFormulaDetector {

    private static final String[] WORKBOOK_FIELDS = {"trepcontent_tag", "json_tag"};

    private ReportFormulaDetector() {
    }

    /** Column index to formula of the sheet's row startRow; empty when there is none. */
    public static Map<Integer, String> detectionFormulaFromCache(DynamicObject entity, String sheetNumber, int startRow) {
        Map<Integer, String> formulas = new HashMap<>();
        String compressed = workbookOf(entity);
        if (compressed == null) {
            return formulas;
        }
        JSONObject dataTable = SpreadJsonHelper.getDataTable(
                SpreadJsonHelper.getSpreadJsonByUncompress(compressed), sheetNumber);
        JSONObject row = dataTable == null ? null : dataTable.getJSONObject(String.valueOf(startRow));
        if (row == null) {
            return formulas;
        }
        for (Map.Entry<String, Object> cell : row.entrySet()) {
            if (cell.getValue() instanceof JSONObject) {
                String formula = ((JSONObject) cell.getValue()).getString("formula");
                if (formula != null && !formula.isEmpty()) {
                    formulas.put(Integer.parseInt(cell.getKey()), formula);
                }
            }
        }
        return formulas;
    }

    private static String workbookOf(DynamicObject entity) {
        for (String field : WORKBOOK_FIELDS) {
            if (entity.containsProperty(field)) {
                String value = entity.getString(field);
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
        }
        return null;
    }
}
