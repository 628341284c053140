/*
 * Stand-in for the platform's AttachmentServiceHelper. The attachments of a record's panel are kept
 * as stored records of entity "bos_attachment" with the fields
 *   uid (String), formid (String), pkid (String), panel (String), name, type, description, visible
 *   (String), url (String: the file-service path of the file), size (Long), lastModified (Date),
 *   temp (Boolean: true for an attachment not yet saved with its record).
 * getAttachments hands them out as the maps the attachment panel uses (url as a download url,
 * lastModified as a Timestamp); upload stores such maps (url as a file-service path, lastModified as
 * epoch ms, a Date or a Timestamp) as new records of the target.
 */
package kd.bos.servicehelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AttachmentServiceHelper {
    public static final String ENTITY = "bos_attachment";

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return getAttachments(formId, pkId, attachKey, true);
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey,
                                                           boolean includeTempAttachment) {
        QFilter filter = new QFilter("formid", "=", formId).and("pkid", "=", String.valueOf(pkId))
                .and("panel", "=", attachKey);
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject record : new HRBaseServiceHelper(ENTITY).loadDynamicObjectArray(filter.toArray())) {
            if (!includeTempAttachment && record.getBoolean("temp")) {
                continue;
            }
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("uid", record.getString("uid"));
            attachment.put("name", record.getString("name"));
            attachment.put("type", record.getString("type"));
            attachment.put("description", record.getString("description"));
            attachment.put("visible", record.getString("visible"));
            attachment.put("size", record.getLong("size"));
            attachment.put("url", UrlService.getAttachmentFullUrl(record.getString("url")));
            attachment.put("lastModified", new Timestamp(record.getDate("lastModified").getTime()));
            attachment.put("status", "success");
            result.add(attachment);
        }
        return result;
    }

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachDataList) {
        List<DynamicObject> records = new ArrayList<>(attachDataList.size());
        for (Map<String, Object> data : attachDataList) {
            DynamicObject record = new DynamicObject(ENTITY);
            record.set("uid", UUID.randomUUID().toString());
            record.set("formid", formId);
            record.set("pkid", String.valueOf(pkId));
            record.set("panel", attachKey);
            record.set("name", data.get("name"));
            record.set("type", data.get("type"));
            record.set("description", data.get("description"));
            record.set("visible", data.get("visible"));
            record.set("url", data.get("url"));
            Object size = data.get("size");
            record.set("size", size instanceof Number ? ((Number) size).longValue() : 0L);
            record.set("lastModified", toDate(data.get("lastModified")));
            record.set("temp", Boolean.FALSE);
            records.add(record);
        }
        new HRBaseServiceHelper(ENTITY).save(records.toArray(new DynamicObject[0]));
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value instanceof Number ? new Date(((Number) value).longValue()) : new Date();
    }
}
