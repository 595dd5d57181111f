/*
 * Import-log list restricted to rows created by the current user, with each row's duration derived
 * from its creation and last modification times.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.util.SitDateUtil;

public class SinSurBaseImportLogListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent){
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // With no filter list from the event, the creator restriction is not added.
        if(qFilters == null) {
            return;
        }
        qFilters.add(new QFilter("creator","=",RequestContext.get().getCurrUserId()));
    }

    @Override
    public void packageData(PackageDataEvent event) {
        Date createTime = event.getRowData().getDate("createtime");
        Date finishTime = event.getRowData().getDate("modifytime");
        // usetime is computed per row for display from createtime and modifytime, the latter taken
        // as the finish time.
        event.getRowData().set("usetime", SitDateUtil.timeDifference(createTime, finishTime));
    }
}
