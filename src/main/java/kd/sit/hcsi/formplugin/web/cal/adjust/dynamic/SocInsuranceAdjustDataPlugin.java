/*
 * Runs a social insurance adjustment form that hosts a child form, hcsi_sinsurresultadjtmp, inside
 * the entitypanel container and forwards edit operations to it. The adjustment DTO arrives
 * serialized in the show parameters, is cached under this page id through AdjustDataService, and
 * the child is rebuilt whenever the data or the search filter changes. A page-cache flag serves as
 * a per-page operation lock: checkOpLocked takes it and each handler path releases it. Saving
 * diffs the edited table against a freshly loaded baseline and passes only changed cells on. Page
 * release closes the child, frees the task mutex and drops the cache.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.dynamic;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.hcsi.business.caladjust.constants.AdjustDataConstants;
import kd.sit.hcsi.business.caladjust.dto.AdjustDataDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.caladjust.service.AdjustDataService;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITMultithreadedQueryHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.SInsuranceInfoEnum;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.lang3.StringUtils;

public class SocInsuranceAdjustDataPlugin extends AbstractFormPlugin implements SearchEnterListener {

    private static final Log logger = LogFactory.getLog(SocInsuranceAdjustDataPlugin.class);

    /**
     * 清空明细
     */
    private static final String CLEAR_OP = "clear";
    /**
     * 新增校正人员
     */
    private static final String ADD_OP = "donothing_add";
    /**
     * 是否首次执行添加人员操作
     */
    private static final String IS_CREATE_DATA_FIRST = "is_create_data_first";
    /**
     * 保存数据
     */
    private static final String SAVE_OP = "donothing_save";
    /**
     * 关闭窗口
     */
    private static final String CLOSE_OP = "donothing_close";
    /**
     * 查找
     */
    private static final String KEY_SEARCH = "searchap";
    /**
     * Page-cache key whose value "true" marks an operation in progress; checkOpLocked sets it and
     * clearOpLock removes it.
     */
    public static final String OP_MUTEX_KEY = "only_one_operate";

    /**
     * When the show parameters carry a DTO, it is passed to updateInstance, cached under this page
     * id for search and save to read back, and the child view is opened. Without a DTO nothing is
     * cached or opened.
     */
    @Override
    public void beforeBindData(EventObject event) {
        AdjustDataDTO adjustDataDTO = this.getAdjustDataDTOFromCustomParams();
        if (adjustDataDTO == null) {
            return;
        }
        AdjustDataDTO.updateInstance(adjustDataDTO);
        AdjustDataService.updateAdjustDataDTOToCache(adjustDataDTO, this.getView().getPageId());
        this.openTmpView();
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Registers this plugin as the enter listener, so pressing enter in the search box reaches
        // search().
        Search search = this.getView().getControl(KEY_SEARCH);
        search.addEnterListener(this);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        if (StringUtils.equals(KEY_SEARCH, search.getKey())) {
            String searchText = evt.getText();
            // 内存中获取信息
            AdjustDataDTO adjustDataDTO = AdjustDataService.getAdjustDataDTO(this.getView().getPageId());
            // Repeating the last search text returns before the lock is taken, so nothing needs
            // releasing.
            if (StringUtils.equals(searchText, adjustDataDTO.getSearchText())) {
                return;
            }
            boolean isLocked = checkOpLocked();
            if (isLocked) {
                return;
            }
            adjustDataDTO.setSearchText(searchText);
            if (StringUtils.isNotBlank(searchText)) {
                // 查找
                HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable = adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable();
                // Row keys of the detail table are the cal person ids, cast to Long here; only
                // those persons are searched.
                List<Long> calPersonIds = calPersonIdAndDetailInfoBasedTable.rowKeySet().stream().map(pkIdObj -> (Long) pkIdObj)
                        .collect(Collectors.toList());
                //用档案编号、姓名和人员工号查询
                QFilter filter = new QFilter("filenumberdb", "match", searchText);
                filter.or("namedb", "match", searchText);
                filter.or("empnumberdb", "match", searchText);
                DynamicObject[] calPersonDyArr;
                try {
                    // Results come back ordered by id descending. On interruption the error is
                    // logged and the search is treated as having no matches, so an empty result is
                    // shown.
                    calPersonDyArr = SITMultithreadedQueryHelper.getInstance().getData("hcsi_calperson", "id", calPersonIds, filter, "id desc");
                } catch (InterruptedException e) {
                    logger.error("SocInsuranceAdjustDataPlugin.search, error info: ", e);
                    calPersonDyArr = new DynamicObject[0];
                }
                // The LinkedHashSet keeps the query's descending-id order and drops duplicate ids.
                LinkedHashSet<Object> searchedCalPersonIdLinkedSet = new LinkedHashSet<>(16);
                for (DynamicObject calPersonDy : calPersonDyArr) {
                    searchedCalPersonIdLinkedSet.add(calPersonDy.getLong("id"));
                }
                adjustDataDTO.setSearchedCalPersonIdLinkedSet(searchedCalPersonIdLinkedSet);
            } else if (StringUtils.isBlank(searchText)) {
                // 查找信息为空，显示所有数据
                adjustDataDTO.setSearchedCalPersonIdLinkedSet(null);
            }
            // Writes the changed DTO back under this page id, rebuilds the child view and frees
            // the lock.
            AdjustDataService.updateAdjustDataDTOToCache(adjustDataDTO, this.getView().getPageId());
            this.openTmpView();
            clearOpLock();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Every operation first takes the page lock; if it is already held, the platform operation
        // is cancelled outright.
        boolean isLocked = checkOpLocked();
        if (isLocked) {
            args.setCancel(true);
            return;
        }
        switch (formOperate.getOperateKey()) {
            case CLEAR_OP:
                // 清空明细
                showClearAdjustDataConfirm();
                clearOpLock();
                args.setCancel(true);
                break;
            case ADD_OP:
            // Add and delete-entry are forwarded to the child page and the platform operation is
            // left to continue.
            case "deleteentry":
                // 添加或删除明细，交由子页面处理
                operateSubPage(formOperate.getOperateKey());
                clearOpLock();
                break;
            case SAVE_OP:
                // Saving needs modify permission on hcsi_calperson; without it an error is shown,
                // the save cancelled and the lock freed.
                boolean hasModifyPerm = SITPermissionServiceHelper.hasPerm("hcsi", "hcsi_calperson", "4715a0df000000ac");
                if (!hasModifyPerm) {
                    this.getView().showErrorNotification(HCSIErrInfoEnum.ADJUST_DATA_WITHOUT_MODIFY_PERMISSION.getErrInfo());
                    args.setCancel(true);
                    clearOpLock();
                    return;
                }
                // A true result from this check cancels the save.
                if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), false)) {
                    args.setCancel(true);
                    clearOpLock();
                    return;
                }
                // 获取原始的(仅组模后通过内存变量对其进行更新)和修改后的调整数据
                AdjustDataDTO currAdjustDataDTO = AdjustDataService.getAdjustDataDTOFromCache(this.getView().getPageId());
                Long calTaskId = currAdjustDataDTO.getCalTaskId();
                HashBasedTable<Object, String, Object> currPersonIdAndDetailInfoBasedTable = currAdjustDataDTO.getCalPersonIdAndDetailInfoBasedTable();
                // 以下数据需在调整前获取
                AdjustDataDTO preAdjustDataDTO = AdjustDataService
                        .getAdjustDataDTOByCalPerson(new ArrayList<>(currAdjustDataDTO.getSearchedCalPersonIdLinkedSet()), calTaskId, false);
                if (!currPersonIdAndDetailInfoBasedTable.isEmpty() && calTaskId != null) {
                    HashBasedTable<Object, String, Object> preCalPersonIdAndDetailInfoBasedTable = preAdjustDataDTO.getCalPersonIdAndDetailInfoBasedTable();
                    if (!preCalPersonIdAndDetailInfoBasedTable.isEmpty()) {
                        // 去除固定列，除了备注外
                        for (String fixedColumn : AdjustDataConstants.FIXED_COLUMN_SET) {
                            if (!SITStringUtils.equals("memo", fixedColumn)) {
                                currPersonIdAndDetailInfoBasedTable.columnMap().remove(fixedColumn);
                            }
                        }
                        Table<Long, String, Boolean> calPersonIdAndItemAndSrcTable = preAdjustDataDTO.getCalPersonIdAndItemAndSrcTable();
                        // An explicit iterator is needed because cells are removed from the table
                        // while it is being walked; removing through the table itself during a
                        // for-each would fail.
                        Iterator<Table.Cell<Object,String,Object>> iterator = currPersonIdAndDetailInfoBasedTable.cellSet().iterator();
                        while (iterator.hasNext()) {
                            Table.Cell<Object, String, Object> cell = iterator.next();
                            String columnKey = cell.getColumnKey();
                            // 保留有效项目、待删除项目及备注列
                            if (SITStringUtils.equals("validItemIdList", columnKey)
                                    || SITStringUtils.equals("waitDeleteItemIdList", columnKey)
                                    || SITStringUtils.equals("memo", columnKey)) {
                                continue;
                            }
                            // 去除取整方式的明细列
                            if (String.valueOf(columnKey).contains("roundtype")) {
                                iterator.remove();
                                continue;
                            }
                            // 去除为0或者null的明细列
                            boolean isZero = Integer.valueOf(0).equals(cell.getValue());
                            Object preValue = preCalPersonIdAndDetailInfoBasedTable.get(cell.getRowKey(), columnKey);
                            // With no baseline value the cell is new: a zero is dropped, any other
                            // value is kept for saving.
                            if (preValue == null) {
                                // 原值为null且现值为0时去除
                                if (isZero) {
                                    iterator.remove();
                                }
                                continue;
                            }
                            // A zero that replaces an existing value is kept only when the source
                            // table marks that person and item Boolean.FALSE; a TRUE or missing
                            // mark drops it.
                            if (isZero && !Boolean.FALSE.equals(calPersonIdAndItemAndSrcTable.get(cell.getRowKey(), columnKey))) {
                                // 现值为0且来源标记不为false时去除
                                iterator.remove();
                                continue;
                            }
                            // The baseline must be an Integer or a BigDecimal; Integers are
                            // converted so both sides compare as BigDecimal.
                            BigDecimal preBigDecVal = preValue instanceof Integer ? new BigDecimal(String.valueOf(preValue)) : (BigDecimal)preValue;
                            // 经BigDecimal处理后比较
                            boolean valIsSame = new BigDecimal(String.valueOf(cell.getValue())).compareTo(preBigDecVal) == 0;
                            if (valIsSame) {
                                iterator.remove();
                            }
                        }
                        logger.info("SocInsuranceAdjustDataPlugin.beforeDoOperation: begin to save data.");
                        // Only the cells that survived the filtering reach the save, together with
                        // the baseline table.
                        AdjustDataService.saveAdjustData(calTaskId, currPersonIdAndDetailInfoBasedTable, preCalPersonIdAndDetailInfoBasedTable);
                        // Frees the task mutex once the save has been handed off.
                        this.releaseMutex(currAdjustDataDTO.getCalTaskId());
                        // 查看详情界面提示保存成功
                        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SocInsuranceAdjustDataPlugin_1",
                                "sit-hcsi-formplugin", new Object[0]));
                    }
                }
                clearOpLock();
                break;
            case CLOSE_OP:
                // Closing the view leads to pageRelease, which does the cleanup.
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // A data-right-changed callback closes the view. For the clear callback, a Yes result
        // forwards clear to the child page, and any other result frees the operation lock.
        final String callBackId = event.getCallBackId();

        if (callBackId.equals(SInsuranceInfoEnum.COMMON_DATA_RIGHT_CHANGED.getErrCode())) {
            this.getView().close();
        } else {
            if (SITStringUtils.equals(CLEAR_OP, callBackId)) {
                // 确认后清空明细，否则释放操作锁
                if (event.getResult().equals(MessageBoxResult.Yes)) {
                    operateSubPage(callBackId);
                } else {
                    clearOpLock();
                }
            }
        }
    }

    @Override
    public void pageRelease(EventObject event) {
        // 关闭子页面
        IFormView childView = this.getChildView();
        if (childView != null) {
            childView.close();
        }
        AdjustDataDTO currAdjustDataDTO = AdjustDataService.getAdjustDataDTOFromCache(this.getView().getPageId());
        this.releaseMutex(currAdjustDataDTO.getCalTaskId());
        // 清除调整数据缓存
        AdjustDataService.clearCache(this.getView().getPageId());
    }

    /**
     * Prefers the Base64-serialized list stored under existPersonIdList in the page cache. When
     * that entry is missing or empty, it falls back to the personIdList show parameter.
     */
    private List<Object> getExistPersonIdList() {
        IPageCache pageCache = this.getView().getPageCache();
        String existPersonIdListStr = pageCache.get("existPersonIdList");
        if (SITStringUtils.isEmpty(existPersonIdListStr)) {
            return this.getView().getFormShowParameter().getCustomParam("personIdList");
        }
        return (List<Object>) SerializationUtils.deSerializeFromBase64(existPersonIdListStr);
    }

    /**
     * Reads the selected rows of the child's entryentity through its client proxy. With no child
     * nothing happens; with no selection a tip is shown and no confirm appears. The callback id
     * CLEAR_OP routes the answer to confirmCallBack.
     */
    private void showClearAdjustDataConfirm() {
        IFormView childView = this.getChildView();
        if (childView == null) {
            return;
        }
        int[] currRowIndexArr = childView.getService(IClientViewProxy.class).getEntryState("entryentity").getSelectedRows();
        if (currRowIndexArr == null || currRowIndexArr.length == 0) {
            this.getView().showTipNotification(HCSIErrInfoEnum.CLEAR_ADJUST_DATA.getErrInfo());
            return;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLEAR_OP, this);
        this.getView().showConfirm(HCSIErrInfoEnum.ADJUST_DATA_CONFIRM_BEFORE_CLEAR.getErrInfo(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                confirmCallBacks);
    }

    /**
     * 获取调整数据
     *
     * @return 调整数据
     */
    private AdjustDataDTO getAdjustDataDTOFromCustomParams() {
        // Returns a DTO only when the custom params are non-empty, the key built from
        // hcsi_sinsurresultadj plus the parent page id holds a non-empty string, and that string
        // deserializes to a non-null object; otherwise null.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        AdjustDataDTO adjustDataDTO;
        String adjustDataDTOStr;
        if (!CollectionUtils.isEmpty(customParams) && !SITStringUtils
                .isEmpty(adjustDataDTOStr = (String) customParams.get("hcsi_sinsurresultadj" + this.getView().getFormShowParameter().getParentPageId()))
                && (adjustDataDTO = (AdjustDataDTO)SerializationUtils.deSerializeFromBase64(adjustDataDTOStr)) != null) {
            return adjustDataDTO;
        }
        return null;
    }

    /**
     * 点击查询或者查看详情时，刷新该页
     */
    private void openTmpView() {
        // The child keeps this form's status, is shown in the entitypanel container, and receives
        // this page as parent along with the current person id list.
        FormShowParameter formShow = new FormShowParameter();
        formShow.setStatus(this.getView().getFormShowParameter().getStatus());
        OpenStyle openStyle = formShow.getOpenStyle();
        openStyle.setTargetKey("entitypanel");
        openStyle.setShowType(ShowType.InContainer);
        formShow.setFormId("hcsi_sinsurresultadjtmp");
        formShow.setParentPageId(this.getView().getPageId());
        formShow.setCustomParam("personIdList", this.getExistPersonIdList());
        String pageId = this.getView().getPageId();
        IFormView childView = this.getChildView();
        // Only one child is kept: the previous one is closed before the new one is shown.
        if (childView != null) {
            // 关闭之前的子页面
            childView.close();
        }
        // The child's page id is stored under this page's own id; getChildView finds the child
        // through this entry.
        this.getPageCache().put(pageId, formShow.getPageId());
        this.getView().showForm(formShow);
    }

    /**
     * 子表单操作
     * 
     * @param opKey 操作
     */
    private void operateSubPage(String opKey) {
        // Does nothing without an operation key or an open child. Otherwise it runs the operation
        // on the child, then sends the child's form actions so its changes reach the client.
        IFormView childView = this.getChildView();
        if (opKey == null || childView == null) {
            return;
        }
        childView.invokeOperation(opKey);
        this.getView().sendFormAction(childView);
    }

    /**
     * 获取子View
     * 
     * @return 子页面视图，不存在时为null
     */
    private IFormView getChildView() {
        // Returns null until openTmpView has stored a child page id in the page cache.
        String pageId = this.getView().getPageId();
        // 获取当前子页面ID
        String subPageId = this.getPageCache().get(pageId);
        if (subPageId != null) {
            return this.getView().getView(subPageId);
        }
        return null;
    }

    /**
     * 判断操作是否加锁，避免重复操作
     *
     * @return true：如果已加锁
     */
    private boolean checkOpLocked() {
        // Works as test-and-set on the page cache. The first caller stores "true" and gets false,
        // which means it now holds the lock; later callers get true until clearOpLock runs.
        if (Boolean.TRUE.toString().equals(this.getPageCache().get(OP_MUTEX_KEY))) {
            return true;
        }
        this.getPageCache().put(OP_MUTEX_KEY, Boolean.TRUE.toString());
        return false;
    }

    /**
     * 清除操作的锁定状态
     */
    private void clearOpLock() {
        // Removing the key rather than writing false means the next checkOpLocked call can take
        // the lock again.
        this.getPageCache().remove(OP_MUTEX_KEY);
    }

    /**
     * 解锁
     *
     * @param taskId 任务ID
     */
    private void releaseMutex(Long taskId) {
        // Releases the hcsi_sinsurtask mutex keyed by the task id for the adjust-detail operation;
        // a null id releases nothing.
        if (taskId != null) {
            MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId),
                    SocialOperationEnum.OP_ADJUSTDETAIL.getOperationKey());
        }
    }
}
