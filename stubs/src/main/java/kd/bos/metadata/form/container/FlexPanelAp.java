/* Stand-in for the platform's FlexPanelAp: a flex panel built at run time; its descriptor carries its layout and its items' descriptors. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

/**
 * Builds its descriptor as a plain map: the inherited properties, then type "flexpanel" and each
 * item's descriptor from that item's own createControl.
 */
public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    public void setJustifyContent(String justifyContent) {
        props.put("jc", justifyContent);
    }

    public void setAlignItems(String alignItems) {
        props.put("ai", alignItems);
    }

    public void setWidth(LocaleString width) {
        props.put("w", width.getLocaleValue());
    }

    public void setHeight(LocaleString height) {
        props.put("h", height.getLocaleValue());
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "flexpanel");
        control.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return control;
    }
}
