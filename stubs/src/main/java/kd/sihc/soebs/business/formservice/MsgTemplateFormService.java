/*
 * Stand-in for the sibling module's message-template form service: builds the messages of a
 * message-sending form. The form's field msgtemplate names a stored template (see
 * MsgTemplateQueryService); each employee of customParamsMap gets one message per channel the
 * template enables (sendchannel "0" e-mail, "1" SMS, "2" system notice, plus each custom channel
 * row), title and body parsed with that employee's parameters when replaceVariables is true.
 * Receivers come from the contact records (busemail, phone) and the employee's user
 * (hrpi_employee.userid); a system notice links to the business object's form.
 */
package kd.sihc.soebs.business.formservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;
import kd.sihc.soebs.business.domain.tempmanage.impl.EmailMessageImpl;
import kd.sihc.soebs.business.domain.tempmanage.impl.OtherMessageImpl;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;
import kd.sihc.soebs.business.queryservice.MsgTemplateQueryService;
import kd.sihc.soebs.business.queryservice.TempManageQueryService;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;

public class MsgTemplateFormService {
    public static List<MessageContentDO> getSendMessageDoList(IFormView view, Map<Long, DynamicObject> perContactDict,
            Map<Long, Map<String, Object>> customParamsMap, String formId, Map<Long, List<Long>> busObjIdsMap,
            boolean replaceVariables) {
        List<MessageContentDO> messages = new ArrayList<>();
        Object picked = view.getModel().getValue("msgtemplate");
        long templateId = picked instanceof DynamicObject ? ((DynamicObject) picked).getLong("id")
                : picked instanceof Number ? ((Number) picked).longValue() : 0L;
        DynamicObject template = new HRBaseServiceHelper(MsgTemplateQueryService.ENTITY).loadSingle(templateId);
        if (template == null) {
            return messages;
        }
        // channel rows: type, number, title, body, parser
        List<Object[]> channels = new ArrayList<>();
        String sendChannel = "," + template.getString("sendchannel") + ",";
        if (sendChannel.contains(",0,")) {
            channels.add(new Object[] {"email", "email", template.getString("emailtheme"),
                template.getString("emailrichtext_tag"), new EmailMessageImpl()});
        }
        if (sendChannel.contains(",1,")) {
            channels.add(new Object[] {"shortMsg", "sms", template.getString("themesms"),
                template.getString("smstemplate"), new OtherMessageImpl()});
        }
        if (sendChannel.contains(",2,")) {
            channels.add(new Object[] {"sysnotice", "sysnotice", template.getString("themesys"),
                template.getString("systemplate"), new OtherMessageImpl()});
        }
        for (DynamicObject row : template.getDynamicObjectCollection("dychannelentry")) {
            channels.add(new Object[] {row.getString("dysendtype"), row.getString("dysendnum"), row.getString("dytheme"),
                row.getString("dytemplate"), new OtherMessageImpl()});
        }
        Map<String, String> labels = new HashMap<>();
        for (DynamicObject variable : new TempManageQueryService().getTempVariables(template.getLong("usescene.id"))) {
            labels.put(variable.getString("fieldname"), variable.getString("name"));
        }
        Map<Long, Long> userIds = IEmployeeWrapperService.getInstance().queryEmployeeUserRelByEmployeeIds(customParamsMap.keySet());
        for (Map.Entry<Long, Map<String, Object>> entry : customParamsMap.entrySet()) {
            Long employeeId = entry.getKey();
            List<Long> busObjIds = busObjIdsMap.getOrDefault(employeeId, Collections.emptyList());
            DynamicObject contact = perContactDict.get(employeeId);
            for (Object[] channel : channels) {
                ITempManageParser parser = (ITempManageParser) channel[4];
                String title = (String) channel[2];
                String body = (String) channel[3];
                if (replaceVariables) {
                    title = new OtherMessageImpl().parseMessage(title, entry.getValue(), labels, null);
                    body = parser.parseMessage(body, entry.getValue(), labels, null);
                }
                Map<String, Object> customParams = new HashMap<>(entry.getValue());
                customParams.put("templatenumber", template.getString("number"));
                MessageContentDO message = new MessageContentDO();
                message.setBoType(formId);
                message.setBusObjId(busObjIds);
                message.setMessageTitle(title);
                message.setMessageContent(body);
                message.setChannelType((String) channel[0]);
                message.setChannelNumber((String) channel[1]);
                message.setCustomParams(customParams);
                if (contact != null) {
                    message.setReceiverEmail(contact.getString("busemail"));
                    message.setReceiverPhone(contact.getString("phone"));
                }
                message.setSystemId(userIds.get(employeeId));
                if ("sysnotice".equals(channel[0]) && !busObjIds.isEmpty()) {
                    message.setContentUrl(UrlService.getDomainContextUrl() + "?formId=" + formId + "&pkId="
                            + busObjIds.get(0) + "&from=msg");
                }
                messages.add(message);
            }
        }
        return messages;
    }
}
