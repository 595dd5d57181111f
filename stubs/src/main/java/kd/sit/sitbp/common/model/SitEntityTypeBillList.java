/*
 * Stand-in for the maker's bill list on a given entity type (one extended with fields of its own).
 */
package kd.sit.sitbp.common.model;

import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

public class SitEntityTypeBillList extends BillList {

    private final MainEntityType entityType;

    public SitEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
