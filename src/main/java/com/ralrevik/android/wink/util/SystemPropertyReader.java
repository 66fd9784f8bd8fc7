/*
 * Reads an Android system property by running the getprop shell command with the given name and
 * returning the first line it prints.
 */
package com.ralrevik.android.wink.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class SystemPropertyReader {

    private static final String TAG = "P1SystemProperty";

    public static String readSystemProperty(final String propName) {
        BufferedReader reader = null;
        Process process = null;
        String read = "";
        try {
            process = Runtime.getRuntime().exec("getprop " + propName);
            reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            // If the command prints nothing, readLine yields null. If exec or reading throws, the
            // initial empty string is returned instead.
            read = reader.readLine();
            process.waitFor();
        } catch (IOException e) {
            Log.e(TAG, "readSystemProperty: " + e.getMessage());
        } catch (InterruptedException e) {
            Log.e(TAG, "readSystemProperty: " + e.getMessage());
        } finally {
            // The process is destroyed and the reader closed on every path, including after a
            // caught exception.
            try {
                if (process != null) {
                    process.destroy();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return read;
    }
}
