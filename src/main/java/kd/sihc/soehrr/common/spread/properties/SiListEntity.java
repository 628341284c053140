/*
 * A serializable list used as a command argument, e.g. the sheet indexes an auto-fit applies to
 * (-1 for every sheet).
 */
package kd.sihc.soehrr.common.spread.properties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SiListEntity<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<T> list;

    public SiListEntity(List<T> list) {
        this.list = new ArrayList<>(list);
    }

    public List<T> getList() {
        return list;
    }
}
