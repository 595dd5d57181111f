/*
 * Stand-in for the host's features of a field: whether its values may be copied and exported.
 */
package kd.bos.entity;

import java.io.Serializable;

public class Features implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean copyable;

    private boolean exportable;

    public boolean isCopyable() {
        return copyable;
    }

    public void setCopyable(boolean copyable) {
        this.copyable = copyable;
    }

    public boolean isExportable() {
        return exportable;
    }

    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }
}
