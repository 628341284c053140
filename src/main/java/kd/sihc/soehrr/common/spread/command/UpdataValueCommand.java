/*
 * Sets cell values on the client: per sheet index a list of cells {r, c, v}.
 */
package kd.sihc.soehrr.common.spread.command;

import java.util.List;
import java.util.Map;

public class UpdataValueCommand extends SpreadCommand {

    private final Map<Integer, List<Map<String, Object>>> cellsBySheet;

    public UpdataValueCommand(Map<Integer, List<Map<String, Object>>> cellsBySheet) {
        this.cellsBySheet = cellsBySheet;
    }

    @Override
    protected String getMethodName() {
        return "updateValues";
    }

    @Override
    protected Object getParams() {
        return perSheet(cellsBySheet, "cells");
    }
}
