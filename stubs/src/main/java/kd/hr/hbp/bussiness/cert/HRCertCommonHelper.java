/*
 * Stand-in for the maker's licence notice: the modal form hrcs_certnotice with the notice's type, title
 * and message as custom params.
 */
package kd.hr.hbp.bussiness.cert;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class HRCertCommonHelper {

    public static FormShowParameter getFormShowParameter(String noticeType, String title, String message) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hrcs_certnotice");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("noticeType", noticeType);
        p.setCustomParam("title", title);
        p.setCustomParam("message", message);
        return p;
    }
}
