/* Stand-in for the platform's EnabledLang: a language enabled for a user, by its number (e.g. zh_CN). */
package kd.bos.inte.api;

public class EnabledLang {
    private final String number;

    public EnabledLang(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
