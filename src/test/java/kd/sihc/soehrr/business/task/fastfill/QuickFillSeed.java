/*
 * Seeds the stand-in store for the quick-fill tests: a fill task with its workbook, one template
 * (statistics or detail) with its fill area, report and rapid-access setting, the report fields
 * and the source rows of the data source; reads a cell of the stored workbook back.
 */
package kd.sihc.soehrr.business.task.fastfill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.business.Seed;

public final class QuickFillSeed extends Seed {
    /** The data source of the rapid-access settings: the talent detail list. */
    public static final String SOURCE = "soehrr_talentdetail";
    public static final long TEMPLATE_ENTRY = 1001L;

    private QuickFillSeed() {
    }

    /** {"filterRow":[{fieldName, compareType, value}]} */
    public static String cond(String field, String cp, Object value) {
        JSONObject row = new JSONObject(true);
        row.put("fieldName", field);
        row.put("compareType", cp);
        row.put("value", value);
        return "{\"filterRow\":[" + row.toJSONString() + "]}";
    }

    /** A workbook with one sheet named number whose rows 0..rows-1 hold a styled cell in columns 0..cols-1. */
    public static String workbook(String number, int rows, int cols) {
        JSONObject dataTable = new JSONObject(true);
        for (int r = 0; r < rows; r++) {
            JSONObject row = new JSONObject(true);
            for (int c = 0; c < cols; c++) {
                row.put(String.valueOf(c), new JSONObject().fluentPut("style", "s" + c));
            }
            dataTable.put(String.valueOf(r), row);
        }
        JSONObject sheet = new JSONObject(true).fluentPut("name", number).fluentPut("index", 0)
                .fluentPut("rowCount", rows).fluentPut("data", new JSONObject().fluentPut("dataTable", dataTable));
        return GzipTools.compressJson(new JSONObject().fluentPut("sheets", new JSONObject().fluentPut(number, sheet)).toJSONString());
    }

    /**
     * Template (id 101, given type "0" statistics / "1" detail) with version entry 1001, its fill
     * area, a fill task holding its report, and the rapid-access setting: rows {row, condition},
     * cols {col, caltype, fieldId, condition}. Returns the fill task id.
     */
    public static long seedTask(String rptType, String area, int sheetRows, int sheetCols, Object[][] rows, Object[][] cols) {
        String book = workbook("T1", sheetRows, sheetCols);
        DynamicObject tpl = new DynamicObject("soehrr_rpttpl");
        tpl.set("id", 101L);
        tpl.set("number", "T1");
        tpl.set("name", "Template 1");
        tpl.set("rpttype", rptType);
        tpl.set("collecttype", "0");
        DynamicObject entry = tpl.getDynamicObjectCollection("entryentity").addNew();
        entry.set("id", TEMPLATE_ENTRY);
        entry.set("json_tag", book);
        entry.set("isnowedit", true);
        save(tpl);
        save("soehrr_rpttplarea", "reportconfid", ref("soehrr_rpttpl", 101L), "repentryid", TEMPLATE_ENTRY,
                "areatype", "1", "areapoint", area);
        long taskId = save("soehrr_filltask", "name", "Task", "trepcontent_tag", book, "fastfillstatus", "B",
                "ismodifyafterfill", true).getLong("id");
        save("soehrr_report", "filltask", taskId, "rpttpl", ref("soehrr_rpttpl", 101L), "repentryid", TEMPLATE_ENTRY,
                "fillarea", area);
        rapidAccess(ref("soehrr_rpttpl", 101L), TEMPLATE_ENTRY, SOURCE, rows, cols);
        return taskId;
    }

    /**
     * The saved rapid-access setting of the template version on the data source: rows {row,
     * condition}, cols {col, caltype, fieldId, condition}.
     */
    public static DynamicObject rapidAccess(DynamicObject tpl, long entryId, String source, Object[][] rows, Object[][] cols) {
        DynamicObject access = new DynamicObject("soehrr_rapidaccess");
        access.set("reportconfid", tpl);
        access.set("repentryid", entryId);
        access.set("datasource", source);
        DynamicObjectCollection rowEntry = access.getDynamicObjectCollection("rowentryentity");
        for (Object[] row : rows) {
            DynamicObject r = rowEntry.addNew();
            r.set("row", row[0]);
            r.set("rowcondition", row[1]);
        }
        DynamicObjectCollection colEntry = access.getDynamicObjectCollection("colentryentity");
        for (Object[] col : cols) {
            DynamicObject c = colEntry.addNew();
            c.set("col", col[0]);
            c.set("caltype", col[1]);
            c.set("colvalue", col[2]);
            c.set("colcondition", col[3]);
        }
        return save(access);
    }

    /** The stored fill task's workbook. */
    public static JSONObject book(long taskId) {
        String book = new HRBaseServiceHelper("soehrr_filltask").queryOne("trepcontent_tag", taskId).getString("trepcontent_tag");
        return JSONObject.parseObject(GzipTools.uncompressJson(book));
    }

    /** The value of a cell of the stored fill task's workbook, or null. */
    public static String cell(long taskId, int row, int col) {
        JSONObject rowData = book(taskId).getJSONObject("sheets")
                .getJSONObject("T1").getJSONObject("data").getJSONObject("dataTable").getJSONObject(String.valueOf(row));
        JSONObject cell = rowData == null ? null : rowData.getJSONObject(String.valueOf(col));
        return cell == null ? null : cell.getString("value");
    }
}
