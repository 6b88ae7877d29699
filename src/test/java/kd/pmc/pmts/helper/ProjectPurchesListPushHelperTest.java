package kd.pmc.pmts.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.TestStore;

class ProjectPurchesListPushHelperTest {

    @Test
    void defaultsAndCurrencyComeFromStoredParametersAndBaseData() {
        TestStore.load("examples/conversion.json");

        // 901: default 111; 902: no default; 903: default disabled; 904: default 113
        Map<Long, DynamicObject> bizTypes = ProjectPurchesListPushHelper.getDefaultBizType(
                new HashSet<>(Arrays.asList(901L, 902L, 903L, 904L)));
        assertEquals(new HashSet<>(Arrays.asList(901L, 904L)), bizTypes.keySet());
        assertEquals(111L, bizTypes.get(901L).getLong("id"));
        assertEquals(113L, bizTypes.get(904L).getLong("id"));

        // 111's default line type 212 (not its first row); 113's default 213 is disabled
        assertEquals(Collections.singletonMap(111L, 212L), ProjectPurchesListPushHelper.getDefaultLineType(bizTypes));

        // org 20 -> its company 10 -> base currency 1; org 40 has no company
        assertEquals(1L, ProjectPurchesListPushHelper.getCurrency(20L));
        assertEquals(0L, ProjectPurchesListPushHelper.getCurrency(40L));
    }
}
