/*
 * Stand-in for the host's list view.
 */
package kd.bos.mvc.list;

import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.FormMeta;

public class ListView extends AbstractListView {

    public ListView(FormMeta entityMeta, ListShowParameter parameter) {
        super(entityMeta, parameter);
    }
}
