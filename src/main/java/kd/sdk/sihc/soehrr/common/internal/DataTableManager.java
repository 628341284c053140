/*
 * One sheet of a SheetManager: its cells by row and column (read from the sheet's data.dataTable,
 * with styles resolved against the workbook's named styles when asked for) and the CacheObjInvoker
 * holding the sheet's configuration records. Row and column edits shift the cached cells the way
 * the client shifts the sheet. The static helpers read named styles and border sides of the
 * spreadsheet JSON.
 */
package kd.sdk.sihc.soehrr.common.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.sdk.sihc.soehrr.common.enums.BorderTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.spread.CellStyle;

public class DataTableManager {

    private static final String NO_COLOR = "#00000000";

    private final String sheetName;
    private final TreeMap<Integer, TreeMap<Integer, Cell>> table = new TreeMap<>();
    private final CacheObjInvoker invoker = new CacheObjInvoker();
    private int rowCount;
    private int columnCount;

    public DataTableManager(String sheetName) {
        this.sheetName = sheetName;
    }

    /**
     * Reads a sheet of the spreadsheet JSON; with withStyle each cell also gets its style, a named
     * style (or a style with "parentName") taken from namedStyles.
     */
    public DataTableManager(String sheetName, JSONObject sheet, Map<String, Object> namedStyles, boolean withStyle) {
        this.sheetName = sheetName;
        readCells(sheet, namedStyles, withStyle);
    }

    /** Replaces the cached cells by those of the sheet JSON, keeping the invoker. */
    void readCells(JSONObject sheet, Map<String, Object> namedStyles, boolean withStyle) {
        table.clear();
        this.rowCount = sheet.getIntValue("rowCount");
        this.columnCount = sheet.getIntValue("columnCount");
        JSONObject data = sheet.getJSONObject("data");
        JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
        if (dataTable == null) {
            return;
        }
        for (String rowKey : dataTable.keySet()) {
            JSONObject rowJson = dataTable.getJSONObject(rowKey);
            for (String colKey : rowJson.keySet()) {
                Object cellJson = rowJson.get(colKey);
                if (cellJson instanceof JSONObject) {
                    Cell cell = getCell(Integer.parseInt(rowKey), Integer.parseInt(colKey));
                    fillCell(cell, (JSONObject) cellJson, namedStyles, withStyle);
                }
            }
        }
    }

    static void fillCell(Cell cell, JSONObject cellJson, Map<String, Object> namedStyles, boolean withStyle) {
        cell.setValue(cellJson.get("value"));
        cell.setFormula(cellJson.getString("formula"));
        Object style = cellJson.get("style");
        if (withStyle && style != null) {
            JSONObject resolved = null;
            if (style instanceof String) {
                resolved = (JSONObject) namedStyles.get(style);
            } else if (style instanceof JSONObject) {
                JSONObject own = (JSONObject) style;
                Object parent = namedStyles.get(own.getString("parentName"));
                resolved = new JSONObject(true);
                if (parent instanceof JSONObject) {
                    resolved.putAll((JSONObject) parent);
                }
                resolved.putAll(own);
            }
            if (resolved != null) {
                cell.setCellStyle(new CellStyle(resolved));
            }
        }
    }

    static JSONObject cellJson(Cell cell) {
        JSONObject json = new JSONObject(true);
        json.put("value", cell.getValue());
        json.put("formula", cell.getFormula());
        if (cell.getCellStyle() != null) {
            json.put("style", cell.getCellStyle().getStyleJsonObject());
        }
        return json;
    }

    /** The cell at the position; an empty cell is created (and kept) when the sheet has none there. */
    public Cell getCell(int row, int col) {
        return table.computeIfAbsent(row, key -> new TreeMap<>()).computeIfAbsent(col, key -> new Cell(row, col));
    }

    public CacheObjInvoker getInvoker() {
        return invoker;
    }

    public String getSheetName() {
        return sheetName;
    }

