/* Stand-in for the platform's MessageBoxOptions: the buttons of a confirm box, recorded with the confirm. */
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel
}
