/*
 * Data permission filters of the module: which welfare payers a user may pick for an operation.
 */
package kd.sit.hcsi.business.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class AuthorizedQFilterHelper {

    /** Permission items of the task operations that limit the payers; others use the view item. */
    private static final Map<String, String> OP_PERM_ITEMS = new HashMap<>(4);

    static {
        OP_PERM_ITEMS.put("donothing_launchcal", "2M770AGHBQTT");
        OP_PERM_ITEMS.put("donothing_exportdetail", "2M772PSQF9=L");
    }

    /**
     * A new filter on sitbs_welfarepayer: payers of the organisations where the user holds the
     * operation's permission item on the entity (all payers when every organisation is allowed).
     */
    public static QFilter welfarePayerDataAuthFilter(String entityNumber, String opKey) {
        String permItem = OP_PERM_ITEMS.getOrDefault(opKey, "47150e89000000ac");
        return SITPermissionServiceHelper.getPermOrgsOpt("31", "2AXKDRPJUQ77", entityNumber, permItem)
            .map(orgs -> new QFilter("org", "in", orgs)).orElseGet(() -> new QFilter("1", "=", 1));
    }

    /** No permission (null) matches nothing, no rule (empty) matches all, else all rules must hold. */
    public static QFilter getAuthorizedQFilter(List<QFilter> rules) {
        if (rules == null) {
            return new QFilter("1", "!=", 1);
        }
        QFilter filter = new QFilter("1", "=", 1);
        rules.forEach(filter::and);
        return filter;
    }
}
