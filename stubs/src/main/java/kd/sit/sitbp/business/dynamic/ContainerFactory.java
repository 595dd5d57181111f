/*
 * Stand-in for the maker's factory of column parameters: the parameter container of a dynamic column,
 * by its kind.
 */
package kd.sit.sitbp.business.dynamic;

import kd.bos.entity.Features;
import kd.bos.metadata.entity.EntityMetadata;
import kd.sit.sitbp.business.dynamic.grid.BasedataFieldParamContainer;
import kd.sit.sitbp.business.dynamic.grid.EntryParamContainer;
import kd.sit.sitbp.business.dynamic.grid.TextFieldParamContainer;

public class ContainerFactory {

    private final EntityMetadata metadata;

    private final Features features;

    private final DynamicEntry entry;

    private ContainerFactory(EntityMetadata metadata, Features features, DynamicEntry entry) {
        this.metadata = metadata;
        this.features = features;
        this.entry = entry;
    }

    public static ContainerFactory createInstance(EntityMetadata metadata, Features features, DynamicEntry entry) {
        return new ContainerFactory(metadata, features, entry);
    }

    /** A text or base-data column of the entry's key, caption and lock; null for another kind. */
    public EntryParamContainer createEntryParamContainer() {
        EntryParamContainer container;
        if ("text".equals(entry.getKind())) {
            TextFieldParamContainer text = new TextFieldParamContainer();
            text.setMaxLength(entry.getMaxLength());
            container = text;
        } else if ("basedata".equals(entry.getKind())) {
            BasedataFieldParamContainer basedata = new BasedataFieldParamContainer();
            basedata.setBaseEntityId(entry.getBaseEntityId());
            basedata.setDisplayProp(entry.getDisplayProp());
            basedata.setViewDetail(entry.isViewDetail());
            container = basedata;
        } else {
            return null;
        }
        container.setKey(entry.getKey());
        container.setName(entry.getName());
        container.setLock(entry.getLock());
        container.setFeatures(features);
        container.setEntityMetadata(metadata);
        return container;
    }
}
