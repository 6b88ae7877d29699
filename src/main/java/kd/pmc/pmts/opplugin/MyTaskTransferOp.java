/*
 * Acts on task handover records. Before the transaction, the operation's "key" of "agree" or
 * "refuse" sets successstatus to "B" or "C" on every record. After a transaction whose operation
 * "type" is "submit", it sends each receiver a message-center notice with a title, a text naming
 * the creator and the task number, and a link that opens that handover record.
 */
package kd.pmc.pmts.opplugin;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MyTaskTransferOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        DynamicObject[] dynamicObjects = e.getDataEntities();
        // The operation key is read from operateMeta "key" here, while the hook below reads
        // "type". Keys other than agree and refuse leave successstatus unchanged.
        String operateType = (String)operateMeta.get("key");
        for (DynamicObject dynamicObject : dynamicObjects) {
            // agree同意
            if ("agree".equals(operateType))
            {
                //更改移交状态
                dynamicObject.set("successstatus", "B");
            }
            // refuse不同意
            else if ("refuse".equals(operateType))
            {
                //更改移交状态
                dynamicObject.set("successstatus", "C");
            }

        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operateType = (String)operateMeta.get("type");
        // Notices go out only for submit-type operations, after the transaction.
        if (!"submit".equals(operateType))
        {
            return;
        }
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 接收方
            DynamicObject reciver = dynamicObject.getDynamicObject("reciversys");
            //任务
            DynamicObject task = dynamicObject.getDynamicObject("task");
            //创建人，提交时才有
            DynamicObject creator = dynamicObject.getDynamicObject("creator");

            MessageInfo messageInfo = new MessageInfo();
            // 标题
            messageInfo.setMessageTitle(new LocaleString(ResManager.loadKDString("任务移交提醒", "WorkHourTemplateHelper_2", "mmc-pmpd-formplugin")));
            // The link is built from the domain context URL plus a form page for
            // pmts_task_handover, with the record's pk as pkId.
            String domainContextUrl = UrlService.getDomainContextUrl();
            // 组建跳转的路径
            String reportUrl = domainContextUrl + String.format("/index.html?formId=%1$s&pkId=%2$s", "pmts_task_handover", dynamicObject.getPkValue());
            // 消息内容：文字内容，在正文中展示
            messageInfo.setMessageContent(new LocaleString(String.format(ResManager.loadKDString("%1$s移交任务：%2$s。", "MyTaskTransferOp_0","mmc-pmts-opplugin"),creator.getString("name") ,task.getString("number"))));
            // 消息超链接：跳转地址，在卡片底部按钮展示
            messageInfo.setContentUrl(reportUrl);
            // Each notice goes to a single user, the receiver's id. One message is sent per
            // record.
            messageInfo.setUserIds(Lists.newArrayList(reciver.getLong("id")));
            // 发送消息
            MessageCenterServiceHelper.sendMessage(messageInfo);

        }
    }
}
