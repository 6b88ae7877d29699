/*
 * Saves pmrp_questionhandle bills and checks what that does to the question they refer to: a new
 * pmrp_myquestionprocess row, bd_attachment records bound to that row, and changed fields on
 * pmrp_myquestion. Data is reloaded from examples/question.json before each test, and handle runs
 * the save for a single key.
 */
package kd.pmc.pmrp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

class QuestionHandleSaveOpTest {

    @BeforeEach
    void load() {
        TestStore.load("examples/question.json");
    }

    private static OperationResult handle(long pk) {
        return OperationServiceHelper.executeOperate("save", "pmrp_questionhandle", new Object[]{pk},
                OperateOption.create());
    }

    @Test
    void handlingWritesAProcessRowBindsAttachmentsToItAndUpdatesTheQuestion() {
        OperationResult result = handle(101L);

        assertTrue(result.isSuccess(), result.toString());
        // Filtering on question 2 plus status group B keeps any other process rows of question 2
        // out of the count of one.
        DynamicObjectCollection rows = QueryServiceHelper.query("pmrp_myquestionprocess",
                "id,handlersys,desc,creator,createtime", new QFilter("myquestion", "=", 2L)
                        .and("statustaggroup", "=", "B").toArray());
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(9L, row.getLong("handlersys"));
        assertEquals("New drawing D-12 rev. C sent.", row.getString("desc"));
        assertEquals(1L, row.getLong("creator"));
        assertNotNull(row.getDate("createtime"));

        // A null filter reads every attachment; sorting by name makes D-12-C.pdf the first of the
        // two.
        DynamicObjectCollection files = QueryServiceHelper.query("bd_attachment", "name,entitynum,interid,appid",
                null, "name");
        assertEquals(2, files.size());
        for (DynamicObject file : files) {
            assertEquals("pmrp_myquestionprocess", file.getString("entitynum"));
            // Each attachment's interid must equal the id of the process row just written, with
            // entitynum naming that form and appid pmrp.
            assertEquals(row.getLong("id"), file.getLong("interid"));
            assertEquals("pmrp", file.getString("appid"));
        }
        assertEquals("D-12-C.pdf", files.get(0).getString("name"));

        // Store.get reads the saved question itself: statuses B and C, handler 9 from the handling
        // bill, and billno still Q-002.
        DynamicObject question = Store.get("pmrp_myquestion", 2L);
        assertEquals("B", question.getString("issuestatus"));
        assertEquals("C", question.getString("billstatus"));
        assertEquals(9L, question.getLong("handlersys.id"));
        assertEquals("Q-002", question.getString("billno"));
    }

    @Test
    void handlerZeroKeepsTheOldHandler() {
        // By the test's name bill 102 carries handler 0; question 3 keeps handler 7 while both
        // statuses still become C.
        assertTrue(handle(102L).isSuccess());

        DynamicObject question = Store.get("pmrp_myquestion", 3L);
        assertEquals(7L, question.getLong("handlersys.id"));
        assertEquals("C", question.getString("issuestatus"));
        assertEquals("C", question.getString("billstatus"));
        // This save leaves no attachment rows at all.
        assertTrue(Store.rows("bd_attachment").isEmpty());
    }
}
