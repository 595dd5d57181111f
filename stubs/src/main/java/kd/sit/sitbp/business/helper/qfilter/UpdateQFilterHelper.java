/*
 * Stand-in for the maker's filter rewriting helper: a filter on the name path of a reference becomes a
 * filter on its id path, "id in" the referenced objects whose field matches.
 */
package kd.sit.sitbp.business.helper.qfilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class UpdateQFilterHelper {

    public static void updateQFilter(List<QFilter> filters, String idPath, String namePath, String entity) {
        String field = namePath.substring(namePath.lastIndexOf('.') + 1);
        for (int i = 0; i < filters.size(); i++) {
            QFilter f = filters.get(i);
            if (f != null && namePath.equals(f.getProperty())) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject obj : DataStore.query(entity, Collections.singletonList(new QFilter(field, f.getCP(), f.getValue())), null)) {
                    ids.add(obj.getPkValue());
                }
                filters.set(i, new QFilter(idPath, "in", ids));
            }
        }
    }
}
