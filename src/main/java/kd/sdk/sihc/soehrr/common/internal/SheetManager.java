/*
 * The server-side model of a spreadsheet page: one DataTableManager per sheet (cells and the
 * sheet's configuration cache), the default sheet (the template being designed), the area type to
 * area configuration mapping used to draw areas, the cells currently outlined as highlight, and a
 * pending relation (a fetch area whose source range is still to be picked). It lives in the view's
 * page cache as one JSON string, written by setSheetCache and read by getSheetFromView.
 */
package kd.sdk.sihc.soehrr.common.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.RptAreaConf;

public class SheetManager {

    private static final String CACHE_KEY = SheetManager.class.getName();
    private static final SerializeConfig FIELD_WRITER = new SerializeConfig(true);
    private static final ParserConfig FIELD_READER = new ParserConfig(true);

    private final String sheetNum;
    private final Map<String, DataTableManager> sheets = new LinkedHashMap<>();
    private final Map<AreaSettingEnum, RptAreaConf> areaConfMapping = new LinkedHashMap<>();
    private List<List<Cell>> highlightArea = new ArrayList<>();
    /** Position of the pending relation's area in the default sheet's cache, -1 when none. */
    private int relationIndex = -1;

    /**
     * A manager over the sheets of the workbook JSON (may be null for none yet), with sheetNum as
     * the default sheet; withStyle also reads every cell's style.
     */
    public SheetManager(String sheetNum, JSONObject spread, boolean withStyle) {
        this.sheetNum = sheetNum;
        JSONObject sheetsJson = spread == null ? null : spread.getJSONObject("sheets");
        if (sheetsJson != null) {
            Map<String, Object> namedStyles = DataTableManager.nameStyleToStyle(spread.getJSONArray("namedStyles"));
            for (String name : sheetsJson.keySet()) {
                sheets.put(name, new DataTableManager(name, sheetsJson.getJSONObject(name), namedStyles, withStyle));
            }
        }
    }

    /** The manager kept in the view's page cache, or null when the view has none. */
    public static SheetManager getSheetFromView(IFormView view) {
        String json = view.getPageCache().get(CACHE_KEY);
        if (json == null || json.isEmpty()) {
            return null;
        }
        JSONObject state = JSON.parseObject(json, Feature.OrderedField);
        SheetManager manager = new SheetManager(state.getString("sheetNum"), null, false);
        JSONArray sheetsJson = state.getJSONArray("sheets");
        for (int i = 0; i < sheetsJson.size(); i++) {
            DataTableManager sheet = DataTableManager.fromJson(sheetsJson.getJSONObject(i));
            manager.sheets.put(sheet.getSheetName(), sheet);
        }
        JSONArray confs = state.getJSONArray("areaConf");
        for (int i = 0; i < confs.size(); i++) {
            RptAreaConf conf = JSON.parseObject(confs.getJSONObject(i).toJSONString(), RptAreaConf.class, FIELD_READER);
            manager.areaConfMapping.put(conf.getAreaSetting(), conf);
        }
        JSONArray rows = state.getJSONArray("highlight");
        for (int i = 0; i < rows.size(); i++) {
            List<Cell> cells = new ArrayList<>();
            for (Object item : rows.getJSONArray(i)) {
                JSONObject cellJson = (JSONObject) item;
                Cell cell = new Cell(cellJson.getIntValue("r"), cellJson.getIntValue("c"));
                DataTableManager.fillCell(cell, cellJson, Collections.emptyMap(), true);
                cells.add(cell);
            }
            manager.highlightArea.add(cells);
        }
        manager.relationIndex = state.getIntValue("relation");
        return manager;
    }

    /** Drops the manager kept in the view's page cache. */
    public void removeSheetManager(IFormView view) {
        view.getPageCache().remove(CACHE_KEY);
    }

    public void setSheetCache(IFormView view) {
        setSheetCache(view.getPageCache());
    }

    /** Writes the whole manager into the page cache. */
    public void setSheetCache(IPageCache pageCache) {
        JSONObject state = new JSONObject(true);
        state.put("sheetNum", sheetNum);
        JSONArray sheetsJson = new JSONArray();
        sheets.values().forEach(sheet -> sheetsJson.add(sheet.toJson()));
        state.put("sheets", sheetsJson);
        JSONArray confs = new JSONArray();
        areaConfMapping.values().forEach(conf -> confs.add(JSON.parseObject(JSON.toJSONString(conf, FIELD_WRITER))));
        state.put("areaConf", confs);
        JSONArray rows = new JSONArray();
        for (List<Cell> cells : highlightArea) {
            JSONArray row = new JSONArray();
            for (Cell cell : cells) {
                JSONObject json = DataTableManager.cellJson(cell);
                json.put("r", cell.getRow());
                json.put("c", cell.getCol());
                row.add(json);
            }
            rows.add(row);
        }
        state.put("highlight", rows);
        state.put("relation", relationIndex);
        pageCache.put(CACHE_KEY, state.toJSONString());
    }

