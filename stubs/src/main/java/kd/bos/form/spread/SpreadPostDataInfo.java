/* Stand-in for the platform's SpreadPostDataInfo: the cells a spreadsheet posts back, each a map with row "r", column "c" and value "v". */
package kd.bos.form.spread;

import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {
    private final List<LinkedHashMap<String, Object>> values;

    public SpreadPostDataInfo(List<LinkedHashMap<String, Object>> values) {
        this.values = values;
    }

    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }
}
