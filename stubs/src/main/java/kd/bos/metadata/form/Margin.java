/* Stand-in for the platform's Margin metadata: the margins of a control built at run time. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {
    private final Map<String, String> sides = new LinkedHashMap<>();

    public void setTop(String top) {
        sides.put("t", top);
    }

    public void setBottom(String bottom) {
        sides.put("b", bottom);
    }

    public void setLeft(String left) {
        sides.put("l", left);
    }

    public void setRight(String right) {
        sides.put("r", right);
    }

    /** The sides set, keyed t/b/l/r, as they go into a control descriptor. */
    public Map<String, String> getSides() {
        return sides;
    }
}
