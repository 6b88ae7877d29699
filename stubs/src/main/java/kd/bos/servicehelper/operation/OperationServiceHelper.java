/*
 * Stand-in for the platform's OperationServiceHelper: runs an operation through the engine.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.OperationEngine;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        return OperationEngine.execute(operation, entity, pks, option);
    }
}
