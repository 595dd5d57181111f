/*
 * Stand-in for the maker's helper of history base data (objects kept in versions sharing a "boid", the
 * current one marked "iscurrentversion").
 */
package kd.sit.sitbp.business.history;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.history.model.SITHisBaseConstants;

public class BaseDataHisHelper {

    /** All properties of the entity, as a select list. */
    public static String getSelectProperties(String entityName) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            names.add(p.getName());
        }
        return String.join(",", names);
    }

    /** The current versions. */
    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /** ANDs the current versions in force onto the filter itself. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(getHisCurrFilter()).and(new QFilter("datastatus", "in", SITHisBaseConstants.getValidStatus()));
    }

    /** Drops, in place, the filters the HR list puts by default on base data lists (enabled only). */
    public static void removeDefaultHRQFilter(IFormView view, List<QFilter> filters) {
        filters.removeIf(f -> f == null || "enable".equals(f.getProperty()));
    }
}
