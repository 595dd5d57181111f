/*
 * Stand-in for the host's base-data entity type.
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}
