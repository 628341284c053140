/*
 * Stand-in for the platform's BeforeF7SelectEvent: raised before a list (F7) form opens for a field
 * of an entry row; the handler may adjust the list's show parameter and add filters.
 */
package kd.bos.form.field.events;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent {
    private final FormShowParameter formShowParameter;
    private final int row;
    private List<QFilter> customQFilters;

    public BeforeF7SelectEvent(FormShowParameter formShowParameter, int row) {
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }
}
