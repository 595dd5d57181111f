/*
 * Permissions, queries and forms of the declaration records and their persons.
 */
package kd.sit.hcsi.business.declare.helper;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.common.helper.AuthorizedQFilterHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class DclRecordHelper {

    private static final String APP_ID = "2AXKDRPJUQ77";

    /** The organisations in which the user may view declaration records; empty when in all of them. */
    public static Optional<List<Long>> getDclRecordPermOrgs() {
        return SITPermissionServiceHelper.getPermOrgsOpt("31", APP_ID, "hcsi_dclrecord", "47150e89000000ac");
    }

    /** The data rules of the user for an operation on declaration records, as one filter. */
    public static QFilter getDclRecordAuthorizedDataRuleQFilter(String opKey) {
        return AuthorizedQFilterHelper.getAuthorizedQFilter(
                SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey(APP_ID, "hcsi_dclrecord", opKey));
    }

    /** The data rules of the user for an operation on declaration persons, as one filter. */
    public static QFilter getDclPersonAuthorizedDataRuleQFilter(String opKey) {
        return AuthorizedQFilterHelper.getAuthorizedQFilter(
                SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey(APP_ID, "hcsi_dclperson", opKey));
    }

    /** Rows "id" and "dcldisplayscmv.id" of the matching records. */
    public static List<DynamicObject> queryDclRecordsByQFilter(QFilter filter) {
        return new HRBaseServiceHelper("hcsi_dclrecord").queryOriginalCollection("id,dcldisplayscmv.id", filter.toArray());
    }

    public static List<DynamicObject> queryDclPersonsByQFilter(String fields, QFilter filter, String orderBy) {
        return new HRBaseServiceHelper("hcsi_dclperson").queryOriginalCollection(fields, filter.toArray(), orderBy);
    }

    /** The list of the exception files of the records, as a dialog. */
    public static ListShowParameter showExpForm(Set<Long> dclRecordIds) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hcsi_dclfileexp");
        parameter.setFormId("hcsi_dclfileexpf7");
        parameter.setCheckRightAppId(APP_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getListFilterParameter().setFilter(new QFilter("dclrecord", "in", dclRecordIds));
        return parameter;
    }
}
