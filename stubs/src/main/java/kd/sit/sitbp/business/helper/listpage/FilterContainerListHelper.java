/*
 * Stand-in for the maker's helper of list filter containers: the F7 of the container offers only objects
 * of the organisations in which the user holds the view permission of the list's entity.
 */
package kd.sit.sitbp.business.helper.listpage;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class FilterContainerListHelper {

    /** The host's permission item "view". */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    public static void setQFilters(BillList billList, List<QFilter> filters, String refEntityId, String viewType) {
        if (EntityMetadataCache.getDataEntityType(refEntityId).getProperty("org") == null) {
            return;
        }
        IListView list = (IListView) billList.getView();
        SITPermissionServiceHelper.getPermOrgsOpt(viewType, list.getFormShowParameter().getCheckRightAppId(),
                list.getBillFormId(), VIEW_PERM_ITEM).ifPresent(orgs -> filters.add(new QFilter("org", "in", orgs)));
    }
}
