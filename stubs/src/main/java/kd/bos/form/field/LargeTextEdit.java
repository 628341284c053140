/* Stand-in for the platform's LargeTextEdit: a large text field whose full text lives in the companion "<key>_tag" field. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class LargeTextEdit extends Control {
    public LargeTextEdit(String key) {
        super(key);
    }

    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
