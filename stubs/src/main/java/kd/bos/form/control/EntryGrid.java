/* Stand-in for the platform's EntryGrid: the grid of an entry (its key is the entry name); rows come from the view's model, the selection is set by a run. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The rows the user has selected, as whoever plays the host sets them. */
    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }
}
