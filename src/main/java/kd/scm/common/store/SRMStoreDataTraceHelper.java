/*
 * Saves a batch of records and then builds one srm_storedatatrace row for each, naming the
 * record's entity, its primary key, the current user and the current time, and saves all traces
 * together.
 */
package kd.scm.common.store;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves mall data and keeps a trace of each change in srm_storedatatrace.
 */
public class SRMStoreDataTraceHelper {

    public static void saveStoreData(DynamicObject[] records) {
        // The records are saved before any trace is built, so traces are only created after this
        // save call returns.
        SaveServiceHelper.save(records);
        List<DynamicObject> traces = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("srm_storedatatrace");
            trace.set("entityname", record.getDataEntityType().getName());
            trace.set("dataid", record.getPkValue());
            trace.set("operator", RequestContext.get().getCurrUserId());
            trace.set("tracetime", TimeServiceHelper.now());
            traces.add(trace);
        }
        // All traces go out in one save call after the loop; an empty records array ends in a save
        // of an empty array.
        SaveServiceHelper.save(traces.toArray(new DynamicObject[0]));
    }
}
