/*
 * Licence check of social insurance files: each file takes a licence of the social insurance app, and
 * the licence service answers whether they may be used.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;

public class SinSurPersonCertCommonHelper {

    /**
     * Returns {"msg": {"showMessageType", "infoType", "message"}, "message"}; showMessageType "1" with a
     * message means the licence service refused.
     */
    public static Map<String, Object> verifyCert(List<DynamicObject> files) {
        List<Long> fileIds = new ArrayList<>(files.size());
        for (DynamicObject file : files) {
            fileIds.add(file.getLong("id"));
        }
        Map<String, String> check = SITCertCommonHelper.verifyCert("2AXKDRPJUQ77", "hcsi_sinsurfile", fileIds);
        Map<String, Object> result = new HashMap<>(4);
        result.put("msg", check);
        result.put("message", check.get("message"));
        return result;
    }
}
