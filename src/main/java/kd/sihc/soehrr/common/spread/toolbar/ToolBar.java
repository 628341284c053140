/*
 * A preset button of the spreadsheet toolbar, named by its key ("Separator" for a divider).
 */
package kd.sihc.soehrr.common.spread.toolbar;

public class ToolBar {

    private final String key;

    public ToolBar(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
