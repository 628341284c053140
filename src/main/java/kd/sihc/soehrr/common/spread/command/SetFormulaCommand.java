/*
 * Sets formulas on the client: per sheet index a list of cells {r, c, f}.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.List;
import java.util.Map;

public class SetFormulaCommand extends SpreadCommand {

    private final Map<Integer, List<Map<String, Object>>> cellsBySheet;

    public SetFormulaCommand(Map<Integer, List<Map<String, Object>>> cellsBySheet) {
        this.cellsBySheet = cellsBySheet;
    }

    @Override
    protected String getMethodName() {
        return "setSheetsFormula";
    }

    @Override
    protected Object getParams() {
        return perSheet(cellsBySheet, "cells");
    }
}
