/*
 * Drives a dialog that picks a social insurance period and one or more insured units for exporting
 * social insurance details. It registers itself as the F7 listener on both fields. The period list
 * is limited by period type, and the unit list is limited by the task's data rules. On the OK
 * operation it checks the required fields, the export detail permission and any data right change,
 * and cancels if any check fails. It then finds the calculation tasks for that period and those
 * units that the user may export. The task ids go back to the parent as a Base64 string, and the
 * dialog closes.
 */
package kd.sit.hcsi.formplugin.web.cal.task;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class InsuranceTaskConfirmPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final String DONOTHING_OK = "donothing_ok";
	private static final String KEY_SINSURPERIOD = "sinsurperiod";
	private static final String KEY_WELFAREPAYER = "welfarepayer";
	private static final String PERMISSION_EXPORT_DETAIL = "2M772PSQF9=L";

	@Override
	public void registerListener(EventObject event) {
		// The listener must be added here, before the controls are used, or beforeF7Select never
		// fires for these two fields.
		super.registerListener(event);
		BasedataEdit periodEdit = this.getControl(KEY_SINSURPERIOD);
		periodEdit.addBeforeF7SelectListener(this);
		MulBasedataEdit welfarePayperEdit = this.getControl(KEY_WELFAREPAYER);
		welfarePayperEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
		switch (fieldKey) {
			// 按期间类型过滤社保期间
			case KEY_SINSURPERIOD:
				// Only periods of type 1010 are offered for the period field.
				QFilter qFilter = new QFilter("periodtype", "=", 1010L);
				param.getListFilterParameter().setFilter(qFilter);
				break;
			// 过滤参保单位
			case KEY_WELFAREPAYER:
				// The entity and the operation key passed here tell the helper which permission
				// scope the unit list is restricted to.
				SocialInsuranceCalHelper.setWelfarePayerF7Filter(param, "hcsi_sinsurtask", "donothing_exportdetail");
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
		// Only the OK operation is handled; every other operation key runs with no checks from
		// this method.
		if(DONOTHING_OK.equals(operateKey)){ // 导出社保明细
			DynamicObject dataEntity = this.getModel().getDataEntity();
			// sinsurperiod welfarepayer
			DynamicObject periodDy = dataEntity.getDynamicObject(KEY_SINSURPERIOD);
			DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection(KEY_WELFAREPAYER);
			// 校验必录
			if(HRObjectUtils.isEmpty(periodDy)) {
				this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“社保期间”。", "InsuranceTaskConfirmPlugin_2", "sit-hcsi-formplugin"));
			}
			if(CollectionUtils.isEmpty(dyColl)) {
				this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“实际参保单位”。", "InsuranceTaskConfirmPlugin_3", "sit-hcsi-formplugin"));
			}
			// 功能权限控制
			if(!SITPermissionServiceHelper.hasPerm("2AXKDRPJUQ77", "hcsi_sinsurtask", PERMISSION_EXPORT_DETAIL)) {
				this.getView().showErrorNotification(ResManager.loadKDString("对不起，您的“社保计算”的“导出社保明细”权限已发生变更，无法继续操作，请重新打开页面。", "InsuranceTaskConfirmPlugin_0", "sit-hcsi-formplugin"));
			}
			//数据权限-记录已停用
			if (HRObjectUtils.isEmpty(periodDy) ||CollectionUtils.isEmpty(dyColl)|| !SITPermissionServiceHelper.hasPerm("2AXKDRPJUQ77", "hcsi_sinsurtask", PERMISSION_EXPORT_DETAIL) ||
					SITPermissionServiceHelper.checkCancelDataRight(getView())) {
				args.setCancel(true);
				return;
			}
			// 查询社保计算任务
			Set<Long> welfarePayerIds = new HashSet<>(16);
			long periodId = periodDy.getLong("id");
			for(DynamicObject dyObj : dyColl) {
				// fbasedataid_id is read from each row of the multi-select collection to get the
				// selected unit's id.
				welfarePayerIds.add(dyObj.getLong("fbasedataid_id"));
			}
			HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
			QFilter qFilter = new QFilter("welfarepayer", "in", welfarePayerIds);
			qFilter.and("sinsurperiod", "=", periodId);
			// The data rule filter for donothing_exportdetail keeps only tasks the user may
			// export, so the result can be empty even when matching tasks exist.
			qFilter.and(SocialInsuranceCalHelper.getCalTaskAuthorizedDataRuleQFilter("donothing_exportdetail"));
			DynamicObjectCollection taskDys = taskHelper.queryOriginalCollection("id", qFilter.toArray());
			List<Long> taskIds = taskDys.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
			// When no task matches, the operation is cancelled and the dialog stays open so the
			// user can change the period or the units.
			if(taskIds.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("所选社保期间和参保单位没有对应的社保明细，请重新选择参数。", "InsuranceTaskConfirmPlugin_1", "sit-hcsi-formplugin"));
				args.setCancel(true);
				return;
			}
			// 返回任务id并关闭
			Map<String, String> returnData = new HashMap<>(1);
			// The id list is serialized to a Base64 string under the key taskIds, so the parent
			// has to decode it with the same serializer.
			returnData.put("taskIds", SerializationUtils.serializeToBase64(taskIds));
			this.getView().returnDataToParent(returnData);
			this.getView().close();

		}
	}
}
