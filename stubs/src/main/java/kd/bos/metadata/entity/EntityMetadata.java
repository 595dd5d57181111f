/*
 * Stand-in for the host's runtime metadata of an entity: its number and name.
 */
package kd.bos.metadata.entity;

import kd.bos.metadata.form.FormMeta;

public class EntityMetadata {

    private final FormMeta meta;

    public EntityMetadata(FormMeta meta) {
        this.meta = meta;
    }

    public String getKey() {
        return meta.getId();
    }

    public String getName() {
        return meta.getName();
    }
}
