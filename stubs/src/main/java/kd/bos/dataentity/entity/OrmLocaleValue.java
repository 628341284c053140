/* Stand-in for the platform's stored multi-language value: texts by language tag. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

/**
 * Reads the current request language's text, falling back to some stored one.
 */
public class OrmLocaleValue extends HashMap<String, String> implements ILocaleString {
    public String getLocaleValue() {
        String text = get(RequestContext.get().getLang().name());
        return text != null || isEmpty() ? text : values().iterator().next();
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().name(), value);
    }

    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}
