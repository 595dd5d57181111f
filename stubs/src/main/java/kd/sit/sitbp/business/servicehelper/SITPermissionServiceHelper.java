/*
 * Stand-in for the maker's SIT permission service. Permissions come from grants kept in the store
 * (entity perm_grant): a row gives a user a permission item on an entity, for one organisation (org, or 0
 * for all), optionally with an employee group (empgroup) or a data rule (ruleprop in rulevalues, ids
 * separated by commas). A grant with permission item "superuser" makes the user a super user.
 */
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.metadata.form.FormMeta;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.sit.sitbp.common.enums.SInsuranceInfoEnum;

public class SITPermissionServiceHelper {

    /** The host's permission item "view". */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    private static List<DynamicObject> grants(long userId, String entity, String permItem) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("user", "=", userId));
        if (entity != null) {
            filters.add(new QFilter("entity", "=", entity));
        }
        if (permItem != null) {
            filters.add(new QFilter("permitem", "=", permItem));
        }
        return DataStore.query("perm_grant", filters, null);
    }

    private static long currentUser() {
        return RequestContext.get().getCurrUserId();
    }

    public static boolean isSuperUser() {
        return !grants(currentUser(), null, "superuser").isEmpty();
    }

    public static boolean hasPerm(long userId, String appId, String entity, String permItem) {
        return !grants(userId, null, "superuser").isEmpty() || !grants(userId, entity, permItem).isEmpty();
    }

    public static boolean hasPerm(String appId, String entity, String permItem) {
        return hasPerm(currentUser(), appId, entity, permItem);
    }

    /** The organisations the current user holds the item in; all for a super user or an org-0 grant. */
    public static HasPermOrgResult getPermOrgs(String viewType, String appId, String entity, String permItem) {
        boolean all = isSuperUser();
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject g : grants(currentUser(), entity, permItem)) {
            all |= g.getLong("org") == 0L;
            orgs.add(g.getLong("org"));
        }
        boolean allOrgs = all;
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return allOrgs;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return orgs;
            }
        };
    }

    /** Empty when the user holds the item in every organisation, else the organisations. */
    public static Optional<List<Long>> getPermOrgsOpt(String viewType, String appId, String entity, String permItem) {
        HasPermOrgResult result = getPermOrgs(viewType, appId, entity, permItem);
        return result.hasAllOrgPerm() ? Optional.empty() : Optional.of(result.getHasPermOrgs());
    }

    /** The employee groups granted to the current user. */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        Set<Long> groups = new LinkedHashSet<>();
        for (DynamicObject g : grants(currentUser(), null, null)) {
            if (g.getLong("empgroup") != 0L) {
                groups.add(g.getLong("empgroup"));
            }
        }
        return new ArrayList<>(groups);
    }

    /**
     * The data rules of the current user on the entity's permission item: null when the user does not hold
     * the item, empty when no rule limits it.
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entity, String permItem) {
        List<DynamicObject> granted = grants(currentUser(), entity, permItem);
        if (granted.isEmpty()) {
            return isSuperUser() ? new ArrayList<>() : null;
        }
        List<QFilter> rules = new ArrayList<>();
        for (DynamicObject g : granted) {
            if (g.getString("ruleprop") != null && !g.getString("ruleprop").isEmpty()) {
                List<Long> values = new ArrayList<>();
                for (String v : g.getString("rulevalues").split(",")) {
                    values.add(Long.valueOf(v.trim()));
                }
                rules.add(new QFilter(g.getString("ruleprop"), "in", values));
            }
        }
        return rules;
    }

    /**
     * True when the current user no longer holds the view permission of the data the page shows (withdrawn
     * while the page was open): its entity's, or for a dynamic form the entity of the page it was opened
     * on. The page shows the no-permission tip, and closes when asked to, else asks to be closed (question
     * COMMON_DATA_RIGHT_CHANGED).
     */
    public static boolean checkCancelDataAndFunctionRight(IFormView view, boolean closeView) {
        IFormView shown = view;
        while ("dynamic".equals(FormMeta.get(shown.getEntityId()).getType()) && shown.getParentView() != null) {
            shown = shown.getParentView();
        }
        if (hasPerm(view.getFormShowParameter().getCheckRightAppId(), shown.getEntityId(), VIEW_PERM_ITEM)) {
            return false;
        }
        view.showErrorNotification(getNoPermTips(EntityMetadataCache.getDataEntityType(shown.getEntityId()).getDisplayName().getLocaleValue()));
        if (closeView) {
            view.close();
        } else {
            view.showConfirm(SInsuranceInfoEnum.COMMON_DATA_RIGHT_CHANGED.getErrInfo(), MessageBoxOptions.OK,
                new ConfirmCallBackListener(SInsuranceInfoEnum.COMMON_DATA_RIGHT_CHANGED.getErrCode()));
        }
        return true;
    }

    /** The administrative organisations the current user holds the item in; null when all of them. */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entity, String permItem, String orgProp) {
        HasPermOrgResult result = getPermOrgs(null, appId, entity, permItem);
        return result.hasAllOrgPerm() ? null : new LinkedHashSet<>(result.getHasPermOrgs());
    }

    /**
     * The countries the current user holds the item in, from the grants' rules on "country"; null when a
     * grant of the item sets no such rule.
     */
    public static Set<Long> getCountrySetByPermItem(String appId, String entity, String permItem) {
        Set<Long> countries = new LinkedHashSet<>();
        for (DynamicObject g : grants(currentUser(), entity, permItem)) {
            if (!"country".equals(g.getString("ruleprop"))) {
                return null;
            }
            for (String v : g.getString("rulevalues").split(",")) {
                countries.add(Long.valueOf(v.trim()));
            }
        }
        return countries;
    }

    /**
     * The user's data rule on a reference property of the entity, as a filter on the referenced entity
     * (a rule "prop in ids" gives "id in ids", "prop.x in v" gives "x in v"); null when no rule limits it.
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String prop, String permItem) {
        QFilter rule = null;
        for (DynamicObject g : grants(userId, entity, permItem)) {
            String ruleProp = g.getString("ruleprop");
            if (ruleProp != null && (ruleProp.equals(prop) || ruleProp.startsWith(prop + "."))) {
                List<Long> values = new ArrayList<>();
                for (String v : g.getString("rulevalues").split(",")) {
                    values.add(Long.valueOf(v.trim()));
                }
                QFilter one = new QFilter(ruleProp.equals(prop) ? "id" : ruleProp.substring(prop.length() + 1), "in", values);
                rule = rule == null ? one : rule.and(one);
            }
        }
        return rule;
    }

    /**
     * The data rules of the current user on the entity for an operation: null when the user holds no
     * grant on it, empty when nothing limits them.
     */
    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String appId, String entity, String opKey) {
        if (isSuperUser()) {
            return new ArrayList<>();
        }
        if (grants(currentUser(), entity, null).isEmpty()) {
            return null;
        }
        List<QFilter> rules = getAuthorizedDataRuleQFilter(appId, entity, null);
        return rules == null ? new ArrayList<>() : rules;
    }

    /**
     * True, with an error on the page, when the current user no longer holds the view item on the entity of
     * the page's main view (the data rights the page was opened with were withdrawn).
     */
    public static boolean checkCancelDataRight(IFormView view) {
        String entity = view.getMainView().getEntityId();
        if (isSuperUser() || !grants(currentUser(), entity, "47150e89000000ac").isEmpty()) {
            return false;
        }
        view.showErrorNotification("您在“" + FormMeta.get(entity).getName() + "”的权限已发生变更，请重新打开页面。");
        return true;
    }

    public static String getNoPermTips(String permName) {
        return "无“" + permName + "”的权限，请联系管理员。";
    }
}
