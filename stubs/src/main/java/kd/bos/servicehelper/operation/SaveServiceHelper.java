/*
 * Stand-in for the platform's SaveServiceHelper: save and update store directly with no
 * plug-ins; saveOperate runs the save operation through the engine.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.OperationEngine;
import kd.bos.stub.Store;

public class SaveServiceHelper {

    /** Stores the entities; new ids are written into them, and they are returned. */
    public static DynamicObject[] save(DynamicObject[] entities) {
        for (DynamicObject e : entities) {
            Store.save(e);
        }
        return entities;
    }

    public static void update(DynamicObject[] entities) {
        save(entities);
    }

    public static OperationResult saveOperate(String operation, String entity, DynamicObject[] entities,
                                              OperateOption option) {
        return OperationEngine.execute(operation, entity, entities, option);
    }
}
