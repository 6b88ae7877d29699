/*
 * Stand-in for the platform's OrgUnitServiceHelper: org functions and relations read from the store.
 * Reads entity bos_org (id, number, name, parent: the parent org, empty for the root;
 * orgfunctions: the org's function codes joined with ",", e.g. "01,02,05"; "01" marks a company)
 * and entity bos_org_biz_relation (fromorg, toorg, fromfunction, tofunction: a relation from an org
 * in one function to an org in another, e.g. "05" -> "02").
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class OrgUnitServiceHelper {

    private static final String ORG = "bos_org";
    private static final String RELATION = "bos_org_biz_relation";
    private static final String COMPANY_FUNCTION = "01";

    /** True when the org's orgfunctions list the function code. */
    public static boolean checkOrgFunction(Long orgId, String function) {
        DynamicObject org = orgId == null ? null : Store.get(ORG, orgId);
        return org != null && functions(org).contains(function);
    }

    /**
     * The orgs that bos_org_biz_relation links from orgId in fromFunction to toFunction, in store
     * order; with includeSelf, the org itself comes first when it has toFunction.
     */
    public static List<Long> getAllToOrg(String fromFunction, String toFunction, Long orgId, boolean includeSelf) {
        List<Long> orgs = new ArrayList<>();
        if (orgId == null) {
            return orgs;
        }
        if (includeSelf && checkOrgFunction(orgId, toFunction)) {
            orgs.add(orgId);
        }
        for (DynamicObject rel : Store.rows(RELATION)) {
            long toOrg = rel.getLong("toorg.id");
            if (rel.getLong("fromorg.id") == orgId && fromFunction.equals(rel.getString("fromfunction"))
                    && toFunction.equals(rel.getString("tofunction")) && toOrg != 0L && !orgs.contains(toOrg)) {
                orgs.add(toOrg);
            }
        }
        return orgs;
    }

    /**
     * The company of an org: the org itself or the nearest org up its parent chain whose
     * orgfunctions hold "01"; a map with id (Long), number and name, or null when there is none.
     * The two flags are accepted as the callers pass them and change nothing here.
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean checkEnable) {
        Set<Long> seen = new HashSet<>();
        DynamicObject org = orgId == null ? null : Store.get(ORG, orgId);
        while (org != null && seen.add(org.getLong("id"))) {
            if (functions(org).contains(COMPANY_FUNCTION)) {
                Map<String, Object> company = new LinkedHashMap<>();
                company.put("id", org.getLong("id"));
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                return company;
            }
            long parent = org.getLong("parent.id");
            org = parent == 0L ? null : Store.get(ORG, parent);
        }
        return null;
    }

    /** The id of the first bos_org row without a parent; 0 when the store has none. */
    public static long getRootOrgId() {
        for (DynamicObject org : Store.rows(ORG)) {
            if (org.getLong("parent.id") == 0L) {
                return org.getLong("id");
            }
        }
        return 0L;
    }

    private static List<String> functions(DynamicObject org) {
        String s = org.getString("orgfunctions");
        List<String> list = new ArrayList<>();
        if (s != null) {
            for (String f : Arrays.asList(s.split(","))) {
                if (!f.trim().isEmpty()) {
                    list.add(f.trim());
                }
            }
        }
        return list;
    }
}
