/*
 * What a spreadsheet callback works on: the form view (and its client proxy), the key of the
 * spreadsheet control, the page's SheetManager and the current selection.
 */
package kd.sdk.sihc.soehrr.common.model;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;

public class SpreadModelParam {

    private IFormView view;
    private String spreadKey;
    private SheetManager sheetManager;
    private SpreadSelector selector;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The client proxy of the view, through which commands reach the spreadsheet control. */
    public IClientViewProxy getProxy() {
        return view.getService(IClientViewProxy.class);
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    public void setSpreadKey(String spreadKey) {
        this.spreadKey = spreadKey;
    }

    public SheetManager getSheetManager() {
        return sheetManager;
    }

    public void setSheetManager(SheetManager sheetManager) {
        this.sheetManager = sheetManager;
    }

    public SpreadSelector getSelector() {
        return selector;
    }

    public void setSelector(SpreadSelector selector) {
        this.selector = selector;
    }
}
