/*
 * Stand-in for the maker's SIT show-form helper: the show parameter of the host's operation-result form.
 */
package kd.sit.sitbp.business.servicehelper;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class SITShowFormServiceHelper {

    /** The modal operation-result form: its title, and the prefix followed by one line per message. */
    public static FormShowParameter getOperationResultParameter(String title, String prefix, List<String> messages) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_operationresult");
        p.setCaption(title);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("title", title);
        p.setCustomParam("message", prefix + "\n" + String.join("\n", messages));
        return p;
    }
}
