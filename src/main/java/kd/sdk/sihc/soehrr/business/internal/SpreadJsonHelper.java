/*
 * Reads and reshapes the spreadsheet JSON: a workbook {"sheets": {name: sheet}, "sheetCount",
 * "activeSheetIndex", "namedStyles", "names"}, each sheet {"name", "index", "isSelected",
 * "visible", "data": {"dataTable": {row: {col: cell}}}, ...}. Sheets are named by template
 * number. Methods taking text accept the compressed form (or plain JSON); methods returning text
 * return the compressed form the client and the *_tag fields use.
 */
package kd.sdk.sihc.soehrr.business.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;

import org.apache.commons.lang3.tuple.Pair;

public class SpreadJsonHelper {

    private SpreadJsonHelper() {
    }

    /** The workbook of compressed (or plain) JSON text, keys in document order; empty for no text. */
    public static JSONObject getSpreadJsonByUncompress(String json) {
        String plain = GzipTools.uncompressJson(json);
        return plain == null || plain.isEmpty() ? new JSONObject(true) : JSON.parseObject(plain, Feature.OrderedField);
    }

    public static JSONObject getSheets(JSONObject workbook) {
        return workbook.getJSONObject("sheets");
    }

    /** Sheet names in sheet order ("index"; sheets without one keep their place in the JSON). */
    public static List<String> getOrderSheetNames(JSONObject workbook) {
        JSONObject sheets = getSheets(workbook);
        List<String> names = new ArrayList<>(sheets.keySet());
        List<String> inJsonOrder = new ArrayList<>(names);
        names.sort(Comparator.comparingInt(name -> {
            Integer index = sheets.getJSONObject(name).getInteger("index");
            return index == null ? inJsonOrder.indexOf(name) : index;
        }));
        return names;
    }

    public static List<String> getSheetNameList(JSONObject workbook) {
        return new ArrayList<>(getSheets(workbook).keySet());
    }

    /** The sheet stored under the name, or else the sheet whose "name" is it; null when none. */
    public static JSONObject getSheetDataBySheetName(JSONObject workbook, String sheetName) {
        JSONObject sheets = getSheets(workbook);
        JSONObject sheet = sheets.getJSONObject(sheetName);
        if (sheet == null) {
            for (Object value : sheets.values()) {
                if (sheetName.equals(((JSONObject) value).getString("name"))) {
                    return (JSONObject) value;
                }
            }
        }
        return sheet;
    }

    /** The sheet's data.dataTable (row, then column, to cell), or null when it has none. */
    public static JSONObject getDataTable(JSONObject workbook, String sheetName) {
        return dataTableOf(getSheetDataBySheetName(workbook, sheetName));
    }

    private static JSONObject dataTableOf(JSONObject sheet) {
        JSONObject data = sheet == null ? null : sheet.getJSONObject("data");
        return data == null ? null : data.getJSONObject("dataTable");
    }

    public static Map<String, JSONObject> sheetNameMapDataTable(JSONObject workbook) {
        Map<String, JSONObject> result = new LinkedHashMap<>();
        for (String sheetName : getSheets(workbook).keySet()) {
            result.put(sheetName, getDataTable(workbook, sheetName));
        }
        return result;
    }

    /** The sheet's dataTable and the workbook's named styles. */
    public static Pair<JSONObject, JSONArray> getFromJsonDataTableByName(JSONObject workbook, String sheetName) {
        return Pair.of(getDataTable(workbook, sheetName), workbook.getJSONArray("namedStyles"));
    }

    /** The first sheet (in sheet order) of a stored workbook. */
    public static JSONObject getFirstSheetJson(String json) {
        JSONObject workbook = getSpreadJsonByUncompress(json);
        return getSheets(workbook).getJSONObject(getOrderSheetNames(workbook).get(0));
    }

    /** The workbook reduced to the named sheet, which becomes its only, active sheet. */
    public static JSONObject genNewOneSheetJson(String workbookJson, String sheetName) {
        JSONObject workbook = getSpreadJsonByUncompress(workbookJson);
        JSONObject sheet = getSheetDataBySheetName(workbook, sheetName);
        JSONObject sheets = new JSONObject(true);
        if (sheet != null) {
            sheet.put("index", 0);
            sheet.put("isSelected", true);
            sheets.put(sheetName, sheet);
        }
        workbook.put("sheets", sheets);
        workbook.put("sheetCount", sheets.size());
        workbook.put("activeSheetIndex", 0);
        return workbook;
    }

