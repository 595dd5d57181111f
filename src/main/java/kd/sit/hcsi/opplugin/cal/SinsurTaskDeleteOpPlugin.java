/*
 * The server side of deleting calculation tasks: the tasks' details and generated records go with them.
 */
package kd.sit.hcsi.opplugin.cal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Deletes, in the operation's transaction step, the hcsi_calperson details and
 * hcsi_sinsurgendetail records whose sinsurtask points at any task being deleted.
 */
public class SinsurTaskDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Collects the primary key of every task in the operation so that one in-filter per entity
        // covers them all.
        List<Object> taskIds = new ArrayList<>();
        for (DynamicObject task : e.getDataEntities()) {
            taskIds.add(task.getPkValue());
        }
        // Both deletions use the same key list; an operation with no tasks gives an empty
        // in-filter.
        new HRBaseServiceHelper("hcsi_calperson").deleteByFilter(new QFilter("sinsurtask", "in", taskIds).toArray());
        new HRBaseServiceHelper("hcsi_sinsurgendetail").deleteByFilter(new QFilter("sinsurtask", "in", taskIds).toArray());
    }
}
