/*
 * Runs the agree, refuse and submit operations of the task handover entity over
 * examples/taskhandover.json, which is reloaded before each test. The tests check the stored
 * successstatus and the messages that MessageCenterServiceHelper.recorded() captures. run()
 * asserts success itself and uses the result text as the failure message, so the tests only look
 * at side effects.
 */
package kd.pmc.pmts.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.pmc.TestStore;

class MyTaskTransferOpTest {

    @BeforeEach
    void load() {
        TestStore.load("examples/taskhandover.json");
    }

    /**
     * The varargs keys become the key array, so several handovers run in one operation.
     */
    private static OperationResult run(String operation, Object... pks) {
        OperationResult result = OperationServiceHelper.executeOperate(operation, "pmts_task_handover", pks,
                OperateOption.create());
        assertTrue(result.isSuccess(), result.toString());
        return result;
    }

    @Test
    void agreeAndRefuseSaveTheSuccessStatusWithoutMessages() {
        run("agree", 401L);
        run("refuse", 402L);

        // Agree stores B and refuse stores C, and neither of them records a message.
        assertEquals("B", Store.get("pmts_task_handover", 401L).getString("successstatus"));
        assertEquals("C", Store.get("pmts_task_handover", 402L).getString("successstatus"));
        assertTrue(MessageCenterServiceHelper.recorded().isEmpty());
    }

    @Test
    void submitSendsEachReceiverOneMessageNamingCreatorAndTaskWithTheRecordLink() {
        // Both handovers are submitted in one call; the messages come back in key order, so 401
        // goes to user 12 and 402 to user 13.
        run("submit", 401L, 402L);

        List<MessageInfo> messages = MessageCenterServiceHelper.recorded();
        assertEquals(2, messages.size());
        MessageInfo first = messages.get(0);
        assertEquals(Collections.singletonList(12L), first.getUserIds());
        // The content starts with the creator's name and contains the task number T-201.
        assertTrue(first.getMessageContent().toString().startsWith("Wang Fang"), first.toString());
        assertTrue(first.getMessageContent().toString().contains("T-201"), first.toString());
        // The link ends in the form id and pkId=401, which points the receiver at the handover
        // record.
        assertTrue(first.getContentUrl().endsWith("/index.html?formId=pmts_task_handover&pkId=401"), first.getContentUrl());
        assertEquals(Collections.singletonList(13L), messages.get(1).getUserIds());
        assertTrue(messages.get(1).getMessageContent().toString().contains("T-203"));
        // Submit leaves successstatus at A.
        assertEquals("A", Store.get("pmts_task_handover", 401L).getString("successstatus"));
    }
}
