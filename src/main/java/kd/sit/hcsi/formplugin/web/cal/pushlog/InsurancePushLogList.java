/*
 * Customises the push log list. It fills the cost time column with a duration string built from
 * each row's start and end times. It also takes over the click on the number hyperlink. A
 * non-super user must first hold the view push log permission, checked against the social
 * insurance business data app or the social insurance calculation app depending on the isHsas
 * custom parameter. Only after that check passes is the log bill opened, in view status, on a new
 * main tab.
 */
package kd.sit.hcsi.formplugin.web.cal.pushlog;

import java.util.Date;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

public class InsurancePushLogList extends AbstractListPlugin {

	private static final String PERMISSION_VIEW_PUSHLOG = "2NCDK0ZD9WEQ";

	@Override
	public void packageData(PackageDataEvent event) {
		AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
		String key = columnDesc.getKey();
		// Only the costtime column is reformatted; every other column keeps the value the list
		// produced.
		if (SITStringUtils.equals(key, "costtime")) {
			Date startDate = event.getRowData().getDate("starttime");
			Date endDate = event.getRowData().getDate("endtime");
			// The text comes from the helper, computed from the row's starttime and endtime; this
			// method applies no rules of its own.
			String timeStr = SocialInsuranceCalHelper.getTimeStr(startDate, endDate);
			event.setFormatValue(timeStr);
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		if (SITStringUtils.equals("number", fieldName)) {
			// The default hyperlink handling is always cancelled, so the bill is opened only by
			// the code below and never when the permission check fails.
			args.setCancel(true);
			if(!SITPermissionServiceHelper.isSuperUser()) {
				// A missing or false isHsas parameter falls through to the hcsi_sinsurtask check.
				Boolean isHsas = getView().getFormShowParameter().getCustomParam("isHsas");
				if (isHsas !=null && isHsas){
					boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X", "hsas_insurancedata", PERMISSION_VIEW_PUSHLOG);
					if (!hasPerm) {
						this.getView().showErrorNotification(ResManager.loadKDString("无“社保业务数据”的“查看推送日志”权限，请联系管理员。","InsurancePushLogEdit_2","sit-hcsi-formplugin"));
						return;
					}
				}else{
					boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "2AXKDRPJUQ77", "hcsi_sinsurtask", PERMISSION_VIEW_PUSHLOG);
					if (!hasPerm) {
						this.getView().showErrorNotification(ResManager.loadKDString("无“社保计算”的“查看推送日志”权限，请联系管理员。","InsurancePushLogEdit_0","sit-hcsi-formplugin"));
						return;
					}
				}
			}
			// The permission was checked explicitly above, so the bill is opened with
			// setHasRight(true) and no second right check.
			BillShowParameter billShowParameter = new BillShowParameter();
			billShowParameter.setFormId("hcsi_insurpushlog");
			billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			//设置单据状态为查看
			billShowParameter.setBillStatus(BillOperationStatus.VIEW);
			//设置操作态为查看
			billShowParameter.setStatus(OperationStatus.VIEW);
			//设置是不是有权限的打开
			billShowParameter.setHasRight(true);
			//以当前选中行的主键打开
			Object primaryKeyValue = ((IListView)this.getView()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
			// The pk comes from the list's current selected row, which is the row whose number was
			// clicked.
			billShowParameter.setPkId(primaryKeyValue);
			this.getView().showForm(billShowParameter);
		}
	}
}
