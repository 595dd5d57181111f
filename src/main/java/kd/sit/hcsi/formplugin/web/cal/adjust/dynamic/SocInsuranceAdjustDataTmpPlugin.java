/*
 * Runs a popup grid where a user adjusts calculation results for each calculated person. The
 * grid's columns and rows both come from an AdjustDataDTO that AdjustDataService caches under the
 * parent page id. The DTO's item map decides the dynamic columns: initialize,
 * loadCustomControlMetas, getEntityType and onGetControl each rebuild the same column containers
 * from it. The DTO's detail table supplies one row per person, filled by loadEntryData. Item and
 * memo edits, the clear, delete and add operations, and the picker callback all change that DTO
 * and write it back to the cache. The ids of persons already shown are kept separately, serialized
 * in the parent view's page cache.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.dynamic;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.Features;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.caladjust.constants.AdjustDataConstants;
import kd.sit.hcsi.business.caladjust.dto.AdjustDataDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.caladjust.service.AdjustDataService;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.sitbp.business.dynamic.ContainerFactory;
import kd.sit.sitbp.business.dynamic.DynamicEntry;
import kd.sit.sitbp.business.dynamic.grid.DecimalFieldParamContainer;
import kd.sit.sitbp.business.dynamic.grid.EntryParamContainer;
import kd.sit.sitbp.business.dynamic.grid.EntryParamContainerBaseHelper;
import kd.sit.sitbp.business.dynamic.grid.TextFieldParamContainer;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitbp.common.util.SITGridUtils;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * hcsi_sinsurresultadjtmp
 * 社保结果调整操作插件
 *
 */
public class SocInsuranceAdjustDataTmpPlugin extends AbstractFormPlugin implements Consumer<BeforeF7ViewDetailEvent> {

    private static final Log LOGGER = LogFactory.getLog(SocInsuranceAdjustDataTmpPlugin.class);

    /**
     * 整数
     */
    private static final Pattern PATTERN = Pattern.compile("^[-\\+]?[\\d]*$");

    /**
     * Operation key handled in beforeDoOperation; it puts the selected rows' item values back to
     * their original calculated values.
     */
    private static final String CLEAR_OP = "clear";

    /**
     * Operation key that opens the calculated-person picker through openAddPersonF7.
     */
    private static final String ADD_OP = "donothing_add";

    /**
     * Action id carried by the picker's CloseCallBack, so closedCallBack can recognise the
     * picker's return.
     */
    private static final String ADD_PERSON_CALLBACK = "add_person_callback";

    @Override
    public void initialize() {
        super.initialize();
        // Registers entryentity as a custom control, so the grid's columns come from this plugin's
        // dynamic metadata.
        this.getView().addCustomControls(new String[]{"entryentity"});
        // Builds the grid from the cached DTO and turns off row creation when row data is set;
        // this needs the parent page id already present in the show parameter.
        this.initEntryGrid();
        // Works with setAddRowDisabled in initEntryGrid so that setting row data never appends
        // extra rows to the grid.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit sinsurFileEdit = this.getView().getControl("hcsi_sinsurfile");
        // Sends view-detail clicks on the hcsi_sinsurfile field to accept. Grid cells of that
        // field get the same listener in createEntryControl.
        sinsurFileEdit.addBeforeF7ViewDetailListener(this);
    }


