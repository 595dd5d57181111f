/*
 * The wait page of the check before a calculation: its progress bar follows the counts of the check in
 * the cache region of the launch; once every payer or task is counted, it returns the cache id to the
 * page that opened it and closes.
 */
package kd.sit.hcsi.formplugin.web.cal;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

public class CalCheckWaitPlugin extends AbstractFormPlugin implements ProgresssListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.<ProgressBar>getControl("progressbarap").addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.<ProgressBar>getControl("progressbarap").start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        String cacheUUID = getView().getFormShowParameter().getCustomParam("cacheUUID");
        IHRAppCache cache = HRAppCache.get("socialCalParam_" + cacheUUID);
        int total = cache.get("totalCount", Integer.class);
        int counted = cache.get("successCount", Integer.class) + cache.get("failCount", Integer.class);
        e.setProgress(total == 0 ? 100 : Math.min(100, counted * 100 / total));
        if (counted >= total) {
            this.<ProgressBar>getControl("progressbarap").stop();
            getView().returnDataToParent(Collections.singletonMap("cacheUUID", cacheUUID));
            getView().close();
        }
    }
}
