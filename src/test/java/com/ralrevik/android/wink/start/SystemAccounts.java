package com.ralrevik.android.wink.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * The system's part of the accounts (Settings → Accounts → Add account, and the AccountManager service): it knows the
 * app's account authenticators (its services for android.accounts.AccountAuthenticator, by the accountType of
 * their meta-data), and on the start's `account add TYPE` binds that authenticator, asks it to add an account and
 * starts the activity it answers with; what the activity finally hands back prints one line.
 */
class SystemAccounts {
	private static final String AUTHENTICATOR = "android.accounts.AccountAuthenticator";
	private final Application app;
	private final Map<String, String> services = new HashMap<String, String>(); // account type -> service class

	SystemAccounts(Application app) throws Exception {
		this.app = app;
		for(ResolveInfo service : app.getPackageManager().queryIntentServices(new Intent(AUTHENTICATOR).setPackage(app.getPackageName()),
				PackageManager.GET_META_DATA)) {
			XmlResourceParser xml = service.serviceInfo.loadXmlMetaData(app.getPackageManager(), AUTHENTICATOR);
			while(xml.next() != XmlResourceParser.START_TAG);
			String type = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
			services.put(type, service.serviceInfo.name);
			shadowOf(AccountManager.get(app)).addAuthenticator(type);
		}
	}

	@SuppressWarnings("unchecked")
	void add(String type) throws Exception {
		String name = services.get(type);
		if(name == null)
			throw new IllegalArgumentException("no authenticator for " + type);
		shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		Intent bind = new Intent(AUTHENTICATOR).setClassName(app, name);
		Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), bind).create().get();
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
		authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle result) {
				Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
				if(intent != null)
					app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				else
					System.out.println("accounts: added " + result.getString(AccountManager.KEY_ACCOUNT_TYPE) + " "
							+ result.getString(AccountManager.KEY_ACCOUNT_NAME));
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int code, String message) {
				System.out.println("accounts: not added (" + message + ")");
			}
		}, type, "authtoken", null, new Bundle());
	}
}
