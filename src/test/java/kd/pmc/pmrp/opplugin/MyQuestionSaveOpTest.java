/*
 * Runs the save operation of pmrp_myquestion on data reloaded from examples/question.json before
 * each test, then reads pmrp_myquestionprocess back through QueryServiceHelper to see which
 * process rows the save wrote. The three cases are a first save, a pair with a changed and an
 * unchanged handler, and a batch where one bill fails validation while the other still goes
 * through.
 */
package kd.pmc.pmrp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

class MyQuestionSaveOpTest {

    @BeforeEach
    void load() {
        // TestStore.load clears Store before loading, so rows written by one test never add to
        // another test's row counts.
        TestStore.load("examples/question.json");
    }

    @Test
    void firstSaveWritesEntryHandlerAndStatusRowsOneSecondApart() {
        OperationResult result = OperationServiceHelper.executeOperate("save", "pmrp_myquestion",
                new Object[]{1L}, OperateOption.create());

        assertTrue(result.isSuccess(), result.toString());
        // Sorting by createtime is what gives the indexes meaning: row 1 must carry handler 7 and
        // row 2 status group A.
        DynamicObjectCollection rows = QueryServiceHelper.query("pmrp_myquestionprocess",
                "active,handlersys,statustaggroup,createtime", new QFilter("myquestion", "=", 1L).toArray(), "createtime");
        assertEquals(3, rows.size());
        assertEquals(7L, rows.get(1).getLong("handlersys"));
        assertEquals("A", rows.get(2).getString("statustaggroup"));
        // Consecutive rows must be exactly 1000 ms apart, so three rows written from a base time t
        // sit at t, t+1s and t+2s; equal timestamps would give 0 here.
        assertEquals(1000L, rows.get(1).getDate("createtime").getTime() - rows.get(0).getDate("createtime").getTime());
        assertEquals(1000L, rows.get(2).getDate("createtime").getTime() - rows.get(1).getDate("createtime").getTime());
    }

    @Test
    void changedHandlerWritesOneHandlerRowAndUnchangedHandlerNone() {
        // an older handler row of question 3, stored after its current one
        Store.loadJson("{\"pmrp_myquestionprocess\": [{\"id\": 507, \"myquestion\": 3, \"handlersys\": 8,"
                + " \"createtime\": \"2024-05-06 09:59:00\"}]}");
        // Questions 2 and 3 are saved in one call, after row 507 with handler 8 was loaded for
        // question 3.
        OperationResult result = OperationServiceHelper.executeOperate("save", "pmrp_myquestion",
                new Object[]{2L, 3L}, OperateOption.create());

        assertTrue(result.isSuccess(), result.toString());
        DynamicObjectCollection changed = QueryServiceHelper.query("pmrp_myquestionprocess",
                "id,handlersys,statustaggroup", new QFilter("myquestion", "=", 2L).toArray(), "createtime");
        // Four rows for question 2 sorted by createtime puts the new handler row last, carrying
        // handler 8 and no status group.
        assertEquals(4, changed.size());
        assertEquals(8L, changed.get(3).getLong("handlersys"));
        assertNull(changed.get(3).getString("statustaggroup"));
        // The expected four for question 3 counts row 507, which this test loaded itself.
        assertEquals(4, QueryServiceHelper.query("pmrp_myquestionprocess", "id",
                new QFilter("myquestion", "=", 3L).toArray()).size());
    }

    @Test
    void blankBodyGetsTheValidatorErrorAndNoRows() {
        // Bills 1 and 4 go in one call; the overall result fails, yet bill 1 still gets its three
        // rows while bill 4 gets none, so the error stops only bill 4.
        OperationResult result = OperationServiceHelper.executeOperate("save", "pmrp_myquestion",
                new Object[]{1L, 4L}, OperateOption.create());

        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        // The one error is tied to pk 4; reading it as Number lets any integral key type compare
        // as 4.
        assertEquals(4L, ((Number) result.getAllErrorOrValidateInfo().get(0).getPkValue()).longValue());
        assertEquals(0, QueryServiceHelper.query("pmrp_myquestionprocess", "id",
                new QFilter("myquestion", "=", 4L).toArray()).size());
        assertEquals(3, QueryServiceHelper.query("pmrp_myquestionprocess", "id",
                new QFilter("myquestion", "=", 1L).toArray()).size());
    }
}
