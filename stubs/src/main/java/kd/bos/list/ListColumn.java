/*
 * Stand-in for the host's list column of a field.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {

    private String listFieldKey;

    private LocaleString caption;

    private boolean visible = true;

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getCaption() {
        return caption == null ? listFieldKey : caption.toString();
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
