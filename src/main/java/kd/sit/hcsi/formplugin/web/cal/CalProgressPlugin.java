/*
 * The progress page of a calculation (or of an audit): its progress bar follows the cache region of the
 * run (param cacheRegion, else the region of param cacheUUID) and the page closes once the run is
 * finished.
 */
package kd.sit.hcsi.formplugin.web.cal;

import java.util.EventObject;

import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

public class CalProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.<ProgressBar>getControl("progressbarap").addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.<ProgressBar>getControl("progressbarap").start();
        closeWhenFinished();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        Integer total = cache().get("calTotal", Integer.class);
        Integer done = cache().get("calDone", Integer.class);
        e.setProgress(total == null || done == null || total == 0 ? 100 : done * 100 / total);
        closeWhenFinished();
    }

    private IHRAppCache cache() {
        String region = getView().getFormShowParameter().getCustomParam("cacheRegion");
        return HRAppCache.get(region != null ? region : "socialCalParam_" + getView().getFormShowParameter().getCustomParam("cacheUUID"));
    }

    private void closeWhenFinished() {
        if (Boolean.TRUE.equals(cache().get("finished", Boolean.class))) {
            this.<ProgressBar>getControl("progressbarap").stop();
            getView().close();
        }
    }
}
