/*
 * Reads a JSON array of messages into a LongSparseArray keyed by message id and writes them back.
 */
package com.zalrato.parents.models;

import androidx.collection.LongSparseArray;

import org.json.JSONArray;
import org.json.JSONException;

/** The messages of a conversation, ordered by id. */
public class DENotificationMessages {

    private final LongSparseArray<DENotificationMessage> messageList = new LongSparseArray<>();

    public void load(JSONArray json) {
        for (int i = 0; i < json.length(); i++) {
            DENotificationMessage message = new DENotificationMessage(0);
            message.load(json.optJSONObject(i));
            // The sparse array keeps its keys sorted and replaces the value on a repeated key.
            // save therefore writes ascending ids, and a duplicate id keeps the last message.
            messageList.put(message.getIdMessage(), message);
        }
    }

    public JSONArray save() throws JSONException {
        JSONArray json = new JSONArray();
        for (int i = 0; i < messageList.size(); i++)
            json.put(messageList.valueAt(i).save());
        return json;
    }

    public LongSparseArray<DENotificationMessage> getMessageList() {
        return messageList;
    }
}
