package kd.pmc.pmrp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.pmc.TestStore;

class MyQuestionSaveOpTest {

    @BeforeEach
    void load() {
        TestStore.load("examples/question.json");
    }

    @Test
    void firstSaveWritesEntryHandlerAndStatusRowsOneSecondApart() {
        OperationResult result = OperationServiceHelper.executeOperate("save", "pmrp_myquestion",
                new Object[]{1L}, OperateOption.create());

        assertTrue(result.isSuccess(), result.toString());
        DynamicObjectCollection rows = QueryServiceHelper.query("pmrp_myquestionprocess",
                "active,handlersys,statustaggroup,createtime", new QFilter("myquestion", "=", 1L).toArray(), "createtime");
        assertEquals(3, rows.size());
        assertEquals(7L, rows.get(1).getLong("handlersys"));
        assertEquals("A", rows.get(2).getString("statustaggroup"));
        assertEquals(1000L, rows.get(1).getDate("createtime").getTime() - rows.get(0).getDate("createtime").getTime());
        assertEquals(1000L, rows.get(2).getDate("createtime").getTime() - rows.get(1).getDate("createtime").getTime());
    }
}
