/*
 * Stand-in for the maker's filter helper for references to base data with versions: a list filter on
 * the reference's id or name becomes "id in" the ids of the referenced entity's objects that match it
 * (by name: every version bearing the name).
 */
package kd.sit.sitbp.business.helper.qfilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class UpdateQFilterHelper {

    public static void updateQFilter(List<QFilter> filters, String idProp, String nameProp, String entity) {
        for (int i = 0; i < filters.size(); i++) {
            QFilter f = filters.get(i);
            String field = f == null ? null : idProp.equals(f.getProperty()) ? "id" : nameProp.equals(f.getProperty()) ? "name" : null;
            if (field == null) {
                continue;
            }
            List<Object> ids = new ArrayList<>();
            for (DynamicObject obj : DataStore.query(entity, Collections.singletonList(new QFilter(field, f.getCP(), f.getValue())), null)) {
                ids.add(obj.getPkValue());
            }
            filters.set(i, new QFilter(idProp, "in", ids));
        }
    }
}