    /** The cache of the default sheet. */
    public CacheObjInvoker getInvoker() {
        return getSelectDataTable().getInvoker();
    }

    /** The cache of the named sheet, created empty when the sheet has none yet. */
    public CacheObjInvoker getInvokerByName(String sheetNumber) {
        return getSheet(sheetNumber).getInvoker();
    }

    /** The named sheet, created empty when the manager has none yet. */
    public DataTableManager getSheet(String sheetNumber) {
        return sheets.computeIfAbsent(sheetNumber, DataTableManager::new);
    }

    public DataTableManager getSelectDataTable() {
        return getSheet(sheetNum);
    }

    public List<DataTableManager> getDataTableManagers() {
        return new ArrayList<>(sheets.values());
    }

    /** The records of the entity, not marked DELETE, from every sheet. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List getAllSheetRuleByEntity(String entityId) {
        List result = new ArrayList<>();
        sheets.values().forEach(sheet -> result.addAll(sheet.getInvoker().getAllEnableByEntityId(entityId)));
        return result;
    }

    /** The cell of the default sheet at the position. */
    public Cell getCell(int row, int col) {
        return getSelectDataTable().getCell(row, col);
    }

    public void setRptAreaConfMapping(Map<AreaSettingEnum, RptAreaConf> mapping) {
        areaConfMapping.clear();
        areaConfMapping.putAll(mapping);
    }

    public RptAreaConf areaConf(AreaSettingEnum areaSetting) {
        return areaConfMapping.get(areaSetting);
    }

    /** Empties every sheet's cache and forgets highlight and relation. */
    public void clearAllCache() {
        sheets.values().forEach(sheet -> sheet.getInvoker().clearCache());
        highlightArea = new ArrayList<>();
        relationIndex = -1;
    }

    public List<List<Cell>> getHighlightArea() {
        return highlightArea;
    }

    public void clearHighlightArea(IFormView view) {
        highlightArea = new ArrayList<>();
        setSheetCache(view);
    }

    /** Re-reads the default sheet's cells, with their styles, from the client's (compressed) JSON. */
    public void parseSelectStyle(String json) {
        JSONObject spread = JSON.parseObject(GzipTools.uncompressJson(json), Feature.OrderedField);
        JSONObject sheetsJson = spread.getJSONObject("sheets");
        JSONObject sheet = sheetsJson.getJSONObject(sheetNum);
        if (sheet == null && !sheetsJson.isEmpty()) {
            sheet = (JSONObject) sheetsJson.values().iterator().next();
        }
        if (sheet != null) {
            getSelectDataTable().readCells(sheet, DataTableManager.nameStyleToStyle(spread.getJSONArray("namedStyles")), true);
        }
    }

    /**
     * The cells of the range on the default sheet, row by row, with their current styles; they
     * become the highlight area (so a later CLEAR restores these styles).
     */
    public List<List<Cell>> parseHighlightArea(SpreadSelector selector) {
        List<List<Cell>> area = new ArrayList<>(selector.getSpanRow());
        for (int row = selector.getStartRow(); row <= selector.getEndRow(); row++) {
            List<Cell> cells = new ArrayList<>(selector.getSpanCol());
            for (int col = selector.getStartCol(); col <= selector.getEndCol(); col++) {
                Cell sheetCell = getCell(row, col);
                Cell cell = new Cell(row, col);
                cell.setValue(sheetCell.getValue());
                cell.setCellStyle(sheetCell.getCellStyle());
                cells.add(cell);
            }
            area.add(cells);
        }
        highlightArea = area;
        return area;
    }

    /** The fetch area waiting for its source range, or null. */
    public AreaSettingDto getRelationDto() {
        List<ReportCacheDto> dtos = getInvoker().getCacheDtoList();
        if (relationIndex < 0 || relationIndex >= dtos.size() || !(dtos.get(relationIndex) instanceof AreaSettingDto)) {
            return null;
        }
        return (AreaSettingDto) dtos.get(relationIndex);
    }

    /** Makes the area (put into the default sheet's cache) the pending relation. */
    public void setRelationDto(AreaSettingDto relationDto) {
        getInvoker().setCacheDto(relationDto);
        List<ReportCacheDto> dtos = getInvoker().getCacheDtoList();
        for (int i = 0; i < dtos.size(); i++) {
            if (dtos.get(i) == relationDto) {
                relationIndex = i;
            }
        }
    }

    public void clearRelation(IFormView view) {
        relationIndex = -1;
        setSheetCache(view);
    }
}
