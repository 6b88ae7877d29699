/*
 * Stand-in for the platform's MessageCenterServiceHelper. The message centre is elsewhere: each
 * message sent is recorded (recorded(), for a run to print).
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> RECORDED = new ArrayList<>();

    public static void sendMessage(MessageInfo message) {
        RECORDED.add(message);
    }

    /** The messages sent so far, in order. */
    public static List<MessageInfo> recorded() {
        return RECORDED;
    }

    public static void clear() {
        RECORDED.clear();
    }
}
