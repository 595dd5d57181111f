/*
 * Stand-in for the host's multi-base-data edit control.
 */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
