/*
 * Shows adjustment records for a single task, limited to calculation persons the user is allowed
 * to view, and opens a detail popup for the focused row. setFilter builds a task filter from the
 * taskId page parameter, combines it with the permission rule for viewing adjustments, and looks
 * up the permitted person file ids. beforeDoOperation handles only the view-detail operation.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.record;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.sitbp.common.util.SITListUtil;

/**
 * 社保调差记录列表插件
 */
public class SocInsuranceAdjustDataList extends HRDataBaseList {

    /**
     * Operation key that opens the adjustment detail; every other operation passes through
     * unchanged.
     */
    private static final String VIEW_DETAIL_OP = "donothing_viewdetail";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (VIEW_DETAIL_OP.equals(formOperate.getOperateKey())) {
            // 调差明细
            BillList billList = this.getControl("billlistap");
            // With no focused row, nothing opens and no message is shown.
            Object focusRowPkId = billList.getFocusRowPkId();
            if (focusRowPkId != null) {
                FormShowParameter showParameter = new FormShowParameter();
                // 弹出模态框
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 传入当前焦点行的主键
                showParameter.setCustomParam("id" + getView().getPageId(), focusRowPkId);
                // 弹出窗口标识
                showParameter.setFormId("hcsi_sinsuradjdetailf7");
                // 打开表单
                getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // taskId must arrive as a Long; any other numeric type fails the cast.
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
        QFilter filter = new QFilter("sinsurtask", QCP.equals, taskId);
        // 添加可查看的调差函数权限
        QFilter authorizedDataRuleQFilter = SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(
            "donothing_viewadjust");
        // The permission filter is narrowed to this task, so only files of persons in the task are
        // fetched.
        authorizedDataRuleQFilter.and(filter);
        List<Long> fileIds = AdjustDataHelper.queryCalPersonFileIds(authorizedDataRuleQFilter);
        // If no file is permitted, the always-false condition 1 != 1 is added so the list shows no
        // rows instead of every record.
        if (SITListUtil.isEmpty(fileIds)) {
            QFilter noDataFilter = new QFilter("1", QCP.not_equals, 1);
            event.getQFilters().add(noDataFilter);
        } else {
            QFilter dataFilter = new QFilter("sinsurfile.id", QCP.in, fileIds);
            event.getQFilters().add(dataFilter);
        }
        // The task filter is added as well, so a row must match both the task and the permitted
        // files.
        event.getQFilters().add(filter);
    }

}
