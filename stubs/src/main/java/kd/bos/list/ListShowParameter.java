/* Stand-in for the platform's ListShowParameter: the show parameter of a list (F7) form: the listed entity, its filter and display flags. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * The six flags below are only stored here and none has a getter; in the platform they change what
 * the opened list shows and which rows the user may pick.
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect;
    private boolean showApproved = true;
    private boolean showTitle;
    private boolean showClose;
    private boolean showUsed;
    private boolean hasRight;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
