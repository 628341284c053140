/* Stand-in for the platform's LocaleString: a multi-language text whose current-language value is what a run reads. */
package kd.bos.dataentity.entity;

public class LocaleString extends OrmLocaleValue {
    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }
}
