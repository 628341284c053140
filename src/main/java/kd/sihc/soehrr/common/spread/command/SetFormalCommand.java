/*
 * Writes each cell's formula into the active sheet on the client as {r, c, f}; an empty or
 * missing formula clears the cell's formula.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.sihc.soehrr.common.internal.spread.Cell;

public class SetFormalCommand extends SpreadCommand {

    private final List<Cell> cells;

    public SetFormalCommand(List<Cell> cells) {
        this.cells = new ArrayList<>(cells);
    }

    @Override
    protected String getMethodName() {
        return "setFormula";
    }

    @Override
    protected Object getParams() {
        List<Map<String, Object>> formulas = new ArrayList<>(cells.size());
        for (Cell cell : cells) {
            Map<String, Object> one = new LinkedHashMap<>(3);
            one.put("r", cell.getRow());
            one.put("c", cell.getCol());
            one.put("f", cell.getFormula() == null ? "" : cell.getFormula());
            formulas.add(one);
        }
        return param("cells", formulas);
    }
}
