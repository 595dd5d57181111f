/*
 * Stand-in for the maker's SIT form helper: the operation-result form (bos_operationresult) with the
 * operation's name as caption and the title and messages as custom params.
 */
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class SITShowFormServiceHelper {

    public static FormShowParameter getOperationResultParameter(String opName, String title, List<String> messages) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_operationresult");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCaption(opName);
        p.setCustomParam("title", title);
        p.setCustomParam("messages", new ArrayList<>(messages));
        return p;
    }
}
