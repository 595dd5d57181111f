/*
 * Stand-in for the host's form side of a background task: the pages that started it and its parameters.
 */
package kd.bos.schedule.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class JobFormInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String rootPageId;

    private final String parentPageId;

    private final Map<String, Object> params;

    public JobFormInfo(String rootPageId, String parentPageId, Map<String, Object> params) {
        this.rootPageId = rootPageId;
        this.parentPageId = parentPageId;
        this.params = params == null ? new HashMap<>() : new HashMap<>(params);
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
