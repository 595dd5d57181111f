/*
 * Stand-in for the host's property metadata interface: a named, typed property of an entity type.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
