/*
 * Stand-in for the host's list data provider: queries the store with the list's filters and order and
 * gives one page of rows (of a row type of their own, which a provider may extend), and the totals of
 * the list's sum fields. Plug-ins may subclass it.
 */
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.DecimalProp;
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

    private List<DynamicObject> queryAll() {
        return DataStore.query(entityType.getName(), queryBuilder.getFilters(), queryBuilder.getOrderBy());
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = queryAll();
        DynamicObjectType rowType;
        try {
            rowType = EntityMetadataCache.getDataEntityType(entityType.getName()).clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        DynamicObjectCollection page = new DynamicObjectCollection(rowType, null);
        for (int i = start; i < all.size() && i < start + limit; i++) {
            page.add(all.get(i).copy(rowType));
        }
        return page;
    }

    /** The totals of the sum fields that are number fields of the entity, over all rows of the query. */
    public List<SummaryResult> getSummaryResults() {
        List<SummaryResult> results = new ArrayList<>();
        for (ListField field : queryBuilder.getSumFields()) {
            if (field.getSummary() != 1 || !(entityType.getProperty(field.getKey()) instanceof DecimalProp)) {
                continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : queryAll()) {
                sum = row.getBigDecimal(field.getKey()) == null ? sum : sum.add(row.getBigDecimal(field.getKey()));
            }
            results.add(new SummaryResult(field.getKey(), sum, 1));
        }
        return results;
    }
}
