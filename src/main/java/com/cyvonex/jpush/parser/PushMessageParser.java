/*
 * Turns a JPush message bundle into a PushMessage. The bundle's extra field is read as a JSON
 * object whose keys fill the model, and the bundle's own message id is kept as the third-party id.
 * Returns null whenever no usable JSON is present.
 */
package com.cyvonex.jpush.parser;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.cyvonex.push.model.PushMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息解析
 */

public class PushMessageParser {

    /**
     * 解析 PushMessage model
     */
    public static PushMessage parseMessage(Bundle messageBundle) {
        String messageId = messageBundle.getString(JPushInterface.EXTRA_MSG_ID);
        String messageContent = messageBundle.getString(JPushInterface.EXTRA_EXTRA);

        // TextUtils.isEmpty already covers null, so both null and "" end parsing with null.
        if (messageContent == null || TextUtils.isEmpty(messageContent)) {
            return null;
        }

        JSONObject jsonObject = null;
        try {
            // Malformed JSON leaves jsonObject null, so the method returns null instead of
            // throwing.
            jsonObject = new JSONObject(messageContent);
        } catch (JSONException e) {
        }
        if (jsonObject != null) {
            return buildMessage(messageId, jsonObject);
        } else {
            return null;
        }
    }

    /**
     * optString gives an empty string for any missing key and turns non-string values into text,
     * so no field is null. For example, {"id":5} gives id "5" and body "".
     */
    private static PushMessage buildMessage(String messageId, JSONObject jsonObject) {
        String id = jsonObject.optString("id");
        String body = jsonObject.optString("body");
        String title = jsonObject.optString("title");
        String notice = jsonObject.optString("notice");
        String userId = jsonObject.optString("user_id");
        // The payload's message_id and the bundle's EXTRA_MSG_ID are separate values, stored in
        // messageId and thirdId respectively.
        String messageIdCustom = jsonObject.optString("message_id");
        String createTime = jsonObject.optString("create_time");
        String noticeBody = jsonObject.optString("notice_body");
        String noticeTitle = jsonObject.optString("notice_title");
        String noticeAction = jsonObject.optString("notice_action");
        String noticeExpireTime = jsonObject.optString("notice_expire_time");

        return new PushMessage()
                .setId(id)
                .setBody(body)
                .setTitle(title)
                .setNotice(notice)
                .setUserId(userId)
                .setMessageId(messageIdCustom)
                .setCreateTime(createTime)
                .setNoticeBody(noticeBody)
                .setNoticeTitle(noticeTitle)
                .setNoticeAction(noticeAction)
                .setNoticeExpireTime(noticeExpireTime)
                .setThirdId(messageId);
    }
}
