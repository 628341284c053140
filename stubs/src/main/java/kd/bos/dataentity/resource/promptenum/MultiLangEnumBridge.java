/* Stand-in for the platform's multi-language enum text: its description is the default-language text. */
package kd.bos.dataentity.resource.promptenum;

import java.io.Serializable;

public class MultiLangEnumBridge implements Serializable {
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String getDescription() {
        return description;
    }

    public String loadKDString() {
        return description;
    }
}
