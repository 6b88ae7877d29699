/*
 * Stand-in for the platform's message-centre MessageInfo: title, text, link and receivers of a
 * message.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Only title, content, link and receivers are held here, while the platform's MessageInfo also
 * carries further message fields such as type and sender.
 */
public class MessageInfo {

    private LocaleString messageTitle;
    private LocaleString messageContent;
    private String contentUrl;
    private List<Long> userIds;

    public LocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public LocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(LocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    @Override
    public String toString() {
        return "MessageInfo{title=" + messageTitle + ", content=" + messageContent + ", url=" + contentUrl
                + ", userIds=" + userIds + "}";
    }
}
