/*
 * Stand-in for the maker's tab name helper: the page's tab shows the form's name and a field's value
 * or another suffix.
 */
package kd.sit.sitbp.business.tab;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.FormMeta;

public class UpdateTabNameHelper {

    public static void updateTabName(IFormView view, String field) {
        Object value = view.getModel().getValue(field);
        String name = FormMeta.get(view.getEntityId()).getName();
        view.getFormShowParameter().setCaption(value == null ? name : name + " - " + value);
    }

    /** The tab shows the form's name and the suffix. */
    public static void updateTabNameBySuffixValue(IFormView view, String suffix) {
        String name = FormMeta.get(view.getEntityId()).getName();
        view.getFormShowParameter().setCaption(suffix == null ? name : name + " - " + suffix);
    }
}
