/*
 * Sets up the social insurance push log bill view and guards its export entry operations. Before
 * data binding it renames the tab, hides panels according to the record's push type, enables the
 * advanced bar items and forces the bill into view status. Before an export operation runs, it
 * checks the current user's export permission against one of two apps, chosen by the app id the
 * form was opened under. When the permission is missing it shows an error, cancels the operation
 * and writes an operation log.
 */
package kd.sit.hcsi.formplugin.web.cal.pushlog;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.tab.UpdateTabNameHelper;

public class InsurancePushLogEdit extends AbstractBasePlugIn {

	private static final String PERMISSION_EXPORT_PUSHLOG = "3=739I1MVNDI";
	private static final String PERMISSION_VIEW_PUSHLOG = "2NCDK0ZD9WEQ";

	@Override
	public void beforeBindData(EventObject event) {

		//页签名称更新
		UpdateTabNameHelper.updateTabName(this.getView(), "number");

		// A pushtype of "1" hides the two recall panels. Any other value, including an empty or
		// missing one, hides the push failure panel and the withholding and payroll group fields
		// instead.
		String pushtype = this.getModel().getDataEntity().getString("pushtype");
		if (HRStringUtils.equals(pushtype, "1")) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"recallsuccessap", "recallfailap"});
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[]{"pushfailap", "withholddate", "withholdtype", "payrollgroup"});
		}

		// These bar items are enabled explicitly, so the view status set on the next line does not
		// leave them unusable.
		this.getView().setEnable(Boolean.TRUE, new String[]{"advconbaritemap", "advconbaritemap1", "advconbaritemap2"});
		((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		final String opKey = formOperate.getOperateKey();
		// All three export entry keys go through the same permission check. Any other operation
		// key passes through untouched.
		switch (opKey) {
			case "exportentry_pushfail":
				// Returning here and falling through to break end the method the same way; the
				// cancel flag set inside the check is what stops the operation.
				if (checkFuncPerm(args)) return;
				break;
			case "exportentry_recall":
				if (checkFuncPerm(args)) return;
				break;
			case "exportentry_recallfail":
				if (checkFuncPerm(args)) return;
				break;
			default:
				break;
		}
	}

	/**
	 * 导出推送日志权限判断，无权限时取消操作并记录日志
	 * @return 无权限时返回 true
	 */
	private boolean checkFuncPerm(BeforeDoOperationEventArgs args) {
		// Forms opened under the "hsas" app are checked against hsas_insurancedata. Every other
		// app id is checked against hcsi_sinsurtask. Both use the same export permission item, and
		// only the message text differs.
		if ("hsas".equals(this.getView().getFormShowParameter().getAppId())) {
			boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X", "hsas_insurancedata", PERMISSION_EXPORT_PUSHLOG);
			if (!hasPerm) {
				String msg = ResManager.loadKDString("无“社保业务数据”的“导出推送日志”权限，请联系管理员。", "InsurancePushLogEdit_5", "sit-hcsi-formplugin");
				this.getView().showErrorNotification(msg);
				// Cancelling here stops the export itself; the notification alone would not block
				// it.
				args.setCancel(true);
				SITLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("导出", "InsurancePushLogEdit_4", "sit-hcsi-formplugin"), msg);
				return true;
			}
		} else {
			boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "2AXKDRPJUQ77", "hcsi_sinsurtask", PERMISSION_EXPORT_PUSHLOG);
			if (!hasPerm) {
				String msg = ResManager.loadKDString("无“社保计算”的“导出推送日志”权限，请联系管理员。", "InsurancePushLogEdit_1", "sit-hcsi-formplugin");
				this.getView().showErrorNotification(msg);
				args.setCancel(true);
				SITLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("导出", "InsurancePushLogEdit_4", "sit-hcsi-formplugin"), msg);
				return true;
			}
		}
		// Returning false means the user has the permission, and the operation goes on normally.
		return false;
	}

}
