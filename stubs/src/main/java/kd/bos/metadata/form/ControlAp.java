/*
 * Stand-in for the platform's control metadata: a control built at run time (key, name, colours,
 * style...). createControl turns it into the descriptor map a container takes in addControls.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {
    /** The properties set on the control, by descriptor name. */
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public void setKey(String key) {
        props.put("id", key);
    }

    public void setName(LocaleString name) {
        props.put("name", name.getLocaleValue());
    }

    public void setForeColor(String foreColor) {
        props.put("fc", foreColor);
    }

    public void setBackColor(String backColor) {
        props.put("bc", backColor);
    }

    public void setStyle(Style style) {
        Map<String, Object> css = new LinkedHashMap<>();
        if (style.getMargin() != null) {
            css.put("m", new LinkedHashMap<>(style.getMargin().getSides()));
        }
        props.put("s", css);
    }

    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(props);
    }
}
