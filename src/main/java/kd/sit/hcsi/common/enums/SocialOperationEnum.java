/*
 * The operations on social insurance calculation tasks and their details, by operation key.
 */
package kd.sit.hcsi.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SocialOperationEnum implements ISocialOperationEnum {

    /**
     * getSocialOperationEnum returns the first constant whose key equals the given key. OP_PUSH
     * and OP_UNPUSH carry the keys under which the push helper releases task locks.
     */
    OP_AUDIT("donothing_audit", "审核"),
    OP_UNAUDIT("donothing_unaudit", "反审核"),
    OP_EXPORTDETAIL("donothing_exportdetail", "导出社保明细"),
    OP_PUSH("donothing_push", "推送至算薪"),
    OP_UNPUSH("donothing_unpush", "推送撤回"),
    OP_UPDATECAL("donothing_updatecal", "更新计算"),
    OP_CANCEL("donothing_cancel", "取消关闭"),
    OP_CLOSE("donothing_close", "关闭"),
    OP_DELETE("donothing_delete", "删除明细"),
    OP_DELETE_TASK("donothing_deletetask", "删除"),
    OP_ADJUSTDETAIL("donothing_adjustdetail", "调整数据"),
    OP_IMPORT_ADJUSTDATA("import_adjustdata", "导入调整数据"),
    /**
     * The only key here without the "donothing_" prefix.
     */
    OP_CAL_PERSON_RECAL("donothing_calpersonrecal", "重新计算");

    private final String operationKey;

    private final String operationName;

    SocialOperationEnum(String operationKey, String operationName) {
        this.operationKey = operationKey;
        this.operationName = operationName;
    }

    @Override
    public String getOperationKey() {
        return operationKey;
    }

    @Override
    public String getOperationName() {
        // The Chinese text is the fallback. The resource key is "SocialOperationEnum_" plus the
        // constant's name, e.g. "SocialOperationEnum_OP_PUSH", so renaming a constant changes its
        // resource key.
        return ResManager.loadKDString(operationName, "SocialOperationEnum_" + name(), "sit-hcsi-common");
    }
}
