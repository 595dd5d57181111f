/*
 * Texts of the social insurance module's tips, errors and captions; "{0}" style placeholders are filled
 * from the arguments of getErrInfo.
 */
package kd.sit.hcsi.business.caladjust.errinfo;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each constant pairs a default Chinese text with its own resource id in the sit-hcsi-business
 * project; callers pick the constant and pass its placeholder values to getErrInfo.
 */
public enum HCSIErrInfoEnum {

    COMMON_SELECT_DATA_FIRST("请先选择数据。", "HCSIErrInfoEnum_0"),
    COMMON_OPERATE_SUCCESSFULLY("{0}成功。", "HCSIErrInfoEnum_1"),
    COMMON_OPERATE_FAILED("{0}失败。", "HCSIErrInfoEnum_2"),
    COMMON_EXPORT_NOTHING("没有可导出的数据。", "HCSIErrInfoEnum_3"),
    COMMON_EXPORT_OP("导出", "HCSIErrInfoEnum_4"),
    /**
     * Takes two arguments in order: the count of rows to export, then the name of the data, so
     * getErrInfo(20, name) fills {0} with 20 and {1} with the name.
     */
    COMMON_EXPORT_ALL_CONFIRM("当前未选择数据，将导出全部{0}条{1}数据，是否继续？", "HCSIErrInfoEnum_5"),
    COMMON_NAME_STD("参保标准", "HCSIErrInfoEnum_6"),
    COMMON_NAME_MEMO("备注", "HCSIErrInfoEnum_7"),
    SOC_INSURANCE_FILE("社保档案", "HCSIErrInfoEnum_8"),
    FILE_CHANGE_INSURE_STATUS("请选择已保存或已审核的档案。", "HCSIErrInfoEnum_9"),
    LAUNCH_CAL("发起计算", "HCSIErrInfoEnum_10"),
    /**
     * Three arguments: the task, the operation holding it, then the operation refused;
     * CAL_PERSON_TASK_LOCKED takes the same two operations without the task.
     */
    CAL_TASK_LOCKED("任务{0}正在执行“{1}”操作，无法执行“{2}”操作。", "HCSIErrInfoEnum_11"),
    CAL_PERSON_TASK_LOCKED("任务正在执行“{0}”操作，无法执行“{1}”操作。", "HCSIErrInfoEnum_12"),
    CAL_TASK_NOT_HAVE_PUSH_DATA_FUNCTION_RIGHT("无“社保计算”的“推送至算薪”权限，请联系管理员。", "HCSIErrInfoEnum_13"),
    CAL_TASK_EXPORT_ALL_EMPTY("所选任务内，不存在可导出的社保明细数据。", "HCSIErrInfoEnum_14"),
    CAL_PERSON_DELETE_SELECTED_DATA("确定要删除所选的{0}条社保明细吗？", "HCSIErrInfoEnum_15"),
    CAL_PERSON_LIST_IS_EMPTY("社保明细为空，无法调整数据。", "HCSIErrInfoEnum_16"),
    CAL_PERSON_LIST_ADJUST_IMPORT_STATUS_ERROR("当前任务内没有已计算的人员，无法导入调整数据。", "HCSIErrInfoEnum_17"),
    ADJUST_DATA_NAME("姓名", "HCSIErrInfoEnum_18"),
    ADJUST_DATA_EMP_NUMBER("工号", "HCSIErrInfoEnum_19"),
    ADJUST_DATA_ADD_CAL_PERSON_TITLE("添加人员", "HCSIErrInfoEnum_20"),
    ADJUST_DATA_CONFIRM_BEFORE_CLEAR("清除后所选人员的调整数据将被清空，是否继续？", "HCSIErrInfoEnum_21"),
    ADJUST_DATA_SELECTED_CAL_PERSON_TO_BIG("所选人员超过1000人，请分批调整。", "HCSIErrInfoEnum_22"),
    ADJUST_DATA_STATUS_ERROR("只有计算状态为“已计算”的人员可以调整数据。", "HCSIErrInfoEnum_23"),
    ADJUST_DATA_WITHOUT_MODIFY_PERMISSION("无“社保明细”的“调整数据”权限，请联系管理员。", "HCSIErrInfoEnum_24"),
    CLEAR_ADJUST_DATA("请先选择要调整的数据。", "HCSIErrInfoEnum_25"),
    DCL_RECORD_LOCKED("申报记录{0}正在执行“{1}”操作，无法执行“{2}”操作。", "HCSIErrInfoEnum_26"),
    DCL_PERSON_LOCKED("申报记录正在执行“{0}”操作，无法执行“{1}”操作。", "HCSIErrInfoEnum_27"),
    /**
     * Four arguments: the total, the operation's name, the successes and the failures, so 10 rows
     * with 7 successes give {0}=10, {2}=7 and {3}=3.
     */
    DCL_RECORD_COMMON_SUM_ERROR("共{0}条数据，{1}成功{2}条，失败{3}条。", "HCSIErrInfoEnum_28"),
    DCL_RECORD_ERROR_CLEAR("异常标记已清除。", "HCSIErrInfoEnum_29"),
    DCL_RECORD_CONFIRM_TO_DELETE_ABANDONMENT_DATA("废弃后申报记录将不能再使用，是否继续？", "HCSIErrInfoEnum_30"),
    DCL_RECORD_WITHOUT_FILE_EXP_EXPORT_PERM("无“异常档案”的“导出”权限，请联系管理员。", "HCSIErrInfoEnum_31"),
    DCL_PERSON_EXPORT_DATA("导出申报人员{0}", "HCSIErrInfoEnum_32"),
    DCL_PERSON_NOTHING_NEED_MARK_DCL_LABEL("没有需要标记为已申报的人员。", "HCSIErrInfoEnum_33"),
    DCL_PERSON_MARK_DCL_LABEL("未选择人员，将把当前申报记录的全部未申报人员标记为已申报，是否继续？", "HCSIErrInfoEnum_34"),
    DCL_PERSON_IS_LOCKED_OR_ABANDONMENT("申报记录已锁定或已废弃，不能更新人员。", "HCSIErrInfoEnum_35"),
    DCL_RECORD_GENERATE_RESULT("生成申报记录完成：新增{0}条，更新{1}条，跳过{2}条。", "HCSIErrInfoEnum_36"),
    DCL_RECORD_GENERATE_NOTHING("没有需要生成或更新的申报数据。", "HCSIErrInfoEnum_37"),
    DCL_PERSON_UPDATE_RESULT("申报人员已更新。", "HCSIErrInfoEnum_38"),
    DCL_RECORD_FILE_WITHOUT_STD("档案在社保期间内没有参保基数。", "HCSIErrInfoEnum_39");

    private final String text;

    /**
     * Resource key; ids run from HCSIErrInfoEnum_0 upward in declaration order, so a new constant
     * takes HCSIErrInfoEnum_40 rather than reusing an id, which would tie two texts to one key.
     */
    private final String resId;

    HCSIErrInfoEnum(String text, String resId) {
        this.text = text;
        this.resId = resId;
    }

    /**
     * Loads the text through ResManager under resId in the sit-hcsi-business project and fills the
     * placeholders by position;
     * COMMON_OPERATE_SUCCESSFULLY.getErrInfo(COMMON_EXPORT_OP.getErrInfo()) fills {0} with the
     * export caption.
     */
    public String getErrInfo(Object... args) {
        return ResManager.loadKDString(text, resId, "sit-hcsi-business", args);
    }
}
