/*
 * Services of the social insurance file forms.
 */
package kd.sit.hcsi.business.file;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SinsurFileServiceHelper {

    /**
     * Attaches to the field the tip configured for it in the HR common service (by form and field);
     * a field with no tip configured is left as it is.
     */
    public static void setTipsByHrcs(IFormView view, String fieldKey) {
        DynamicObject config = new HRBaseServiceHelper("hrcs_fieldtips").queryOne("tips", new QFilter[] {
            new QFilter("formid", "=", view.getEntityId()), new QFilter("fieldkey", "=", fieldKey)});
        if (config == null || StringUtils.isBlank(config.getString("tips"))) {
            return;
        }
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(config.getString("tips")));
        Map<String, Object> metadata = new HashMap<>(2);
        metadata.put("tips", tips);
        view.updateControlMetadata(fieldKey, metadata);
    }
}
