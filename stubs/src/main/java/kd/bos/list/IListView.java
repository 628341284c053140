/* Stand-in for the platform's list view: a form view that also knows the row the user has focused. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRow getCurrentSelectedRowInfo();
}
