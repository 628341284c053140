/*
 * Screens that own a configurable spreadsheet toolbar. getId() is the scene id stored in
 * soehrr_toolbarconfig.scene for the toolbar entries of that screen.
 */
package kd.sihc.soehrr.common.enums;

public enum ToolBarTypeEnum {
    /** The template sample sheet. */
    RPTTWO(1020L),
    /** The template designer sheet. */
    RPTTHREE(1030L);

    private final Long id;

    ToolBarTypeEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
