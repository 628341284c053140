/*
 * Stand-in for the sibling module's attachment transfer: copies attachments (maps as
 * AttachmentServiceHelper.getAttachments gives them, found again by their uid among the stored
 * "bos_attachment" records) to another record's panel, sharing the stored file. An attachment whose
 * file the target panel already holds is not copied again, so repeated transfers add nothing.
 */
package kd.sihc.soebs.business.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AttachmentTransferUtils {
    public static void attachmentTransfer(String formId, long pkId, String attachKey, List<Map<String, Object>> attachments) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(AttachmentServiceHelper.ENTITY);
        Set<String> targetFiles = new HashSet<>();
        for (DynamicObject held : helper.query("url", new QFilter("formid", "=", formId)
                .and("pkid", "=", String.valueOf(pkId)).and("panel", "=", attachKey).toArray())) {
            targetFiles.add(held.getString("url"));
        }
        List<Object> uids = new ArrayList<>();
        attachments.forEach(attachment -> uids.add(attachment.get("uid")));
        List<Map<String, Object>> copies = new ArrayList<>();
        for (DynamicObject source : helper.loadDynamicObjectArray(new QFilter[] {new QFilter("uid", "in", uids)})) {
            if (!targetFiles.add(source.getString("url"))) {
                continue;
            }
            Map<String, Object> copy = new HashMap<>();
            for (String field : new String[] {"name", "type", "description", "visible", "url", "size", "lastModified"}) {
                copy.put(field, source.get(field));
            }
            copies.add(copy);
        }
        AttachmentServiceHelper.upload(formId, pkId, attachKey, copies);
    }
}
