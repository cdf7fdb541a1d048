// Stub: part of the plain stand-in of the Instabug SDK: BugReporting (com.instabug.bug), replacing the served
// instabug-bug 9.1.4, which cannot be built under Robolectric (it needs instabug-chat, not served).
// show(type) opens the report form over the activity in front (type 0 bug, 1 feedback, 2 question): a
// message field with Send and Cancel; Send posts the message to the Instabug service (REPORT_BUG, the stub
// server's /instabug/bugs) in the background and logs the outcome. Like the SDK, it throws before
// Instabug.Builder(...).build().
package com.instabug.bug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.instabug.library.Instabug;
import com.instabug.library.network.NetworkManager;
import com.instabug.library.network.Request;
import com.instabug.library.network.RequestResponse;
import com.instabug.library.util.InstabugSDKLogger;

import org.json.JSONException;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class BugReporting {

    private static final String[] TYPES = {"bug", "feedback", "question"};
    private static final String[] TITLES = {"Report a bug", "Send feedback", "Ask a question"};

    public static void show(final int type) {
        final Activity activity = Instabug.getResumedActivity();
        if (activity == null) {
            InstabugSDKLogger.d(BugReporting.class, "No activity in front to show the report form over");
            return;
        }
        final EditText message = new EditText(activity);
        message.setHint("Your message");
        new AlertDialog.Builder(activity)
                .setTitle(TITLES[type])
                .setView(message)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(activity.getApplicationContext(), TYPES[type], message.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Only the typed message is sent; the SDK's own report also attaches a screenshot and device
     * details.
     */
    private static void send(Context context, String type, String message) {
        NetworkManager networkManager = new NetworkManager();
        try {
            Request request = networkManager.buildRequest(context, Request.Endpoint.REPORT_BUG, Request.RequestMethod.Post);
            request.addParameter("application_token", Instabug.getAppToken());
            request.addParameter("type", type);
            request.addParameter("message", message);
            networkManager.doRequest(request)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Consumer<RequestResponse>() {
                        @Override
                        public void accept(RequestResponse response) {
                            InstabugSDKLogger.d(BugReporting.class, "Report sent: " + response);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable error) {
                            InstabugSDKLogger.d(BugReporting.class, "Report not sent: " + error);
                        }
                    });
        } catch (JSONException e) {
            InstabugSDKLogger.d(BugReporting.class, "Report not built: " + e);
        }
    }
}
