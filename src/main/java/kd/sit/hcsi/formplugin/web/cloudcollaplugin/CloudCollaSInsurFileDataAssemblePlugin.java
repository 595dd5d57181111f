/*
 * Post-processes a matched collaboration rule for the social insurance file and then runs the
 * person sync for it. afterAssembleData runs first: it keeps the execute context, the common
 * params and a task data map in instance fields. It also copies the rule's social insurance file
 * records into the save data. execute then reads those same fields, so both calls must go to the
 * same instance in that order. execute sends the first matched record to
 * SyncPersonServiceHelper.synchroInfo, checks the returned code, and files each per-entity result
 * into the execute context's result map.
 */
package kd.sit.hcsi.formplugin.web.cloudcollaplugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.hcsi.business.file.SyncPersonServiceHelper;
import kd.sit.sitbp.business.cloudcolla.CloudCollaLogHelper;
import kd.sit.sitbp.common.enums.CloudCollaLogTypeEnum;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.vo.AbstractCloudCollaExecutePlugin;
import kd.sit.sitbp.common.vo.CollaRuleExecuteContext;

/**
 * 组装社保档案数据
 *
 */
public class CloudCollaSInsurFileDataAssemblePlugin implements AbstractCloudCollaExecutePlugin, Serializable {

    private static final Log LOGGER = LogFactory.getLog(CloudCollaSInsurFileDataAssemblePlugin.class);
    private static final long serialVersionUID = 8917109326787405413L;
    public static final int SUCCESS_CODE = 200;
    /**
     * Set by afterAssembleData and passed unchanged to synchroInfo in execute.
     */
    private Map<String,Object> commonParams;
    /**
     * Holds the four inputs for synchroInfo: fieldMap, fieldRule, ruleEngineData and apiDataList.
     */
    private Map<String,Object> taskDataMap;

    /**
     * Read in execute both for logging and for collecting the per-entity results.
     */
    private CollaRuleExecuteContext executeInfo;


