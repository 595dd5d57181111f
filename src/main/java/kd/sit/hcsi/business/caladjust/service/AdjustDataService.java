/*
 * The adjustment of calculation results: the data an adjustment dialog starts from.
 */
package kd.sit.hcsi.business.caladjust.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.hcsi.business.caladjust.dto.AdjustDataDTO;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;

public class AdjustDataService {

    /**
     * The details of the task among the ids, in their order, that may be adjusted (calculated ones, any
     * status when opened from the adjusted data), and the task's adjustable items: id to name, scale and
     * rounding (half up).
     */
    public static AdjustDataDTO getAdjustDataDTOByCalPerson(List<Object> ids, Long taskId, boolean fromView) {
        AdjustDataDTO dto = new AdjustDataDTO();
        if (ids.isEmpty()) {
            return dto;
        }
        List<Object> found = new java.util.ArrayList<>();
        for (DynamicObject row : AdjustDataHelper.queryCalPersonInfo("id", AdjustDataHelper.getCalPersonFilter(ids, taskId, fromView))) {
            found.add(row.get("id"));
        }
        for (Object id : ids) {
            if (found.contains(id)) {
                dto.getSearchedCalPersonIdLinkedSet().add(id);
            }
        }
        for (Map.Entry<Long, Map<String, Object>> item : AdjustDataHelper.getItemMap(taskId).entrySet()) {
            Map<String, Object> attrs = new LinkedHashMap<>();
            attrs.put("name", item.getValue().get("itemName"));
            attrs.put("scale", item.getValue().get("scale"));
            attrs.put("round", java.math.BigDecimal.ROUND_HALF_UP);
            dto.getDynamicFieldIdAndAttrMap().put(String.valueOf(item.getKey()), attrs);
        }
        return dto;
    }
}
