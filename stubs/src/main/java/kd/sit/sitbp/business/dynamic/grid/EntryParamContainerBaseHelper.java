/*
 * Stand-in for the maker's helper of dynamic grids: features, the grid's design from column parameters,
 * the entry's properties from them, and a built grid put in place of the designed one.
 */
package kd.sit.sitbp.business.dynamic.grid;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.Features;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.control.EntryAp;

public class EntryParamContainerBaseHelper {

    /** Features with copying and exporting both on or both off. */
    public static Features createInitFeature(boolean enable) {
        Features features = new Features();
        features.setCopyable(enable);
        features.setExportable(enable);
        return features;
    }

    public static EntryAp createEntryAp(String key) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(key);
        return entryAp;
    }

    /** Adds one column per parameter container to the grid's design. */
    public static EntryAp createControlAp(EntryAp entryAp, List<EntryParamContainer> containers) {
        for (EntryParamContainer container : containers) {
            entryAp.getItems().add(container.createColumn());
        }
        return entryAp;
    }

    /** Adds the columns' properties to the entity type. */
    public static void registProp(List<EntryParamContainer> containers, EntityType entityType) {
        for (EntryParamContainer container : containers) {
            entityType.registerProperty(container.createProperty());
        }
    }

    /** Puts the grid in place of the page's control of the key and makes it known to the page; no grid, nothing. */
    public static void updateEntryGrid(IFormView view, EntryGrid grid, String key) {
        if (grid == null) {
            return;
        }
        replace((Container) view.getRootControl(), grid, key);
        view.createControlIndex(Collections.singletonList(grid));
    }

    private static boolean replace(Container container, Control control, String key) {
        List<Control> items = container.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (key.equals(items.get(i).getKey())) {
                items.set(i, control);
                return true;
            }
            if (items.get(i) instanceof Container && replace((Container) items.get(i), control, key)) {
                return true;
            }
        }
        return false;
    }
}
