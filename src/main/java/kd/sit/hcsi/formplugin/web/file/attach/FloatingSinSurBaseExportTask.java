/*
 * Background task that does no exporting itself. Once per second it polls an app cache, named by
 * the appCacheKey parameter, for total and complete counters written elsewhere. It reports them to
 * the task's progress bar as a percentage and an "n of m documents" message. It stops when the
 * cache holds no total, when progress reaches 100, when it is interrupted, or after three hours.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

/**
 * @Description 社保基数导出浮动页面任务
 */
public class FloatingSinSurBaseExportTask extends CommonBizTask {

    private static final Log logger = LogFactory.getLog(FloatingSinSurBaseExportTask.class);

    /**
     * 3小时超时 单位毫秒
     */
    private static final long overTime = 3 * 60 * 60 * 1000L;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 反馈前端进度条
        HRBackgroundTaskHelper.getInstance().feedbackProgress(
                this.taskId,
                0,
                ResManager.loadKDString("任务执行环节，开始执行任务。", "FloatingSinSurBaseExportTask_0", "sit-hcsi-formplugin", new Object[0]),
                null);
        // 导出初始化
        String appCacheKey = (String) params.get("appCacheKey");
        ISITAppCache appCache = SITAppCache.get(appCacheKey);
        long startTime = System.currentTimeMillis();
        while (true) {
            Integer total = appCache.get("total", Integer.class);
            Integer complete = appCache.get("complete", Integer.class);
            // A missing total ends the task at once, with no final progress message.
            if (total == null) {
                return;
            }
            if (complete == null) {
                // A missing complete counter counts as zero processed, so the first report shows
                // 0.
                complete = 0;
            }
            // The ratio is rounded down to two places before scaling. For example, 7 of 30 gives
            // 0.23, which reports 23. Likewise 29 of 30 reports 96, so 100 is reached only when
            // complete is at least total.
            int progress = new BigDecimal(String.valueOf(complete))
                    .divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN)
                    .multiply(new BigDecimal("100")).intValue();
            if (progress >= 100) {
                progress = 100;
                String desc = ResManager.loadKDString("社保基数导出（按导入模板）已完成。", "FloatingSinSurBaseExportTask_1", "sit-hcsi-formplugin", new Object[0]);
                HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, desc, null);
                break;
            }
            String desc = MessageFormat.format(ResManager.loadKDString("已处理{0}/{1}张单据", "FloatingSinSurBaseExportTask_2", "sit-hcsi-formplugin", new Object[0]), complete, total);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, desc, null);
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                logger.error("休眠失败：{}", e.getMessage());
                // An interrupt (cancel or shutdown) ends the polling and stays set for the caller.
                Thread.currentThread().interrupt();
                break;
            }
            long nowTime = System.currentTimeMillis();
            long costTime = nowTime - startTime;
            // 任务最多执行到3个小时候自动跳出循环
            if (costTime >= overTime) {
                break;
            }
        }
    }
}
