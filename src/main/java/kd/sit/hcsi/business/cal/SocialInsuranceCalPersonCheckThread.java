/*
 * The check before details of a task are calculated again: the licence check of their files, then the
 * files of the details that may be calculated again (neither audited nor pushed, of an open task) are
 * calculated again; the others are counted as failed. The task's lock of the recalculation is released at
 * the end.
 */
package kd.sit.hcsi.business.cal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

public class SocialInsuranceCalPersonCheckThread implements Runnable {

    private static final String CAL_TYPE = "5";

    private final String cacheUUID;

    private final Long taskId;

    private final List<Long> detailIds;

    private final RequestContext requestContext;

    public SocialInsuranceCalPersonCheckThread(String cacheUUID, Long taskId, List<Long> detailIds, RequestContext requestContext) {
        this.cacheUUID = cacheUUID;
        this.taskId = taskId;
        this.detailIds = new ArrayList<>(detailIds);
        this.requestContext = requestContext;
    }

    @Override
    public void run() {
        RequestContext.set(requestContext);
        try {
            DynamicObject[] details = details();
            IHRAppCache cache = HRAppCache.get("socialCalParam_" + cacheUUID);
            cache.put("totalCount", details.length);
            List<DynamicObject> files = new ArrayList<>();
            for (DynamicObject detail : details) {
                files.add(detail.getDynamicObject("sinsurfile"));
            }
            if (new SocialInsuranceCalService().checkCert(files, cache, CAL_TYPE)) {
                recalculate(details);
            }
        } finally {
            MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), "donothing_calpersonrecal");
        }
    }

    /** The selected details of the task, all of its details when none is selected. */
    public DynamicObject[] details() {
        QFilter filter = new QFilter("sinsurtask", "=", taskId);
        if (!detailIds.isEmpty()) {
            filter.and("id", "in", detailIds);
        }
        return SocialInsuranceCalHelper.CAL_PERSON_HELPER.query("", filter.toArray(), "filenumberdb");
    }

    /**
     * Counts each detail as fit (neither audited nor pushed, of an open task) or failed with a message, and
     * calculates the files of the fit details again, the task's progress in the cache of the check.
     */
    public void recalculate(DynamicObject[] details) {
        DynamicObject task = SocialInsuranceCalHelper.SINSURTASK_HELPER.loadSingle(taskId);
        boolean open = task != null && !"2".equals(task.getString("taskstatus"));
        List<String> errInfoList = new ArrayList<>();
        Set<Long> fileIds = new LinkedHashSet<>();
        for (DynamicObject detail : details) {
            if (open && !"2".equals(detail.getString("calstatus")) && !"pushed".equals(detail.getString("pushstatus"))) {
                fileIds.add(detail.getLong("sinsurfile_id"));
                continue;
            }
            errInfoList.add(open ? ResManager.loadKDString("社保明细{0}已审核或已推送，不能重新计算。", "SocialInsuranceCalPersonCheckThread_0",
                "sit-hcsi-business", detail.getString("filenumberdb"))
                : ResManager.loadKDString("社保计算任务已关闭或已删除，不能重新计算。", "SocialInsuranceCalPersonCheckThread_1", "sit-hcsi-business"));
        }
        List<Long> taskIds = new ArrayList<>();
        if (!fileIds.isEmpty()) {
            taskIds.add(taskId);
        }
        new SocialInsuranceCalService().calculate(HRAppCache.get("socialCalParam_" + cacheUUID), CAL_TYPE, taskIds, null, fileIds, errInfoList,
            details.length - errInfoList.size(), errInfoList.size());
    }
}
