/*
 * Stand-in for the host's metadata store: the stand-in keeps a form's metadata under its number (see
 * kd.bos.metadata.form.FormMeta), so a number is its own id.
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMeta;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return FormMeta.exists(number) ? number : null;
    }

    /** The runtime metadata of the entity with the id. */
    public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(FormMeta.get(id));
    }
}
