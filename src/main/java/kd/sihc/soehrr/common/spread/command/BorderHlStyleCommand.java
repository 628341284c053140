/*
 * Draws or clears highlight borders on sheet conf.si. With a colour (conf.getBdHlColor) the cells
 * are outlined in it; with none (the CLEAR conf) or a RptAreaConf.reload conf the cells get back
 * the borders of their own CellStyle, sent with each cell. The cells are sent row by row as given.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.spread.CellStyle;
import kd.sdk.sihc.soehrr.common.model.RptAreaConf;
import kd.sihc.soehrr.common.spread.properties.SpreadProperties;

import org.apache.commons.lang3.tuple.Pair;

public class BorderHlStyleCommand extends SpreadCommand {

    private final RptAreaConf conf;
    private final List<List<Cell>> cells;

    public BorderHlStyleCommand(Pair<RptAreaConf, List<List<Cell>>> confAndCells) {
        this.conf = confAndCells.getLeft();
        this.cells = confAndCells.getRight();
    }

    @Override
    protected String getMethodName() {
        return "setBorderHlStyle";
    }

    @Override
    protected Object getParams() {
        boolean restore = conf.isReload() || conf.getBdHlColor() == null;
        Map<String, Object> params = param(SpreadProperties.SetColumnsVisible.SI.k(), conf.getSi());
        params.put("restore", restore);
        if (!restore) {
            params.put("color", conf.getBdHlColor());
        }
        List<List<Map<String, Object>>> rows = new ArrayList<>(cells.size());
        for (List<Cell> row : cells) {
            List<Map<String, Object>> rowCells = new ArrayList<>(row.size());
            for (Cell cell : row) {
                rowCells.add(cellParam(cell, restore));
            }
            rows.add(rowCells);
        }
        params.put("cells", rows);
        return params;
    }

    private static Map<String, Object> cellParam(Cell cell, boolean restore) {
        Map<String, Object> one = new LinkedHashMap<>(5);
        one.put("r", cell.getRow());
        one.put("c", cell.getCol());
        CellStyle style = cell.getCellStyle();
        if (restore && style != null) {
            one.put("style", style.getStyleJsonObject());
            one.put("borderStyles", style.getBorderStyles());
            one.put("borderColors", style.getBorderColors());
        }
        return one;
    }
}
