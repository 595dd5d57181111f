/*
 * Backs the declaration file export list: it limits the rows shown by a data-permission filter and
 * turns the export button click into the export operation. Before that operation runs, it checks
 * that the current user holds the export permission on declaration records. Without that
 * permission the operation is cancelled, an error is shown and a log entry is written; with it,
 * the operation's permission is checked on declaration records too.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.common.helper.AuthorizedQFilterHelper;
import kd.sit.sitbp.business.appnum.AppHelper;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * <p>申报文件导出列表插件</p>
 **/
public class DclExpFileExportPlugin extends AbstractListPlugin {

    private static final String KEY_BTNEXPORT = "btnexport";
    private static final String OP_EXPORT = "export_from_list_hr";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Registering this plugin as the button's click listener is what lets click below receive
        // the export button event.
        Button control = getControl(KEY_BTNEXPORT);
        control.addClickListener(this);
    }

    /**
     * 增加数据权限过滤
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // The data-rule filter is converted by AuthorizedQFilterHelper and appended to the list's
        // filters, so rows outside the user's authorized data are not loaded.
        QFilter authorizedQFilter = AuthorizedQFilterHelper.getAuthorizedQFilter(
                SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("2AXKDRPJUQ77",
                        "hcsi_dclfileexp", "47150e89000000ac"));
        event.getQFilters().add(authorizedQFilter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (KEY_BTNEXPORT.equals(key)) {
            getView().invokeOperation(OP_EXPORT);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OP_EXPORT:
                // The app used for the check comes from the page's check-right app id, converted
                // to an app number.
                String appId = getView().getFormShowParameter().getCheckRightAppId();
                String appNumber = AppHelper.getAppNumberById(appId);
                boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                        appNumber, "hcsi_dclrecord", "4730fc9f000004ae");
                if (!hasPerm) {
                    getView().showErrorNotification(HCSIErrInfoEnum.DCL_RECORD_WITHOUT_FILE_EXP_EXPORT_PERM.getErrInfo());
                    SITLogServiceHelper.addLog(getView().getFormShowParameter().getCheckRightAppId(), "hcsi_dclfileexpf7",
                            HCSIErrInfoEnum.COMMON_EXPORT_OP.getErrInfo(), HCSIErrInfoEnum.DCL_RECORD_WITHOUT_FILE_EXP_EXPORT_PERM.getErrInfo());
                    args.setCancel(true);
                    return;
                }
                // Once the check passes, the operation's permission is checked on the declaration
                // record entity that was just checked.
                formOperate.setPermissionEntityId("hcsi_dclrecord");
                break;
            // Any other operation passes through unchanged.
            default:
                break;
        }
    }

}
