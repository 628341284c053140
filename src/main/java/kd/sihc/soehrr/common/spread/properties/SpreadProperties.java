/*
 * Names used with the browser's spreadsheet control, grouped by the control method they belong
 * to: each nested enum's constants give a method name or parameter key through k().
 */
package kd.sihc.soehrr.common.spread.properties;

public class SpreadProperties {

    private SpreadProperties() {
    }

    /** Column visibility; SI is the sheet-index key "si" also carried by range callbacks. */
    public enum SetColumnsVisible {
        SI("si");

        private final String key;

        SetColumnsVisible(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /** Reading range values; GETRANGEVALUES is the method name and the page-cache key of a pending request. */
    public enum GetRangeValues {
        GETRANGEVALUES("getRangeValues");

        private final String key;

        GetRangeValues(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /** Hyperlink cells; RANGE is the key of the target range "r:c:rc:cc". */
    public enum setHyperLinkCellMethod {
        RANGE("range");

        private final String key;

        setHyperLinkCellMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /** Auto-fit of row heights; AUTOFITROWS is the method name. */
    public enum AutoFitRows {
        AUTOFITROWS("autoFitRows");

        private final String key;

        AutoFitRows(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /** Auto-fit of column widths; AUTOFITCOLUMNS is the method name. */
    public enum AutoFitColumns {
        AUTOFITCOLUMNS("autoFitColumns");

        private final String key;

        AutoFitColumns(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }
}
