/* Stand-in for the platform's multi-language text: one text per language, the current one read by default. */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
