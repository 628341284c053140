/* Stand-in for the platform's language enum: the languages a request may carry. */
package kd.bos.lang;

public enum Lang {
    zh_CN("zh_CN"), en_US("en_US");

    private final String langTag;

    Lang(String langTag) {
        this.langTag = langTag;
    }

    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }

    public String getLangTag() {
        return langTag;
    }
}
