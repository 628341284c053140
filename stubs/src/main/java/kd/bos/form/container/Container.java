/* Stand-in for the platform's Container: a panel of a form; records the controls added to it at run time (as their descriptor maps). */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Map<String, Object>> addedControls = new ArrayList<>();

    public Container(String key) {
        super(key);
    }

    public void addControls(List<Map<String, Object>> controls) {
        addedControls.addAll(controls);
    }

    public List<Map<String, Object>> getAddedControls() {
        return addedControls;
    }
}