    /**
     * 页面刷新时通过此方法添加动态表格的列
     *
     * @param metaArgs 参数
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs metaArgs) {
        super.loadCustomControlMetas(metaArgs);
        // Uses the same show parameter as the runtime form, so the columns sent to the client
        // match the EntryAp built in createEntryControl.
        FormShowParameter formShow = (FormShowParameter) metaArgs.getSource();
        EntryAp dynamicEntryAp = initEntryAp(formShow);
        if (dynamicEntryAp == null) {
            // When there are no dynamic items, nothing is added and the grid keeps its designed
            // columns.
            return;
        }
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        // Only the generated column list is passed on under the entryentity id; the rest of the
        // generated control metadata is dropped.
        mapEntry.put("columns", dynamicEntryAp.createControl().get("columns"));
        metaArgs.getItems().add(mapEntry);
    }


    /**
     * 获取实体类型
     *
     * @param args 参数
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The dynamic properties are registered on a clone, so the original entity type passed
            // in by the event is left unchanged.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exception) {
            // A failed clone stops form creation with a business exception that wraps the cause.
            throw new KDBizException(exception, new ErrorCode("", exception.toString()));
        }
        EntityType entityType = newMainType.getAllEntities().get("entryentity");
        // Adds one property per dynamic column to the cloned entry type; loadEntryData later drops
        // any field id that is not among these properties.
        this.registerDynamicProps(entityType);
        args.setNewEntityType(newMainType);
    }


    /**
     * 获取控件
     *
     * @param args 参数
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        if (HRStringUtils.equals(key, "entryentity")) {
            // A fresh grid carrying the dynamic columns is returned for entryentity; a null result
            // (no items) leaves the default control in place.
            EntryGrid entryGrid = this.createEntryControl();
            if (entryGrid != null) {
                args.setControl(entryGrid);
            }
        }
    }


    /**
     * 创建视图对象的时候调用此方法
     *
     * @param eventObject 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        FormShowParameter formShow = this.getView().getFormShowParameter();
        // 动态加载的数据
        AdjustDataDTO adjustDataDTO;
        // With no cached items, no rows are loaded and the person-id list is not cached either.
        if ((adjustDataDTO = getAdjustDataDTO(formShow)) == null) {
            return;
        }
        // 加载的数据,更新到页面上
        loadEntryData(adjustDataDTO);
        // The ids handed over by the opening page seed the page-cache list that later filters the
        // picker and is updated on delete and add.
        List<Object> personIdList = formShow.getCustomParam("personIdList");
        // 缓存主页面的数据
        cacheExistPersonIdList(personIdList);
    }

    /**
     * 属性变动
     *
     * @param args 参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        // Handled only when the change set is non-empty, the changed field is an item column or
        // memo, and the parent page has a cached DTO; every other field change is ignored here.
        AdjustDataDTO adjustDataDTO;
        // 变动的为备注、整数字段, 同时缓存有数据
        if (HRArrayUtils.isNotEmpty(args.getChangeSet())
                && (PATTERN.matcher(key).matches() || SITStringUtils.equals("memo", key))
                && (adjustDataDTO = AdjustDataService.getAdjustDataDTO(parentPageId)) != null) {
            // All writes below go to the instance returned by updateInstance, and that instance is
            // what gets cached again.
            adjustDataDTO = AdjustDataDTO.updateInstance(adjustDataDTO);
            HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable = adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable();
            LinkedHashMap<String, Map<String, Object>> itemInfoMap = adjustDataDTO.getDynamicFieldIdAndAttrMap();
            // Only the first change in the set is handled, so a multi-row change updates just its
            // first row.
            int currFocusRowIndex = args.getChangeSet()[0].getRowIndex();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // Row primary keys were set to the calculated-person id when rows were built, so this
            // pk is the detail table's row key.
            Object selectPkValue = entryEntity.get(currFocusRowIndex).getPkValue();
            if (SITStringUtils.equals("memo", key)) {
                String memo = (String) args.getChangeSet()[0].getNewValue();
                // A cleared memo is stored as an empty string rather than null.
                if (SITStringUtils.isEmpty(memo)) {
                    memo = "";
                }
                calPersonIdAndDetailInfoBasedTable.put(selectPkValue, key, memo);
                // 备注
                AdjustDataService.updateAdjustDataDTOToCache(adjustDataDTO, parentPageId);
            } else {
                BigDecimal currItemVal = (BigDecimal) args.getChangeSet()[0].getNewValue();
                // Per-person rounding settings are stored beside each item as the item id plus
                // "roundtype_1" or "roundtype_2". The first is passed to TruncationEnum and takes
                // priority over the second. The second is used directly as a BigDecimal rounding
                // mode at the item's scale; for example, with scale 2 and mode 4 (HALF_UP), 12.345
                // becomes 12.35.
                Object roundStd = calPersonIdAndDetailInfoBasedTable.get(selectPkValue, key + "roundtype_1");
                Object roundItem = calPersonIdAndDetailInfoBasedTable.get(selectPkValue, key + "roundtype_2");
                Map<String, Object> itemMap = itemInfoMap.get(key);
                // Every item attribute map must hold an int "scale", because this cast fails on a
                // missing value.
                int scale = (int) itemMap.get("scale");
                LOGGER.info("SocInsuranceAdjustDataTmpPlugin.propertyChanged, itemId:{},round:{},scale:{}", key, roundStd, scale);
                if (currItemVal != null) {
                    if (roundStd != null) {
                        currItemVal = TruncationEnum.getBigDecimalValue(currItemVal, roundStd + "");
                    } else if (roundItem != null) {
                        currItemVal = currItemVal.setScale(scale, (Integer) roundItem);
                    }
                }
                // The rounded value is written back in init mode so it does not trigger another
                // change event; that is also why the cell is refreshed explicitly by updateView
                // afterwards.
                this.getModel().beginInit();
                this.getModel().setValue(key, currItemVal, currFocusRowIndex);
                this.getModel().endInit();
                if (selectPkValue != null) {
                    // 更新缓存中的值
                    if (currItemVal != null) {
                        calPersonIdAndDetailInfoBasedTable.put(selectPkValue, key, currItemVal);
                        // A value typed into a cleared item takes it out of the deletion queue.
                        List<String> waitDeleteItemIdList = (List<String>) calPersonIdAndDetailInfoBasedTable.get(selectPkValue, "waitDeleteItemIdList");
                        if (waitDeleteItemIdList != null) {
                            waitDeleteItemIdList.remove(key);
                        }
                    } else {
                        // A FALSE flag in the source table marks an item that was not part of the
                        // person's original calculation result. Only such items are queued for
                        // deletion when their value is cleared.
                        boolean isFromAdjustData = Boolean.FALSE.equals(adjustDataDTO.getCalPersonIdAndItemAndSrcTable().get(selectPkValue, key));
                        // 清空值的调整项目,添加到待删除的项目中去
                        if (isFromAdjustData) {
                            // The queue is created on first use and stored back under the same
                            // row, so repeated clears add to one list.
                            List<String> waitDeleteItemIdList = (List<String>) calPersonIdAndDetailInfoBasedTable.get(selectPkValue, "waitDeleteItemIdList");
                            if (waitDeleteItemIdList == null) {
                                waitDeleteItemIdList = new ArrayList<>(10);
                            }
                            waitDeleteItemIdList.add(key);
                            calPersonIdAndDetailInfoBasedTable.put(selectPkValue, "waitDeleteItemIdList", waitDeleteItemIdList);
                        }
                        // A cleared cell is stored as 0 rather than removed. getCellMap locks a
                        // cell only when its key is absent, so the cell stays editable.
                        calPersonIdAndDetailInfoBasedTable.put(selectPkValue, key, 0);
                    }
                }
                getView().updateView(key, currFocusRowIndex);
                // Item changes are written to the cache only when this handler runs; without that,
                // the parent page would not see the edit.
                AdjustDataService.updateAdjustDataDTOToCache(adjustDataDTO, parentPageId);
            }
        }
    }

    /**
     * 点击参保档案&社保信息时触发
     *
     * @param beforeF7ViewDetailEvent 事件
     */
    @Override
    public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
        Object source = beforeF7ViewDetailEvent.getSource();
        if (beforeF7ViewDetailEvent.getSource() instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) source;
            // Only the hcsi_sinsurfile field gets custom handling; view-detail events from other
            // fields fall through untouched.
            if ("hcsi_sinsurfile".equals(basedataEdit.getFieldKey())) {
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
                DynamicObject fileDyObj = helper.loadSingle(beforeF7ViewDetailEvent.getPkId());
                // The status is set on the loaded object only; nothing here saves it. It affects
                // only how openFileBase presents the record.
                fileDyObj.set("status", "B");
                SinsurFileServiceHelper.openFileBase(fileDyObj, getView(), true);
                // Cancelling stops the platform's own detail view, so only the page opened by
                // openFileBase appears.
                beforeF7ViewDetailEvent.setCancel(true);
            }
        }
    }

    /**
     * 响应操作事件, 清空、删除、新增
     *
     * @param args 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        int[] currRowIndexArr = null;
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        AdjustDataDTO adjustDataDTO = null;
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (formOperate.getOperateKey()) {
            case CLEAR_OP: {
                // Removes the parent page's "only_one_operate" marker before the clear runs.
                clearOpLock();
                // 被清空的项目恢复为原始缓存数据中的值
                currRowIndexArr = getView().getService(IClientViewProxy.class).getEntryState("entryentity").getSelectedRows();
                if (currRowIndexArr == null || currRowIndexArr.length == 0) {
                    break;
                }
                adjustDataDTO = AdjustDataService.getAdjustDataDTO(parentPageId);
                // Nothing is restored when the cached detail table is empty.
                if (adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable().isEmpty()) {
                    break;
                }
                Table<Object, String, BigDecimal> calPersonIdAndItemAndSrcValTable = adjustDataDTO.getCalPersonIdAndItemAndSrcValTable();
                HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable = adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable();
                Table<Long, String, Boolean> calPersonIdAndItemAndSrcTable = adjustDataDTO.getCalPersonIdAndItemAndSrcTable();
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                for (int index : currRowIndexArr) {
                    DynamicObject dynamicObject = entryEntity.get(index);
                    Object selectPkValue = dynamicObject.getPkValue();
                    // 单行数据
                    Map<String, Object> cellMap = calPersonIdAndDetailInfoBasedTable.rowMap().get(selectPkValue);
                    LOGGER.info("SocInsuranceAdjustDataTmpPlugin.beforeDoOperation: current pkId is {}, cellMap is {}"
                            , dynamicObject.getPkValue(), CollectionUtils.isEmpty(cellMap) ? "null or empty" : "not empty.");
                    if (CollectionUtils.isEmpty(cellMap)) {
                        continue;
                    }
                    // 缓存数据的字段id
                    HashSet<String> allFieldIdSet = new HashSet<>(cellMap.keySet());
                    // 排除有效项目、待删除项目、固定字段、截位方式字段
                    allFieldIdSet.removeIf(fieldKey -> SITStringUtils.equals("validItemIdList", fieldKey)
                            || SITStringUtils.equals("waitDeleteItemIdList", fieldKey)
                            // 固定字段
                            || AdjustDataConstants.FIXED_COLUMN_SET.contains(fieldKey)
                            // 截位方式字段
                            || fieldKey.contains("roundtype"));
                    for (String itemFieldId : allFieldIdSet) {
                        // 是否为计算人员原有的项目
                        boolean isInCalPerson = !Boolean.FALSE.equals(calPersonIdAndItemAndSrcTable.get(selectPkValue, itemFieldId));
                        // 原始缓存数据
                        BigDecimal srcVal = calPersonIdAndItemAndSrcValTable.get(selectPkValue, itemFieldId);
                        // Original items with a recorded source value get that value back in init
                        // mode. Everything else is stored as 0 and the grid cell is emptied.
                        if (isInCalPerson && srcVal != null) {
                            cellMap.put(itemFieldId, srcVal);
                            getModel().beginInit();
                            getModel().setValue(itemFieldId, srcVal, index);
                            getModel().endInit();
                            this.getView().updateView(itemFieldId, index);
                        } else {
                            cellMap.put(itemFieldId, 0);
                            this.getModel().setValue(itemFieldId, null, index);
                        }
                    }
                    // 只保留新增的字段id,作为待删除项目
                    allFieldIdSet.removeIf(key -> !Boolean.FALSE.equals(calPersonIdAndItemAndSrcTable.get(selectPkValue, key)));
                    cellMap.put("waitDeleteItemIdList", new ArrayList<>(allFieldIdSet));
                }
                // 更新缓存
                AdjustDataService.updateAdjustDataDTOToCache(adjustDataDTO, parentPageId);
                break;
            }
            case "deleteentry":
                // Removes the same parent-page marker as the clear branch.
                clearOpLock();
                adjustDataDTO = AdjustDataService.getAdjustDataDTO(parentPageId);
                // An empty detail table leaves the delete to the platform and touches no cache.
                if (adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable().isEmpty()) {
                    break;
                }
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                currRowIndexArr = getView().getService(IClientViewProxy.class).getEntryState("entryentity").getSelectedRows();
                if (currRowIndexArr != null) {
                    List<Object> personIdList = getExistPersonIdList();
                    for (int rowIndex : currRowIndexArr) {
                        // A selected index beyond the entity size is an unsaved blank row that has
                        // no cached data.
                        if (rowIndex >= entryEntity.size()) {
                            // 未保存的空行
                            continue;
                        }
                        DynamicObject dynamicObject = entryEntity.get(rowIndex);
                        Object personId = dynamicObject.getPkValue();
                        // 删除明细数据对象
                        adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable().rowMap().remove(personId);
                        // 从已选的人员中删除
                        adjustDataDTO.getSearchedCalPersonIdLinkedSet().remove(personId);
                        // 删除人员id
                        personIdList.remove(personId);
                    }
                    // Writes the reduced id list back so the picker offers the deleted persons
                    // again.
                    cacheExistPersonIdList(personIdList);
                }
                // 删除缓存中满足条件的数据
                AdjustDataService.updateAdjustDataDTOToCache(adjustDataDTO, parentPageId);
                break;
            case ADD_OP:
                // Unlike clear and delete, this branch leaves the operation marker in place.
                adjustDataDTO = AdjustDataService.getAdjustDataDTO(parentPageId);
                // 新增人员f7
                openAddPersonF7(adjustDataDTO);
                break;
            default:
                break;
        }
    }

    /**
     * 关闭添加记录页面回调函数
     *
     * @param event 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // The return data is cast before the action id is checked, so every callback this form
        // receives must return a ListSelectedRowCollection or nothing.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        switch (actionId) {
            //新增
            case ADD_PERSON_CALLBACK:
                // Closing the picker with no selection changes nothing.
                if (SITListUtil.isEmpty(returnData)) {
                    return;
                }
                // Picker primary keys are taken as Long ids of calculated persons.
                List<Object> personIdList = returnData.stream().<Object>map(single -> (Long) single.getPrimaryKeyValue()).collect(Collectors.toList());
                String parentPageId = this.getView().getFormShowParameter().getParentPageId();
                AdjustDataDTO adjustDataDTO = AdjustDataService.getAdjustDataDTO(parentPageId);
                // 已选人员
                LinkedHashSet<Object> personIdSet = adjustDataDTO.getSearchedCalPersonIdLinkedSet();
                // The new selection plus the persons already selected must not exceed 1000. For
                // example, 950 existing and 60 new gives 1010, so a tip is shown and nothing is
                // merged.
                int total = personIdList.size() + personIdSet.size();
                // 当人员大于1000时，不允许加入
                if (total > 1000) {
                    getView().showTipNotification(HCSIErrInfoEnum.ADJUST_DATA_SELECTED_CAL_PERSON_TO_BIG.getErrInfo());
                    return;
                }
                // The new persons' data is loaded for the same calculation task as the current
                // DTO.
                AdjustDataDTO addAdjustDataDTO = AdjustDataService.getAdjustDataDTOByCalPerson(personIdList, adjustDataDTO.getCalTaskId(), false);
                // 数据合并
                mergeDataDto(adjustDataDTO, addAdjustDataDTO);
                // 重新刷新缓存
                AdjustDataService.updateAdjustDataDTOToCache(adjustDataDTO, parentPageId);
                // 重新加载表格数据
                loadEntryData(adjustDataDTO);
                // The new ids are added to the page-cache list so a later picker filters them out.
                List<Object> existPersonIdList = getExistPersonIdList();
                existPersonIdList.addAll(personIdList);
                cacheExistPersonIdList(existPersonIdList);
                break;
            default:
                break;
        }
    }


    /**
     * 将两个person的数据合并到一起
     *
     * @param adjustDataDTO:主数据
     * @param addAdjustDataDTO:新增数据
     */
    private void mergeDataDto(AdjustDataDTO adjustDataDTO, AdjustDataDTO addAdjustDataDTO) {
        // 计算人员
        LinkedHashSet<Object> calPersonIdLinkedSet = addAdjustDataDTO.getSearchedCalPersonIdLinkedSet();
        // 项目
        LinkedHashMap<String, Map<String, Object>> fieldIdAndAttrMap = addAdjustDataDTO.getDynamicFieldIdAndAttrMap();
        // 明细信息
        HashBasedTable<Object, String, Object> infoBasedTable = addAdjustDataDTO.getCalPersonIdAndDetailInfoBasedTable();
        // 计算人员合并
        adjustDataDTO.getSearchedCalPersonIdLinkedSet().addAll(calPersonIdLinkedSet);
        // 项目的合并
        adjustDataDTO.getDynamicFieldIdAndAttrMap().putAll(fieldIdAndAttrMap);
        // 明细的合并
        adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable().putAll(infoBasedTable);
        // 原始计算结果的合并
        adjustDataDTO.getCalPersonIdAndItemAndSrcValTable().putAll(addAdjustDataDTO.getCalPersonIdAndItemAndSrcValTable());
        // 被计算过的项目
        adjustDataDTO.getCalPersonIdAndItemAndSrcTable().putAll(addAdjustDataDTO.getCalPersonIdAndItemAndSrcTable());
    }

    /**
     * 从单据获取动态列,动态更新到entry的表格中去
     *
     * @param adjustDataDTO 数据
     */
    private void loadEntryData(AdjustDataDTO adjustDataDTO) {
        // Rows are rebuilt in the detail table's row order, with base data for the fixed reference
        // columns loaded in one batch per entity.
        HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable = adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable();
        HashBasedTable<String, Object, DynamicObject> baseTypeInfoTable = this.getSocEntityInfoMap(calPersonIdAndDetailInfoBasedTable);
        LinkedHashMap<String, Map<String, Object>> orderFieldIdAndAttr = adjustDataDTO.getDynamicFieldIdAndAttrMap();
        // Existing rows are deleted first, so each call fully replaces the grid's contents.
        this.getModel().deleteEntryData("entryentity");
        // 获取上下文
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        // Maps each field id to the grid row indexes whose cell must be locked.
        Map<String, Set<Integer>> lockCellLinkedMap = new LinkedHashMap<>(calPersonIdAndDetailInfoBasedTable.size());
        // Counts only the rows actually added, so it matches the grid index even when the search
        // skips people.
        int index = 0;
        String searchText = adjustDataDTO.getSearchText();
        // 循环计算人员&公式结果表格
        for (Map.Entry<Object, Map<String, Object>> valuesLinkedEntry : calPersonIdAndDetailInfoBasedTable.rowMap().entrySet()) {
            // 如果查询文本不为空,则按照查询文本动态加载
            if (SITStringUtils.isNotEmpty(searchText)) {
                String name = (String) valuesLinkedEntry.getValue().get("name");
                String empNumber = (String) valuesLinkedEntry.getValue().get("empnumber");
                String fileNumber = baseTypeInfoTable.get("hcsi_sinsurfile", valuesLinkedEntry.getValue().get("hcsi_sinsurfile")).getString("number");
                // A person is skipped only when file number, name and employee number are all
                // non-empty and none of them contains the search text. For example, searching "10"
                // skips name "Li", empnumber "A07", file "F200", but keeps that person if
                // empnumber is empty.
                boolean isMismatch = SITStringUtils.isNotEmpty(fileNumber) && !fileNumber.contains(searchText)
                        && SITStringUtils.isNotEmpty(name) && !name.contains(searchText)
                        && SITStringUtils.isNotEmpty(empNumber) && !empNumber.contains(searchText);
                if (isMismatch) {
                    continue;
                }
            }
            // 添加行数据
            DynamicObject newRow = rows.addNew();
            // The person id becomes the row's pk, which propertyChanged and the operations use to
            // find the cached row.
            newRow.set("id", valuesLinkedEntry.getKey());
            // 包含固定字段、计算项目字段、明细等
            Set<String> allOrderFieldIdSet = new LinkedHashSet<>(AdjustDataConstants.FIXED_COLUMN_SET);
            allOrderFieldIdSet.addAll(orderFieldIdAndAttr.keySet());
            // 删除其中不存在的字段id
            allOrderFieldIdSet.remove("hrpi_employee");
            // Field ids that are not registered properties of the entry type are dropped, so
            // setting them cannot fail.
            allOrderFieldIdSet.removeIf(fieldKey -> !newRow.getDynamicObjectType().getProperties().containsKey(fieldKey));
            // Every cached row must carry validItemIdList, because it is read for each field below
            // without a null check.
            List<String> validItemIdList = (List<String>) valuesLinkedEntry.getValue().get("validItemIdList");
            List<String> waitDeleteItemIdList = (List<String>) valuesLinkedEntry.getValue().get("waitDeleteItemIdList");
            LOGGER.info("SocInsuranceAdjustDataTmpPlugin.loadEntryData, validItemIdList:{}", validItemIdList);
            LOGGER.info("SocInsuranceAdjustDataTmpPlugin.loadEntryData, allOrderFieldIdSet:{}", allOrderFieldIdSet);
            for (String fieldKey : allOrderFieldIdSet) {
                // 获取每个的值
                Object cellValue = valuesLinkedEntry.getValue().get(fieldKey);
                // 不在范围内, 设置锁定状态
                if (!validItemIdList.contains(fieldKey) && !AdjustDataConstants.FIXED_COLUMN_SET.contains(fieldKey)) {
                    Set<Integer> lockSeqSet = lockCellLinkedMap.computeIfAbsent(fieldKey, key -> new LinkedHashSet<>());
                    lockSeqSet.add(index);
                    continue;
                }
                // 待删除的项目不为空,同时该项目存在要删除的项目中,则不展示值
                if (!SITListUtil.isEmpty(waitDeleteItemIdList) && waitDeleteItemIdList.contains(fieldKey)) {
                    continue;
                }
                // 计算项目的值
                if (PATTERN.matcher(fieldKey).matches()) {
                    Map<String, Object> itemMap = orderFieldIdAndAttr.get(fieldKey);
                    // The round and scale defaults are 4 (HALF_UP) and 2. For example, 3.14159
                    // with the defaults becomes 3.14.
                    int round = itemMap.get("round") == null ? 4 : (int) itemMap.get("round");
                    int scale = itemMap.get("scale") == null ? 2 : (int) itemMap.get("scale");
                    // A cell that does not hold a BigDecimal, such as the 0 stored for a cleared
                    // item, is left empty.
                    if (cellValue instanceof BigDecimal) {
                        BigDecimal value = new BigDecimal(String.valueOf(cellValue)).setScale(scale, round);
                        newRow.set(fieldKey, value);
                    }
                    // 员工姓名、工号和备注的值
                } else if ("name".equals(fieldKey) || "empnumber".equals(fieldKey) || "memo".equals(fieldKey)) {
                    newRow.set(fieldKey, cellValue);
                } else if (AdjustDataConstants.FIXED_BASE_FILE_SET.contains(fieldKey)) {
                    // Reference columns are filled with the preloaded base data object found by
                    // entity name and cached pk.
                    DynamicObject valDy = baseTypeInfoTable.get(fieldKey, cellValue);
                    newRow.set(fieldKey, valDy);
                }
            }
            index++;
        }
        // 锁定单元格并刷新表格
        lockCell(lockCellLinkedMap);
        getView().updateView("entryentity");
    }

    private void openAddPersonF7(AdjustDataDTO adjustDataDTO) {
        // Persons already on the page are excluded from the picker through the not-in filter
        // below.
        List<Object> personIdList = getExistPersonIdList();
        Long calTaskId = adjustDataDTO.getCalTaskId();
        ListShowParameter showParameter = setListShowParam(calTaskId);
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // Only persons of the current calculation task whose calstatus equals "0" are offered.
        qFilters.add(new QFilter("sinsurtask.id", "=", calTaskId));
        qFilters.add(new QFilter("calstatus", "=", "0"));
        qFilters.add(new QFilter("id", "not in", personIdList));
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_PERSON_CALLBACK);
        // Marks the list page as opened from this adjustment page.
        showParameter.setCustomParam("donothing_adjustdetail", "donothing_adjustdetail");
        showParameter.setCloseCallBack(closeCallBack);
        // 展示计算人员F7
        getView().showForm(showParameter);
    }

    protected ListShowParameter setListShowParam(Long calTaskId) {
        // Builds a modal, multi-select lookup over the hcsi_calperson list at 960 by 580 pixels,
        // and passes the task id and the calling page to it.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("hcsi_calperson");
        listShowParameter.setCaption(HCSIErrInfoEnum.ADJUST_DATA_ADD_CAL_PERSON_TITLE.getErrInfo());
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setCustomParam("taskId", calTaskId);
        listShowParameter.setCustomParam("pageFrom", "adjustPage");
        return listShowParameter;
    }


    /**
     * 初始化表格控件，entryGrid:表格控件
     */
    private void initEntryGrid() {
        // 页面控件初始化
        EntryGrid grid = createEntryControl();
        // 更新表格配置
        EntryParamContainerBaseHelper.updateEntryGrid(getView(), grid, "entryentity");
        // The null check covers the case with no dynamic items, where createEntryControl returns
        // null.
        if (grid != null && grid.getSetRowDataConfig() != null) {
            // 取消设置数据的时候新增行的配置
            grid.getSetRowDataConfig().setAddRowDisabled(true);
        }
    }

    /**
     * 创建控件
     *
     * @return 表格
     */
    private EntryGrid createEntryControl() {
        // A null EntryAp means the cached DTO has no items, so no grid is built.
        EntryAp entryAp = this.initEntryAp(this.getView().getFormShowParameter());
        if (entryAp == null) {
            LOGGER.error("SocInsuranceAdjustDataTmpPlugin.createEntryControl: entryAp is null");
            return null;
        } else {
            EntryGrid grid = new EntryGrid();
            grid.setEntryKey("entryentity");
            grid.setKey("entryentity");
            // Paging is turned off, so every loaded person appears in one grid.
            grid.setSplitPage(false);
            // Starts from an empty grid so that only the generated columns are added.
            grid.getItems().clear();
            // 构建用户控件
            List<Control> controls = ((Container) entryAp.buildRuntimeControl()).getItems();
            if (controls != null && controls.size() > 0) {
                for (Control control : controls) {
                    // Grid cells of the file column need the same listener as the form field, or
                    // their detail click would skip accept.
                    if ("hcsi_sinsurfile".equals(control.getKey()) && control instanceof BasedataEdit) {
                        ((BasedataEdit) control).addBeforeF7ViewDetailListener(this);
                    }
                }
            }
            grid.getItems().addAll(controls);
            // Registers the new grid in the view's control index so later getControl calls can
            // find it.
            this.getView().createControlIndex(Lists.newArrayList(new Control[]{grid}));
            grid.endInit();
            return grid;
        }
    }

    /**
     * 初始化动态表格
     *
     * @return 实体参数
     */
    public EntryAp initEntryAp(FormShowParameter formShow) {
        // Returns null when there is no DTO item, which makes every caller fall back to the
        // designed grid.
        List<EntryParamContainer> entryParamContainers = this.getEntryParamContainers(formShow);
        // 没有可用的动态字段
        if (entryParamContainers == null || entryParamContainers.isEmpty()) {
            LOGGER.info("SocInsuranceAdjustDataTmpPlugin.initEntryAp: entryParamContainers is null.");
            return null;
        }
        // 添加实体对应的ID
        EntryAp entryAp = EntryParamContainerBaseHelper.createEntryAp("entryentity");
        EntryParamContainerBaseHelper.createControlAp(entryAp, entryParamContainers);
        return entryAp;
    }


    /**
     * 获取动态表格的所有参数容器
     *
     * @param formShow:当前表单
     * @return 参数容器
     */
    private List<EntryParamContainer> getEntryParamContainers(FormShowParameter formShow) {
        AdjustDataDTO adjustDataDTO;
        if ((adjustDataDTO = getAdjustDataDTO(formShow)) == null) {
            return null;
        }
        // Fixed columns come first, then one decimal column per dynamic item in map order.
        EntityMetadata entityMetadata = this.getEntityMetadata();
        // 固定字段
        List<DynamicEntry> dynamicEntries = getFixedColumns();
        List<EntryParamContainer> entryParamContainers = new ArrayList<>(10);
        for (DynamicEntry dynamicEntry : dynamicEntries) {
            // Each fixed column gets its own copyable, exportable Features object.
            Features copyAndExport = this.getFeatures();
            EntryParamContainer entryParamContainer = ContainerFactory.createInstance(entityMetadata, copyAndExport, dynamicEntry).createEntryParamContainer();
            if (entryParamContainer != null) {
                // 备注变长
                if (SITStringUtils.equals("memo", entryParamContainer.getKey())) {
                    ((TextFieldParamContainer) entryParamContainer).setMaxLength(200);
                }
                entryParamContainers.add(entryParamContainer);
            }
        }
        // 调整项目
        Map<String, Map<String, Object>> orderFieldIdAndAttrMap = adjustDataDTO.getDynamicFieldIdAndAttrMap();
        Features copyAndExport = EntryParamContainerBaseHelper.createInitFeature(false);
        copyAndExport.setCopyable(true);
        copyAndExport.setExportable(true);
        for (Map.Entry<String, Map<String, Object>> itemEntry : orderFieldIdAndAttrMap.entrySet()) {
            Map<String, Object> attrMap = itemEntry.getValue();
            String itemId = itemEntry.getKey();
            String itemName = (String) attrMap.get("name");
            // As in propertyChanged, each item must carry an int "scale", which also sets the
            // column's precision.
            int scale = (int) attrMap.get("scale");
            // Item columns are 180px wide, visible and not locked; per-row locking is applied
            // later by lockCell.
            DecimalFieldParamContainer amountField = getDecimalFieldParamContainer(itemId, itemName, "180px", false, entityMetadata, copyAndExport, scale, "");
            entryParamContainers.add(amountField);
        }
        return entryParamContainers;
    }

    private Features getFeatures() {
        Features copyAndExport = EntryParamContainerBaseHelper.createInitFeature(false);
        copyAndExport.setCopyable(true);
        copyAndExport.setExportable(true);
        return copyAndExport;
    }

    private EntityMetadata getEntityMetadata() {
        // The runtime metadata of the hcsi_sinsurresultadjtmp entity is read on every call;
        // nothing here caches it.
        return (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcsi_sinsurresultadjtmp", MetaCategory.Entity), MetaCategory.Entity);
    }

    /**
     * 获取数值类型的容器
     *
     * @param key              key
     * @param name             name
     * @param width            width
     * @param hide             hide
     * @param entityMetadata   entityMetadata
     * @param features         features
     * @param scale            scale
     * @param lock             lock
     * @return 容器
     */
    private static DecimalFieldParamContainer getDecimalFieldParamContainer(
            String key, String name, String width, boolean hide, EntityMetadata entityMetadata, Features features, int scale, String lock) {

        DecimalFieldParamContainer field = new DecimalFieldParamContainer();
        field.setKey(key);
        field.setName(name);
        field.setWidth(width);
        // Zero values are displayed, and null is allowed, so a cleared cell holds null instead of
        // 0.
        field.setZeroShow(true);
        field.setEnableNull(true);
        field.setScale(scale);
        // Precision is 13 plus the scale, so scale 2 gives 15 digits with 13 before the decimal
        // point.
        field.setPrecision(13 + scale);
        field.setLock(lock);
        field.setTextAlign("right");
        if (hide) {
            // A hidden column is marked with an empty visibility string.
            field.setVisible("");
        }
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(features);
        return field;
    }

    private void registerDynamicProps(EntityType entityType) {
        FormShowParameter formShow = this.getView().getFormShowParameter();
        // Uses the same container list as the grid columns, so the entry type's properties match
        // what the grid shows.
        List<EntryParamContainer> entryParamContainers = getEntryParamContainers(formShow);
        EntryParamContainerBaseHelper.registProp(entryParamContainers, entityType);
    }

    /**
     * 获取结果调整数据
     *
     * @param formShow 表单
     * @return 结果调整数据
     */
    private AdjustDataDTO getAdjustDataDTO(FormShowParameter formShow) {
        // 动态加载的数据
        AdjustDataDTO adjustDataDTO = AdjustDataService.getAdjustDataDTO(formShow.getParentPageId());
        // 项目为空,则不加载
        if (adjustDataDTO.getDynamicFieldIdAndAttrMap().isEmpty()) {
            // Returning null when the item map is empty makes callers skip both dynamic columns
            // and row loading.
            return null;
        }
        return adjustDataDTO;
    }

    /**
     * 动态表格的固定字段
     *
     * @return 固定字段
     */
    public static List<DynamicEntry> getFixedColumns() {
        // Defines five fixed columns: the file, name, employee number, standard and memo. All
        // except memo are locked in every state; memo has an empty lock string, so it stays
        // editable.
        List<DynamicEntry> dynamicEntryDTOs = new ArrayList<>(10);
        // The file column shows the record's number and allows view detail, which is what fires
        // accept.
        dynamicEntryDTOs.add(DynamicEntry.BaseDataBuilder.createInstance()
                .setDisplayProp("number")
                .setViewDetail(true)
                .setBaseEntityId("hcsi_sinsurfile")
                .setKey("hcsi_sinsurfile")
                .setName(HCSIErrInfoEnum.SOC_INSURANCE_FILE.getErrInfo())
                .setLock("new,edit,view,submit,audit").build());
        dynamicEntryDTOs.add(DynamicEntry.TextFieldBuilder.createInstance()
                .setKey("name")
                .setName(HCSIErrInfoEnum.ADJUST_DATA_NAME.getErrInfo())
                .setLock("new,edit,view,submit,audit").build());
        dynamicEntryDTOs.add(DynamicEntry.TextFieldBuilder.createInstance()
                .setKey("empnumber")
                .setName(HCSIErrInfoEnum.ADJUST_DATA_EMP_NUMBER.getErrInfo())
                .setLock("new,edit,view,submit,audit").build());
        dynamicEntryDTOs.add(DynamicEntry.BaseDataBuilder.createInstance()
                .setDisplayProp("name")
                .setBaseEntityId("sitbs_sinsurstd")
                .setKey("sitbs_sinsurstd")
                .setName(HCSIErrInfoEnum.COMMON_NAME_STD.getErrInfo())
                .setLock("new,edit,view,submit,audit").build());
        dynamicEntryDTOs.add(DynamicEntry.TextFieldBuilder.createInstance()
                .setMaxLength(200)
                .setKey("memo")
                .setName(HCSIErrInfoEnum.COMMON_NAME_MEMO.getErrInfo())
                .setLock("").build());
        return dynamicEntryDTOs;
    }


    /**
     * 获取社保信息相关的value表
     *
     * @param calPersonIdAndDetailInfoBasedTable 计算人员的表
     * @return HashBasedTable
     */
    private HashBasedTable<String, Object, DynamicObject> getSocEntityInfoMap(
            HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable) {
        // 初始化所有的数据
        HashBasedTable<String, Object, DynamicObject> baseTypeInfoTable = HashBasedTable.create();
        // For each reference column, the detail table's column gives the referenced pks across all
        // persons. Each entity is loaded in one batch and indexed by entity name and pk.
        for (String entityName : AdjustDataConstants.FIXED_BASE_FILE_SET) {
            Collection<Object> pkIdColl = calPersonIdAndDetailInfoBasedTable.column(entityName).values();
            // An entity referenced by no person is not loaded at all.
            if (!pkIdColl.isEmpty()) {
                DynamicObject[] infoDyArr = BusinessDataServiceHelper.load(pkIdColl.toArray(), EntityMetadataCache.getDataEntityType(entityName));
                if (!HRArrayUtils.isEmpty(infoDyArr)) {
                    for (DynamicObject dynamicObject : infoDyArr) {
                        baseTypeInfoTable.put(entityName, dynamicObject.getPkValue(), dynamicObject);
                    }
                }
            }
        }
        return baseTypeInfoTable;
    }


    /**
     * 锁定单元格操作
     *
     * @param lockCellLinkedMap 需锁定的单元格,为null时按缓存数据重新计算
     */
    private void lockCell(Map<String, Set<Integer>> lockCellLinkedMap) {
        Map<String, Set<Integer>> currLockCellLinkedMap;
        // A null argument means the locks are recomputed from the cached detail table and the
        // current grid.
        if (lockCellLinkedMap == null) {
            currLockCellLinkedMap = getCellMap();
        } else {
            currLockCellLinkedMap = lockCellLinkedMap;
        }
        if (currLockCellLinkedMap.isEmpty()) {
            return;
        }
        Map<String, int[]> lastLockCellLinkedMap = new LinkedHashMap<>(currLockCellLinkedMap.size());
        for (Map.Entry<String, Set<Integer>> lockCellLinkedEntry : currLockCellLinkedMap.entrySet()) {
            // Fields with no rows to lock are left out of the map sent to the client.
            if (!lockCellLinkedEntry.getValue().isEmpty()) {
                int[] needLockRowsArr = lockCellLinkedEntry.getValue().stream().mapToInt(Integer::intValue).toArray();
                lastLockCellLinkedMap.put(lockCellLinkedEntry.getKey(), needLockRowsArr);
            }
        }
        // Sends the field-to-rows map to the client to lock the cells of entryentity.
        SITGridUtils.lockCell(getView().getService(IClientViewProxy.class), "entryentity", lastLockCellLinkedMap, true);
    }

    /**
     * 返回不应该编辑,需锁定的单元格
     *
     * @return k:字段id, v:行index
     */
    private Map<String, Set<Integer>> getCellMap() {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        AdjustDataDTO adjustDataDTO = AdjustDataService.getAdjustDataDTO(this.getView().getFormShowParameter().getParentPageId());
        Map<Object, Map<String, Object>> rowMap = adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable().rowMap();
        Map<String, Set<Integer>> lockCellLinkedMap = new LinkedHashMap<>(rowMap.size());
        for (DynamicObject entryRowDy : entryEntity) {
            Map<String, Object> currRowMap = rowMap.get(entryRowDy.getPkValue());
            for (IDataEntityProperty iDataEntityProperty : entryRowDy.getDynamicObjectType().getProperties()) {
                if (PATTERN.matcher(iDataEntityProperty.getName()).matches()) {
                    // An item cell is locked only when the person's cached row has no key for it.
                    // Rows with no cached data stay unlocked, and cleared cells stored as 0 also
                    // stay unlocked.
                    if (currRowMap != null && !currRowMap.containsKey(iDataEntityProperty.getName())) {
                        Set<Integer> seqSet = lockCellLinkedMap.computeIfAbsent(iDataEntityProperty.getName(), key -> new LinkedHashSet<>(16));
                        // seq is 1-based, so seq 3 becomes row index 2; a seq of 0 or below gives
                        // a negative index and is skipped.
                        int seq = entryRowDy.getInt("seq") - 1;
                        if (seq >= 0) {
                            seqSet.add(seq);
                        }
                    }
                }
            }
        }
        return lockCellLinkedMap;
    }


    /**
     * 清空操作锁定
     */
    private void clearOpLock() {
        IFormView parentView = this.getView().getParentView();
        // Without a parent view or page cache there is no marker to remove.
        if (parentView != null && parentView.getPageCache() != null) {
            parentView.getPageCache().remove("only_one_operate");
        }
    }

    private List<Object> getExistPersonIdList() {
        // The parent view must exist, because its page cache is read without a null check.
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String existPersonIdListStr = pageCache.get("existPersonIdList");
        List<Object> personIdList = (List<Object>) SerializationUtils.deSerializeFromBase64(existPersonIdListStr);
        if (personIdList != null) {
            // Duplicates are removed in first-seen order, and a fresh list is returned, so callers
            // can change it before caching it again.
            personIdList = personIdList.stream().distinct().collect(Collectors.toList());
        } else {
            // A missing or empty cache entry gives an empty list, so the picker's not-in filter
            // gets an empty collection.
            personIdList = new ArrayList<>(0);
        }
        return personIdList;
    }

    private void cacheExistPersonIdList(List<Object> personIdList) {
        if (personIdList != null) {
            // Duplicate ids are removed before saving; a null list is stored as an empty one.
            personIdList = personIdList.stream().distinct().collect(Collectors.toList());
        } else {
            personIdList = new ArrayList<>(0);
        }
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        // The list is stored as Base64 of its serialized form, which getExistPersonIdList decodes.
        pageCache.put("existPersonIdList", SerializationUtils.serializeToBase64(personIdList));
    }

}
