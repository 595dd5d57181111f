/*
 * Guards batch operations on social insurance calculation tasks with per-task mutex locks in a
 * list plugin that other list plugins extend. Before an operation runs, beforeDoOperation collects
 * the target task ids from the calperson list, the task list or the operation option, drops tasks
 * locked by a conflicting operation, and saves the lock errors and the remaining ids in the
 * OperateOption. afterDoOperation reads those values back, merges lock errors with the operation's
 * own errors, releases the task locks and shows a summary. Subclasses choose which operations take
 * part by overriding the three hook methods; a second group of helpers drives the calculation
 * check wait page through a shared application cache.
 */
package kd.sit.hcsi.formplugin.web.cal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.enums.ISocialOperationEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

public abstract class AbstractCalOperationList extends AbstractListPlugin implements SITBaseConstants,
    SITEntityConstants {

  /**
   * Option variable keys shared by beforeDoOperation and afterDoOperation; the values are
   * Base64-serialized lists, so both sides must use the same key and element type.
   */
  public static final String OP_LOCK_ERROR = "opLockError";
  public static final String TASK_IDS = "taskIds";
  public static final String TO_OP_TASK_IDS = "toOpTaskIds";
  public static final String IS_MUTEX_OP = "isMutexOp";

  /**
   * Operations that acquire a real lock in addSocialTaskMutexLock when the task is free;
   * afterDoOperation does not release locks for these unless the key is donothing_delete. The
   * default empty set means no lock is ever acquired.
   */
  protected Set<Enum<? extends ISocialOperationEnum>> operationMutexLockKey() {
    return new HashSet<>(16);
  }

  /**
   * 执行前需要检查任务互斥锁的操作
   */
  protected Set<Enum<? extends ISocialOperationEnum>> beforeOperationGetLockKey() {
    return new HashSet<>(16);
  }

  /**
   * Maps an operate key to its operation enum; returning null turns off both the lock check before
   * the operation and the release after it.
   */
  protected Enum<? extends ISocialOperationEnum> getISocialOperationEnum(String operateKey) {
    return null;
  }

  /**
   * Runs for every operation, but only operations in beforeOperationGetLockKey are checked; the
   * rest still get an empty error list and their task ids stored, so afterDoOperation always finds
   * both option values.
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate formOperate = (FormOperate) args.getSource();
    OperateOption option = formOperate.getOption();
    String operateKey = formOperate.getOperateKey();

    String formId = ((IListView) getView()).getBillFormId();
    List<Long> taskIds = new ArrayList<>(10);
    List<String> msg = new ArrayList<>(10);
    Enum<? extends ISocialOperationEnum> socOperationEnum = getISocialOperationEnum(operateKey);

    // A null enum is never in the HashSet, so operations without a mapping skip this block.
    if(beforeOperationGetLockKey().contains(socOperationEnum)) {
      ISocialOperationEnum operationEnum = (ISocialOperationEnum) socOperationEnum;
      Map<Long, String> result = new HashMap<>(16);
      int totalNum = 0;
      if ("hcsi_calperson".equals(formId)) {
        Long taskId = getView().getFormShowParameter().getCustomParam("taskId");
        taskIds.add(taskId);
        // Once a batch operation has finished, the calperson page skips the lock check; totalNum
        // stays 0 and the result stays empty.
        boolean isBatchOpCompleted = SocialInsuranceCalHelper.isBatchOpCompleted(option);
        if (!isBatchOpCompleted) {
          result = addSocialTaskMutexLock(taskIds, socOperationEnum, false);
          totalNum = 1;
        }
      } else if ("hcsi_sinsurtask".equals(formId)) {
        ListSelectedRowCollection listSelectedData = this.getSelectedRows();
        // 未选择数据时不处理
        if (listSelectedData.isEmpty()) {
          return;
        }
        // For example, three tasks are selected and one is locked by a net-control operation:
        // addSocialTaskMutexLock removes it from taskIds, leaving two ids and one message, and the
        // loop below drops that row.
        taskIds = listSelectedData.stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
        totalNum = taskIds.size();
        result = addSocialTaskMutexLock(taskIds, socOperationEnum, true);
        // 只保留未被锁定的任务
        Set<Long> idSet = new HashSet<>(taskIds);
        Iterator<ListSelectedRow> iterator = listSelectedData.iterator();
        while (iterator.hasNext()) {
          ListSelectedRow row = iterator.next();
          if (!idSet.contains(row.getPrimaryKeyValue())) {
            iterator.remove();
          }
        }
        // Writes the trimmed selection back so the operation only processes the tasks that passed
        // the lock check.
        formOperate.setListSelectedData(listSelectedData);
      } else {
        // Any other form must have already put the ids to process into the option under
        // TO_OP_TASK_IDS.
        List<Long> curOpTaskIds = (List<Long>) SerializationUtils.deSerializeFromBase64(
            option.getVariableValue(TO_OP_TASK_IDS));
        taskIds.addAll(curOpTaskIds);
        result = addSocialTaskMutexLock(taskIds, socOperationEnum, false);
        totalNum = curOpTaskIds.size();
      }
      Set<Map.Entry<Long, String>> entries = result.entrySet();
      // Keeps only the error texts; the task ids in the map are not used after this.
      msg = entries.stream().map(Map.Entry::getValue).collect(Collectors.toCollection(() -> new ArrayList<>(10)));
      // taskIds is empty only when every candidate was removed as locked, or when nothing was
      // passed in, so the operation is cancelled and reported as zero successes.
      if (CollectionUtils.isEmpty(taskIds)) {
        args.setCancel(true);
        // 任务全部被锁定时取消操作并提示
        showErrorMsg(msg, totalNum, 0, operationEnum.getOperationName());
      }
      // Marks the operation as having gone through the mutex check.
      option.setVariableValue(IS_MUTEX_OP, "1");
    }
    // 把错误信息和任务存入操作参数
    option.setVariableValue(OP_LOCK_ERROR, SerializationUtils.serializeToBase64(msg));
    option.setVariableValue(TASK_IDS, SerializationUtils.serializeToBase64(taskIds));
    // Registers the task ids under the hcsi_sinsurtask entity as the locks to release.
    this.recordMutexInfo(option, taskIds);
  }

  /**
   * Combines lock errors saved in beforeDoOperation with the operation's result, releases the task
   * locks and replaces the standard message with the combined report when anything failed.
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    FormOperate formOperate = (FormOperate) args.getSource();
    String operateKey = args.getOperateKey();
    Enum<? extends ISocialOperationEnum> iSocialOperationEnum = getISocialOperationEnum(
        operateKey);
    if (iSocialOperationEnum == null) {
      // null表示本操作不需要解锁
      return;
    }
    OperationResult operationResult = args.getOperationResult();
    // Delete is always handled here, even when it is in operationMutexLockKey; other locking
    // operations and missing results end here without any release.
    if ((!"donothing_delete".equals(args.getOperateKey()) && operationMutexLockKey()
        .contains(iSocialOperationEnum))
        || operationResult == null) {
      return;
    }
    ISocialOperationEnum operationEnum = (ISocialOperationEnum) iSocialOperationEnum;
    OperateOption option = formOperate.getOption();
    List<Long> taskIds = (List<Long>) SerializationUtils.deSerializeFromBase64(
        option.getVariableValue(TASK_IDS));
    List<String> msg = (List<String>) SerializationUtils.deSerializeFromBase64(option.getVariableValue(OP_LOCK_ERROR));
    int lockedNum = msg.size();
    // A task skipped for a lock makes the whole operation count as failed, even if every processed
    // row succeeded.
    operationResult.setSuccess(operationResult.isSuccess() && msg.isEmpty());
    // 失败的提示信息
    List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
    for (IOperateInfo info : errorInfoList) {
      msg.add(info.getMessage());
    }
    // 成功多少条
    int successNum = operationResult.getSuccessPkIds().size();
    // 释放任务互斥锁
    releaseSocialTaskMutexLock(taskIds, operateKey);
    // The locks are released before this return, so a clean run leaves the platform's own result
    // message in place.
    if (msg.isEmpty()) {
      return;
    }
    operationResult.setShowMessage(false);
    showErrorMsg(msg, operationResult.getBillCount() + lockedNum, successNum, operationEnum.getOperationName());
  }


  /**
   * Returns a map from task id to lock error and removes those tasks from taskIdList in place, so
   * the caller's list must be mutable. A task locked by an operation outside the net-control set
   * is left in the list, but no lock is acquired for it.
   */
  protected Map<Long, String> addSocialTaskMutexLock(List<Long> taskIdList,
      Enum<? extends ISocialOperationEnum> iSocialOperationEnum, boolean isTaskForm) {
    ISocialOperationEnum operationEnum = (ISocialOperationEnum) iSocialOperationEnum;
    String opKey = operationEnum.getOperationKey();
    Map<Long, String> result = new HashMap<>(16);
    Iterator<Long> iterator = taskIdList.iterator();
    // The task numbers are read once for the error text shown on the task list.
    Map<Long, String> idNumberMap = queryInsuranceTaskById(taskIdList);
    while (iterator.hasNext()) {
      Long taskId = iterator.next();
      // A successful result means some operation already holds the lock on this task.
      BaseResult<MutexLockInfo> lockInfo = MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask",
          String.valueOf(taskId),
          opKey);
      Set<String> allLockKeys =
          MutexServiceHelper.getDataEntityNetCtrlOperate("hcsi_sinsurtask");
      // 出现互斥
      if (lockInfo.isSuccess()) {
        // 判断锁定的操作是否属于网控互斥操作
        if (allLockKeys.contains(lockInfo.getData().getOpKey())) {
          // Error text names both the operation holding the lock and the operation being
          // attempted; on the task list it also names the task number.
          String lockedOpName = getOperateName(lockInfo.getData().getOpKey());
          String currOpName = getOperateName(opKey);
          String errorMessage = (isTaskForm) ? HCSIErrInfoEnum.CAL_TASK_LOCKED.getErrInfo(idNumberMap.get(taskId), lockedOpName, currOpName) :
              HCSIErrInfoEnum.CAL_PERSON_TASK_LOCKED.getErrInfo(lockedOpName, currOpName);
          result.put(taskId, errorMessage);
          // Removing the id here is how blocked tasks are kept out of the operation.
          iterator.remove();
        }
      } else if (operationMutexLockKey().contains(iSocialOperationEnum)) {
        // 将要执行真正的操作过程，加锁
        MutexServiceHelper.require("hcsi_sinsurtask", String.valueOf(taskId), opKey);
      }
    }
    return result;
  }

  /**
   * Tries every task even after a failure and returns false if any release failed.
   */
  protected boolean releaseSocialTaskMutexLock(List<Long> taskIdList, String opKey) {
    boolean isRelease = true;
    for (Long taskId : taskIdList) {
      BaseResult<MutexLockInfo> baseResult = MutexServiceHelper.release("hcsi_sinsurtask",
          String.valueOf(taskId),
          opKey);
      isRelease = baseResult.isSuccess() && isRelease;
    }
    return isRelease;
  }

  /**
   * Returns true when the push permission is missing; in that case it has already shown the error
   * and released the donothing_push locks on these tasks, so the caller should stop.
   */
  protected boolean checkPushDataFunctionRight(List<Long> taskIds) {
    if (!SITPermissionServiceHelper.hasPerm("2AXKDRPJUQ77", "hcsi_pushstart", "47150e89000000ac")) {
      this.getView().showErrorNotification(HCSIErrInfoEnum.CAL_TASK_NOT_HAVE_PUSH_DATA_FUNCTION_RIGHT.getErrInfo());
      // 无权限时释放推送操作的互斥锁
      this.releaseSocialTaskMutexLock(taskIds, "donothing_push");
      return true;
    }
    return false;
  }

  /**
   * With five rows and three successes, the title reads five records, opName succeeded three,
   * failed two, and the messages are shown in a result form.
   */
  private void showErrorMsg(List<String> msg, int totalNum, int successNum, String opName) {
    // 只有一条数据且只有一条错误时，直接显示该错误信息
    if (totalNum == 1 && msg.size() == 1) {
      // With one row and one message, a plain notification is shown instead of the result form.
      this.getView().showErrorNotification(msg.get(0));
    } else {
      String title = ResManager.loadKDString("共{0}条数据，{1}成功{2}条，失败{3}条",
          "AbstractCalOperationList_2", "sit-hcsi-formplugin");
      title = MessageFormat.format(title, totalNum, opName, successNum,
          totalNum - successNum);
      this.getView().showForm(SITShowFormServiceHelper.getOperationResultParameter(opName, title, msg));
    }
  }

  /**
   * Builds an id-to-number map; ids not found in hcsi_sinsurtask are not in the map, and their
   * lookup returns null.
   */
  private static Map<Long, String> queryInsuranceTaskById(List<Long> taskIdList) {
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
    QFilter filter = new QFilter("id", "in", taskIdList);
    DynamicObjectCollection collection = helper.queryOriginalCollection("id,number",
        new QFilter[]{filter});
    return collection.stream()
        .collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("number")));
  }

  /**
   * Writes an hcsi log entry for the current list's bill form with the operation name and a
   * success text.
   */
  protected void recordSuccessfulOpLog(SocialOperationEnum opEnum) {
    SITLogServiceHelper.addLog("hcsi", ((IListView) getView()).getBillFormId(), opEnum.getOperationName(),
            HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(opEnum.getOperationName()));
  }

  protected void recordFailedOpLog(SocialOperationEnum opEnum) {
    SITLogServiceHelper.addLog("hcsi", ((IListView) getView()).getBillFormId(), opEnum.getOperationName(),
        HCSIErrInfoEnum.COMMON_OPERATE_FAILED.getErrInfo(opEnum.getOperationName()));
  }

  /**
   * Sets up the counters and the page id in the cache namespace that the wait page reads through
   * the cacheUUID custom parameter.
   */
  protected void initWaitCheckPageCache(String cacheUUID, int totalCount) {
    IHRAppCache appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
    //存入缓存
    appCache.put("totalCount", totalCount);
    appCache.put("successCount", 0);
    appCache.put("failCount", 0);
    appCache.put("hasCheckCert", Boolean.FALSE);
    appCache.put("pageId", this.getView().getPageId());
  }

  protected void openCalCheckWaitPage(String cacheUUID) {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("hcsi_calcheckwait");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    // The close callback uses the form id as its action id, so the subclass can recognise when the
    // wait page closes.
    showParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_calcheckwait"));
    showParameter.setCustomParam("cacheUUID", cacheUUID);
    this.getView().showForm(showParameter);
  }

  /**
   * Reads the same cache namespace as initWaitCheckPageCache. It first shows any license check
   * messages, stops if the check failed, and otherwise either shows the launch message or opens
   * the progress form.
   */
  protected void showMessageAndCalProgress(String cacheUUID) {
    IHRAppCache appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
    Boolean isCheckCertFail = appCache.get("isCheckCertFail", Boolean.class);
    String calType = appCache.get("calType", String.class);
    // Calc type 2 selects the add-style progress form and the donothing_launchcal operation name.
    boolean isAdd = "2".equals(calType);
    showCheckCertInfo(appCache);
    if (Boolean.TRUE.equals(isCheckCertFail)) {
      return;
    }
    // An empty task list means no calculation is running, so only the launch message is shown.
    List<Long> calTaskIdList = (List<Long>) appCache.get("calTaskIdList", List.class);
    if (CollectionUtils.isEmpty(calTaskIdList)) {
      String entityNumber = "hcsi_sinsurtask";
      String opKey = "donothing_updatecal";
      // Type 2 uses the launch operation, type 5 uses person recalculation on hcsi_calperson, and
      // any other value falls back to updatecal on the task.
      if ("2".equals(calType)) {
        opKey = "donothing_launchcal";
      } else if ("5".equals(calType)) {
        entityNumber = "hcsi_calperson";
        opKey = SocialOperationEnum.OP_CAL_PERSON_RECAL.getOperationKey();
      }
      String operateName = MutexServiceHelper.getOperateName(entityNumber, opKey);
      new SinSurCalLaunchMsgHelper().showMessage(cacheUUID, operateName, operateName, getView());
      return;
    }
    FormShowParameter formShowParameter = SocialInsuranceCalHelper.getLoadingCalProgressForm(cacheUUID,
        isAdd);
    this.getView().showForm(formShowParameter);
  }

  /**
   * Chooses how to show the license result: a result form for several messages, a license notice
   * form when showMessageType is 1, or the common warning tip otherwise.
   */
  @SuppressWarnings("unchecked")
  private void showCheckCertInfo(IHRAppCache appCache) {
    // 展示许可校验的提示信息
    Map<String, Object> resultMap = (Map<String, Object>) appCache.get("resultMap", Map.class);
    if (resultMap == null) {
      return;
    }
    String infoType = (String) resultMap.get("infoType");
    String showMessageType = (String) resultMap.get("showMessageType");
    List<String> messageList = (List<String>) resultMap.get("messageList");
    if (CollectionUtils.isEmpty(messageList)) {
      return;
    }
    if (messageList.size() > 1) {
      FormShowParameter parameters = SITShowFormServiceHelper.getOperationResultParameter(HCSIErrInfoEnum.LAUNCH_CAL.getErrInfo(),
          "", messageList);
      this.getView().showForm(parameters);
    } else if ("1".equals(showMessageType)) {
      // A title is set only for the FORBIDDEN info type; the other types pass a null title.
      String title = null;
      if (StringUtils.equals(infoType, HRCertPromptInfoTypeEnum.FORBIDDEN.getName())) {
        title = ResManager.loadKDString("许可占用数量超出上限",
            "AbstractCalOperationList_3", "sit-hcsi-formplugin");
      }
      String noticeType = HRCertNoticeTypeEnum.ENCODE.getName();
      this.getView().showForm(HRCertCommonHelper.getFormShowParameter(noticeType,
          title, messageList.get(0)));
    } else {
      SITCertCommonHelper.showWarningOrErrorTip("2AXKDRPJUQ77", "hcsi_sinsurfile", getView());
    }
  }

  /**
   * Resolves the display name of an operation on the task entity; addSocialTaskMutexLock uses it
   * for its error texts.
   */
  protected String getOperateName(String opKey) {
    return MutexServiceHelper.getOperateName("hcsi_sinsurtask", opKey);
  }

  /**
   * 在操作参数中记录需要释放的互斥信息
   */
  protected void recordMutexInfo(OperateOption option, Collection<Long> calPersonIds) {
    // Every operation that passes through beforeDoOperation sets these values, including
    // operations that skipped the lock check.
    option.setVariableValue("NeedReleaseMutex", Boolean.TRUE.toString());
    option.setVariableValue("MutexEntityNumber", "hcsi_sinsurtask");
    option.setVariableValue("MutexEntityPKIds", SerializationUtils.serializeToBase64(calPersonIds));
  }

}
