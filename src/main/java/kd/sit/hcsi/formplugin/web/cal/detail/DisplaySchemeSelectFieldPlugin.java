/*
 * Lets the user pick report items for a display scheme from a tree and arrange them in the
 * fieldselectentry grid. On bind, the tree is built from the handler's data plus the
 * organisation's item nodes, and its nodes are cached in the page cache as a Base64-serialized
 * id-to-node map. Items already in the parent page's entryentity are checked in the tree and
 * copied into the grid. The add and remove operations keep grid rows and tree checks in step,
 * move-to opens a modal whose close callback reorders one row, and OK returns the rows to the
 * parent page.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.scheme.dto.RptDisplayColumnEntity;
import kd.sit.hcsi.business.scheme.helper.DisplaySchemeHelper;
import kd.sit.hcsi.business.scheme.service.AbsDisplayScmService;
import kd.sit.hcsi.formplugin.web.declare.scheme.DclDisplaySchemeHandler;
import kd.sit.hcsi.formplugin.web.declare.scheme.common.IDisplaySchemeHandler;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.util.SITStringUtils;

// 展现方案-选择项目
public class DisplaySchemeSelectFieldPlugin extends AbstractFormPlugin implements SearchEnterListener {

    /**
     * Key of the search box that filters grid rows by item name; the tree search uses the next
     * key, and search dispatches on which box fired.
     */
    private static final String ENTRY_SEARCH_LABEL = "columnsearchap";
    private static final String TREE_SEARCH_LABEL = "treesearchap";

    private static final String OK_BTN = "btnsave";
    private static final String KEY_OPT_MOVETO = "donothing_moveto";
    private static final String SIT_HCSI_FORM_PLUGIN = "sit-hcsi-formplugin";
    private static final String KEY_OPT_ADDITEM = "donothing_addfield";
    private static final String KEY_OPT_REMOVEITEM = "donothing_removefield";
    private static final String KEY_FIELDSELECTENTRY = "fieldselectentry";
    private static final String MOVE_TO_CLOSED_LABEL = "movetoclosed";
    private static final String KEY_TREEVIEW = "treeviewap";
    /**
     * Page-cache key under which buildFieldTree stores the Base64-serialized list of root nodes.
     */
    private static final String CACHE_ROOT_NODE = "CACHE_ROOT_NODE";
    /**
     * Page-cache key of the Base64-serialized map from node id to TreeNode; buildFieldTree writes
     * it and getNodeMap reads it, so every lookup sees the nodes as they were when the tree was
     * built.
     */
    private static final String CACHE_TREE = "CACHE_TREE_DATA";

    @Override
    public void registerListener(EventObject eventObject){
        // Both search boxes report to this plugin's search method, and the OK button must be
        // registered here for click to receive it.
        super.registerListener(eventObject);
        Search entrySearch = this.getView().getControl(ENTRY_SEARCH_LABEL);
        entrySearch.addEnterListener(this);
        Search treeSearch = this.getView().getControl(TREE_SEARCH_LABEL);
        treeSearch.addEnterListener(this);
        this.addClickListeners(new String[]{OK_BTN});
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        Search search = (Search)searchEnterEvent.getSource();
        String key = search.getKey();
        if (SITStringUtils.equals(key, TREE_SEARCH_LABEL)) {
            AbsDisplayScmService.searchTreeNode(searchText, this.getView(), true);
            // After the tree search, nodes matching the current grid rows are checked again; with
            // clean false nothing is unchecked first, so other checks stay.
            selectNeededNodesInFieldTree(false);
        } else if (SITStringUtils.equals(key, ENTRY_SEARCH_LABEL)) {
            AbsDisplayScmService.searchFieldName(searchText, this.getView(), KEY_FIELDSELECTENTRY, "itemclass.name");
        }

    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        buildFieldTree();
        this.getView().updateView("treeviewap");
        // Building the tree can add grid rows through addField, so the model is marked unchanged
        // afterwards and those rows count as the starting state rather than as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String optKey = formOperate.getOperateKey();
        // Only move-to is handled here, before it runs, so openMoveToPage can cancel it when the
        // selection is wrong; the missing break only falls into an empty default.
        switch(optKey) {
            case KEY_OPT_MOVETO:
                this.openMoveToPage(args);
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Adding and removing run after their operations, reading the tree checks and grid
        // selection at that moment.
        switch(args.getOperateKey()) {
            case KEY_OPT_ADDITEM:
                this.addField();
                break;
            case KEY_OPT_REMOVEITEM:
                this.removeItem();
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String clickedKey = source.getKey();
        switch(clickedKey) {
            case OK_BTN:
                this.btnOkClickEvent();
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // The action id matches the one openMoveView sets on its close callback, so only the
        // move-to dialog reaches moveToClosedEvent.
        switch(actionId) {
            case MOVE_TO_CLOSED_LABEL:
                this.moveToClosedEvent(evt);
                break;
            default:
        }
    }

    /**
     * Makes the tree checks mirror the grid. With clean true, every cached node is unchecked
     * first; then every node whose id equals a grid row's item class id is checked. removeItem
     * passes true so nodes of deleted rows lose their check.
     */
    protected void selectNeededNodesInFieldTree(boolean clean) {
        Map<String, TreeNode> nodeMap = this.getNodeMap();
        List<TreeNode> checkNodes = this.getAllCheckNodes(nodeMap);
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        if (clean && !CollectionUtils.isEmpty(nodeMap)) {
            treeView.uncheckNodes(new ArrayList<>(nodeMap.keySet()));
        }

        if (!CollectionUtils.isEmpty(checkNodes)) {
            treeView.checkNodes(checkNodes);
        }

    }

    /**
     * Maps each grid row's itemclass.id to the cached node with that id and drops rows that have
     * no node; a null nodeMap makes it read the map from the page cache. Node ids match item class
     * ids because addField stores the node's id as the row's item class.
     */
    protected List<TreeNode> getAllCheckNodes(Map<String, TreeNode> nodeMap) {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_FIELDSELECTENTRY);
        Map<String, TreeNode> currNodeMap = nodeMap == null ? this.getNodeMap() : nodeMap;
        return entryEntity.stream().map((entry) -> entry.getString("itemclass.id")).map(currNodeMap::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Copies checked tree nodes into the grid. A node is added only if it is in the cached map,
     * has a parent id, is a leaf, and its id is not yet in any row's treenodeid, so roots, group
     * nodes and items already listed are skipped. With nothing checked, a tip is shown and no row
     * changes.
     */
    public void addField() {
        IFormView formView = this.getView();
        TreeView treeView = formView.getControl(KEY_TREEVIEW);
        List<String> selectNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(selectNodeIds)) {
            formView.showTipNotification(HCSIErrInfoEnum.COMMON_SELECT_DATA_FIRST.getErrInfo());
        } else {
            Map<String, TreeNode> nodeMap = this.getNodeMap();
            DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(KEY_FIELDSELECTENTRY);
            List<String> entryNodeIdList = entryEntities.stream().map((single) -> single.getString("treenodeid")).collect(Collectors.toList());
            // New rows are appended, so with 3 existing rows the first one added gets seq 3 at
            // index 3; after the increment, entrySeq - 1 still points at that index when the item
            // class is set.
            int entrySeq = entryEntities.size();

            for(String selectNodeId : selectNodeIds) {
                TreeNode selectNode = nodeMap.get(selectNodeId);
                if (selectNode != null && HRStringUtils.isNotEmpty(selectNode.getParentid()) && selectNode.isLeaf() && !entryNodeIdList.contains(selectNodeId)) {
                    RptDisplayColumnEntity rowData = (RptDisplayColumnEntity)selectNode.getData();
                    DynamicObject entry = entryEntities.addNew();
                    entry.set("seq", entrySeq++);
                    entry.set("treenodeid", selectNodeId);
                    entry.set("itemclasstype", rowData.getItemClassType());

                    // The item class is set through the model by its numeric id, parsed from the
                    // node data's id; a non-numeric id stops the add with a KDBizException that
                    // wraps the parse error.
                    Long itemClassId;
                    try {
                        itemClassId = Long.parseLong(rowData.getId());
                    } catch (Exception ex) {
                        throw new KDBizException(ex, new ErrorCode("", ex.toString()), new Object[0]);
                    }

                    this.getModel().setValue("itemclass", itemClassId, entrySeq - 1);
                }
            }

            // Rows were added to the collection directly, so the grid is refreshed to show them.
            this.getView().updateView(KEY_FIELDSELECTENTRY);
        }
    }

    /**
     * Adds the node and then, following parent ids through nodeMap, each ancestor up to one with
     * no parent id.
     */
    private void addNode(List<TreeNode> nodes, TreeNode treeNode, Map<String, TreeNode> nodeMap) {
        nodes.add(treeNode);
        String parentId = treeNode.getParentid();
        if (SITStringUtils.isNotEmpty(parentId)) {
            addNode(nodes, nodeMap.get(parentId), nodeMap);
        }

    }

    /**
     * Rebuilds the id-to-node map from the Base64 text stored under CACHE_TREE; each call
     * deserializes a new copy, so changes to it are not written back to the cache.
     */
    private Map<String, TreeNode> getNodeMap() {
        SITPageCache pageCache = new SITPageCache(this.getView());
        String cacheTreeNodeStr = pageCache.get(CACHE_TREE, String.class);
        return (Map)SerializationUtils.deSerializeFromBase64(cacheTreeNodeStr);
    }

    // 构建项目树（树形数据取 1020_S），并勾选父页面已选的项目
    private void buildFieldTree() {
        // The handler's tree must not repeat a field value, or IllegalArgumentException stops the
        // form from binding; the organisation's item nodes are appended as extra roots only after
        // that check. The caches are written before any node is checked, and checking comes before
        // addField because addField reads the checked ids from the tree state.
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        List<RptDisplayColumnEntity> treeData = this.getHandler().getLeftTreeDataList("1020_S");
        if (!this.validTreeDataList(treeData)) {
            throw new IllegalArgumentException("DisplaySchemeSelectFieldPlugin.buildBillTreeNodes, data build error,treeData = " + treeData);
        } else {
            // The orgId parameter is turned into text before parsing, so a missing parameter
            // becomes the text null and parseLong throws NumberFormatException.
            Long orgId = Long.parseLong(getView().getFormShowParameter().getCustomParam("orgId") + "");
            List<RptDisplayColumnEntity> itemNodesData = DisplaySchemeHelper.queryItemNodeList(orgId);
            treeData.addAll(itemNodesData);

            // A null parent id leaves the roots without a parent id, which is what addField uses
            // to refuse them.
            List<TreeNode> rootNodes = this.convertToTreeNode(treeData, null);
            SITPageCache pageCache = new SITPageCache(this.getView());
            Map<String, TreeNode> treeNodeMap = this.getTreeNodeMap(rootNodes);
            pageCache.put(CACHE_TREE, SerializationUtils.serializeToBase64(treeNodeMap));
            pageCache.put(CACHE_ROOT_NODE, SerializationUtils.serializeToBase64(rootNodes));
            treeView.addNodes(rootNodes);
            List<TreeNode> checkNodes = new ArrayList<>(0);
            IFormView parentView = getView().getParentView();
            if(parentView != null) {
                // Items the parent page already lists in entryentity are checked by item class id;
                // ids with no matching node are ignored.
                DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("entryentity");

                for (DynamicObject dynamicObject : entryEntity) {
                    String itemClassId = dynamicObject.getString("itemclass.id");
                    TreeNode treeNode = treeNodeMap.get(itemClassId);
                    if (treeNode != null) {
                        checkNodes.add(treeNode);
                    }
                }
            }
            treeView.checkNodes(checkNodes);
            // With nothing checked, addField would only show its select-first tip, so it runs only
            // when something matched.
            if(!checkNodes.isEmpty()){
                addField();
            }
        }
    }

    /**
     * Returns false when any field value appears twice anywhere in the tree. One set is shared
     * across all levels, so a child repeating a value from another branch also fails. An empty or
     * null list counts as valid.
     */
    private boolean validTreeDataList(List<RptDisplayColumnEntity> treeData) {
        Set<String> validSet = new HashSet<>();
        return this.doCheckTreeDataList(treeData, validSet);
    }

    private boolean doCheckTreeDataList(List<RptDisplayColumnEntity> treeData, Set<String> validSet) {
        if (CollectionUtils.isEmpty(treeData)) {
            return true;
        } else {
            for (RptDisplayColumnEntity data : treeData) {
                if (!validSet.add(data.getFieldValue())) {
                    return false;
                }
                if (!this.doCheckTreeDataList(data.getChildren(), validSet)) {
                    return false;
                }
            }
            return true;
        }
    }

    private Map<String, TreeNode> getTreeNodeMap(List<TreeNode> rootNodes) {
        // Flattens the node tree depth first into a map keyed by node id; a later node with the
        // same id replaces the earlier one, and an empty or null list gives an empty map.
        Map<String, TreeNode> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(rootNodes)) {
            return result;
        }
        for (TreeNode treeNode : rootNodes) {
            result.put(treeNode.getId(), treeNode);
            List<TreeNode> children = treeNode.getChildren();
            if (CollectionUtils.isEmpty(children)) {
                continue;
            }
            result.putAll(this.getTreeNodeMap(treeNode.getChildren()));
        }

        return result;
    }

    /**
     * Turns column entities into tree nodes recursively. An empty or null list yields null, so
     * leaf nodes get null children, and the leaf flag comes from hasChild. Children get the
     * parent's field value as their parent id, while each node's own id is the entity id.
     */
    private List<TreeNode> convertToTreeNode(List<RptDisplayColumnEntity> treeData, String parentId) {
        if (CollectionUtils.isEmpty(treeData)) {
            return null;
        } else {
            List<TreeNode> treeNodeList = new ArrayList<>(10);

            for (RptDisplayColumnEntity entity : treeData) {
                TreeNode treeNode = new TreeNode();
                treeNode.setData(entity);
                treeNode.setId(entity.getId());
                treeNode.setText(entity.getFieldTreeNodeText());
                treeNode.setLeaf(!entity.hasChild());
                treeNode.setChildren(this.convertToTreeNode(entity.getChildren(), entity.getFieldValue()));
                if (!HRStringUtils.isEmpty(parentId)) {
                    treeNode.setParentid(parentId);
                }

                treeNodeList.add(treeNode);
            }

            return treeNodeList;
        }
    }

    private IDisplaySchemeHandler getHandler() {
        // A new handler bound to this view is created on every call.
        return new DclDisplaySchemeHandler(this.getView());
    }

    /**
     * Moves the single selected row to the 1-based row number returned by the dialog, and only
     * when the dialog reports clickStatus ok. Numbers past the end go to the last row: with 5
     * rows, 9 becomes index 8 and is then clamped to 4.
     */
    public void moveToClosedEvent(ClosedCallBackEvent evt) {
        Map<String, Object> returnData = (Map)evt.getReturnData();
        if (returnData != null && returnData.size() != 0) {
            String clickStatus = (String)returnData.get("clickStatus");
            if (!SITStringUtils.equals("ok", clickStatus)) {
                return;
            }

            EntryGrid entryGrid = this.getView().getControl(KEY_FIELDSELECTENTRY);
            int[] rows = entryGrid.getSelectRows();
            // openMoveToPage lets the dialog open only when exactly one row is selected, so the
            // first selected row is the one to move.
            int oldRow = rows[0];
            int newRow = (Integer)returnData.get("rownumber");
            --newRow;
            IDataModel model = this.getModel();
            DynamicObjectCollection datas = model.getEntryEntity(KEY_FIELDSELECTENTRY);
            int size = datas.size();
            if (newRow > size - 1) {
                newRow = size - 1;
            }

            if (oldRow == newRow) {
                return;
            }

            // The row is read before it is deleted and reinserted at newRow, so moving index 0 to
            // row number 3 leaves it at index 2 with the rows in between shifted up; the moved row
            // is then selected again.
            DynamicObject oldObj = datas.get(oldRow);
            model.deleteEntryRow(KEY_FIELDSELECTENTRY, oldRow);
            model.createNewEntryRow(KEY_FIELDSELECTENTRY, newRow, oldObj);
            EntryGrid grid = this.getView().getControl(KEY_FIELDSELECTENTRY);
            grid.selectRows(newRow, true);
        }
    }

    /**
     * Hands the whole grid collection back to the parent page and closes; an empty grid shows a
     * tip and keeps the form open.
     */
    public void btnOkClickEvent() {
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity(KEY_FIELDSELECTENTRY);
        if (entryDatas != null && entryDatas.size() != 0) {
            this.getView().returnDataToParent(entryDatas);
            this.getView().close();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString(
                "请添加项目再确定。", "DisplaySchemeSelectFieldPlugin_4", "sit-hcsi-formplugin", new Object[0]));
        }
    }

    /**
     * Deletes all selected rows, then unchecks every tree node and rechecks those still in the
     * grid, so the tree shows only the remaining items.
     */
    public void removeItem() {
        EntryGrid entryGrid = this.getView().getControl(KEY_FIELDSELECTENTRY);
        int[] rows = entryGrid.getSelectRows();
        if (rows != null && rows.length != 0) {
            this.getModel().deleteEntryRows(KEY_FIELDSELECTENTRY, rows);
            this.selectNeededNodesInFieldTree(true);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。",
                "DisplaySchemeSelectFieldPlugin_3", "sit-hcsi-formplugin", new Object[0]));
        }
    }

    /**
     * Cancels the move-to operation with a tip unless exactly one grid row is selected; otherwise
     * it opens the move dialog with this plugin as the close-callback target.
     */
    public void openMoveToPage(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = this.getView().getControl(KEY_FIELDSELECTENTRY);
        int[] rows = entryGrid.getSelectRows();
        if (rows != null && rows.length != 0) {
            if (rows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。",
                    "DisplaySchemeSelectFieldPlugin_1", "sit-hcsi-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                openMoveView(this.getView(), this.getPluginName());
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                "DisplaySchemeSelectFieldPlugin_0", "sit-hcsi-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Opens hcsi_moveto modally under the given page; its close callback goes to callbackClassName
     * with action movetoclosed, which closedCallBack matches through MOVE_TO_CLOSED_LABEL.
     */
    static void openMoveView(IFormView iFormView, String callbackClassName) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_moveto");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(iFormView.getPageId());
        showParameter.setCaption(ResManager.loadKDString("移动到", "DisplaySchemeSelectFieldPlugin_2",
            "sit-hcsi-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(callbackClassName, "movetoclosed"));
        iFormView.showForm(showParameter);
    }

}
