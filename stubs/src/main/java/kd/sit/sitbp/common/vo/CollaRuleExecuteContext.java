/*
 * Stand-in for the maker's execute context of a collaboration rule: the API data the engine converted
 * (lists by source key) and the results of the run (lists of result maps by entity number).
 */
package kd.sit.sitbp.common.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollaRuleExecuteContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, List<Object>> convertedApiDatas = new HashMap<>();

    private Map<String, List<Map<String, Object>>> result = new HashMap<>();

    public Map<String, List<Object>> getConvertedApiDatas() {
        return convertedApiDatas;
    }

    public Map<String, List<Map<String, Object>>> getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "CollaRuleExecuteContext{convertedApiDatas=" + convertedApiDatas.keySet() + ", result=" + result + "}";
    }
}
