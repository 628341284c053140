/* Stand-in for the platform's ConfirmTypes: the kind of a confirm box, recorded with the confirm. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
