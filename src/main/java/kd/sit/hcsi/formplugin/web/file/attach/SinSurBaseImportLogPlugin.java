/*
 * Import-log form for social insurance base imports. It turns the JSON stored in the data field
 * into a file name, success and failure counts, and an optional error message. It also offers
 * downloads of the source file and of the error file. afterLoadData replaces the raw string with
 * the parsed object and fills usetime. afterBindData renders the counts and hides the suspend
 * button once importstatus is 1. A suspend item click sets a flag in the app cache of the parent's
 * main entity.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.list.AbstractListView;
import kd.sit.sitbp.business.util.SITURLHelper;
import kd.sit.sitbp.common.util.SitDateUtil;

 public class SinSurBaseImportLogPlugin extends AbstractBillPlugIn {

     @Override
     public void initialize() {
         // The file name and error-file labels act as download links through click.
         this.addClickListeners("exporterrfile");
         this.addClickListeners("filename");
     }

     @Override
     public void afterBindData(EventObject eventObject){
         // 获取JSON数据
         String jsonData = (String) getModel().getValue("data");
         refreshByData(jsonData);
         // 进度为完成状态时，隐藏暂停按钮
         String importstatus = (String) getModel().getValue("importstatus");
         if("1".equals(importstatus)){
             this.getView().setVisible(false, "btnsuspend");
         }
     }

     @Override
     public void afterLoadData(EventObject eventObject){
         // The paging panel stays only when the parent is a list of this same bill.
         if(!parentIsCurBillListView())  {
             this.getView().setVisible(false, "pagepanel");
         }
         // 获取JSON数据
         String jsonData = (String) getModel().getValue("data");
         if(StringUtils.isBlank(jsonData)){
             return;
         }
         JSONObject data = JSON.parseObject(jsonData);
         // The model's data value is replaced by the parsed object; a blank value returns above
         // without touching usetime.
         getModel().setValue("data", data);
         Date createTime = (Date) getModel().getValue("createtime");
         Date finishTime = (Date) getModel().getValue("modifytime");
         // usetime is derived from createtime and modifytime, the latter treated as the finish
         // time.
         getModel().setValue("usetime", SitDateUtil.timeDifference(createTime, finishTime));
     }

     private void refreshByData(String jsonData){
         // With no data, the error-file link is hidden and cleared, and the counters are left
         // untouched.
         if(StringUtils.isBlank(jsonData)){
             this.getView().setVisible(false, "exporterrfile");
             Label errfileName = this.getView().getControl("exporterrfile");
             errfileName.setText("");
             return;
         }
         IDataModel model = this.getModel();
         //使用FastJsON解析JSON数据
         JSONObject info = JSON.parseObject(jsonData).getJSONObject("info");
         // Parsing via toString accepts the counts whether they are stored as JSON numbers or as
         // strings.
         int total = Integer.parseInt(info.get("total").toString());
         int failed = Integer.parseInt(info.get("failed").toString());
         String srcFile = (String) info.get("srcFile");
         // Keeps only the part after the last '/': "x/y/base.xlsx" gives "base.xlsx", and a path
         // with no '/' is kept whole because lastIndexOf returns -1.
         String filename = srcFile.substring(srcFile.lastIndexOf('/') + 1);

         Label fileNameLabel = this.getView().getControl("filename");
         Label succeedcount = this.getView().getControl("succeedcount");
         Label failedcount = this.getView().getControl("failedcount");
         fileNameLabel.setText(filename);
         // Succeeded is derived as total minus failed; for example, 100 total with 3 failed shows
         // 97.
         succeedcount.setText(String.valueOf(total - failed));
         failedcount.setText(String.valueOf(failed));
         // The paths are stored in the model because click reads errfile and importfile from there
         // to build download URLs.
         model.setValue("errfile", info.get("errFile"));
         model.setValue("importfile", info.get("srcFile"));
         model.setValue("total", total);
         model.setValue("failed", failed);

         // With zero failures, both the error link and the log panel are hidden.
         if (failed == 0) {
             this.getView().setVisible(false, "exporterrfile", "logsflex");
             Label errfileName = this.getView().getControl("exporterrfile");
             errfileName.setText("");
         } else {
             this.getView().setVisible(true, "exporterrfile", "logsflex");
             Label errfileName = this.getView().getControl("exporterrfile");
             errfileName.setText(ResManager.loadKDString("导出错误数据", "CalResultCoverImportLogPlugin_0", "swc-hsas-formplugin", new Object[0]));
             // 错误信息
             Object errMsg = info.get("errMsg");
             if (errMsg != null) {
                 // The error message label is written only when info carries errMsg; otherwise it
                 // keeps its current text.
                 Label errMsgLabel = this.getView().getControl("errmsg1");
                 errMsgLabel.setText(errMsg.toString());
             }
         }
     }

     @Override
     public void beforeClosed(BeforeClosedEvent event) {
         // Closing never asks about unsaved changes, even though loading writes values into the
         // model.
         event.setCheckDataChange(false);
         super.beforeClosed(event);
     }

     @Override
     public void click(EventObject evt){
         if ("exporterrfile".equals(((Control) evt.getSource()).getKey())) {
             // 导出错误文件
             String errFilePath = (String) getModel().getValue("errfile");
             if (StringUtils.isBlank(errFilePath)) {
                 return;
             }
             // Both branches turn the stored path into a relative path and then into a download
             // URL under the hcsi_surbaseimportlog entity with the same fixed argument.
             String path = SITURLHelper.getRelativePath(errFilePath);
             String url = SITURLHelper.convertUrl("hcsi_surbaseimportlog", path, "4730fc9f000007ae");
             this.getView().download(url);
         }else if("filename".equals(((Control) evt.getSource()).getKey())){
             // 导出导入文件
             String importFilePath = (String) getModel().getValue("importfile");
             if (StringUtils.isBlank(importFilePath)) {
                 return;
             }
             String path = SITURLHelper.getRelativePath(importFilePath);
             String url = SITURLHelper.convertUrl("hcsi_surbaseimportlog", path, "4730fc9f000007ae");
             this.getView().download(url);
         }
     }

     /**
      * The suspend flag is keyed "IMPT_SUSPEND_" plus the parent's MainEntityId and is stored in
      * the app cache of the app that owns that entity.
      */
     public void itemClick(ItemClickEvent evt){
         if("btnsuspend".equals(evt.getItemKey())){
             // 增加导入中止标识
             String billFormId = getView().getParentView().getFormShowParameter().getCustomParam("MainEntityId");
             String appId = EntityMetadataCache.getDataEntityType(billFormId).getAppId();
             AppCache.get(appId).put("IMPT_SUSPEND_" + billFormId, "IMPT_SUSPEND" + billFormId);
         }
     }

     /**
      * True only when the parent view is a list whose bill form id equals this form's entity id;
      * any other parent, or none, gives false.
      */
     private boolean parentIsCurBillListView(){
         IFormView view = this.getView();
         IFormView parentView = view.getParentView();
         String formId = view.getEntityId();
         if(parentView instanceof AbstractListView)  {
             String parentBillId = ((IListView)parentView).getBillFormId();
             if(StringUtils.equals(formId, parentBillId)) {
                 return true;
             }
         }
         return false;
     }
}
