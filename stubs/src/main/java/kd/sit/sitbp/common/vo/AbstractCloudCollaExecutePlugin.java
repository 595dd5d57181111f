/*
 * Stand-in for the maker's cloud collaboration execute plug-in: the collaboration engine calls
 * afterAssembleData when a rule has matched and assembled its data, then execute on the same instance.
 */
package kd.sit.sitbp.common.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface AbstractCloudCollaExecutePlugin {

    /** Post-processes the assembled data; gives the messages for the engine (none by default). */
    default List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult, Map<String, Object> fieldRuleResult,
        Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonParams, Map<String, Object> ruleEngineData,
        String currentTriggerObjectName) {
        return new ArrayList<>();
    }

    /** Carries out the matched rule on its main entity data; gives the messages for the engine (none by default). */
    default List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        return new ArrayList<>();
    }
}
