/*
 * Stand-in for the sibling module's message bean: one message to send, with its channel, its
 * receiver (e-mail, phone, system user id), title, content and business objects. A bean with a
 * default constructor and setters, so it is parsed from JSON (soehrr_filltask.msgcontent_tag).
 */
package kd.sihc.soebs.common.constants.dto.message;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class MessageContentDO {
    private String boType;
    private List<Long> busObjId;
    private String messageTitle;
    private String messageContent;
    private String channelType;
    private String channelNumber;
    private LocaleString senderName;
    private Map<String, Object> customParams;
    private String receiverEmail;
    private String receiverPhone;
    private Long systemId;
    private String contentUrl;

    public void setBoType(String boType) {
        this.boType = boType;
    }

    public void setBusObjId(List<Long> busObjId) {
        this.busObjId = busObjId;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    public void setSenderName(LocaleString senderName) {
        this.senderName = senderName;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public String getReceiverEmail() {
        return receiverEmail;
    }

    public void setReceiverEmail(String receiverEmail) {
        this.receiverEmail = receiverEmail;
    }

    public String getReceiverPhone() {
        return receiverPhone;
    }

    public void setReceiverPhone(String receiverPhone) {
        this.receiverPhone = receiverPhone;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }
}
