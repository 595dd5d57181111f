/*
 * Stand-in for the host's amount edit control.
 */
package kd.bos.form.field;

public class AmountEdit extends FieldEdit {
}
