/*
 * Stand-in for the maker's SIT base data helper.
 */
package kd.sit.sitbp.business.servicehelper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SITBaseDataHelper {

    /**
     * Copies onto the target every property both objects' types have, except the ignored ones; a renaming
     * map (target property by source property) copies a source property under another name.
     */
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Set<String> ignoreProps, Map<String, String> renames) {
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            String name = renames != null && renames.containsKey(p.getName()) ? renames.get(p.getName()) : p.getName();
            if ((ignoreProps == null || !ignoreProps.contains(p.getName())) && target.containsProperty(name)) {
                target.set(name, source.get(p));
            }
        }
    }
}
