/*
 * Stand-in for the maker's licence (cert) service. There is no licence server here, so, as a licence
 * server that grants nothing, every check refuses: the licence in use is over its limit.
 */
package kd.sit.sitbp.business.servicehelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SITCertCommonHelper {

    public static final String OVER_LIMIT = "许可占用数量超出上限";

    /** The licence check of the given ids: always refused, "showMessageType" 1 of info type FORBIDDEN. */
    public static Map<String, String> verifyCert(String appId, String entityNumber, Collection<Long> ids) {
        Map<String, String> result = new HashMap<>(4);
        result.put("showMessageType", "1");
        result.put("infoType", "FORBIDDEN");
        result.put("message", OVER_LIMIT);
        return result;
    }

    /** Takes licences for the ids: refused, nothing is taken. */
    public static boolean updateCert(String appId, String entityNumber, Collection<Long> ids) {
        return false;
    }

    /** The licence warning of the app on the page. */
    public static void showWarningOrErrorTip(String appId, String entityNumber, IFormView view) {
        view.showTipNotification(OVER_LIMIT);
    }
}
