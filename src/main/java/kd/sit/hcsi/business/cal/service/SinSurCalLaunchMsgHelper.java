/*
 * The message of a launch or update that started no calculation: the check's failures, one as an error,
 * several in the operation-result form.
 */
package kd.sit.hcsi.business.cal.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;

/**
 * Reads a launch or update's outcome from the app cache region "socialCalParam_" plus the UUID and
 * shows it: a lone error from a single item as a plain error notification, otherwise a result form
 * whose summary counts the total, the successes (total minus errors) and the failures, above the
 * error lines.
 */
public class SinSurCalLaunchMsgHelper {

    @SuppressWarnings("unchecked")
    public void showMessage(String cacheUUID, String title, String operateName, IFormView view) {
        IHRAppCache cache = HRAppCache.get("socialCalParam_" + cacheUUID);
        List<String> errInfoList = cache.get("errInfoList", List.class);
        // A missing list counts as no failures.
        errInfoList = errInfoList == null ? new ArrayList<>() : errInfoList;
        // totalCount must be in the region, since unboxing a missing value throws.
        int total = cache.get("totalCount", Integer.class);
        // For example, 3 items with 1 error give the form, saying 2 succeeded and 1 failed.
        if (total == 1 && errInfoList.size() == 1) {
            view.showErrorNotification(errInfoList.get(0));
            return;
        }
        String summary = MessageFormat.format(ResManager.loadKDString("共{0}条数据，{1}成功{2}条，失败{3}条", "SinSurCalLaunchMsgHelper_0",
            "sit-hcsi-business"), total, operateName, total - errInfoList.size(), errInfoList.size());
        view.showForm(SITShowFormServiceHelper.getOperationResultParameter(title, summary, errInfoList));
    }
}
