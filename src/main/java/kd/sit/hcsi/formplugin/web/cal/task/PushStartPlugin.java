/*
 * Backs the confirm dialog for pushing social insurance results to payroll. Clicking OK checks the
 * push permission and any data right change, then sends the data ids from the opener to the parent
 * together with the withholding month, withholding type and payroll group id. It then closes the
 * dialog and marks the page cache as pushed. When the page is released without that mark, it
 * releases the donothing_push mutex on every task id it was given.
 */
package kd.sit.hcsi.formplugin.web.cal.task;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

public class PushStartPlugin extends AbstractFormPlugin {

	private static final String PAY_ROLL_GROUP = "payrollgroup";

	@Override
	public void registerListener(EventObject event) {
		// Only the OK button is listened to; closing the dialog any other way leads straight to
		// pageRelease.
		addClickListeners(new String[]{"btnok"});
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (SITStringUtils.equals(key, "btnok")) {

			// 推送算薪功能权限校验
			boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "2AXKDRPJUQ77", "hcsi_sinsurtask", "2/C59RK5DHE3");
			if (!hasPerm) {
				this.getView().showErrorNotification(ResManager.loadKDString("无“社保计算”的“推送算薪”权限，请联系管理员。", "PushStartPlugin_0", "sit-hcsi-formplugin"));
				return;
			}

			// 数据权限变更校验
			boolean ischanged = SITPermissionServiceHelper.checkCancelDataRight(getView());
			// When the data right has changed, the click ends here and nothing is returned to the
			// parent.
			if (ischanged) {
				return;
			}

			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			Date withholddate = dataEntity.getDate("withholddate");
			String withholdtype = dataEntity.getString("withholdtype");
			// The payroll group is sent as its id in string form, not as the object.
			String payrollGroup = dataEntity.getString("payrollgroup.id");
			Map<String, String> data = new HashMap<>(16);
			// dataIds is passed through exactly as the opener supplied it in the custom
			// parameters.
			data.put("dataIds", this.getView().getFormShowParameter().getCustomParam("dataIds"));
			// The withholding date is reduced to year and month text in yyyy-MM form, so the day
			// part is dropped.
			data.put("withholddate", SITDateTimeUtils.format(withholddate, "yyyy-MM"));
			data.put("withholdtype", withholdtype);
			data.put(PAY_ROLL_GROUP, payrollGroup);
			this.getView().returnDataToParent(data);
			this.getView().close();
			// pageRelease reads this flag; once it is set, the task locks are not released here.
			this.getPageCache().put("pushed", "1");
		}
	}

	//未推送就关闭界面 则释放锁
	@Override
	public void pageRelease(EventObject event) {
		// An empty flag means the dialog was closed without a successful push.
		if(SITStringUtils.isEmpty(this.getPageCache().get("pushed"))) {
			String taskIds = this.getView().getFormShowParameter().getCustomParam("taskIds");
			if(SITStringUtils.isNotEmpty(taskIds)) {
				// taskIds is parsed as a JSON array of longs, for example "[101,102]" gives two
				// release calls, one for task 101 and one for task 102.
				List<Long> taskIdList = JSON.parseArray(taskIds, Long.class);
				for(Long taskId : taskIdList) {
					// Each lock is identified by the hcsi_sinsurtask entity, the task id as text,
					// and the donothing_push operation key.
					MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId),
							"donothing_push");
				}
			}
		}
	}
}
