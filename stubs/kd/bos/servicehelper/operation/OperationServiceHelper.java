// Stand-in of the host platform (kd.bos): runs an operation on records or on primary keys.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] records, OperateOption option) {
        return Operations.execute(operationKey, entity, records, option);
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        return Operations.execute(operationKey, entity, pks, option);
    }
}
