/*
 * Stand-in for the maker's multithreaded query: the objects among many ids are queried in batches of
 * 1000 ids on a small pool of threads, and the rows of all batches are given in the asked order.
 */
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SITMultithreadedQueryHelper {

    private static final SITMultithreadedQueryHelper INSTANCE = new SITMultithreadedQueryHelper();

    private static final int BATCH = 1000;

    private final ExecutorService pool = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    public static SITMultithreadedQueryHelper getInstance() {
        return INSTANCE;
    }

    /** The objects of the entity among the ids that pass the filter, with the selected properties. */
    public DynamicObject[] getData(String entity, String select, List<?> ids, QFilter filter, String orderBy) throws InterruptedException {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        List<Future<DynamicObject[]>> batches = new ArrayList<>();
        for (int from = 0; from < ids.size(); from += BATCH) {
            QFilter among = new QFilter("id", "in", new ArrayList<>(ids.subList(from, Math.min(ids.size(), from + BATCH))));
            batches.add(pool.submit(() -> helper.query(select, new QFilter[] {among, filter})));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Future<DynamicObject[]> batch : batches) {
            try {
                for (DynamicObject row : batch.get()) {
                    rows.add(row);
                }
            } catch (ExecutionException e) {
                throw new KDBizException(e.getCause().getMessage());
            }
        }
        DataStore.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }
}
