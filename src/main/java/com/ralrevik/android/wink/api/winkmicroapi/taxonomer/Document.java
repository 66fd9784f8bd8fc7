/*
 * Realm model for one document attached to a product by upc_code, stored by
 * Taxonomer.loadDocuments. The type string decides which kind the document is, and the is*
 * predicates compare it against the four constants.
 */
package com.ralrevik.android.wink.api.winkmicroapi.taxonomer;

import android.support.annotation.Keep;

import io.realm.RealmObject;
import io.realm.DocumentRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

@Keep
public class Document extends RealmObject implements DocumentRealmProxyInterface {
    /**
     * Known values of the type field. Each is* predicate compares one of them against the stored
     * type.
     */
    public static final String RESET_INSTRUCTIONS = "reset_instructions";
    public static final String FAQ = "faq";
    public static final String USER_MANUAL = "user_manual";
    public static final String PRODUCT_DESCRIPTION_PAGE = "product_description_page";
    String id;
    String title;
    String type;
    String upc_code;
    String url;

    public Document() {
        // managed proxies need their Realm context injected
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getUpcCode() {
        return realmGet$upc_code();
    }

    public String getUrl() {
        return realmGet$url();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public String getType () {
        return realmGet$type();
    }

    /**
     * The constant is on the left of equals, so a null type makes this and the other three
     * predicates return false instead of throwing.
     */
    public boolean isFaq() {
        return FAQ.equals(realmGet$type());
    }

    public boolean isUserManual() {
        return USER_MANUAL.equals(realmGet$type());
    }

    public boolean isResetInstructions() {
        return RESET_INSTRUCTIONS.equals(realmGet$type());
    }

    public boolean isProductDescriptionPage() {
        return PRODUCT_DESCRIPTION_PAGE.equals(realmGet$type());
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public String realmGet$upc_code() {
        return upc_code;
    }

    @Override
    public String realmGet$url() {
        return url;
    }


    public void realmSet$id(String str) {
        this.id = str;
    }

    @Override
    public void realmSet$title(String str) {
        this.title = str;
    }

    @Override
    public void realmSet$type(String str) {
        this.type = str;
    }

    @Override
    public void realmSet$upc_code(String str) {
        this.upc_code = str;
    }

    @Override
    public void realmSet$url(String str) {
        this.url = str;
    }
}
