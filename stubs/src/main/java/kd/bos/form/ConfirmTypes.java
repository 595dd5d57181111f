/*
 * Stand-in for the host's confirm kinds.
 */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Fail
}
