/*
 * Stand-in for the host's listener of F7 (lookup) openings.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
