/*
 * Helpers for the salary (soess) detail records: turns the period text of belongdatetime into the
 * first day of that period, and resolves the entity behind a layout (form) id.
 */
package kd.sihc.soehrr.common.soess;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class SoessUtil {

    /** Year, then an optional quarter (Q1..Q4), half (H1..H2) or month, then an optional day. */
    private static final Pattern PERIOD = Pattern.compile(
            "^\\s*(\\d{4})\\D*?(?:([QqHh])([1-4])|(\\d{1,2})(?:\\D*?(\\d{1,2}))?)?\\D*$");

    /** Form metadata records: number is the layout id, entityid the entity the layout shows. */
    private static final String FORM_META = "bos_formmeta";

    private SoessUtil() {
    }

    /**
     * First day of the period written in the text: "2024" gives 2024-01-01, "2024-03" or "202403"
     * gives 2024-03-01, "2024-03-15" that day, "2024Q2" 2024-04-01 and "2024H2" 2024-07-01. Text
     * that is not a period gives null.
     */
    public static Date parseBelongDatetimeToDate(String belongDatetime) {
        if (belongDatetime == null) {
            return null;
        }
        String text = belongDatetime.trim();
        Matcher matcher = PERIOD.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        int year = Integer.parseInt(matcher.group(1));
        int month = 1;
        int day = 1;
        if (matcher.group(2) != null) {
            int index = Integer.parseInt(matcher.group(3));
            boolean quarter = "q".equalsIgnoreCase(matcher.group(2));
            if (!quarter && index > 2) {
                return null;
            }
            month = quarter ? (index - 1) * 3 + 1 : (index - 1) * 6 + 1;
        } else if (matcher.group(4) != null) {
            month = Integer.parseInt(matcher.group(4));
            if (matcher.group(5) != null) {
                day = Integer.parseInt(matcher.group(5));
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(year, month - 1, day);
        try {
            return calendar.getTime();
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * The entity number behind a layout id: the entityid of the form metadata record numbered so;
     * an id without such a record is already an entity number and comes back unchanged.
     */
    public static String getEntityByLayout(String layoutOrEntity) {
        if (layoutOrEntity == null || layoutOrEntity.isEmpty()) {
            return layoutOrEntity;
        }
        DynamicObject formMeta = new HRBaseServiceHelper(FORM_META).queryOne("number,entityid",
                new QFilter[]{new QFilter("number", "=", layoutOrEntity)});
        if (formMeta == null) {
            return layoutOrEntity;
        }
        String entityId = formMeta.getString("entityid");
        return entityId == null || entityId.isEmpty() ? layoutOrEntity : entityId;
    }
}
