/* Stand-in for the platform's DateTimeEdit: a date-time field; records the earliest date it allows. */
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.control.Control;

public class DateTimeEdit extends Control {
    private Date minDate;

    public DateTimeEdit(String key) {
        super(key);
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }
}
