/*
 * The data of an adjustment of calculation results: the details being adjusted, in order, and the items
 * that can be adjusted (item id to its name, scale and rounding).
 */
package kd.sit.hcsi.business.caladjust.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class AdjustDataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private LinkedHashSet<Object> searchedCalPersonIdLinkedSet = new LinkedHashSet<>();

    private LinkedHashMap<String, Map<String, Object>> dynamicFieldIdAndAttrMap = new LinkedHashMap<>();

    public LinkedHashSet<Object> getSearchedCalPersonIdLinkedSet() {
        return searchedCalPersonIdLinkedSet;
    }

    public LinkedHashMap<String, Map<String, Object>> getDynamicFieldIdAndAttrMap() {
        return dynamicFieldIdAndAttrMap;
    }
}
