/*
 * Fills a read-only summary card for one social insurance file just before data binding. Labour
 * relation and organisation rows start hidden, and each one is revealed only when a non-empty
 * value arrives for it. The file is loaded by version id, falling back to plain id, from the
 * form's custom parameters; without either, an employeeId parameter drives the employee-only part.
 * The file's status reveals one status image, the employee lookup supplies the portrait and labour
 * relation labels, and job level and grade come from the employee's current job relation.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITImageUrlUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.lang.StringUtils;

public class SinsurFileSummaryPlugin extends AbstractFormPlugin implements SinsurFileConstants {

    /**
     * Properties read from hcsi_sinsurfile; dotted paths pull fields of referenced objects, and
     * setFieldValue and beforeBindData read name, status, employee.empnumber, employee.id and the
     * two welfarepayer names from this result.
     */
    private static final String SELECT_SINSUR_FILE_PROPS = "person.name,person.id,employee.id,employee.empnumber,name,status,empgroup,org,manageregion,welfarepayer.name,welfarepayer.placeofwelfare.name";

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Tips go on the three icon vectors before any values are written, so they are present
        // whether or not the rows later become visible.
        setTipsForPerson();
        // Hiding these rows first lets setLabelValue and setLabelValueGroup act as show-if-filled:
        // a row with no data simply stays hidden.
        getView().setVisible(Boolean.FALSE, new String[] { "laborreltype", "laborrelstatus" });
        getView().setVisible(Boolean.FALSE, new String[] { "vectorapcompany", "company", "vectorapadminorg", "adminorg", "vectorapworkplace", "workplacelabelap" });
        FormShowParameter params = this.getView().getFormShowParameter();
        // The version id wins; a null or zero version id falls back to sinsur_file_id, so a vid of
        // 0 with an id of 123 loads file 123.
        Long fileId = params.getCustomParam("sinsur_file_vid");
        if (fileId == null || fileId == 0L) {
            fileId = params.getCustomParam("sinsur_file_id");
        }
        if (null != fileId) {
            DynamicObject fileDyObj = this.getFileObj(fileId);
            // setFieldValue returns at once on a null object, so a file id that finds no record
            // leaves every row hidden and shows no status image.
            this.setFieldValue(fileDyObj);
            if (null != fileDyObj) {
                this.setStatusImg(fileDyObj.getString("status"));
                // Without an employeeId parameter, the job relation is read for the file's employee.
                if (params.getCustomParam("employeeId") == null) {
                    params.setCustomParam("employeeId", fileDyObj.getLong("employee.id"));
                }
            }
        } else {
            // employeeId is consulted here only when neither file id parameter is present.
            Long employeeId = params.getCustomParam("employeeId");
            if (null != employeeId) {
                this.setFieldValueByEmployee(employeeId);
            }
        }
        // 岗位层级信息
        this.setJobLevelGrade();
    }

    private void setTipsForPerson(){
        String sign = "vectorapcompany";
        this.setTips(sign, this.getControlName(sign));
        sign ="vectorapadminorg";
        this.setTips(sign, this.getControlName(sign));
        sign ="vectorapworkplace";
        this.setTips(sign, this.getControlName(sign));
    }

    /**
     * The map is rebuilt on each call; a key other than the three vector keys yields null.
     */
    private String getControlName(String key){
        Map<String,String> controlNameMap = new HashMap<>(16);
        String org = ResManager.loadKDString("社保公积金管理组织", "SinsurFileSummaryPlugin_0", "sit-hcsi-formplugin",
                new Object[0]);
        String welfarepayer = ResManager.loadKDString("实际参保单位", "SinsurFileSummaryPlugin_1", "sit-hcsi-formplugin",
                new Object[0]);
        String workplace = ResManager.loadKDString("参保地", "SinsurFileSummaryPlugin_2", "sit-hcsi-formplugin",new Object[0]);
        controlNameMap.put("vectorapadminorg",org);
        controlNameMap.put("vectorapcompany",welfarepayer);
        controlNameMap.put("vectorapworkplace",workplace);
        return controlNameMap.get(key);
    }

    /**
     * A fresh VectorAp carrying only the key and a plain-text tip without an icon is turned into
     * control metadata and applied to the existing control of that key.
     */
    private void setTips(String key,String content){
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(key);
        Tips ctlTips = new Tips();
        ctlTips.setType("text");
        ctlTips.setContent(new LocaleString(content));
        ctlTips.setShowIcon(false);
        vectorAp.setCtlTips(ctlTips);
        this.getView().updateControlMetadata(key,vectorAp.createControl());
    }

    /**
     * Each known status code reveals its own label; any other code, or null, leaves the status
     * images as they are.
     */
    private void setStatusImg(String status) {
        if (null != status) {
            switch (status) {
                case "A":
                    this.getView().setVisible(Boolean.TRUE, new String[] { "savelabelap" });
                    break;
                case "B":
                    this.getView().setVisible(Boolean.TRUE, new String[] { "submitlabelap" });
                    break;
                case "C":
                    this.getView().setVisible(Boolean.TRUE, new String[] { "auditlabelap" });
                    break;
                case "E":
                    this.getView().setVisible(Boolean.TRUE, new String[] { "obsoletelabelap" });
                    break;
            }
        }
    }

    private DynamicObject getFileObj(Object fileId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        return serviceHelper.queryOne(SELECT_SINSUR_FILE_PROPS, fileId);
    }

    private void setFieldValue(DynamicObject fileDyObj) {
        if (null == fileDyObj) {
            return;
        }
        IFormView formView = this.getView();
        // Each row is shown only if its value is non-empty; see setLabelValue and
        // setLabelValueGroup.
        this.setLabelValue("name", fileDyObj.getString("name"), formView); // 姓名
        this.setLabelValue("empnumber", fileDyObj.getString("employee.empnumber"), formView); // 工号
        this.setLabelValueGroup("vectorapadminorg", "adminorg", fileDyObj.getString("org.name"), formView); // 社保公积金管理组织
        this.setLabelValueGroup("vectorapcompany", "company", fileDyObj.getString("welfarepayer.name"), formView); // 实际参保单位
        this.setLabelValueGroup("vectorapworkplace", "workplacelabelap", fileDyObj.getString("welfarepayer.placeofwelfare.name"), formView); // 参保地
        // After the file's own labels, the file's employee drives the portrait and labour relation
        // labels, the same path used when only employeeId is passed.
        this.setFieldValueByEmployee(fileDyObj.getLong("employee.id"));
    }

    private void setFieldValueByEmployee(long employeeId) {
        IFormView formView = this.getView();
        // 人员信息,头像
        Map<String, Object> employeeMap = SinsurFileServiceHelper.queryEmployeeById(employeeId);
        if (null != employeeMap) {
            Map<String, Object> personMap = SinsurFileServiceHelper.queryPersonById((Long) employeeMap.get("person_id"));
            if (null != personMap) {
                this.setPortrait(Objects.toString(personMap.get("headsculpture"), null));
            }
            // 雇佣关系
            Map<String, Object> empentrelObj = SinsurFileServiceHelper.queryPersonEmpentrelByEmployeeId(employeeId);
            if (null != empentrelObj) {
                // These labels reveal the rows hidden at the start of beforeBindData.
                this.setLabelValue("laborreltype", Objects.toString(empentrelObj.get("laborreltype"), null), formView); // 用工类型
                this.setLabelValue("laborrelstatus", Objects.toString(empentrelObj.get("laborrelstatus"), null), formView); // 用工状态
            }
        }
    }

    private void setPortrait(String portraitUrl) {
        Image portrait = this.getControl("headsculpture");
        // A blank path, or one equal to the default picture, gets the default path unchanged; any
        // other path is expanded to a full image URL.
        if (null != portraitUrl && !"".equals(portraitUrl.trim()) && !"/images/pc/emotion/default_person_82_82.png".equals(portraitUrl)) {
            portrait.setUrl(SITImageUrlUtil.getImageFullUrl(portraitUrl));
        } else {
            portrait.setUrl("/images/pc/emotion/default_person_82_82.png");
        }
    }

    /**
     * Writes and reveals only on a non-empty value; an empty value leaves the label's text and
     * visibility unchanged, so the row stays hidden from beforeBindData.
     */
    private void setLabelValue(String fieldKey, String value, IFormView formView) {
        Label label = this.getControl(fieldKey);
        if (!SITStringUtils.isEmpty(value)) {
            label.setText(value);
            formView.setVisible(Boolean.TRUE, new String[] { fieldKey });
        }
    }

    /**
     * Unlike the three-argument overload, this one always writes the label, using an empty string
     * for empty input, and never touches visibility; it does nothing if the control is absent.
     */
    private void setLabelValue(String fieldKey, String value) {
        Label label = this.getControl(fieldKey);
        if (!HRObjectUtils.isEmpty(label)) {
            if (!HRStringUtils.isEmpty(value)) {
                label.setText(value);
            } else {
                label.setText("");
            }
        }
    }

    /**
     * The icon vector and its label are revealed together, so an organisation row never shows an
     * icon without text.
     */
    private void setLabelValueGroup(String icon, String fieldKey, String value, IFormView formView) {
        Label label = this.getControl(fieldKey);
        if (!SITStringUtils.isEmpty(value)) {
            label.setText(value);
            formView.setVisible(Boolean.TRUE, new String[] { icon, fieldKey });
        }
    }

    private void setJobLevelGrade() {
        FormShowParameter params = this.getView().getFormShowParameter();
        Long employeeId = params.getCustomParam("employeeId");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_empjobrel");
        // Matches the current history version of the employee's job relation with businessstatus
        // 1.
        DynamicObject empjobrel = helper.queryOne(
                "joblevel.name,jobgrade.name",
                new QFilter[]{
                        BaseDataHisHelper.getHisCurrFilter(),
                        new QFilter("employee", "=", employeeId),
                        new QFilter("businessstatus", "=", "1")
                });
        if (empjobrel != null) {
            String jobLevelName = empjobrel.getString("joblevel.name");
            String jobGradeName = empjobrel.getString("jobgrade.name");
            this.setLabelValue("joblevel", jobLevelName);
            this.setLabelValue("jobgrade", jobGradeName);
            // Each level or grade row is hidden on its own when its name is empty, after its label
            // has already been cleared.
            if (StringUtils.isEmpty(jobLevelName)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{ "joblevelvec" });
            }
            if (StringUtils.isEmpty(jobGradeName)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{ "jobgradevec" });
            }
        } else {
            // Without a matching job relation, both the vectors and the labels of level and grade
            // are hidden.
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{ "joblevelvec", "jobgradevec", "joblevel", "jobgrade" });
        }
    }
}
