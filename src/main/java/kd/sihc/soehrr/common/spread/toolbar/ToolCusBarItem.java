/*
 * An entry of a custom toolbar button's drop-down: key, icon, title, the client callback it fires
 * and the action name that callback sends to the server.
 */
package kd.sihc.soehrr.common.spread.toolbar;

import kd.bos.dataentity.entity.LocaleString;

public class ToolCusBarItem {

    private final String key;
    private final String icon;
    private final LocaleString title;
    private final String callback;
    private final String invokeAction;

    public ToolCusBarItem(String key, String icon, LocaleString title, String callback, String invokeAction) {
        this.key = key;
        this.icon = icon;
        this.title = title;
        this.callback = callback;
        this.invokeAction = invokeAction;
    }

    public String getKey() {
        return key;
    }

    public String getIcon() {
        return icon;
    }

    public LocaleString getTitle() {
        return title;
    }

    public String getCallback() {
        return callback;
    }

    public String getInvokeAction() {
        return invokeAction;
    }
}
