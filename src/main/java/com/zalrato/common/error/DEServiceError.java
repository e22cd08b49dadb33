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
        return message.isEmpty() ? context.getString(R.string.msg_err_unknown) : message;
    }

    private int getMappedMessageId() {
        if (DEServiceCaller.ERROR_NO_INTERNET.equals(code))
            return R.string.msg_err_network;
        return 0;
    }
}
