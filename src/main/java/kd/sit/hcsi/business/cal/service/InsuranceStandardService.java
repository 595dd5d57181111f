/*
 * Services around insurance standards and the pages that show their data.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.Map;

import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;

public class InsuranceStandardService {

    /** The declaration record of a person page, from the custom params DclRecordService gave it. */
    public static DclPersonCacheDTO getDclPersonCacheDTO(Map<String, Object> params) {
        return new DclPersonCacheDTO(toLong(params.get("dclRecordId")), toLong(params.get("dclDisplayScmVId")),
                (String) params.get("dclStatus"));
    }

    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(String.valueOf(value));
    }
}
