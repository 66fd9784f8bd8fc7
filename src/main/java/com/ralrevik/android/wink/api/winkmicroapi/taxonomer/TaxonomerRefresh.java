/*
 * IntentService that refreshes every taxonomer collection on its worker thread, where the blocking
 * network calls are allowed. One default Realm is opened for the whole run and closed in finally.
 */
package com.ralrevik.android.wink.api.winkmicroapi.taxonomer;

import android.app.IntentService;
import android.content.Intent;

import io.realm.Realm;
import io.realm.exceptions.RealmFileException;

import java.io.IOException;

import app.logging.Logger;

public class TaxonomerRefresh extends IntentService {
    public TaxonomerRefresh() {
        super("taxonomer-refresh-thread");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Taxonomer taxonomer = Taxonomer.getInstance();
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            // Order matters: UPCs are stored before categories are loaded, so category parsing can
            // find them by key. An IOException or RealmFileException stops all the loads after it.
            taxonomer.loadManufacturers(realm);
            taxonomer.loadDocuments(realm);
            taxonomer.loadUpcs(realm);
            taxonomer.loadSupportedDevices(realm);
            taxonomer.loadCategories(realm);
        } catch (IOException e) {
            Logger.logException(e, "IOException refreshing taxonomer");
        } catch (RealmFileException rfe) {
            Logger.logException(rfe, "RealmFileException refreshing taxonomer");
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }
}
