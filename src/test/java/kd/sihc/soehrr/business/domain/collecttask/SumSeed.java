/*
 * Seeds the stand-in store for the summary tests: orgs, one template with its version entry and
 * areas, a collect task listing it, fill tasks with their workbooks and reports.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.business.Seed;

public final class SumSeed extends Seed {

    private SumSeed() {
    }

    public static DynamicObject org(String name, String sortcode) {
        return save("haos_adminorghr", "name", new LocaleString(name), "sortcode", sortcode);
    }

    /** A workbook with one sheet named number; values[r][c] is put at row r, column c (null: empty cell). */
    public static String workbook(String number, Object[][] values) {
        JSONObject dataTable = new JSONObject(true);
        for (int r = 0; r < values.length; r++) {
            JSONObject row = new JSONObject(true);
            for (int c = 0; c < values[r].length; c++) {
                JSONObject cell = new JSONObject(true);
                if (values[r][c] != null) {
                    cell.put("value", values[r][c]);
                }
                row.put(String.valueOf(c), cell);
            }
            dataTable.put(String.valueOf(r), row);
        }
        JSONObject data = new JSONObject(true);
        data.put("dataTable", dataTable);
        JSONObject sheet = new JSONObject(true);
        sheet.put("name", number);
        sheet.put("rowCount", values.length);
        sheet.put("columnCount", values[0].length);
        sheet.put("data", data);
        JSONObject sheets = new JSONObject(true);
        sheets.put(number, sheet);
        JSONObject book = new JSONObject(true);
        book.put("sheets", sheets);
        return GzipTools.compressJson(book.toJSONString());
    }

    /** A template (rpttype, collecttype) with one version entry holding the workbook, and its areas (type, point). */
    public static DynamicObject template(String number, String rptType, String collectType, String json, String... areas) {
        DynamicObject tpl = new DynamicObject("soehrr_rpttpl");
        tpl.set("number", number);
        tpl.set("name", new LocaleString(number));
        tpl.set("rpttype", rptType);
        tpl.set("collecttype", collectType);
        DynamicObject entry = tpl.getDynamicObjectCollection("entryentity").addNew();
        entry.set("json_tag", json);
        entry.set("isnowedit", true);
        save(tpl);
        for (int i = 0; i < areas.length; i += 2) {
            save("soehrr_rpttplarea", "reportconfid", tpl, "repentryid", entryId(tpl), "areatype", areas[i], "areapoint", areas[i + 1]);
        }
        return tpl;
    }

    public static DynamicObject collectTask(DynamicObject org, DynamicObject... tpls) {
        DynamicObject classify = save("soehrr_reportclassify", "issyspreset", true);
        DynamicObject task = new DynamicObject("soehrr_collecttask");
        task.set("number", "CT-001");
        task.set("org", org);
        task.set("disunit", org);
        task.set("reportclassify", classify);
        task.set("year", 2024);
        for (DynamicObject tpl : tpls) {
            task.getDynamicObjectCollection("taskfillobjs").addNew().set("rpttpl", tpl);
        }
        return save(task);
    }

    /** A fill task of the unit holding the workbook, with one report of the template over fillArea. */
    public static DynamicObject fillTask(DynamicObject collectTask, DynamicObject unit, DynamicObject tpl,
                                         String workbook, String fillArea) {
        DynamicObject task = save("soehrr_filltask", "solution", collectTask, "exeunit", unit, "trepcontent_tag", workbook);
        save("soehrr_report", "filltask", task.getLong("id"), "rpttpl", tpl, "repentryid", entryId(tpl), "fillarea", fillArea,
                "json_tag", workbook, "exeunit", unit, "year", 2024, "reportclassify", collectTask.getDynamicObject("reportclassify"));
        return task;
    }
}
