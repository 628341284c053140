/*
 * The filters the module's queries share: match all, enabled, published (a version entry is the
 * published new version), by number, by classification, and by template plus version entry.
 */
package kd.sdk.sihc.soehrr.common.internal.tools;

import java.util.Collection;

import kd.bos.orm.query.QFilter;

public class HrrQfilterUtils {

    private HrrQfilterUtils() {
    }

    /** Rows whose reportconfid is the template and whose repentryid is its version entry. */
    public static QFilter[] eqReportConf(long reportConfId, long entryId) {
        return new QFilter[]{new QFilter("reportconfid", "=", reportConfId), new QFilter("repentryid", "=", entryId)};
    }

    public static QFilter enable() {
        return new QFilter("enable", "=", "1");
    }

    public static QFilter isPublish() {
        return new QFilter("entryentity.isnewversion", "=", Boolean.TRUE);
    }

    /** A filter every row meets. */
    public static QFilter all() {
        return new QFilter("1", "=", 1);
    }

    public static QFilter inNumbers(Collection<?> numbers) {
        return new QFilter("number", "in", numbers);
    }

    public static QFilter eqNumber(String number) {
        return new QFilter("number", "=", number);
    }

    public static QFilter eqReportclassify(Long reportClassifyId) {
        return new QFilter("reportclassify", "=", reportClassifyId);
    }
}
