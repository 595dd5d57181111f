/*
 * Stand-in for the host's field tip: a text shown beside a field.
 */
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class Tips implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;

    private LocaleString content;

    private boolean showIcon = true;

    public void setType(String type) {
        this.type = type;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    @Override
    public String toString() {
        return String.valueOf(content);
    }
}
