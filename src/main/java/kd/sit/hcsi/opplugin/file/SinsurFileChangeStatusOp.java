/*
 * Operation plug-in of do_changesinsurstatusconfirm on social insurance files: writes the insurance status,
 * start date and comment chosen in hcsi_filechangestatus (option "returnData", JSON) onto the saved or
 * audited files of the operation; files in other statuses are refused.
 */
package kd.sit.hcsi.opplugin.file;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;

public class SinsurFileChangeStatusOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        JSONObject change = JSON.parseObject(getOption().getVariableValue("returnData"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
        for (DynamicObject file : e.getDataEntities()) {
            String status = file.getString("status");
            if (!"A".equals(status) && !"C".equals(status)) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(file.getPkValue(),
                    file.getString("number") + "：" + HCSIErrInfoEnum.FILE_CHANGE_INSURE_STATUS.getErrInfo()));
                continue;
            }
            file.set("sinsurstatus", change.getString("sinsurstatus"));
            if (change.getDate("bsed") != null) {
                file.set("bsed", change.getDate("bsed"));
            }
            file.set("comment", change.getString("comment"));
            helper.saveOne(file);
        }
    }
}
