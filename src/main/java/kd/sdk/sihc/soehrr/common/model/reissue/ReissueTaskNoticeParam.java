/*
 * How units are told about a reissued collect task: the message template and, per channel
 * (e-mail, SMS, system message), whether it is used with its title and content, plus the rows of
 * custom channels by channel key.
 */
package kd.sdk.sihc.soehrr.common.model.reissue;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds notice settings with no checks. The three channel flags are independent booleans, so a new
 * instance has every channel off and all titles and contents null until set.
 */
public class ReissueTaskNoticeParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject msgTemplate;
    private boolean useEmail;
    /**
     * The e-mail channel uses a theme plus content, while SMS and system messages use a title plus
     * content.
     */
    private String emailTheme;
    private String emailContent;
    private boolean useSms;
    private String smsTitle;
    private String smsContent;
    private boolean useSys;
    private String systemTitle;
    private String sysContent;
    /**
     * A LinkedHashMap keeps channel keys in the order they were first put. A repeated key replaces
     * the row but keeps its original position.
     */
    private Map<String, DynamicObject> dyChannelContentMap = new LinkedHashMap<>();

    public DynamicObject getMsgTemplate() {
        return msgTemplate;
    }

    public void setMsgTemplate(DynamicObject msgTemplate) {
        this.msgTemplate = msgTemplate;
    }

    public boolean isUseEmail() {
        return useEmail;
    }

    public void setUseEmail(boolean useEmail) {
        this.useEmail = useEmail;
    }

    public String getEmailTheme() {
        return emailTheme;
    }

    public void setEmailTheme(String emailTheme) {
        this.emailTheme = emailTheme;
    }

    public String getEmailContent() {
        return emailContent;
    }

    public void setEmailContent(String emailContent) {
        this.emailContent = emailContent;
    }

    public boolean isUseSms() {
        return useSms;
    }

    public void setUseSms(boolean useSms) {
        this.useSms = useSms;
    }

    public String getSmsTitle() {
        return smsTitle;
    }

    public void setSmsTitle(String smsTitle) {
        this.smsTitle = smsTitle;
    }

    public String getSmsContent() {
        return smsContent;
    }

    public void setSmsContent(String smsContent) {
        this.smsContent = smsContent;
    }

    public boolean isUseSys() {
        return useSys;
    }

    public void setUseSys(boolean useSys) {
        this.useSys = useSys;
    }

    public String getSystemTitle() {
        return systemTitle;
    }

    public void setSystemTitle(String systemTitle) {
        this.systemTitle = systemTitle;
    }

    public String getSysContent() {
        return sysContent;
    }

    public void setSysContent(String sysContent) {
        this.sysContent = sysContent;
    }

    /** Custom channel rows (dytemplate, dytheme, dysendtype, dysendnum) by channel key. */
    public Map<String, DynamicObject> getDyChannelContentMap() {
        // There is no setter; callers fill custom channels through this live map, so entries put
        // here are the ones carried along.
        return dyChannelContentMap;
    }
}
