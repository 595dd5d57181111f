/*
 * The check before tasks are calculated again: the licence check of their payers' files, then each task
 * still there and open is calculated again with its own welfare types; the task locks of the update are
 * released at the end.
 */
package kd.sit.hcsi.business.cal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

public class SocialInsuranceUpdateCalCheckThread implements Runnable {

    private final String cacheUUID;

    private final List<Long> taskIds;

    private final RequestContext requestContext;

    private final List<String> errInfoList = new ArrayList<>();

    private int successCount;

    private int failCount;

    public SocialInsuranceUpdateCalCheckThread(String cacheUUID, List<Long> taskIds, RequestContext requestContext) {
        this.cacheUUID = cacheUUID;
        this.taskIds = new ArrayList<>(taskIds);
        this.requestContext = requestContext;
    }

    @Override
    public void run() {
        RequestContext.set(requestContext);
        try {
            Set<Long> payerIds = new HashSet<>();
            for (DynamicObject task : SocialInsuranceCalHelper.SINSURTASK_HELPER.loadDynamicObjectArray(taskIds.toArray())) {
                payerIds.add(task.getLong("welfarepayer_id"));
            }
            IHRAppCache cache = HRAppCache.get("socialCalParam_" + cacheUUID);
            if (new SocialInsuranceCalService().checkCert(SocialInsuranceCalService.queryFiles(payerIds), cache, "1")) {
                calculate(prepareTasks());
            }
        } finally {
            for (Long taskId : taskIds) {
                MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), "donothing_updatecal");
            }
        }
    }

    /** The tasks that are still there and open; the others are counted as failed with a message. */
    public List<Long> prepareTasks() {
        List<Long> open = new ArrayList<>();
        for (Long taskId : taskIds) {
            DynamicObject task = SocialInsuranceCalHelper.SINSURTASK_HELPER.loadSingle(taskId);
            if (task == null || "2".equals(task.getString("taskstatus"))) {
                errInfoList.add(ResManager.loadKDString("社保计算任务{0}已关闭或已删除，不能更新计算。", "SocialInsuranceUpdateCalCheckThread_0",
                    "sit-hcsi-business", task == null ? String.valueOf(taskId) : task.getString("number")));
                failCount++;
                continue;
            }
            open.add(taskId);
            successCount++;
        }
        return open;
    }

    /** Calculates the tasks again, each with its own welfare types. */
    public void calculate(List<Long> openTaskIds) {
        new SocialInsuranceCalService().calculate(HRAppCache.get("socialCalParam_" + cacheUUID), "1", openTaskIds, null, errInfoList,
            successCount, failCount);
    }
}
