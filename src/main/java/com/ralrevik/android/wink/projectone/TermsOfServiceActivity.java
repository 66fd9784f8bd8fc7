/*
 * Handles the terms screen's accept and decline buttons. Accepting reports to the server and, on
 * success, marks the stored user as having accepted, which lets ProvisionActivity go on to
 * provision a hub. Declining, or finding no stored user, deactivates the app, sends the local
 * "deactivate_intent" broadcast and closes.
 */
package com.ralrevik.android.wink.projectone;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.ralrevik.android.wink.api.JsonResponseHandler;
import com.ralrevik.android.wink.api.User;

public class TermsOfServiceActivity extends com.ralrevik.android.wink.core.TermsOfServiceActivity {

    @Override
    public void onAcceptClicked(){
        User.acceptTos(this, new JsonResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                // Mark the terms as accepted on the stored user
                if (isPresent()) {

                    User user = User.getAuthUser();
                    if (user != null) {
                        // The stored copy is updated and saved because ProvisionActivity reads
                        // tos_accepted from getAuthUser.
                        user.tos_accepted = true;
                        user.saveAsAuthUser();
                        TermsOfServiceActivity.this.finish();
                        User.clearNewAccountFlag(getApplicationContext());
                    } else {
                        deactivateAndExit();
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {

                if (isPresent()){
                    // The screen stays open with a toast, so the user can tap accept again.
                    Toast.makeText(TermsOfServiceActivity.this, R.string.wink_core_terms_and_conditions_accept_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onDeclineClicked(){
        // The new-account flag is cleared on decline as well as after a successful accept.
        User.clearNewAccountFlag(getApplicationContext());
        deactivateAndExit();
    }

    private void deactivateAndExit(){
        ProjectOneMainActivity.deactivate(this);
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("deactivate_intent"));
        finish();
    }
}
