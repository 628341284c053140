/* Stand-in for the platform's FieldTip: a tip shown beside a field (level, type, field, text, when it goes away); recorded by the view. */
package kd.bos.form;

import kd.bos.form.fieldtip.DeleteRule;

public class FieldTip {
    public enum FieldTipsLevel {
        Warning
    }

    public enum FieldTipsTypes {
        backCard
    }

    private FieldTipsLevel level;
    private FieldTipsTypes type;
    private String fieldKey;
    private String tip;
    private boolean success;
    private DeleteRule deleteRule;

    public FieldTip() {
    }

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setDeleteRule(DeleteRule deleteRule) {
        this.deleteRule = deleteRule;
    }
}
