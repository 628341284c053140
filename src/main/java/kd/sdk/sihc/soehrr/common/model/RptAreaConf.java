/*
 * How an area is drawn on the sheet: its type, display name, background colour and highlight
 * border colour, and the index (si) of the sheet it is drawn on. getCheckBo gives the check-result
 * outline of a validation level; reload gives the configuration that puts back the borders a
 * cell's own CellStyle holds.
 */
package kd.sdk.sihc.soehrr.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;

public class RptAreaConf implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String ERROR_COLOR = "#FF0000";
    private static final String WARN_COLOR = "#FF9900";

    private AreaSettingEnum areaSetting;
    private String name;
    private String bakColor;
    private String bdHlColor;
    private int si;
    private boolean reload;

    private RptAreaConf() {
    }

    public RptAreaConf(AreaSettingEnum areaSetting, String name, String bakColor, String bdHlColor) {
        this.areaSetting = areaSetting;
        this.name = name;
        this.bakColor = bakColor;
        this.bdHlColor = bdHlColor;
    }

    /** The outline of a check result: level 0 error (red), otherwise warning (orange). */
    public static RptAreaConf getCheckBo(int level) {
        return level == 0 ? new RptAreaConf(null, "error", null, ERROR_COLOR) : new RptAreaConf(null, "warn", null, WARN_COLOR);
    }

    /** Puts back on sheet si the borders stored in each cell's CellStyle. */
    public static RptAreaConf reload(int si) {
        RptAreaConf conf = new RptAreaConf(null, "reload", null, null);
        conf.reload = true;
        conf.si = si;
        return conf;
    }

    public AreaSettingEnum getAreaSetting() {
        return areaSetting;
    }

    public LocaleString getName() {
        return new LocaleString(name);
    }

    public String getBakColor() {
        return bakColor;
    }

    public String getBdHlColor() {
        return bdHlColor;
    }

    public int getSi() {
        return si;
    }

    public void setSi(int si) {
        this.si = si;
    }

    public boolean isReload() {
        return reload;
    }
}