    /**
     * 规则命中后的后置逻辑，对数据进行二次组装
     */
    @Override
    public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult, Map<String, Object> fieldRuleResult, Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonParams, Map<String, Object> ruleEngineData, String currentTriggerObjectName) {

        String msg = "[colla][sinsur] CloudCollaSInsurFileDataAssemblePlugin.afterAssembleData begin";
        LOGGER.info(msg);
        CloudCollaLogHelper.logCollaMsgForString(msg, CloudCollaLogTypeEnum.TYPE_SINSURFILE_ASSEMBLEDATA);

        executeInfo = (CollaRuleExecuteContext)commonParams.get("executeInfo");
        Map<String, List<DynamicObject>> apiConvertedData = getApiConvertedData(commonParams);

        this.commonParams = commonParams;
        this.taskDataMap = new HashMap<>(16);
        this.taskDataMap.put("fieldMap",fieldMapResult);
        this.taskDataMap.put("fieldRule",fieldRuleResult);
        this.taskDataMap.put("ruleEngineData",ruleEngineData);
        this.taskDataMap.put("apiDataList",apiConvertedData);

        // Replaces any existing hcsi_sinsurfile entry with the rule result's list, which is null
        // when fieldRuleResult lacks that key.
        assembleSaveData.put("hcsi_sinsurfile", (List<DynamicObject>) fieldRuleResult.get("hcsi_sinsurfile"));

        return AbstractCloudCollaExecutePlugin.super.afterAssembleData(fieldMapResult,fieldRuleResult,assembleSaveData,commonParams,ruleEngineData,currentTriggerObjectName);
    }


    /**
     * @return DynamicObject 集合,key: 实体名称
     */
    private Map<String, List<DynamicObject>> getApiConvertedData(Map<String, Object> commonParams) {
        CollaRuleExecuteContext executeInfo =  (CollaRuleExecuteContext)commonParams.get("executeInfo");
        // With no context or no converted data, an immutable empty map is returned, and
        // apiDataList is stored as that empty map.
        if (executeInfo == null){
            return Collections.emptyMap();
        }

        Map<String, List<Object>> convertedApiDatas = executeInfo.getConvertedApiDatas();
        if (CollectionUtils.isEmpty(convertedApiDatas)) {
            return Collections.emptyMap();
        }

        // Each list is re-keyed by the entity type name of its first DynamicObject, not by its
        // source key, and elements of other types are dropped. For example, source key "a" holding
        // [x, y] whose first DynamicObject is of type hcsi_sinsurfile becomes hcsi_sinsurfile ->
        // [x, y]. If two source lists resolve to the same name, the later one iterated replaces
        // the earlier.
        Map<String, List<DynamicObject>> result = new HashMap<>(convertedApiDatas.size());
        convertedApiDatas.forEach((key, value) -> {
            if (CollectionUtils.isEmpty(value)) {
                return;
            }
            List<DynamicObject> tempList = new ArrayList<>();
            for (Object element : value) {
                if (element instanceof DynamicObject) {
                    tempList.add((DynamicObject) element);
                }
            }
            if (CollectionUtils.isEmpty(tempList)) {
                return;
            }
            String name = tempList.get(0).getDataEntityType().getName();
            result.put(name, tempList);
        });
        return result;
    }


    /**
     * 规则命中后的真正执行中心
     *
     * @param executeData   规则命中后主实体数据
     */
    @Override
    public List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {

        String msg = "[colla][sinsur] CloudCollaSInsurFileDataAssemblePlugin.execute start";
        LOGGER.info(msg);
        CloudCollaLogHelper.logCollaMsgForString(msg, CloudCollaLogTypeEnum.TYPE_SINSURFILE_EXECUTESTART);


        Map<String,Object> result = null;
        if (CollectionUtils.isEmpty(executeData)) {
            LOGGER.info("[colla][sinsur] CloudCollaSInsurFileDataAssemblePlugin.execute executeData is empty.");
            return Collections.emptyList();
        }

        try {
            // Only the first matched record is synced; any further records are not passed to
            // synchroInfo.
            DynamicObject data = executeData.get(0);
            CloudCollaLogHelper.logCollaMsgForContext(executeInfo, CloudCollaLogTypeEnum.TYPE_SINSURFILE_EXECUTESTART);
            result = SyncPersonServiceHelper.synchroInfo(data, commonParams, taskDataMap);
        } catch (KDException ex) {
            // 未部署社保应用时提示用户
            LOGGER.info("[colla][sinsur] invoke mservice KDException.", ex);
            // A KDException from the service call is reported as the social insurance application
            // not being found, while every other exception keeps its own message.
            throw new KDBizException(ex, new ErrorCode("CloudCollaSInsurFileDataAssemblePlugin_execute_1", ResManager.loadKDString("未找到中国社保应用，请联系管理员。", "CloudCollaSInsurFileDataAssemblePlugin_0", "sit-hcsi-formplugin")));
        } catch (Exception ex ) {
            LOGGER.info("[colla][sinsur] invoke mservice error.", ex);
            throw new KDBizException(ex, new ErrorCode("CloudCollaSInsurFileDataAssemblePlugin_execute_2", ex.getMessage()));
        }

        // The code value is unboxed through an int cast, so the result map must hold an Integer
        // under "code".
        int code = (int)result.get("code");

        // Any code other than 200 aborts with the service's errorMsg before results are recorded.
        if (SUCCESS_CODE != code) {
            throw new KDBizException((String)result.get("errorMsg"));
        }

        // When executeResult is missing the loop does nothing, so the context result map is left
        // unchanged.
        List<Map<String,Object>> data = (List<Map<String,Object>>)result.getOrDefault("executeResult", Collections.emptyList());
        Map<String, List<Map<String, Object>>> executeInfoResult = executeInfo.getResult();
        for (Map<String, Object> datum : data) {
            // 按小写实体编码归集执行结果
            String entityNumber = (String)datum.get("entityNumber");
            if (SITStringUtils.isEmpty(entityNumber)) {
                continue;
            }
            // Keys are lower-cased with Locale.ROOT, so "HCSI_SinsurFile" and "hcsi_sinsurfile" go
            // into one list. Entries with an empty entityNumber are skipped.
            List<Map<String, Object>> maps = executeInfoResult.computeIfAbsent(entityNumber.toLowerCase(Locale.ROOT), item -> new ArrayList<>(10));
            maps.add(datum);
        }

        return AbstractCloudCollaExecutePlugin.super.execute(executeData,ruleEngineData);
    }
}
