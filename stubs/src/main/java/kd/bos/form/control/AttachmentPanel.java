/* Stand-in for the platform's AttachmentPanel: the attachment list of a form; records what is bound to it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> data = new ArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    public void bindData(List<Map<String, Object>> attachments) {
        this.data = new ArrayList<>(attachments);
    }

    public List<Map<String, Object>> getData() {
        return data;
    }
}
