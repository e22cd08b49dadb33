/*
 * Reads the code and message of a gateway error object, each "" when missing. A fixed set of codes
 * maps to string resources. The message shown is that resource, or else the server's message, or
 * else a generic unknown-error text when the server's is empty.
 */
package com.zalrato.common.error;

import android.content.Context;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.parents.R;

import org.json.JSONObject;

/** A gateway error: its code and message; codes the app knows get the app's own text. */
public class DEServiceError {

    private final String code;
    private final String message;

    public DEServiceError(JSONObject error) {
        // An absent code becomes "", which the switch never matches, so it maps to nothing.
        this.code = error.optString("code", "");
        this.message = error.optString("message", "");
    }

    public String getCode() {
        return code;
    }

    public boolean isErrorMapped() {
        return getMappedMessageId() != 0;
    }

    public String getMappedErrorMessage(Context context) {
        int id = getMappedMessageId();
        if (id != 0)
            return context.getString(id);
        // An unmapped error with message "" shows msg_err_unknown.
        return message.isEmpty() ? context.getString(R.string.msg_err_unknown) : message;
    }

    private int getMappedMessageId() {
        // Several codes share one text: "ER401", "ER71", "ER72" and "ER91" all give
        // msg_err_session, and the no-internet code of DEServiceCaller gives msg_err_network.
        switch (code) {
            case DEServiceCaller.ERROR_NO_INTERNET:
                return R.string.msg_err_network;
            case "ER41":
                return R.string.msg_err_login_invalid;
            case "ER401":
            case "ER71":
            case "ER72":
            case "ER91":
                return R.string.msg_err_session;
            default:
                return 0;
        }
    }
}
