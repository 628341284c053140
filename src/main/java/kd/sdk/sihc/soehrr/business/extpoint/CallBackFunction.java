/*
 * A spreadsheet callback handler taking three arguments, e.g. the client's argument (JSON string
 * or SpreadCBackParam), the SpreadModelParam and the form plugin. Extension toolbar actions
 * implement it.
 */
package kd.sdk.sihc.soehrr.business.extpoint;

@FunctionalInterface
public interface CallBackFunction<A, B, C> {

    void accept(A a, B b, C c);
}