    /** Inserts an empty row before index: that row and the rows below move down by one. */
    public void insertRow(int index) {
        for (Integer row : new ArrayList<>(table.descendingKeySet().headSet(index, true))) {
            table.put(row + 1, table.remove(row));
        }
        rowCount++;
    }

    /** Removes the row at index: the rows below move up by one. */
    public void deleteRow(int index) {
        table.remove(index);
        for (Integer row : new ArrayList<>(table.tailMap(index, false).keySet())) {
            table.put(row - 1, table.remove(row));
        }
        rowCount = Math.max(rowCount - 1, 0);
    }

    /** Inserts an empty column before index: that column and those right of it move right. */
    public void insertCol(int index) {
        for (TreeMap<Integer, Cell> cols : table.values()) {
            for (Integer col : new ArrayList<>(cols.descendingKeySet().headSet(index, true))) {
                cols.put(col + 1, cols.remove(col));
            }
        }
        columnCount++;
    }

    /** Removes the column at index: the columns right of it move left by one. */
    public void deleteCol(int index) {
        for (TreeMap<Integer, Cell> cols : table.values()) {
            cols.remove(index);
            for (Integer col : new ArrayList<>(cols.tailMap(index, false).keySet())) {
                cols.put(col - 1, cols.remove(col));
            }
        }
        columnCount = Math.max(columnCount - 1, 0);
    }

    /** Gives every cached cell the row and column it now sits at after the edits. */
    public void refreshTable() {
        table.forEach((row, cols) -> cols.forEach((col, cell) -> cell.setRowAndCol(row, col)));
    }

    /** The sheet as JSON for a page cache: name, counts, dataTable (styles inline) and the DTOs. */
    JSONObject toJson() {
        JSONObject dataTable = new JSONObject(true);
        table.forEach((row, cols) -> {
            JSONObject rowJson = new JSONObject(true);
            cols.forEach((col, cell) -> rowJson.put(String.valueOf(col), cellJson(cell)));
            dataTable.put(String.valueOf(row), rowJson);
        });
        JSONObject data = new JSONObject(1);
        data.put("dataTable", dataTable);
        JSONObject json = new JSONObject(true);
        json.put("name", sheetName);
        json.put("rowCount", rowCount);
        json.put("columnCount", columnCount);
        json.put("data", data);
        json.put("dtos", invoker.toJson());
        return json;
    }

    static DataTableManager fromJson(JSONObject json) {
        DataTableManager manager = new DataTableManager(json.getString("name"), json, new HashMap<>(0), true);
        manager.invoker.fromJson(json.getJSONArray("dtos"));
        return manager;
    }

    /** The workbook's named styles by name. */
    public static Map<String, Object> nameStyleToStyle(JSONArray namedStyles) {
        Map<String, Object> styles = new HashMap<>(16);
        if (namedStyles != null) {
            for (int i = 0; i < namedStyles.size(); i++) {
                JSONObject style = namedStyles.getJSONObject(i);
                styles.put(style.getString("name"), style);
            }
        }
        return styles;
    }

    /** The border types (BorderTypeEnum names) of the four sides; EMPTY for a side without border. */
    public static String[] getBorderStyle(JSONObject top, JSONObject right, JSONObject bottom, JSONObject left) {
        JSONObject[] sides = {top, right, bottom, left};
        String[] styles = new String[4];
        for (int i = 0; i < 4; i++) {
            int styleNo = sides[i] == null ? 0 : sides[i].getIntValue("style");
            styles[i] = BorderTypeEnum.getBorderTypeByStyleNo(styleNo).name();
        }
        return styles;
    }

    /** The border colours of the four sides; a transparent colour for a side without one. */
    public static String[] getColorStyle(JSONObject top, JSONObject right, JSONObject bottom, JSONObject left) {
        JSONObject[] sides = {top, right, bottom, left};
        String[] colors = new String[4];
        for (int i = 0; i < 4; i++) {
            String color = sides[i] == null ? null : sides[i].getString("color");
            colors[i] = color == null || color.isEmpty() ? NO_COLOR : color;
        }
        return colors;
    }
}
