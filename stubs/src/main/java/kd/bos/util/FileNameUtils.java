/*
 * Stand-in for the platform's FileNameUtils: the storage path of an attachment,
 * /<tenant>/<account>/<pk>/<stamp>/<fileName>; the stamp (a millisecond clock that never repeats)
 * keeps two uploads of the same name apart while the file name stays the last segment.
 */
package kd.bos.util;

import java.util.concurrent.atomic.AtomicLong;

public class FileNameUtils {
    private static final AtomicLong LAST_STAMP = new AtomicLong();

    public static String getAttachmentFileName(String tenantId, String accountId, Object pkValue, String fileName) {
        long stamp = LAST_STAMP.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
        return "/" + tenantId + "/" + accountId + "/" + pkValue + "/" + stamp + "/" + fileName;
    }
}