    /**
     * Renames, in place, the sheet of the old template number to the new one (key and name) and
     * points the formulas of every sheet that refer to "old!" at "new!".
     */
    public static void refreshRptTplNumber(JSONObject workbook, String newNumber, String oldNumber) {
        JSONObject sheets = getSheets(workbook);
        JSONObject renamed = new JSONObject(true);
        for (Map.Entry<String, Object> entry : sheets.entrySet()) {
            JSONObject sheet = (JSONObject) entry.getValue();
            String key = entry.getKey().equals(oldNumber) ? newNumber : entry.getKey();
            if (oldNumber.equals(sheet.getString("name"))) {
                sheet.put("name", newNumber);
            }
            JSONObject dataTable = dataTableOf(sheet);
            if (dataTable != null) {
                for (Object row : dataTable.values()) {
                    for (Object cell : ((JSONObject) row).values()) {
                        String formula = cell instanceof JSONObject ? ((JSONObject) cell).getString("formula") : null;
                        if (formula != null && formula.contains(oldNumber + "!")) {
                            ((JSONObject) cell).put("formula", formula.replace(oldNumber + "!", newNumber + "!"));
                        }
                    }
                }
            }
            renamed.put(key, sheet);
        }
        sheets.clear();
        sheets.putAll(renamed);
    }

    /** The workbook showing only the named sheet: it is visible and active, the others hidden. */
    public static String displaySelSheet(String json, String sheetName) {
        return displaySelSheet(getSpreadJsonByUncompress(json), sheetName);
    }

    private static String displaySelSheet(JSONObject workbook, String sheetName) {
        List<String> order = getOrderSheetNames(workbook);
        for (String name : order) {
            JSONObject sheet = getSheets(workbook).getJSONObject(name);
            boolean shown = name.equals(sheetName);
            sheet.put("visible", shown);
            sheet.put("isSelected", shown);
            if (shown) {
                workbook.put("activeSheetIndex", order.indexOf(name));
            }
        }
        return GzipTools.transObjToSpreadJson(workbook);
    }

    /**
     * Adds the first sheet of the target workbook to the source workbook under the name (replacing
     * a sheet of that name), with the target's named styles the source lacks, and shows it.
     */
    public static String addTarSheetToSrcSheets(String tarJson, String srcJson, String sheetName) {
        JSONObject src = getSpreadJsonByUncompress(srcJson);
        addSheet(src, getSpreadJsonByUncompress(tarJson), sheetName);
        return displaySelSheet(src, sheetName);
    }

    /**
     * Adds to the source workbook the first sheet of each template's workbook (template number to
     * stored JSON) it does not hold yet; activeSheet, when given, becomes the sheet shown.
     */
    public static String addRptsToSrcSpread(Map<String, String> numberToJson, String srcJson, String activeSheet) {
        JSONObject src = getSpreadJsonByUncompress(srcJson);
        for (Map.Entry<String, String> entry : numberToJson.entrySet()) {
            if (getSheets(src).get(entry.getKey()) == null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                addSheet(src, getSpreadJsonByUncompress(entry.getValue()), entry.getKey());
            }
        }
        return activeSheet == null ? GzipTools.transObjToSpreadJson(src) : displaySelSheet(src, activeSheet);
    }

    private static void addSheet(JSONObject src, JSONObject tar, String sheetName) {
        JSONObject sheets = getSheets(src);
        JSONObject old = sheets.getJSONObject(sheetName);
        JSONObject sheet = getSheets(tar).getJSONObject(getOrderSheetNames(tar).get(0));
        sheet.put("name", sheetName);
        sheet.put("index", old == null ? sheets.size() : old.getIntValue("index"));
        sheet.put("isSelected", false);
        sheets.put(sheetName, sheet);
        src.put("sheetCount", sheets.size());
        JSONArray tarStyles = tar.getJSONArray("namedStyles");
        if (tarStyles != null) {
            JSONArray srcStyles = src.getJSONArray("namedStyles");
            if (srcStyles == null) {
                srcStyles = new JSONArray();
                src.put("namedStyles", srcStyles);
            }
            for (Object style : tarStyles) {
                String name = ((JSONObject) style).getString("name");
                if (srcStyles.stream().noneMatch(s -> name.equals(((JSONObject) s).getString("name")))) {
                    srcStyles.add(style);
                }
            }
        }
    }
}
