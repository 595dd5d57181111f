/*
 * Stand-in for the host's list data provider: queries the store with the list's filters and order and
 * gives one page of rows. Plug-ins may subclass it.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private QueryBuilder queryBuilder = new QueryBuilder();

    private MainEntityType entityType;

    /** Part of the host stand-in: the list hands its entity and query before asking for data. */
    public void init(MainEntityType entityType, QueryBuilder queryBuilder) {
        this.entityType = entityType;
        this.queryBuilder = queryBuilder;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public List<QFilter> getQFilters() {
        return new ArrayList<>(queryBuilder.getFilters());
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = DataStore.query(entityType.getName(), queryBuilder.getFilters(), queryBuilder.getOrderBy());
        DynamicObjectCollection page = new DynamicObjectCollection(entityType, null);
        for (int i = start; i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
