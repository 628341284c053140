/*
 * Listener of a spreadsheet page's notifications (selection, cell update, ...); the page fires
 * doNotify with the event.
 */
package kd.sihc.soehrr.common.spread.notify;

public interface NotifyListener {

    void doNotify(NotifyEvent event);
}
