/*
 * Stand-in for the platform's ConvertOperationResult: the unsaved target bills of a push and
 * the source bills that failed, with their messages.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertOperationResult {

    private final List<DynamicObject> targetDataObjects = new ArrayList<>();
    private final Map<Long, String> failedSourceBills = new LinkedHashMap<>();

    public boolean isSuccess() {
        return failedSourceBills.isEmpty();
    }

    public String getMessage() {
        return String.join("; ", failedSourceBills.values());
    }

    public List<DynamicObject> getTargetDataObjects() {
        return targetDataObjects;
    }

    public Map<Long, String> getFailedSourceBills() {
        return failedSourceBills;
    }
}
