/*
 * Plain data holder for one push message, filled through chained setters that each return the same
 * instance, as PushMessageParser does. Only some fields have getters: body, title, messageId,
 * createTime, noticeExpireTime and thirdId can be read only through toString.
 */
package com.cyvonex.push.model;

/**
 * 推送消息
 */
public class PushMessage {
    private String id;
    /**
     * body and title come from the payload's body and title keys. noticeBody and noticeTitle come
     * from separate notice_ keys.
     */
    private String body;                    // 消息内容
    private String title;                   // 消息标题
    private String notice;                  // 消息提示
    private String userId;                  // 用户id
    /**
     * Taken from the payload's message_id key, unlike thirdId.
     */
    private String messageId;               // 消息id
    /**
     * Times are kept as raw strings, and no date parsing is done in this class.
     */
    private String createTime;              // 创建时间
    private String noticeBody;              // 通知内容
    private String noticeTitle;             // 通知标题
    /**
     * Not interpreted in this class.
     */
    private String noticeAction;            // 通知动作
    private String noticeExpireTime;        // 通知过期时间
    /**
     * Holds the JPush-assigned message id when filled by PushMessageParser.
     */
    private String thirdId;                 // 第三方id

    public PushMessage setId(String id) {
        this.id = id;
        return this;
    }

    public PushMessage setBody(String body) {
        this.body = body;
        return this;
    }

    public PushMessage setTitle(String title) {
        this.title = title;
        return this;
    }

    public PushMessage setNotice(String notice) {
        this.notice = notice;
        return this;
    }

    public PushMessage setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public PushMessage setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public PushMessage setCreateTime(String createTime) {
        this.createTime = createTime;
        return this;
    }

    public PushMessage setNoticeBody(String noticeBody) {
        this.noticeBody = noticeBody;
        return this;
    }

    public PushMessage setNoticeTitle(String noticeTitle) {
        this.noticeTitle = noticeTitle;
        return this;
    }

    public PushMessage setNoticeAction(String noticeAction) {
        this.noticeAction = noticeAction;
        return this;
    }

    public PushMessage setNoticeExpireTime(String noticeExpireTime) {
        this.noticeExpireTime = noticeExpireTime;
        return this;
    }

    /**
     * Getters return whatever was last set. When the parser filled the object, that is an empty
     * string, not null, for any missing key.
     */
    public String getId() {
        return id;
    }

    public String getNotice() {
        return notice;
    }

    public String getUserId() {
        return userId;
    }

    public String getNoticeBody() {
        return noticeBody;
    }

    public String getNoticeTitle() {
        return noticeTitle;
    }

    public String getNoticeAction() {
        return noticeAction;
    }

    public PushMessage setThirdId(String thirdId) {
        this.thirdId = thirdId;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field, including those without getters. A field never set shows as the text
        // null.
        return "PushMessage{" +
                "id='" + id + '\'' +
                ", body='" + body + '\'' +
                ", title='" + title + '\'' +
                ", notice='" + notice + '\'' +
                ", userId='" + userId + '\'' +
                ", messageId='" + messageId + '\'' +
                ", createTime='" + createTime + '\'' +
                ", noticeBody='" + noticeBody + '\'' +
                ", noticeTitle='" + noticeTitle + '\'' +
                ", noticeAction='" + noticeAction + '\'' +
                ", noticeExpireTime='" + noticeExpireTime + '\'' +
                ", thirdId='" + thirdId + '\'' +
                '}';
    }
}
