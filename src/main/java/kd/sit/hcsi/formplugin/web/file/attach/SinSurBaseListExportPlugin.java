/*
 * Runs a modal dialog that exports social insurance base settings in the import-template layout.
 * The user picks an insurance unit (welfarepayer), a linked standard reference (coanddimref) and,
 * optionally, several files (mulfile), then triggers the donothing_export operation. The lookups
 * for these three fields are narrowed by permission, data-rule and org filters and by the chosen
 * unit, and changing the unit clears the fields that depend on it. Before the operation runs, a
 * missing selection cancels it, and an empty file list leads to a count plus an OK/Cancel confirm
 * whose Yes re-invokes the operation with a callBack flag. After the operation, doExport seeds a
 * progress cache, builds the Excel, registers a background task and shows the progress form on the
 * parent view, and then this dialog closes.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinsurBaseImportService;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

/**
 * The plugin listens to its own F7 events, so beforeF7Select handles the lookups of all three
 * fields registered in registerListener.
 */
public class SinSurBaseListExportPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final Log log = LogFactory.getLog(SinSurBaseListExportPlugin.class);
	private static final String KEY_BTN_OK = "btnok";
	// 参保单位
	private static final String KEY_WELFAREPAYER = "welfarepayer";
	/**
	 * This field is never picked from a list: its lookup is cancelled and replaced by the
	 * hcsi_selectcoanddimfef picker form.
	 */
	private static final String KEY_COANDDIMREF = "coanddimref";
	private static final String KEY_SIN_SUR_STD = "sinsurstd";
	/**
	 * Serves as the operation key and also as the confirm callback id, so confirmCallBack can send
	 * a Yes back to the same operation.
	 */
	private static final String DONOTHING_EXPORT = "donothing_export";
	// 社保档案
	private static final String KEY_SIN_SUR_FILE = "mulfile";


	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		// Each edit must have this plugin attached, otherwise beforeF7Select is not called for
		// that field.
		BasedataEdit welfarepayer = this.getView().getControl(KEY_WELFAREPAYER);
		welfarepayer.addBeforeF7SelectListener(this);

		BasedataEdit coanddimrefEdit = this.getView().getControl(KEY_COANDDIMREF);
		coanddimrefEdit.addBeforeF7SelectListener(this);
		// 社保档案
		BasedataEdit mulfileEdit = this.getView().getControl(KEY_SIN_SUR_FILE);
		mulfileEdit.addBeforeF7SelectListener(this);

		// 绑定事件
		this.addClickListeners(KEY_BTN_OK);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		switch (fieldKey) {
		case KEY_WELFAREPAYER:
			// Superusers skip all filtering and see every unit.
			if (!SITPermissionServiceHelper.isSuperUser()) {
				if (!SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
						"2AXKDRPJUQ77", "hcsi_sinsurfile",
						"47150e89000000ac")) {
					// 没有导出权限直接过滤
					ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
					// A 1 != 1 condition never matches, so the unit lookup opens empty when the
					// permission check above fails.
					param.getListFilterParameter().setFilter(new QFilter("1", "!=", 1));
					return;
				}
				// 1、数据级过滤
				QFilter dataRuleForBdProp = SITPermissionServiceHelper.getDataRuleForBdProp(
						RequestContext.get().getCurrUserId(), "2AXKDRPJUQ77",
						"hcsi_sinsurfile", "welfarepayer",
						"47150e89000000ac");
				// 2、权限过滤
				HasPermOrgResult hasPermOrgResult = SITPermissionServiceHelper.getPermOrgs("31",
						"2AXKDRPJUQ77", "hcsi_sinsurbase",
						"4730fc9f000003ae");
				// Without full-org permission, the org restriction is ANDed into the data rule
				// when one exists; otherwise the restriction becomes the list filter on its own.
				if (!hasPermOrgResult.hasAllOrgPerm()) {
					log.info("hasPermOrgResult:{}", hasPermOrgResult.getHasPermOrgs().toString());
					if (dataRuleForBdProp != null) {
						dataRuleForBdProp.and("org", "in", hasPermOrgResult.getHasPermOrgs());
					} else {
						ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
						param.getListFilterParameter()
								.setFilter(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
					}
				}
				log.info("welfarepayerIds:{}", dataRuleForBdProp);
				// This runs last so that the data rule, now possibly carrying the org restriction,
				// becomes the list filter; when the rule is null, the org-only filter set above
				// stays in place.
				if (dataRuleForBdProp != null) {
					ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
					param.getListFilterParameter().setFilter(dataRuleForBdProp);
				}
			}
			break;
		case KEY_COANDDIMREF:
			// The normal lookup is always cancelled; the modal picker opens instead, and its
			// result comes back through closedCallBack under the same action id.
			event.setCancel(true);
			Long welfarepayerId = getModel().getDataEntity().getLong(KEY_WELFAREPAYER + ".id");
			// A non-positive id counts as no unit chosen, so the picker never opens without a unit
			// to scope it.
			if (welfarepayerId > 0) {
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("hcsi_selectcoanddimfef");
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setCustomParam(KEY_WELFAREPAYER, welfarepayerId);
				long sinSurStdId = getModel().getDataEntity().getLong(KEY_SIN_SUR_STD + ".id");
				if (sinSurStdId > 0) {
					formShowParameter.setCustomParam(KEY_SIN_SUR_STD, sinSurStdId);
				}
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_selectcoanddimfef"));
				this.getView().showForm(formShowParameter);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择参保单位。",
						"SinSurBaseListImportPlugin_0", "sit-hcsi-formplugin", new Object[0]));
			}
			break;
		case KEY_SIN_SUR_FILE:
			DynamicObject dataEntity = getModel().getDataEntity();
			long choosedwelfarepayerId = dataEntity.getLong(KEY_WELFAREPAYER + ".id");
			// Files can only be listed for a chosen unit, so the lookup is cancelled until one is
			// set.
			if (choosedwelfarepayerId == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择参保单位。",
						"SinSurBaseListImportPlugin_0", "sit-hcsi-formplugin", new Object[0]));
				event.setCancel(true);
				return;
			}
			// 导出权限
			List<QFilter> authorizedDataRuleQFilter = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter(
					"hcsi", "hcsi_sinsurfile",
					"47150e89000000ac");
			// 无导出权限设置qfilter
			if (authorizedDataRuleQFilter == null) {
				// A null rule list is treated as no export permission and empties the list with a
				// never-true filter; an empty list adds no restriction at all.
				event.addCustomQFilter(new QFilter("1", "!=", 1));
			} else if (authorizedDataRuleQFilter.size() > 0) {
				for (QFilter filter : authorizedDataRuleQFilter) {
					if (filter != null) {
						event.addCustomQFilter(filter);
					}
				}
			}

			// 参保单位过滤
			if (choosedwelfarepayerId > 0) {
				// Limits the files to the unit currently chosen on the form.
				event.addCustomQFilter(new QFilter("welfarepayer.id", "=", choosedwelfarepayerId));
			}
			// 组织权限过滤
			HasPermOrgResult hasPermOrgResult = SITPermissionServiceHelper.getPermOrgs("31",
					"2AXKDRPJUQ77", "hcsi_sinsurbase",
					"4730fc9f000004ae");
			// This is the same org restriction as in the unit lookup, but it is checked against a
			// different permission item.
			if (!hasPermOrgResult.hasAllOrgPerm()) {
				event.addCustomQFilter(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
			}
			event.addCustomQFilter(new QFilter("status", "in", Arrays.asList("A", "C")));
			// Marks the lookup with f7type = 1 for the opened list form.
			event.getFormShowParameter().setCustomParam("f7type", "1");
			break;
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String propertyName = args.getProperty().getName();
		switch (propertyName) {
		case KEY_WELFAREPAYER:
			// The standard, the reference and the files were all chosen under the previous unit,
			// so they are cleared to keep them consistent with the new one.
			getModel().setValue(KEY_SIN_SUR_STD, null);
			getModel().setValue(KEY_COANDDIMREF, null);
			getModel().setValue(KEY_SIN_SUR_FILE, null);
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		OperateOption operateOption = formOperate.getOption();
		if (HRStringUtils.equals(DONOTHING_EXPORT, operateKey)) {
			// An operation re-invoked from confirmCallBack carries callBack, so it skips these
			// checks and goes straight on to afterDoOperation.
			if (operateOption.tryGetVariableValue("callBack", new RefObject())) {
				// 二次确认直接通过
				return;
			}
			DynamicObject dataEntity = getModel().getDataEntity();
			long welfarePayerId = dataEntity.getLong(KEY_WELFAREPAYER + ".id");
			long coanddimrefId = dataEntity.getLong(KEY_COANDDIMREF + ".id");
			IFormView view = getView();
			if (welfarePayerId == 0) {
				view.showTipNotification(ResManager.loadKDString("请先选择参保单位。",
						"SinSurBaseListImportPlugin_0", "sit-hcsi-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			if (coanddimrefId == 0) {
				view.showTipNotification(ResManager.loadKDString("请先选择关联参保标准。",
						"SinSurBaseListImportPlugin_5", "sit-hcsi-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// 未选档案时计算导出的个数并二次确认
			DynamicObjectCollection files = getModel().getDataEntity().getDynamicObjectCollection(KEY_SIN_SUR_FILE);
			// Only an empty file selection needs a confirm, because the export then covers every
			// file of the unit; for example, a unit with 12 files shows a confirm for 12 and
			// cancels this run, and Yes re-invokes the operation.
			if (files == null || files.size() == 0) {
				// 查询参保单位下的全部档案
				int exportSinSurFileCounts = SinSurFileStdImportServiceHelper.countSinSurFile(welfarePayerId);
				if (exportSinSurFileCounts == 0) {
					// "暂无数据可导出。"
					view.showTipNotification(ResManager.loadKDString("暂无数据可导出。",
							"SinSurBaseListExportPlugin_1", "sit-hcsi-formplugin", new Object[0]));
					args.setCancel(true);
				}
				if (exportSinSurFileCounts > 0) {
					this.getView().showConfirm(
							MessageFormat.format(
									ResManager.loadKDString("当前操作将导出{0}份档案社保基数设置，确定是否导出？",
											"SinSurBaseListExportPlugin_0", "sit-hcsi-formplugin", new Object[0]),
									exportSinSurFileCounts),
							MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(operateKey, this));
					// Cancelling here means the export happens only after the user answers Yes.
					args.setCancel(true);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
		String operateKey = formOperate.getOperateKey();
		if (HRStringUtils.equals(DONOTHING_EXPORT, operateKey)) {
			// The export runs before the dialog closes, and the progress form is shown on the
			// parent view, so closing this dialog does not remove it.
			doExport();
			this.getView().close();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		switch (callBackId) {
		case DONOTHING_EXPORT:
			// Only Yes re-invokes the operation; any other answer leaves the dialog open with
			// nothing exported.
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("callBack", "true");
				this.getView().invokeOperation(DONOTHING_EXPORT, operateOption);
			}
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		switch (actionId) {

		case "hcsi_selectcoanddimfef":
			@SuppressWarnings("unchecked")
			Map<String, Object> coanddimRefReturnData = (Map<String, Object>) event.getReturnData();
			// When the picker returns no map, both fields keep their current values.
			if (coanddimRefReturnData != null) {
				getModel().setValue(KEY_COANDDIMREF, coanddimRefReturnData.get(KEY_COANDDIMREF));
				getModel().setValue(KEY_SIN_SUR_STD, coanddimRefReturnData.get(KEY_SIN_SUR_STD));
				this.getView().updateView(KEY_COANDDIMREF);
			}
			break;
		}

	}

	/**
	 * 导出
	 */
	private void doExport() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("hcsi_surbaseexportprocess");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		DynamicObject dataEntity = getModel().getDataEntity();
		long welfarePayerId = dataEntity.getLong(KEY_WELFAREPAYER + ".id");
		long coanddimrefId = dataEntity.getLong(KEY_COANDDIMREF + ".id");
		long sinSurStdId = dataEntity.getLong(KEY_SIN_SUR_STD + ".id");
		String traceId = RequestContext.get().getTraceId();
		// 档案
		DynamicObjectCollection mulFiles = getModel().getDataEntity().getDynamicObjectCollection(KEY_SIN_SUR_FILE);
		// Each multi-select row wraps its file under fbasedataid; an empty list here means all
		// files of the unit are exported.
		List<DynamicObject> files = mulFiles.stream().map(mulFile -> mulFile.getDynamicObject("fbasedataid")).collect(Collectors.toList());
		// 未选档案时查询参保单位下的全部档案
		int exportSinSurFileCounts = (files.isEmpty() ? SinSurFileStdImportServiceHelper.countSinSurFile(welfarePayerId)
				: files.size());
		if (exportSinSurFileCounts == 0) {
			// "暂无数据可导出。"
			this.getView().showTipNotification(ResManager.loadKDString("暂无数据可导出。",
					"SinSurBaseListExportPlugin_1", "sit-hcsi-formplugin", new Object[0]));
			return;
		}
		String billFormName = ResManager.loadKDString("社保基数导出（按导入模板）", "SinSurBaseListPlugin_0",
				"sit-hcsi-formplugin", new Object[0]);
		// 进度控制
		IFormView parentView = getView().getParentView();
		// The key combines the request's trace id, and the same key is passed to the parent view
		// and the progress form, so both read the cache seeded with "total".
		String appCacheKey = "EXPT_SUSPEND_hcsi_sinsurbaseexport" + traceId;
		ISITAppCache appCache = SITAppCache.get(appCacheKey);
		appCache.put("total", exportSinSurFileCounts);
		parentView.getFormShowParameter().setCustomParam("appCacheKey", appCacheKey);
		formShowParameter.setCustomParam("appCacheKey", appCacheKey);
		// 生成excel
		SinsurBaseImportService service = new SinsurBaseImportService();
		// The Excel is generated before the background task is created, so the task id goes into
		// the cache only after this call returns.
		service.exportStdBaseExcelTemplate(files, welfarePayerId, coanddimrefId, sinSurStdId, appCacheKey);

		// 创建后台任务
		String floatingTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("sit_hcsi_sinsurbase_export",
				billFormName, true, getRootPageId(parentView.getPageId()), parentView.getPageId(),
				formShowParameter.getCustomParams());
		appCache.put("exportFloatingTaskId", floatingTaskId);

		// 展示进度条
		parentView.showForm(formShowParameter);
	}

	/**
	 * Returns the page id of the main view that hosts the parent page, or null when the parent id,
	 * its view or its main view is missing; the background task uses it as its root page.
	 */
	private String getRootPageId(String parentPageId) {
		if (parentPageId == null) {
			return null;
		}
		IFormView view = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
		String rootPageId = null;
		if (view != null && view.getMainView() != null) {
			rootPageId = view.getMainView().getPageId();
		}
		return rootPageId;
	}

}
