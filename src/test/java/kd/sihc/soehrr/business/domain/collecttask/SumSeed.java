/*
 * Seeds the stand-in store for the summary tests: orgs, one template with its version entry and
 * areas, a collect task listing it, fill tasks with their workbooks and reports.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;

public final class SumSeed {

    private SumSeed() {
    }

    public static DynamicObject save(DynamicObject record) {
        new HRBaseServiceHelper(record.getDataEntityType().getName()).saveOne(record);
        return record;
    }

    public static DynamicObject org(String name, String sortcode) {
        DynamicObject org = new DynamicObject("haos_adminorghr");
        org.set("name", new LocaleString(name));
        org.set("sortcode", sortcode);
        return save(org);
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
            DynamicObject area = new DynamicObject("soehrr_rpttplarea");
            area.set("reportconfid", tpl);
            area.set("repentryid", entryId(tpl));
            area.set("areatype", areas[i]);
            area.set("areapoint", areas[i + 1]);
            save(area);
        }
        return tpl;
    }

    public static long entryId(DynamicObject tpl) {
        return tpl.getDynamicObjectCollection("entryentity").get(0).getLong("id");
    }

    public static DynamicObject collectTask(DynamicObject org, DynamicObject... tpls) {
        DynamicObject classify = new DynamicObject("soehrr_reportclassify");
        classify.set("issyspreset", true);
        save(classify);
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
        DynamicObject task = new DynamicObject("soehrr_filltask");
        task.set("solution", collectTask);
        task.set("exeunit", unit);
        task.set("trepcontent_tag", workbook);
        save(task);
        DynamicObject report = new DynamicObject("soehrr_report");
        report.set("filltask", task.getLong("id"));
        report.set("rpttpl", tpl);
        report.set("repentryid", entryId(tpl));
        report.set("fillarea", fillArea);
        report.set("json_tag", workbook);
        report.set("exeunit", unit);
        report.set("year", 2024);
        report.set("reportclassify", collectTask.getDynamicObject("reportclassify"));
        save(report);
        return task;
    }
}
