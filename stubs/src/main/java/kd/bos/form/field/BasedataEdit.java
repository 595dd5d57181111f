/*
 * Stand-in for the host's base-data edit control (an F7 field).
 */
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {
}
