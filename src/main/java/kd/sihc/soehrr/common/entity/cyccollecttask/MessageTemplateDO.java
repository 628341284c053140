/*
 * A message template resolved for sending the notices of generated fill tasks: the receivers per
 * fill task, which channels are on (e-mail, SMS, system), the title and content of each channel,
 * the template's use scene and number, and the rows of custom channels.
 */
package kd.sihc.soehrr.common.entity.cyccollecttask;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.tuple.Pair;

public class MessageTemplateDO {

    /**
     * Holds whatever list setReceiverInfo was given, and the getter returns that same list, so
     * edits made by a caller through either method show up here; it stays null until set.
     */
    private List<Pair<DynamicObject, List<DynamicObject>>> receiverInfo;

    /**
     * The channel flags start false, so a channel is off unless setEMAIL, setSMS or setSYS turns
     * it on; they are read back through getEMAIL, getSMS and getSYS.
     */
    private boolean email;

    private boolean sms;

    private boolean sys;

    /**
     * Each channel's title and content stay null until their setter runs, whether or not that
     * channel's flag is on.
     */
    private String emailTitle;

    private String smsTitle;

    private String systemTitle;

    private String emailContent;

    private String smsContent;

    private String systemContent;

    /**
     * Both of these are written only through their setters; usesceneId is 0 and tempNumber null
     * until then.
     */
    private long usesceneId;

    private String tempNumber;

    /**
     * Keyed by a string; the getter returns the stored map itself, so callers that change it
     * change this object's map too. It is null until setDyChannelContentMap is called.
     */
    private Map<String, DynamicObject> dyChannelContentMap;

    public List<Pair<DynamicObject, List<DynamicObject>>> getReceiverInfo() {
        return receiverInfo;
    }

    public void setReceiverInfo(List<Pair<DynamicObject, List<DynamicObject>>> receiverInfo) {
        this.receiverInfo = receiverInfo;
    }

    /**
     * Returns the email flag as last set, or false if it was never set.
     */
    public boolean getEMAIL() {
        return email;
    }

    public void setEMAIL(boolean email) {
        this.email = email;
    }

    public boolean getSMS() {
        return sms;
    }

    public void setSMS(boolean sms) {
        this.sms = sms;
    }

    public boolean getSYS() {
        return sys;
    }

    public void setSYS(boolean sys) {
        this.sys = sys;
    }

    public String getEmailTitle() {
        return emailTitle;
    }

    public void setEmailTitle(String emailTitle) {
        this.emailTitle = emailTitle;
    }

    public String getSmsTitle() {
        return smsTitle;
    }

    public void setSmsTitle(String smsTitle) {
        this.smsTitle = smsTitle;
    }

    public String getSystemTitle() {
        return systemTitle;
    }

    public void setSystemTitle(String systemTitle) {
        this.systemTitle = systemTitle;
    }

    public String getEmailContent() {
        return emailContent;
    }

    public void setEmailContent(String emailContent) {
        this.emailContent = emailContent;
    }

    public String getSmsContent() {
        return smsContent;
    }

    public void setSmsContent(String smsContent) {
        this.smsContent = smsContent;
    }

    public String getSystemContent() {
        return systemContent;
    }

    public void setSystemContent(String systemContent) {
        this.systemContent = systemContent;
    }

    public void setUsesceneId(long usesceneId) {
        this.usesceneId = usesceneId;
    }

    public void setTempNumber(String tempNumber) {
        this.tempNumber = tempNumber;
    }

    public Map<String, DynamicObject> getDyChannelContentMap() {
        return dyChannelContentMap;
    }

    public void setDyChannelContentMap(Map<String, DynamicObject> dyChannelContentMap) {
        this.dyChannelContentMap = dyChannelContentMap;
    }
}
