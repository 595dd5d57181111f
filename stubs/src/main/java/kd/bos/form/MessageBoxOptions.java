/*
 * Stand-in for the host's message box buttons.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel, None
}
