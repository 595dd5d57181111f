/*
 * Stand-in for the host's options a user sets on a list, e.g. whether an export without a selection
 * exports the whole list.
 */
package kd.bos.entity.list.option;

import java.io.Serializable;

public class ListUserOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean defaultExportListAll;

    public boolean isDefaultExportListAll() {
        return defaultExportListAll;
    }
}
