/*
 * A custom button of the spreadsheet toolbar: key, icon, title, the client callback it fires with
 * its action name, and, for a drop-down button, the drop-down type and its entries. The getters
 * are what the toolbar is serialized to for the client.
 */
package kd.sihc.soehrr.common.spread.toolbar;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ToolCusBar {

    private String key;
    private String icon;
    private LocaleString title;
    private String callback;
    private String invokeAction;
    private int dropDownType;
    private List<ToolCusBarItem> items;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public String getInvokeAction() {
        return invokeAction;
    }

    public void setInvokeAction(String invokeAction) {
        this.invokeAction = invokeAction;
    }

    public int getDropDownType() {
        return dropDownType;
    }

    public void setDropDownType(int dropDownType) {
        this.dropDownType = dropDownType;
    }

    public List<ToolCusBarItem> getItems() {
        return items;
    }

    public void setItems(List<ToolCusBarItem> items) {
        this.items = items;
    }
}
