/*
 * Auto-fits row heights or column widths on the client: the pair's key is the fit method
 * (SpreadProperties AutoFitRows / AutoFitColumns), its list the sheet indexes (-1 for every sheet).
 */
package kd.sihc.soehrr.common.spread.command;

import kd.sihc.soehrr.common.spread.properties.SiListEntity;
import kd.sihc.soehrr.common.spread.properties.SpreadProperties;

import org.apache.commons.lang3.tuple.Pair;

public class AutoRowAndColCommand extends SpreadCommand {

    private final String fitKey;
    private final SiListEntity<Integer> sheetIndexes;

    public AutoRowAndColCommand(Pair<String, SiListEntity<Integer>> fitKeyAndSheets) {
        this.fitKey = fitKeyAndSheets.getLeft();
        this.sheetIndexes = fitKeyAndSheets.getRight();
    }

    @Override
    protected String getMethodName() {
        return fitKey;
    }

    @Override
    protected Object getParams() {
        return param(SpreadProperties.SetColumnsVisible.SI.k(), sheetIndexes.getList());
    }
}
