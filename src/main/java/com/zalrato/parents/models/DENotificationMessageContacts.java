/*
 * Keeps a list of DENotificationContact built from a JSON array and written back in list order.
 * addContact holds at most one entry per pair of id and isResponsible. Lookups are linear scans.
 * The Context is handed to every contact built here so each one can read its picture.
 */
package com.zalrato.parents.models;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/** The people of a conversation (the user among them, marked isMe), or the list of channels. */
public class DENotificationMessageContacts {

    private final Context context;
    private final ArrayList<DENotificationContact> contactList = new ArrayList<>();

    public DENotificationMessageContacts(Context context) {
        this.context = context;
    }

    public void load(JSONArray json) {
        for (int i = 0; i < json.length(); i++) {
            DENotificationContact contact = new DENotificationContact(context);
            // Going through addContact means an id repeated later in the array replaces the
            // earlier entry.
            contact.loadForList(json.optJSONObject(i));
            addContact(contact);
        }
    }

    public JSONArray save() throws JSONException {
        JSONArray json = new JSONArray();
        for (DENotificationContact contact : contactList)
            json.put(contact.save());
        return json;
    }

    /** Adds a contact, replacing the one known by the same id. */
    public void addContact(DENotificationContact contact) {
        DENotificationContact known = findContact(contact.getIdContact(), contact.isResponsible());
        // The replaced contact's position is not kept: the new contact goes to the end of the
        // list.
        if (known != null)
            contactList.remove(known);
        contactList.add(contact);
    }

    public ArrayList<DENotificationContact> getContactList() {
        return contactList;
    }

    /**
     * Returns the first contact marked isMe, or null when none is.
     */
    public DENotificationContact getMyContact() {
        for (DENotificationContact contact : contactList)
            if (contact.isMe())
                return contact;
        return null;
    }

    /** The writer of a message; an unknown writer gives a contact without name. */
    public DENotificationContact getDestinationContact(long fromID, boolean isFromResponsible) {
        DENotificationContact contact = findContact(fromID, isFromResponsible);
        // The fallback is a new, empty contact built on each call and never added to the list.
        return contact != null ? contact : new DENotificationContact(context);
    }

    private DENotificationContact findContact(long id, boolean isResponsible) {
        for (DENotificationContact contact : contactList)
            if (contact.getIdContact() == id && contact.isResponsible() == isResponsible)
                return contact;
        return null;
    }
}
