/* Stand-in for the platform's Tab: a tab container; remembers which tab page is active (a run may set the start page). */
package kd.bos.form.container;

public class Tab extends Container {
    private String currentTab;

    public Tab(String key) {
        super(key);
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
