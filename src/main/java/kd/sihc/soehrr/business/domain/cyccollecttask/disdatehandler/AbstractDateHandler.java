/*
 * Fills the distribution-date rows of one period tab of the cyclic collect-task form and copies
 * them into the task's stored distribution dates (entryentity). A tab's display entry (named by
 * CycleCollectTaskEnum) holds one row per period of a year: <p>belongyear, <p>belongperiod (the
 * soehrr_belongperiod of the period type with that index), and for the data start, data end, fill
 * start and fill end dates a Date field (<p>datastarttimeval, <p>dataendtimeval, <p>startdateval,
 * <p>enddateval) with a text field of the same name without "val" in the user's month-day format.
 * A new row spans its period (data start = first day, data end = last day); the fill dates come
 * from the batch setting, whose map gives for each date "<name>month" (months after the first
 * month of the row's period) and "<name>day" (day of that month, past its end meaning its last
 * day), e.g. startdatemonth 1, startdateday 1 = the first day after a monthly period. Subclasses
 * give the period type and how many months one period spans.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;

public abstract class AbstractDateHandler {

    /** Date fields of a distribution row, each with its "val" Date field. */
    private static final String[] DATE_FIELDS = {"datastarttime", "dataendtime", "startdate", "enddate"};

    private final HRBaseServiceHelper belongPeriodHelper = new HRBaseServiceHelper("soehrr_belongperiod");

    /** The period type whose tab this handler fills. */
    protected abstract CycleCollectTaskEnum getTaskEnum();

    /** Months that one period spans (12 divided by it gives the rows of a year). */
    protected abstract int getMonthsPerPeriod();

    /** Fresh rows of the current year for a task not saved yet. */
    public void initViewEntry(IFormView view) {
        Calendar now = Calendar.getInstance();
        buildRows(view.getModel(), now.get(Calendar.YEAR), getUserMonthDayFormat());
    }

    /**
     * Rows of the latest year stored in entryentity (the current year when none), with the stored
     * dates of the same year and belong period written over the defaults.
     */
    public void setDisDateToShowEntry(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection stored = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        if (!stored.isEmpty()) {
            year = stored.stream().mapToInt(row -> row.getInt("belongyear")).max().getAsInt();
        }
        String fmt = getUserMonthDayFormat();
        DynamicObjectCollection rows = buildRows(model, year, fmt);
        String prefix = getTaskEnum().getFieldPrefix();
        for (DynamicObject storedRow : stored) {
            if (storedRow.getInt("belongyear") != year) {
                continue;
            }
            for (DynamicObject row : rows) {
                if (row.getLong(prefix + "belongperiod.id") == storedRow.getLong("belongperiod.id")) {
                    for (String field : DATE_FIELDS) {
                        setDate(row, prefix + field, storedRow.getDate(field + "val"), fmt);
                    }
                }
            }
        }
    }

    /** Month and day as the user's language writes them. */
    public String getUserMonthDayFormat() {
        Lang lang = RequestContext.get().getLang();
        return lang == null || lang == Lang.en_US ? "MM-dd" : "MM月dd日";
    }

    /** Writes the dates the batch map gives (see the class comment) into display row {@code row}. */
    public void setSettingDateToEntry(IDataModel model, int row, Map<String, Integer> batch, DynamicObject rowObj, String fmt) {
        String prefix = getTaskEnum().getFieldPrefix();
        int year = rowObj.getInt(prefix + "belongyear");
        for (String field : DATE_FIELDS) {
            Integer month = batch.get(field + "month");
            Integer day = batch.get(field + "day");
            if (month == null || day == null || day < 1) {
                continue;
            }
            // Display rows are one per period in order, so row i is period i + 1.
            Calendar calendar = periodStart(year, row + 1);
            calendar.add(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
            model.setValue(prefix + field + "val", calendar.getTime(), row);
            model.setValue(prefix + field, new SimpleDateFormat(fmt).format(calendar.getTime()), row);
        }
    }

    /** Appends to entryentity one row per display row whose fill start and end dates are set. */
    public void setShowEntryToDisDate(DynamicObjectCollection periodEntry, DynamicObjectCollection entryentity) {
        String prefix = getTaskEnum().getFieldPrefix();
        for (DynamicObject row : periodEntry) {
            if (row.getDate(prefix + "startdateval") == null || row.getDate(prefix + "enddateval") == null) {
                continue;
            }
            DynamicObject disDate = entryentity.addNew();
            disDate.set("belongyear", row.getInt(prefix + "belongyear"));
            disDate.set("belongperiod", row.getDynamicObject(prefix + "belongperiod"));
            for (String field : DATE_FIELDS) {
                disDate.set(field + "val", row.getDate(prefix + field + "val"));
            }
        }
    }

    /** Replaces the display entry with one row per period of the year, spanning its period, fill dates empty. */
    private DynamicObjectCollection buildRows(IDataModel model, int year, String fmt) {
        String prefix = getTaskEnum().getFieldPrefix();
        Map<Integer, DynamicObject> periods = new HashMap<>(16);
        for (DynamicObject period : belongPeriodHelper.loadDynamicObjectArray(
                new QFilter("periodtype", "=", getTaskEnum().getPeriodTypeId()).toArray())) {
            periods.put(period.getInt("index"), period);
        }
        String entryName = getTaskEnum().getEntryName();
        model.deleteEntryData(entryName);
        DynamicObjectCollection rows = model.getEntryEntity(entryName);
        for (int index = 1; index <= 12 / getMonthsPerPeriod(); index++) {
            DynamicObject row = rows.addNew();
            row.set(prefix + "belongyear", year);
            row.set(prefix + "belongperiod", periods.get(index));
            Calendar calendar = periodStart(year, index);
            setDate(row, prefix + "datastarttime", calendar.getTime(), fmt);
            calendar.add(Calendar.MONTH, getMonthsPerPeriod());
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            setDate(row, prefix + "dataendtime", calendar.getTime(), fmt);
            setDate(row, prefix + "startdate", null, fmt);
            setDate(row, prefix + "enddate", null, fmt);
        }
        return rows;
    }

    /** First day of period {@code index} (1-based) of the year. */
    private Calendar periodStart(int year, int index) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, (index - 1) * getMonthsPerPeriod(), 1);
        return calendar;
    }

    private static void setDate(DynamicObject row, String field, Date date, String fmt) {
        row.set(field + "val", date);
        row.set(field, date == null ? null : new SimpleDateFormat(fmt).format(date));
    }
}
