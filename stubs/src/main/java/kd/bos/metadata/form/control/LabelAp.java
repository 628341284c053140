/* Stand-in for the platform's LabelAp: a text label built at run time; its descriptor carries its text, colour and font size. */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    public void setFontSize(int fontSize) {
        props.put("fs", fontSize);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "label");
        return control;
    }
}
