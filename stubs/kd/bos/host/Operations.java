// Stand-in of the host platform (kd.bos): the standard operations on stored records. Status moves
// A (saved) -> B (submitted) -> C (audited); unsubmit takes B back to A and unaudit C back to A.
// Then the operation plug-ins that the entity's metadata names for the operation get the records done.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public final class Operations {

    private Operations() {
    }

    public static OperationResult execute(String type, String entity, Object[] pksOrRecords, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> done = new ArrayList<>();
        for (Object item : pksOrRecords) {
            DynamicObject record = item instanceof DynamicObject ? (DynamicObject) item : Store.get().load(entity, item);
            if (record == null) {
                result.addError(ResManager.loadKDString("数据{0}不存在。", "Operations_0", "bos-host", item));
                continue;
            }
            String error = run(type, entity, record);
            if (error == null) {
                result.getSuccessPkIds().add(record.getPkValue());
                done.add(record);
            } else {
                result.addError(error);
            }
        }
        for (String className : Metadata.get(entity).opPlugins.getOrDefault(type, List.of())) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className)
                        .getDeclaredConstructor().newInstance();
                plugin.setOption(option);
                // Of the operation plug-in's events, only afterExecuteOperationTransaction is
                // called here, once per plug-in and with just the records that succeeded. The
                // platform's operation service also calls earlier events such as onAddValidators
                // and beforeExecuteOperationTransaction, and this stub never fires those.
                plugin.afterExecuteOperationTransaction(new AfterOperationArgs(done.toArray(new DynamicObject[0])));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create operation plug-in " + className, e);
            }
        }
        return result;
    }

    /** Runs one operation on one record; returns the error, or null when it was done. */
    private static String run(String type, String entity, DynamicObject record) {
        boolean hasStatus = record.containsProperty("status");
        String status = hasStatus ? record.getString("status") : null;
        switch (type) {
            case "save":
                if (hasStatus && Values.isBlank(status)) {
                    record.set("status", "A");
                }
                Store.get().save(record);
                return null;
            case "delete":
                Store.get().delete(entity, record.getPkValue());
                return null;
            case "submit":
                return move(record, hasStatus, status, "A", "B");
            case "unsubmit":
                return move(record, hasStatus, status, "B", "A");
            case "audit":
                return move(record, hasStatus, status, "B", "C");
            case "unaudit":
                return move(record, hasStatus, status, "C", "A");
            default:
                return null;
        }
    }

    private static String move(DynamicObject record, boolean hasStatus, String status, String from, String to) {
        if (hasStatus) {
            if (!Values.isBlank(status) && !from.equals(status)) {
                return ResManager.loadKDString("数据{0}的状态为{1}，不能执行该操作。", "Operations_1", "bos-host",
                        record.getPkValue(), status);
            }
            record.set("status", to);
        }
        Store.get().save(record);
        return null;
    }
}
