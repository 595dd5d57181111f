/*
 * Services of the declaration record pages: the pages they open and the makers of records behind them.
 */
package kd.sit.hcsi.business.declare.service;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import kd.sit.hcsi.business.declare.service.type.DclRecordGenerateType;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;

public class DclRecordService {

    /** The persons list of a record, in a new tab; a locked or abandoned record is marked "D", else "A". */
    public static ListShowParameter getDclPersonListForm(Long dclRecordId) {
        DynamicObject record = new HRBaseServiceHelper("hcsi_dclrecord").loadSingle(dclRecordId);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hcsi_dclperson");
        parameter.setCaption(record.getString("name"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(new QFilter("dclrecord", "=", dclRecordId));
        parameter.setCustomParam("dclRecordId", dclRecordId);
        parameter.setCustomParam("dclDisplayScmVId", record.getLong("dcldisplayscmv_id"));
        String status = record.getString("dclstatus");
        parameter.setCustomParam("dclStatus", "B".equals(status) || "C".equals(status) ? "D" : "A");
        return parameter;
    }

    /** A dialog whose close calls back the plug-in class with the form id as action id. */
    public static FormShowParameter getFormShowParam(String pluginClass, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(pluginClass, formId));
        return parameter;
    }

    /**
     * The maker of records for a page: type "1" (the record list) makes the records of the periods and
     * companies; any other type brings the one record up to date. Ids may come as other numbers or texts.
     */
    public static IDclRecordType getDclRecordListView(String pageId, Set<Long> periodIds, Set<Long> companyIds,
                                                      String type, Long dclRecordId) {
        return new DclRecordGenerateType(pageId, toLongs(periodIds), toLongs(companyIds), "1".equals(type) ? null : dclRecordId);
    }

    /** The maker that brings the person page's record up to date (adding and updating); empty without a record. */
    public static Optional<IDclRecordType> getDclPersonListView(String pageId, DclPersonCacheDTO dto) {
        Long dclRecordId = dto.getDclRecordId();
        if (dclRecordId == null || !new HRBaseServiceHelper("hcsi_dclrecord").isExists(dclRecordId)) {
            return Optional.empty();
        }
        IDclRecordType type = getDclRecordListView(pageId, Collections.emptySet(), Collections.emptySet(), "2", dclRecordId);
        type.setAddAndUpdateDclRecord(true);
        return Optional.of(type);
    }

    private static Set<Long> toLongs(Collection<?> ids) {
        Set<Long> out = new LinkedHashSet<>();
        for (Object id : ids) {
            out.add(Long.valueOf(String.valueOf(id)));
        }
        return out;
    }
}
