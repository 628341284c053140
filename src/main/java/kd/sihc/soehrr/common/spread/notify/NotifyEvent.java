/*
 * A notification fired to NotifyListeners: its source (the page's SheetManager), its parameter
 * (a SpreadSelector, Cell or SpreadPostDataInfo) and whether a listener cancelled the page's
 * default handling.
 */
package kd.sihc.soehrr.common.spread.notify;

public class NotifyEvent {

    private final Object source;
    private final Object param;
    private boolean cancel;

    public NotifyEvent(Object source, Object param) {
        this.source = source;
        this.param = param;
    }

    public Object getSource() {
        return source;
    }

    public Object getParam() {
        return param;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
