/*
 * Ask-methods the spreadsheet client sends for row/column edits and file upload. getM() is the
 * method name exchanged with the client and the key under which the executors register handlers.
 */
package kd.sihc.soehrr.common.enums;

public enum AskExecuteEnum {
    INSERT_ROW,
    INSERT_ROWSMALL,
    INSERT_COL,
    DELETE_ROW,
    DELETE_COL,
    UPLOAD_FILE;

    public String getM() {
        return name();
    }
}
