/* Stand-in for the platform's LocaleString: a multi-language text whose current-language value is what a run reads. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class LocaleString extends OrmLocaleValue {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public LocaleString(MultiLangEnumBridge bridge) {
        setLocaleValue(bridge.loadKDString());
    }
}
