/*
 * Stand-in for the distributed-transaction client KDTXUtils. The transaction server is elsewhere:
 * executeEC only records the branch with all its arguments (recorded(), for a run to print).
 * A branch fails only where a failure was recorded with failBranch; checkFailBranch then returns
 * its message.
 */
package kd.bd.mpdm.common.dtx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.CommonParam;

public class KDTXUtils {

    private static final List<Map<String, Object>> RECORDED = new ArrayList<>();

    /** business key -> branch code -> failure message. */
    private static final Map<String, Map<String, String>> FAILURES = new HashMap<>();

    /** branch code -> failure message for the next branch of that code registered (any key). */
    private static final Map<String, String> NEXT_FAILURES = new HashMap<>();

    public static void executeEC(String scene, String branchCode, String cloud, String app, String domain,
            String serviceClass, String entity, List<String> billNos, CommonParam param, String businessKey,
            boolean flag) {
        Map<String, Object> branch = new LinkedHashMap<>();
        branch.put("scene", scene);
        branch.put("branchCode", branchCode);
        branch.put("cloud", cloud);
        branch.put("app", app);
        branch.put("domain", domain);
        branch.put("serviceClass", serviceClass);
        branch.put("entity", entity);
        branch.put("billNos", billNos == null ? null : new ArrayList<>(billNos));
        branch.put("param", param == null ? null : new LinkedHashMap<>(param.getParams()));
        branch.put("businessKey", businessKey);
        branch.put("flag", flag);
        RECORDED.add(branch);
        String next = NEXT_FAILURES.remove(branchCode);
        if (next != null) {
            failBranch(businessKey, branchCode, next);
        }
    }

    /** The message of a recorded failure of one of the branch codes under the business key, else null. */
    public static String checkFailBranch(String businessKey, List<String> branchCodes) {
        Map<String, String> failed = FAILURES.get(businessKey);
        if (failed == null) {
            return null;
        }
        for (String code : branchCodes) {
            if (failed.containsKey(code)) {
                return failed.get(code);
            }
        }
        return null;
    }

    /**
     * Records that a branch failed with a message. A null business key means the next branch of
     * that code to be registered, whatever key the operation generates for it.
     */
    public static void failBranch(String businessKey, String branchCode, String message) {
        if (businessKey == null) {
            NEXT_FAILURES.put(branchCode, message);
        } else {
            FAILURES.computeIfAbsent(businessKey, k -> new HashMap<>()).put(branchCode, message);
        }
    }

    /** The branches registered so far, in order: each its arguments by name. */
    public static List<Map<String, Object>> recorded() {
        return RECORDED;
    }

    public static void clear() {
        RECORDED.clear();
        FAILURES.clear();
        NEXT_FAILURES.clear();
    }
}
