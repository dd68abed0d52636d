/*
 * Runs the TelsariaContacts plugin's pickContact call end to end inside a Robolectric
 * MainActivity. Each test seeds the stub contacts provider, posts the call through the WebView's
 * JavaScript bridge, answers the permission request and the contact picker, then parses the reply
 * the bridge evaluates back into the page. The helpers must run in that order: pick posts the
 * call, answerPermission answers a request the call made, answerPicker consumes the picker intent
 * it started, and answer reads the last evaluated script. The shared calls counter lets each reply
 * be matched to the callback id of the latest call.
 */
package ru.telsaria.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import ru.telsaria.events.MainActivity;
import stubs.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class TelsariaContactsPluginTest {

    private MainActivity activity;
    /**
     * Callback id of the latest posted call; pick raises it before sending, so the first call of a
     * test gets "1" and answer can reject a reply to an earlier call.
     */
    private int calls;

    @Before
    public void startApp() {
        // Gives the shadowed WebView a current package and version before the activity and its
        // bridge are built.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Routes every content resolver call on the contacts authority to the stub's in-memory
        // tables, both the test's inserts and the plugin's queries.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void picksTheContactWithPhonesEmailsAndMessengers() throws Exception {
        Uri contact = contact("Ivan Petrov");
        // The inserted contact's URI ends in its new _id, which links the data rows below to it.
        long id = Long.parseLong(contact.getLastPathSegment());
        row(id, StructuredName.CONTENT_ITEM_TYPE, "Ivan Petrov", "Ivan", "Petrov", 0);
        // Only this phone is marked primary, so it alone must come back with isPrimary true; the
        // email row has 0 and comes back false.
        row(id, Phone.CONTENT_ITEM_TYPE, "+7 900 111-22-33", "2", null, 1);
        row(id, Phone.CONTENT_ITEM_TYPE, "+7 900 444-55-66", "1", null, 0);
        row(id, Email.CONTENT_ITEM_TYPE, "ivan@example.org", "1", null, 0);
        // These rows check how messenger data is copied: data2 and data3 are kept only where set,
        // so the WhatsApp account has no data3, and the unrecognised MIME type gets app 'unknown'
        // and no deepLink.
        row(id, "vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile", "123456789", "Telegram", "Message", 0);
        row(id, "vnd.android.cursor.item/vnd.com.whatsapp.profile", "79001112233@s.whatsapp.net", "WhatsApp", null, 0);
        row(id, "vnd.android.cursor.item/vnd.example.chat", "chat:ivan", null, null, 0);

        // No permission was granted in this test yet, so the call first asks for READ_CONTACTS,
        // and only the granted answer leads to the picker.
        pick();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        JSONObject answer = answerPicker(Activity.RESULT_OK, new Intent().setData(contact));

        assertTrue(answer.getBoolean("success"));
        assertEquals(new JSONObject("{contact: {contactId: '" + id + "', displayName: 'Ivan Petrov',"
                + " firstName: 'Ivan', lastName: 'Petrov',"
                + " phones: [{number: '+7 900 111-22-33', isPrimary: true}, {number: '+7 900 444-55-66', isPrimary: false}],"
                + " emails: [{address: 'ivan@example.org', isPrimary: false}],"
                + " socialAccounts: ["
                + "{app: 'telegram', mimeType: 'vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile',"
                + " data1: '123456789', data2: 'Telegram', data3: 'Message', deepLink: 'tg://user?id=123456789'},"
                + " {app: 'whatsapp', mimeType: 'vnd.android.cursor.item/vnd.com.whatsapp.profile',"
                + " data1: '79001112233@s.whatsapp.net', data2: 'WhatsApp', deepLink: 'https://wa.me/79001112233'},"
                + " {app: 'unknown', mimeType: 'vnd.android.cursor.item/vnd.example.chat', data1: 'chat:ivan'}]}}").toString(),
                answer.getJSONObject("data").toString());
    }

    @Test
    public void resolvesEmptyOnDenialCancelAndNoUri() throws Exception {
        pick();
        answerPermission(PackageManager.PERMISSION_DENIED);
        // After a denial no picker is started, so the reply is read straight from the bridge.
        assertEquals("{}", answer().getJSONObject("data").toString());

        // With the permission already granted, pick goes straight to the picker and no permission
        // request needs answering.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        pick();
        assertEquals("{}", answerPicker(Activity.RESULT_CANCELED, null).getJSONObject("data").toString());
        pick();
        // A successful result whose intent carries no contact URI still resolves, with empty data.
        assertEquals("{}", answerPicker(Activity.RESULT_OK, new Intent()).getJSONObject("data").toString());
    }

    @Test
    public void resolvesWithoutContactForAGoneRowAndRejectsAnUnknownUri() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        pick();
        // The provider holds no contacts in this test, so id 42 finds no row and the call still
        // succeeds, only without a contact.
        Uri gone = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42");
        JSONObject answer = answerPicker(Activity.RESULT_OK, new Intent().setData(gone));
        assertTrue(answer.getBoolean("success"));
        assertEquals("{}", answer.getJSONObject("data").toString());

        pick();
        // The stub's matcher knows no "unknown" path and throws, which the plugin turns into a
        // rejection whose message starts with the prefix checked below.
        Uri unknown = Uri.parse("content://" + ContactsContract.AUTHORITY + "/unknown");
        answer = answerPicker(Activity.RESULT_OK, new Intent().setData(unknown));
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("error").getString("message").startsWith("Failed to read contact: "));
    }

    @Test
    public void buildsDeepLinksByEachAppsRules() throws Exception {
        Uri contact = contact("Links");
        long id = Long.parseLong(contact.getLastPathSegment());
        String[][] rows = {
            {"vnd.org.telegram.messenger.android.profile", "https://t.me/ivan", "https://t.me/ivan"},
            {"vnd.org.telegram.messenger.android.profile", "12345", null},
            {"vnd.ru.oneme.app.profile", "oneme:chat/7", "oneme:chat/7"},
            {"vnd.ru.oneme.app.profile", "7", null},
            {"vnd.com.whatsapp.profile", "12 34-56@c", "https://wa.me/123456"},
            {"vnd.com.whatsapp.profile", "12345@c", null},
            {"vnd.com.whatsapp.voip.call", "123456", null},
            {"vnd.com.viber.voip.call", "viber://chat?number=1", "viber://chat?number=1"},
            {"vnd.com.viber.voip.call", "+79001112233", null},
            {"vnd.example.chat", "x://y", "x://y"},
        };
        for (String[] r : rows) {
            row(id, "vnd.android.cursor.item/" + r[0], r[1], null, null, 0);
        }
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        pick();
        JSONObject contactJson = answerPicker(Activity.RESULT_OK, new Intent().setData(contact))
                .getJSONObject("data").getJSONObject("contact");

        // Assumes socialAccounts follow the order the rows were inserted in, one account per row.
        for (int i = 0; i < rows.length; i++) {
            JSONObject account = contactJson.getJSONArray("socialAccounts").getJSONObject(i);
            // The row's data1 is the failure message, so a failing assertion names the row.
            assertEquals(rows[i][1], rows[i][2], account.optString("deepLink", null));
        }
    }

    private Uri contact(String displayName) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, displayName);
        // Returns the new contact's URI, the contacts path with the inserted _id appended by the
        // stub.
        return activity.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
    }

    /**
     * Inserts one data row; null data values are stored as SQL NULL and primary is stored as
     * is_primary.
     */
    private void row(long contactId, String mimeType, String data1, String data2, String data3, int primary) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, contactId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(ContactsContract.Data.DATA1, data1);
        values.put(ContactsContract.Data.DATA2, data2);
        values.put(ContactsContract.Data.DATA3, data3);
        values.put(ContactsContract.Data.IS_PRIMARY, primary);
        activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    // Sends the call as the page does, through the bridge's message handler.
    private void pick() {
        // The bridge's message handler is registered on the WebView as the JavaScript interface
        // "androidBridge", so posting to it here is what a page call would do.
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\": \"" + ++calls + "\", \"pluginId\": \"TelsariaContacts\","
                + " \"methodName\": \"pickContact\", \"options\": {}}");
        // Lets the plugin run the call and post its follow-up work before the test inspects what
        // it started.
        idle();
    }

    private void answerPermission(int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The shadow records the request, so the test can check it is for READ_CONTACTS and reuse
        // its request code.
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            // A grant is also recorded in the shadow application before the result arrives, so a
            // later check of the permission state agrees with the result array.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
        idle();
    }

    private JSONObject answerPicker(int resultCode, Intent data) throws Exception {
        // Takes the queued intent off the shadow's list, so each answerPicker needs its own
        // preceding pick and a missing picker fails here.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());
        // Delivers the chosen result to the activity as if the picker had returned it.
        shadowOf(activity).receiveResult(picker, resultCode, data);
        return answer();
    }

    // The last answer that the bridge sent back into the WebView.
    private JSONObject answer() throws Exception {
        idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The bridge replies by evaluating a JavaScript call whose argument is the reply JSON, so
        // the text between the first '(' and the last ')' is that JSON.
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals(String.valueOf(calls), answer.getString("callbackId"));
        return answer;
    }

    private static void idle() {
        // Three rounds over every looper let work that one looper posts onto another, such as a
        // reply posted back to the main thread, run before the test reads the result; a longer
        // chain would still be pending.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
