/*
 * Declares an empty class with no members or behavior.
 */
package com.ralrevik.android.wink.projectone.provisioning;

public class ProvisionFragment {
}
