/*
 * Stand-in for the maker's filter panel helper: the lookup of a filter field on an entity with an
 * organisation offers only the organisations the user may view the list's entity in.
 */
package kd.sit.sitbp.business.helper.listpage;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class FilterContainerListHelper {

    public static void setQFilters(BillList billList, List<QFilter> filters, String refEntityId, String viewType) {
        if (EntityMetadataCache.getDataEntityType(refEntityId).getProperty("org") == null) {
            return;
        }
        String entity = ((IListView) billList.getView()).getBillFormId();
        SITPermissionServiceHelper.getPermOrgsOpt(viewType, billList.getView().getFormShowParameter().getCheckRightAppId(), entity, "47150e89000000ac")
            .ifPresent(orgs -> filters.add(new QFilter("org", "in", orgs)));
    }
}
