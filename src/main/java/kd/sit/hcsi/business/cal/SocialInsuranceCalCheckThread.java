/*
 * The check before a calculation launched for welfare payers in a period: it keeps the launch as the
 * user's last selection, runs the licence check of the payers' files, then prepares a task per payer the
 * user may launch for (a closed task fails) and calculates the tasks; the launch page and the wait page
 * follow it through the cache region of the launch.
 */
package kd.sit.hcsi.business.cal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.business.common.helper.AuthorizedQFilterHelper;
import kd.sit.hcsi.common.vo.LaunchCalculateVo;

public class SocialInsuranceCalCheckThread implements Runnable {

    /** Fields of the launch page that the task gets in its own way, not copied as extension fields. */
    private static final List<String> OWN_FIELDS = Arrays.asList("id", "sinsurperiod", "welfarepayer", "welfaretype");

    private final String cacheUUID;

    private final long periodId;

    private final Set<Long> welfarePayerIds;

    private final Set<Long> welfareTypeIds;

    private final RequestContext requestContext;

    private DynamicObject extendTaskDy;

    private final List<String> errInfoList = new ArrayList<>();

    private int successCount;

    private int failCount;

    public SocialInsuranceCalCheckThread(String cacheUUID, long periodId, Set<Long> welfarePayerIds, Set<Long> welfareTypeIds,
                                         RequestContext requestContext) {
        this.cacheUUID = cacheUUID;
        this.periodId = periodId;
        this.welfarePayerIds = welfarePayerIds;
        this.welfareTypeIds = welfareTypeIds;
        this.requestContext = requestContext;
    }

    /** The launch page's data: its other fields are copied onto new tasks. */
    public void setExtendTaskDy(DynamicObject extendTaskDy) {
        this.extendTaskDy = extendTaskDy;
    }

    @Override
    public void run() {
        RequestContext.set(requestContext);
        LaunchCalculateVo lastSelection = new LaunchCalculateVo();
        lastSelection.setPeriodId(periodId);
        lastSelection.setWelfarePayers(new HashSet<>(welfarePayerIds));
        lastSelection.setWelfareTypes(new HashSet<>(welfareTypeIds));
        UserConfigServiceHelper.setSetting(requestContext.getCurrUserId(), "LaunchCalculatePluginLastSelection",
            SerializationUtils.toJsonString(lastSelection));
        IHRAppCache cache = HRAppCache.get("socialCalParam_" + cacheUUID);
        if (new SocialInsuranceCalService().checkCert(SocialInsuranceCalService.queryFiles(welfarePayerIds), cache, "2")) {
            calculate(prepareTasks());
        }
    }

    /** The task of each payer in the period (created when missing); failures are counted with a message. */
    public List<Long> prepareTasks() {
        DynamicObject period = new HRBaseServiceHelper("sitbs_sinsurperiod").loadSingle(periodId);
        QFilter permitted = AuthorizedQFilterHelper.welfarePayerDataAuthFilter("hcsi_sinsurtask", "donothing_launchcal");
        HRBaseServiceHelper payerHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
        Set<Long> permittedIds = new HashSet<>();
        for (DynamicObject payer : payerHelper.query("id", permitted.and("id", "in", welfarePayerIds).toArray())) {
            permittedIds.add(payer.getLong("id"));
        }
        List<Long> taskIds = new ArrayList<>();
        for (Long payerId : welfarePayerIds) {
            DynamicObject payer = payerHelper.loadSingle(payerId);
            if (!permittedIds.contains(payerId)) {
                fail(ResManager.loadKDString("{0}：无该参保单位的发起计算权限。", "SocialInsuranceCalCheckThread_0", "sit-hcsi-business",
                    payer == null ? String.valueOf(payerId) : payer.getString("name")));
                continue;
            }
            DynamicObject task = SocialInsuranceCalHelper.SINSURTASK_HELPER.queryOne("",
                new QFilter("welfarepayer", "=", payerId).and("sinsurperiod", "=", periodId).toArray());
            if (task != null && "2".equals(task.getString("taskstatus"))) {
                fail(ResManager.loadKDString("社保计算任务{0}已关闭，不能发起计算。", "SocialInsuranceCalCheckThread_1", "sit-hcsi-business",
                    task.getString("number")));
                continue;
            }
            if (task == null) {
                task = SocialInsuranceCalHelper.SINSURTASK_HELPER.generateEmptyDynamicObject();
                task.set("number", period.getString("number") + "-" + payer.getString("number"));
                task.set("welfarepayer", payerId);
                task.set("org", payer.getLong("org_id"));
                task.set("sinsurperiod", periodId);
                copyExtendFields(task);
            }
            task.set("welfaretype", new ArrayList<>(welfareTypeIds));
            taskIds.add((Long) SocialInsuranceCalHelper.SINSURTASK_HELPER.saveOne(task));
            successCount++;
        }
        return taskIds;
    }

    private void fail(String message) {
        errInfoList.add(message);
        failCount++;
    }

    private void copyExtendFields(DynamicObject task) {
        if (extendTaskDy == null) {
            return;
        }
        for (IDataEntityProperty p : extendTaskDy.getDynamicObjectType().getProperties()) {
            if (!OWN_FIELDS.contains(p.getName()) && task.containsProperty(p.getName())) {
                task.set(p.getName(), extendTaskDy.get(p.getName()));
            }
        }
    }

    /** Calculates the prepared tasks with the chosen welfare types. */
    public void calculate(List<Long> taskIds) {
        new SocialInsuranceCalService().calculate(HRAppCache.get("socialCalParam_" + cacheUUID), "2", taskIds, welfareTypeIds, errInfoList,
            successCount, failCount);
    }
}
