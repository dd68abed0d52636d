/*
 * Lets a web page pick one device contact and returns its details as JSON. pickContact checks the
 * contacts permission and, if needed, requests it. Both paths lead to startPicker, which opens the
 * system picker, and the result arrives in pickContactResult. That callback passes the chosen URI
 * to readContact. readContact finds the contact id and display name, then runs four more queries
 * keyed by that id: structured name, phones, emails, and all data rows. The data rows are filtered
 * by detectApp and given links by buildDeepLink to report messenger accounts.
 */
package ru.telsaria.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The alias "contacts" is the key that getPermissionState and requestPermissionForAlias use below,
 * and it maps only to READ_CONTACTS.
 */
@CapacitorPlugin(
    name = "TelsariaContacts",
    permissions = {
        @Permission(
            alias = "contacts",
            strings = { Manifest.permission.READ_CONTACTS }
        )
    }
)
public class TelsariaContactsPlugin extends Plugin {

    @PluginMethod
    public void pickContact(PluginCall call) {
        // When the permission is missing, the call stays pending and Capacitor invokes
        // permissionCallback by that method name once the user answers, so the string and the
        // method name must stay in step.
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            requestPermissionForAlias("contacts", call, "permissionCallback");
            return;
        }
        startPicker(call);
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            startPicker(call);
        } else {
            // A denied permission still resolves successfully with no contact key, so callers get
            // the same shape as for a cancelled pick.
            call.resolve(new JSObject());
        }
    }

    private void startPicker(PluginCall call) {
        // ACTION_PICK on the Contacts table returns a contact URI that readContact can query
        // directly, and the callback string must match the @ActivityCallback method name.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(call, intent, "pickContactResult");
    }

    @ActivityCallback
    private void pickContactResult(PluginCall call, ActivityResult result) {
        // Backing out of the picker gives a non-OK result code, which resolves empty instead of
        // rejecting.
        if (result.getResultCode() != Activity.RESULT_OK) {
            call.resolve(new JSObject());
            return;
        }

        Intent data = result.getData();
        if (data == null || data.getData() == null) {
            call.resolve(new JSObject());
            return;
        }

        try {
            JSObject contact = readContact(data.getData());
            JSObject ret = new JSObject();
            // readContact returns null when the URI yields no row, so the result then resolves
            // without a contact field, while any exception thrown by the queries becomes a
            // rejection carrying its message.
            if (contact != null) {
                ret.put("contact", contact);
            }
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to read contact: " + e.getMessage(), e);
        }
    }

    private JSObject readContact(Uri uri) {
        ContentResolver cr = getContext().getContentResolver();
        JSObject contact = new JSObject();

        String contactId = null;
        String displayName = "";

        // Only the first row is read, and a null cursor or an empty result leaves contactId null;
        // try-with-resources closes the cursor and skips closing when it is null.
        try (Cursor cursor = cr.query(uri, new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
        }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                contactId = cursor.getString(0);
                displayName = cursor.getString(1);
            }
        }

        // Every later query is keyed by this id, so without it the caller gets null.
        if (contactId == null) {
            return null;
        }

        contact.put("contactId", contactId);
        // A stored null display name is sent as an empty string, so the field is always a string.
        contact.put("displayName", displayName != null ? displayName : "");

        String firstName = "";
        String lastName = "";
        // Given and family names come from the StructuredName data row; if several exist, only the
        // first returned is used, and missing parts stay empty strings.
        try (Cursor nameCur = cr.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
                },
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
                null
        )) {
            if (nameCur != null && nameCur.moveToFirst()) {
                firstName = nameCur.getString(0) != null ? nameCur.getString(0) : "";
                lastName = nameCur.getString(1) != null ? nameCur.getString(1) : "";
            }
        }
        contact.put("firstName", firstName);
        contact.put("lastName", lastName);

        JSArray phones = new JSArray();
        try (Cursor phoneCur = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.IS_PRIMARY
                },
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{contactId},
                null
        )) {
            if (phoneCur != null) {
                while (phoneCur.moveToNext()) {
                    JSObject phone = new JSObject();
                    phone.put("number", phoneCur.getString(0));
                    // Only an IS_PRIMARY value of exactly 1 counts as primary, and any other value
                    // maps to false.
                    phone.put("isPrimary", phoneCur.getInt(1) == 1);
                    phones.put(phone);
                }
            }
        }
        contact.put("phones", phones);

        JSArray emails = new JSArray();
        try (Cursor emailCur = cr.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Email.ADDRESS,
                        ContactsContract.CommonDataKinds.Email.IS_PRIMARY
                },
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{contactId},
                null
        )) {
            if (emailCur != null) {
                while (emailCur.moveToNext()) {
                    JSObject email = new JSObject();
                    email.put("address", emailCur.getString(0));
                    email.put("isPrimary", emailCur.getInt(1) == 1);
                    emails.put(email);
                }
            }
        }
        contact.put("emails", emails);

        JSArray socialAccounts = new JSArray();
        // This reads every data row of the contact whatever its kind, and detectApp then drops the
        // standard kinds so that only rows of other types remain.
        try (Cursor socialCur = cr.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1,
                        ContactsContract.Data.DATA2,
                        ContactsContract.Data.DATA3,
                        ContactsContract.Data.DATA4
                },
                ContactsContract.Data.CONTACT_ID + " = ?",
                new String[]{contactId},
                null
        )) {
            if (socialCur != null) {
                while (socialCur.moveToNext()) {
                    String mimeType = socialCur.getString(0);
                    // Rows without a MIME type cannot be classified and are skipped.
                    if (mimeType == null) continue;

                    String detectedApp = detectApp(mimeType);
                    // Null means a standard kind, while rows labelled unknown are still kept.
                    if (detectedApp == null) continue;

                    JSObject social = new JSObject();
                    social.put("app", detectedApp);
                    social.put("mimeType", mimeType);

                    String data1 = socialCur.getString(1);
                    String data2 = socialCur.getString(2);
                    String data3 = socialCur.getString(3);
                    String data4 = socialCur.getString(4);

                    // Each DATAn column is added only when it is non-null, so the keys vary from
                    // row to row.
                    if (data1 != null) social.put("data1", data1);
                    if (data2 != null) social.put("data2", data2);
                    if (data3 != null) social.put("data3", data3);
                    if (data4 != null) social.put("data4", data4);

                    // When no pattern matches, the deepLink key is left out rather than set to
                    // null.
                    String deepLink = buildDeepLink(detectedApp, data1, data3);
                    if (deepLink != null) {
                        social.put("deepLink", deepLink);
                    }

                    socialAccounts.put(social);
                }
            }
        }
        contact.put("socialAccounts", socialAccounts);

        return contact;
    }

    // Returns null for the standard contact data kinds, otherwise the messenger app that owns the row.
    private String detectApp(String mimeType) {
        // Matching is by lowercase substring, so a check also hits any MIME type that merely
        // contains the fragment.
        String mime = mimeType.toLowerCase();
        // These are built-in ContactsContract item kinds, and a match returns null so the row is
        // not reported as a social account.
        if (
            mime.contains("vnd.android.cursor.item/name") ||
            mime.contains("vnd.android.cursor.item/phone_v2") ||
            mime.contains("vnd.android.cursor.item/email_v2") ||
            mime.contains("vnd.android.cursor.item/postal-address_v2") ||
            mime.contains("vnd.android.cursor.item/photo") ||
            mime.contains("vnd.android.cursor.item/note") ||
            mime.contains("vnd.android.cursor.item/organization") ||
            mime.contains("vnd.android.cursor.item/website") ||
            mime.contains("vnd.android.cursor.item/contact_event") ||
            mime.contains("vnd.android.cursor.item/im") ||
            mime.contains("vnd.android.cursor.item/group_membership") ||
            mime.contains("vnd.android.cursor.item/identity") ||
            mime.contains("vnd.android.cursor.item/nickname") ||
            mime.contains("vnd.android.cursor.item/relation") ||
            mime.contains("vnd.android.cursor.item/sip_address")
        ) {
            return null;
        }
        // The checks run in order and the first hit wins, so a type containing both "org.telegram"
        // and "viber" is reported as telegram, and the broad fragments ".max.", "viber" and
        // "signal" match anywhere in the type.
        if (mime.contains("org.telegram")) return "telegram";
        if (mime.contains("ru.oneme.app") || mime.contains("com.oneme") || mime.contains(".max.")) return "max";
        if (mime.contains("com.whatsapp")) return "whatsapp";
        if (mime.contains("com.viber") || mime.contains("viber")) return "viber";
        if (mime.contains("org.thoughtcrime.securesms") || mime.contains("signal")) return "signal";
        // Any other custom kind is kept under the label unknown, so its raw data still reaches the
        // caller.
        return "unknown";
    }

    private String buildDeepLink(String app, String data1, String data3) {
        // With no DATA1 value there is nothing to build a link from, so no link is returned for
        // any app.
        if (data1 == null) return null;
        switch (app) {
            case "telegram":
                if (data1.startsWith("tg:") || data1.startsWith("https://t.me/")) return data1;
                if (data1.matches("^\\d{6,}$")) return "tg://user?id=" + data1;
                return null;
            case "max":
                if (data1.startsWith("http")) return data1;
                if (data1.startsWith("oneme:") || data1.startsWith("max:")) return data1;
                return null;
            case "whatsapp":
                if (data1.contains("@")) {
                    String phone = data1.split("@")[0].replaceAll("[^0-9+]", "");
                    if (phone.length() >= 6) return "https://wa.me/" + phone;
                }
                return null;
            case "viber":
                if (data1.startsWith("viber:") || data1.startsWith("http")) return data1;
                return null;
            default:
                // Signal and unknown rows have no case of their own, so DATA1 is passed through
                // only if it already looks like a URL.
                if (data1.startsWith("http") || data1.contains("://")) return data1;
                return null;
        }
    }
}
