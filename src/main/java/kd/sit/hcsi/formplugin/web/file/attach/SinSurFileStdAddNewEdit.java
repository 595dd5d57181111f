/*
 * Page plugin for adding and editing a file's social insurance base settings, built on
 * SinSurFileStdEdit. Every handler returns early on a history page (ishispage), and most also stop
 * when validateExistSinSurFile returns true. A change of sinsurstd is passed to
 * propertyChangedSinSurStd with the changeSinSurStd callback id; its answer either rebuilds the
 * entries or reverts the field, and the propertyChange page-cache flag keeps the revert from
 * counting as a new change. Saving runs validate and roundContribution, and a confirmed save is
 * re-invoked with callBack set so that validate is skipped.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.basecal.BaseCalMutexUtils;
import kd.sit.sitbp.common.constants.SITBaseConstants;

/**
 * 档案社保基数设置-新增和编辑页面插件
 */
public class SinSurFileStdAddNewEdit extends SinSurFileStdEdit implements SITBaseConstants {

	/**
	 * 社保标准F7选择前控制
	 */
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// 变更历史页面，不需要再过滤。
		Boolean ishispage = getView().getFormShowParameter().getCustomParam("ishispage");
		// History pages show the standard without any lookup filtering.
		if (ishispage != null && ishispage) {
			return;
		}
		// 控制社保标准F7
		BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
		String key = basedataEdit.getKey();
		if (StringUtils.equals("sinsurstd", key)) {
			// When validateExistSinSurFile is true, the standard lookup does not open at all.
			if (validateExistSinSurFile()) {
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			beforeSinSurStdSelect(beforeF7SelectEvent);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs evt) {
		// 历史界面，不需要做操作。
		Boolean ishispage = getView().getFormShowParameter().getCustomParam("ishispage");
		if (ishispage != null && ishispage) {
			return;
		}
		if (validateExistSinSurFile())
			return;

		ChangeData[] changeSet = evt.getChangeSet();
		String fieldKey = evt.getProperty().getName();
		DynamicObject dataEntity = getModel().getDataEntity();
		DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
		// confirmCallBack sets this flag just before it reverts sinsurstd; reading and removing it
		// here stops the revert from raising the change prompt again, while the next real change
		// is still handled.
		if (HRStringUtils.isNotEmpty(getPageCache().get("propertyChange"))) {
			getPageCache().remove("propertyChange");
			return;
		}
		switch (fieldKey) {
		case "bsed":
			// Only the first ChangeData of the set is passed on.
			propertyChangedBsed(changeSet[0], dataEntity);
			break;
		case "insured":
			insuredPropertyChanged(changeSet[0], sinSurFile);
			break;
		case "sinsurstd":
			propertyChangedSinSurStd(changeSet[0], "changeSinSurStd");
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		OperateOption operateOption = formOperate.getOption();
		String operateKey = formOperate.getOperateKey();
		// The save is skipped when an earlier handler, including super, has already cancelled it.
		if (HRStringUtils.equals(operateKey, "save") && !args.cancel) {
			if (validateExistSinSurFile()) {
				args.setCancel(true);
				return;
			}
			// A non-empty propertyChangedConfirm entry in the page cache blocks the save.
			if (HRStringUtils.isNotEmpty(getPageCache().get("propertyChangedConfirm"))) {
				args.setCancel(true);
				return;
			}
			boolean validate = false;
			// Saves re-invoked from confirmCallBack carry callBack and skip validate; when
			// validate returns true, the save is cancelled.
			if (!operateOption.tryGetVariableValue("callBack", new RefObject())) {
				validate = validate(args);
			}
			if (!validate) {
				roundContribution(args);
				if (!args.cancel) {
					// 传递原始数据和档案状态
					operateOption.setVariableValue("originalData", getPageCache().get("originalData"));
					operateOption.setVariableValue("status", getModel().getDataEntity().getString("sinsurfile.status"));
				}
			} else {
				args.setCancel(true);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		switch (callBackId) {
		case "save":
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("callBack", "true");
				this.getView().invokeOperation("save", operateOption);
			}
			break;
		case "deleteSinSurStd":
			deleteSinSurStd(messageBoxClosedEvent);
			break;
		case "changeSinSurStd":
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				// With original data (editing), a history entry is created for the save; without
				// it (adding), entries are built from the newly chosen standard.
				if (getOriginalData() != null) {
					createHisEntryData("save");
				} else {
					// 新增页面逻辑
					DynamicObject dataEntity = getModel().getDataEntity();
					DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
					createEntryData(sinSurStd);
				}
			} else {
				// On any answer but Yes, the flag is set before the previous standard, carried as
				// the callback's custom value, is restored, so propertyChanged ignores this
				// programmatic change.
				getPageCache().put("propertyChange", "false");
				getModel().setValue("sinsurstd",
						messageBoxClosedEvent.getCustomVaule());
				this.getView().updateView("sinsurstd");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 页面销毁时释放锁
	 */
	@Override
	public void pageRelease(EventObject e) {
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// 只有新增页面释放锁
		if (OperationStatus.ADDNEW.equals(status)) {
			BaseCalMutexUtils.removeBaseCalViewLock(this.getView());
		}
	}


}
