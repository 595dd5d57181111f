/*
 * Stand-in for the maker's SIT show-form helper: the show parameter of the operation result dialog (the
 * host's form bos_operationresult), captioned with the title and holding the messages.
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
        p.setCaption(title);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("operation", opName);
        p.setCustomParam("messages", new ArrayList<>(messages));
        return p;
    }
}
