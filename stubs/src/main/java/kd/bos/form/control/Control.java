/* Stand-in for the platform's Control: a control of a form by key; a run adds it to a view, which then hands it out by getControl(key). */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private final String key;
    private IFormView view;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    /** Called by the view the control is added to. */
    public void setView(IFormView view) {
        this.view = view;
    }
}
