/*
 * Stand-in for the host's design metadata of a vector (icon) control: createControl gives the runtime
 * metadata that IFormView.updateControlMetadata applies.
 */
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.Tips;

public class VectorAp {

    private String key;

    private Tips ctlTips;

    public void setKey(String key) {
        this.key = key;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>(4);
        control.put("id", key);
        if (ctlTips != null) {
            control.put("tips", ctlTips);
        }
        return control;
    }
}
