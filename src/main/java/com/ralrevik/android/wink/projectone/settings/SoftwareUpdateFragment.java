/*
 * Runs the hub's software update screen. From the fragment arguments and the stored hub, it
 * decides whether to offer an update, download one at once, or report that none is available. In
 * auto mode it stops the hub agent, clears old archives from the recovery cache and downloads the
 * image on a thread-pool AsyncTask into /data/ while computing its MD5. It then checks the MD5,
 * unzips the image into the recovery cache and reboots into recovery. Failed downloads are retried
 * after a short delay until a counter runs out; the error screen then restarts the hub agent and
 * offers a retry or onboarding. Static helpers also fetch and launch a factory script through the
 * Edison service while its flag file is absent.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyteria.edisonservice.EdisonServiceManager;
import com.ralrevik.android.wink.api.Hub;
import com.ralrevik.android.wink.api.WinkDevice;
import com.ralrevik.android.wink.core.BaseFragment;
import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.hubagent.HubAgentService;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.projectone.provisioning.OnboardingActivity;
import com.ralrevik.android.wink.util.FontHelper;
import com.ralrevik.android.wink.util.FragmentCallbacks;
import com.ralrevik.android.wink.util.P1FragmentWrapperActivity;
import com.ralrevik.android.wink.util.SystemPropertyReader;
import com.ralrevik.android.wink.util.ZipUtil;
import app.logging.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

/**
 * Fragment that checks for, downloads and installs software updates.
 */
public class SoftwareUpdateFragment extends BaseFragment {

    public final static String TAG = "SoftwareUpdateFragment";

    /**
     * The downloaded archive is written under this directory and unzipped into
     * CACHE_RECOVERY_PATH, the only directory cleanCache empties before each attempt.
     */
    private static final String DOWNLOAD_PATH = "/data/";
    private static final String CACHE_RECOVERY_PATH = "/cache/recovery/";

    /**
     * Both listeners are the host activity itself, cast in onAttach, so the host must implement
     * both interfaces.
     */
    OnBackListener mBackListener;
    private FragmentCallbacks mCallback;

    RelativeLayout mContainer;
    TextView mDetail;
    Button mUpdateButton;
    /**
     * Set only when the fetch in onViewCreated succeeds; until then the update button falls back
     * to the static triggerUpdate.
     */
    Hub mHub;
    private ProgressBar mProgress;
    private ColorableButton mSettingsBack;

    /**
     * Argument keys read once in onViewCreated; the download URL and checksum matter only for
     * startDownload.
     */
    public static final String UPDATE_AVAILABLE = "update_available";
    public static final String DOWNLOAD_URL = "download_url";
    public static final String DOWNLOAD_CHECKSUM = "download_checksum";
    public static final String AUTO_MODE = "auto_download";
    private String mDownloadURL;
    private String mChecksum;
    /**
     * Derived from the last path segment of mDownloadURL; while null, startDownload never starts a
     * task.
     */
    private String mDownloadFilename;
    /**
     * Retries left after a failed download; decremented per failure and never reset, so it is
     * shared by every attempt this fragment makes.
     */
    private int mRetry = 3;
    /**
     * When true, back reports completion through onDonePressed instead of popping this fragment by
     * tag.
     */
    private boolean mAutoMode = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (FragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnSelectionListener");
        }
        try {
            mBackListener = (OnBackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnBackListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.software_update, root, false);
        mContainer = (RelativeLayout) view.findViewById(R.id.layout);
        mDetail = (TextView) view.findViewById(R.id.detail);
        mProgress = (ProgressBar) view.findViewById(R.id.progressBar);
        mSettingsBack = (ColorableButton) view.findViewById(R.id.settings_back);
        // Proximity is re-enabled here because onCreateView turns it off while this screen is
        // shown.
        mSettingsBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                P1FragmentWrapperActivity.clearLaunched();
                ProjectOneApplication.enableProximity(true);
                if (mAutoMode)
                    mCallback.onDonePressed();
                else
                    mBackListener.onBack(getTag());
            }

        });

        // Hard disable Done button
        Button done = (Button) view.findViewById(R.id.settings_done);
        done.setVisibility(View.INVISIBLE);
        done.setEnabled(false);
        mUpdateButton = (Button) view.findViewById(R.id.update_software);
        mUpdateButton.setVisibility(View.INVISIBLE);

        mUpdateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In auto mode this listener is never replaced, so the retry label set by
                // showDownloadError leads here rather than to startDownload.
                if (null != mHub && isPresent()) {
                    Logger.info("updateFirmwareIfConnected");
                    mHub.updateFirmware(getActivity());
                } else {
                    triggerUpdate(getActivity());
                }
            }

        });

        // Only the back button in this class turns proximity back on.
        ProjectOneApplication.enableProximity(false);

        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        boolean updateAvailable = false;
        Bundle bundle = getArguments();
        if (null != bundle) {
            updateAvailable = bundle.getBoolean(UPDATE_AVAILABLE);
            mAutoMode = bundle.getBoolean(AUTO_MODE);
            mDownloadURL = bundle.getString(DOWNLOAD_URL);
            mChecksum = bundle.getString(DOWNLOAD_CHECKSUM);
            mDownloadFilename = null;
            if (null != mDownloadURL) {
                int fileSL = mDownloadURL.lastIndexOf('/');
                int fileDL = mDownloadURL.lastIndexOf('?');
                // No query string: the file name runs to the end of the URL
                if (fileDL < 0)
                    fileDL = mDownloadURL.length();
                // With no slash, or a slash only at index 0, mDownloadFilename stays null.
                if (fileSL > 0 && fileDL < mDownloadURL.length() + 1)
                    mDownloadFilename = mDownloadURL.substring(fileSL + 1, fileDL);
            }
        }
        // Auto mode: download and install the update right away
        if (mAutoMode && isPresent()) {
            // The hub agent stays stopped during the download; showDownloadError starts it again
            // if the download fails.
            HubAgentService.stop(getActivity());
            mContainer.setBackgroundColor(getResources().getColor(R.color.p1_card));
            // Back stays hidden during the download; showDownloadError shows it again unless it
            // launches onboarding instead.
            mSettingsBack.setVisibility(View.INVISIBLE);
            startDownload();
        }
        // We know that an update is already available
        else if (updateAvailable) {
            mContainer.setBackgroundColor(getResources().getColor(R.color.p1_card));
            showUpdateAvailable();
        } else if (isPresent()) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String id = p.getString("myHub", null);
            Logger.info("checkSoftwareUpdate " + id);
            if (id != null) {
                Hub.fetchById(id, getActivity(), new WinkDevice.DeviceCallback() {
                    @Override
                    public void onSuccess(WinkDevice winkDevice) {
                        Logger.info("checkSoftwareUpdate onSuccess");
                        if (isPresent()) {
                            // The fetched device is saved locally before it is cast and used.
                            winkDevice.persist(getActivity());

                            mHub = (Hub) winkDevice;
                            // Show Update Button only if the hub needs an update
                            if (null == mHub || !mHub.isUpdateNeeded() || !mHub.getDisplayBooleanValue("update_needed")) {
                                mDetail.setText(getString(R.string.no_software_update));
                                mUpdateButton.setVisibility(View.VISIBLE);
                                mUpdateButton.setText(getString(R.string.done));
                                // Replaces the listener from onCreateView, so a tap now hides the
                                // screen and goes back instead of starting an update.
                                mUpdateButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mContainer.setVisibility(View.INVISIBLE);
                                        mBackListener.onBack(SoftwareUpdateFragment.this.getTag());
                                    }
                                });
                                FontHelper.applyFonts(mUpdateButton, getActivity().getAssets());
                            } else
                                showUpdateAvailable();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String message) {
                        Logger.error("checkSoftwareUpdate failure: " + message);
                        if (isPresent()) {
                            // A failed lookup ends in the same "no update" screen, after a toast
                            // about the server.
                            Toast.makeText(getActivity(), R.string.failure_server, Toast.LENGTH_LONG).show();
                            mDetail.setText(getString(R.string.no_software_update));
                            mUpdateButton.setVisibility(View.VISIBLE);
                            mUpdateButton.setText(getString(R.string.done));
                            mUpdateButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mContainer.setVisibility(View.INVISIBLE);
                                    mBackListener.onBack(SoftwareUpdateFragment.this.getTag());
                                }
                            });
                            FontHelper.applyFonts(mUpdateButton, getActivity().getAssets());
                        }
                    }
                });
            }
        }

        FontHelper.applyFonts(v, getActivity().getAssets());
    }

    /**
     * Keeps the click listener from onCreateView, so tapping starts the hub firmware update.
     */
    final void showUpdateAvailable() {
        mDetail.setText(getResources().getString(R.string.software_update_detail));
        mUpdateButton.setVisibility(View.VISIBLE);
        mUpdateButton.setText(getString(R.string.update_software));
        FontHelper.applyFonts(mUpdateButton, getActivity().getAssets());
    }

    /**
     * Undoes the download state: restarts the hub agent that auto mode stopped, hides the progress
     * bar and shows the update button with a retry label.
     */
    private void showDownloadError() {
        HubAgentService.start(getActivity());
        P1FragmentWrapperActivity.clearLaunched();
        mDetail.setText(getResources().getString(R.string.software_update_error));
        mUpdateButton.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.INVISIBLE);
        mUpdateButton.setText(getString(R.string.wink_core_no_network_retry_action));
        // If onboarding isn't configured yet, the onboarding activity is launched instead of
        // showing the back button.
        if (isPresent() && !ProjectOneApplication.getOnboardingConfigured(getActivity()))
            startActivity(new Intent(getActivity(), OnboardingActivity.class));
        else
            mSettingsBack.setVisibility(View.VISIBLE);
        FontHelper.applyFonts(mUpdateButton, getActivity().getAssets());
    }

    /**
     * Called on first entry in auto mode and again for each delayed retry; every call clears the
     * cache and the old download file.
     */
    private void startDownload() {
        mDetail.setText(getResources().getString(R.string.restart_message));
        mProgress.setVisibility(View.VISIBLE);
        mUpdateButton.setVisibility(View.INVISIBLE);
        cleanCache();
        // Removes the file from an earlier attempt, so each download writes a fresh archive.
        deleteFile(DOWNLOAD_PATH + mDownloadFilename);
        DownloadTask downloadTask = new DownloadTask(new OnTaskCompleted() {
            @Override
            public void onTaskCompleted() {
                Logger.info("unzip");
                // The archive is expanded into the recovery cache and deleted only on success; on
                // failure it stays under /data/ until the next startDownload.
                if (ZipUtil.unzip(DOWNLOAD_PATH, CACHE_RECOVERY_PATH, mDownloadFilename)) {
                    deleteFile(DOWNLOAD_PATH + mDownloadFilename);
                    if (isPresent()) {
                        PowerManager pManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                        Logger.info("PowerManager.reboot(recovery)");
                        pManager.reboot("recovery");
                    }
                } else {
                    Logger.error("error unzip");
                    showDownloadError();
                }
            }

            @Override
            public void onTaskFailure(String msg) {
                Logger.error(msg);
                // mRetry starts at 3, so at most four downloads run, the first plus three retries
                // spaced 500 ms apart, and only while the fragment is still present.
                if (mRetry > 0) {
                    mRetry--;
                    // Posting through the progress bar queues the retry on the UI thread, where
                    // startDownload touches views.
                    mProgress.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isPresent())
                                startDownload();
                        }
                    }, 500);
                    return;
                }
                if (isPresent())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDownloadError();
                        }
                    });
            }
        });
        // When the URL or file name is null no task runs, so neither callback fires and the screen
        // stays in its progress state.
        if (null != mDownloadURL && null != mDownloadFilename)
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDownloadURL, DOWNLOAD_PATH + mDownloadFilename);
    }

    /**
     * Ignores a null name or a missing file; the result of delete is not checked.
     */
    private static void deleteFile(String filename) {
        if (null != filename) {
            File file = new File(filename);
            if (file.exists())
                file.delete();
        }
    }

    /**
     * Deletes each direct child with one File.delete call and no further descent, then deletes the
     * folder itself; a null folder is ignored.
     */
    public void deleteFolder(File folder) {
        if (null != folder && folder.isDirectory()) {
            String[] children = folder.list();
            for (String aChildren : children) {
                File f = new File(folder, aChildren);
                f.delete();
                Logger.info("deleteFolder: " + f.getAbsolutePath());
            }
        }
        if (null != folder) {
            folder.delete();
            Logger.info("deleteFolder: " + folder.getAbsolutePath());
        }
    }

    /**
     * Directories go through deleteFolder; plain files are deleted only when their name contains
     * ".zip", so other files in the recovery cache are kept.
     */
    public void cleanCache() {
        // This will ensure that we start from scratch each time
        // Clean the current directory
        File cache = new File(CACHE_RECOVERY_PATH);
        if (cache.listFiles() != null) {
            for (File aCache : cache.listFiles()) {
                Logger.info("Found file:" + aCache.getAbsolutePath());
                if (aCache.isDirectory())
                    deleteFolder(aCache);
                else if (aCache.isFile() && (aCache.getName().contains(".zip"))) {
                    Logger.info("cleanCache: " + aCache.getAbsolutePath());
                    aCache.delete();
                }
            }
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public static boolean triggerUpdate(Context context) {
        boolean status = false;
        Logger.info("triggerUpdate");
        P1FragmentWrapperActivity.clearLaunched();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String id = p.getString("myHub", null);
        Hub hub = Hub.getById(id);
        if (hub != null) {
            hub.updateFirmware(context);
            status = true;
        }
        return status;
    }

    /**
     * Parameters are the source URL and the output path; progress is a percentage; the result is
     * either a 32-character uppercase hex MD5 or an error text.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private OnTaskCompleted listener;

        public DownloadTask(OnTaskCompleted listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            return downloadAndComputeMd5(strings);
        }

        /**
         * Progress switches the bar to determinate 0–100 only when the server reported a length;
         * otherwise no updates are published.
         */
        @Override
        protected void onProgressUpdate(Integer[] progress) {
            super.onProgressUpdate(progress);
            mProgress.setIndeterminate(false);
            mProgress.setMax(100);
            mProgress.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.info("onPostExecute: " + result);
            if (isPresent()) {
                // Any result that is not exactly 32 uppercase hex digits, such as an HTTP status
                // line or an exception's text, counts as a failure.
                if (result.contains("Error") || !result.matches("[0-9A-F]{32}"))
                    listener.onTaskFailure(result);
                else if (null != mChecksum && !result.toLowerCase().equals(mChecksum.toLowerCase())) {
                    Logger.info("Right Checksum=" + mChecksum);
                    listener.onTaskFailure(getResources().getString(R.string.download_failed));
                } else
                    listener.onTaskCompleted();
            }
        }

        /**
         * Streams the response to the file in 4 KB chunks and feeds every chunk to the digest, so
         * the hash covers exactly the bytes written.
         */
        private String downloadAndComputeMd5(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                URL url = new URL(sUrl[0]);
                String outputFile = sUrl[1];
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // This text never matches the hex pattern in onPostExecute, so a non-200
                    // response always ends as a failure.
                    return "2131165688 : " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                Logger.info("fileLength " + fileLength);
                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(outputFile);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    md5.update(data, 0, count);
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                // Each digest byte becomes two characters, high nibble first; e.g. 0x3C gives
                // "3C", so 16 bytes give 32 characters.
                final String hex = "0123456789ABCDEF";
                byte[] b = md5.digest();
                StringBuilder md5Hex = new StringBuilder(b.length * 2);
                for (byte aB : b) {
                    md5Hex.append(hex.charAt((aB & 0xF0) >> 4));
                    md5Hex.append(hex.charAt((aB & 0xF)));
                }
                return md5Hex.toString();
            } catch (Exception e) {
                // The exception text goes back as the result; onPostExecute rejects it because it
                // is not a digest.
                return e.toString();
            } finally {
                // Close failures are ignored so that disconnect still runs.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    /**
     * Returns true for as long as the flag file is absent; nothing in this class creates it.
     */
    public static boolean needFactoryUpdate() {
        File f = new File(FACTORY_UPDATED_FLAG);
        if (f.exists()) {
            Logger.info("No need for factory upgrade");
            return false;
        } else {
            Logger.info("Need factory upgrade");
            return true;
        }
    }

    private static final String EDISON_SCRIPT_FOLDER = "/data/edison/scripts/";
    private static final String FACTORY_UPDATED_FLAG = EDISON_SCRIPT_FOLDER + "factory_updated_2";
    private static final String FACTORY_SCRIPT_URL = "https://firmware-images.example/edison.sh";

    /**
     * Performs blocking network and file I/O on the calling thread. The script's path comes from
     * the "edison-runasroot" system property, and it runs only when that property is non-empty and
     * the Edison service is available.
     */
    public static void checkFactoryUpgrade() {
        Logger.info("checkFactoryUpgrade");
        if (needFactoryUpdate()) {
            File folder = new File(EDISON_SCRIPT_FOLDER);
            if (!folder.exists()) {
                Logger.info("Create EDISON_SCRIPT_FOLDER");
                // mkdir creates only the last directory level, and its result is not checked.
                folder.mkdir();
            }
            String factoryScript = SystemPropertyReader.readSystemProperty("edison-runasroot");
            if (null != factoryScript && !factoryScript.isEmpty() && null != ProjectOneApplication.getEdisonService()) {

                Logger.info("Downloading " + factoryScript);
                File file = new File(factoryScript);
                if (!FACTORY_SCRIPT_URL.isEmpty()) {
                    try {
                        URL url = new URL(FACTORY_SCRIPT_URL);
                        URLConnection ucon = url.openConnection();
                        // The first connection only reads the length; the bytes come from a second
                        // request through openStream.
                        int fileLength = ucon.getContentLength();
                        // With an unknown or zero length nothing is downloaded, but the existing
                        // file at that path is still marked executable and launched below.
                        if (fileLength > 0) {
                            DataInputStream dis = new DataInputStream(url.openStream());

                            byte[] fileData = new byte[fileLength];
                            try {
                                // readFully throws EOFException, an IOException caught below, if
                                // the stream ends before fileLength bytes.
                                dis.readFully(fileData);
                            } finally {
                                dis.close();
                            }

                            DataOutputStream fos = new DataOutputStream(new FileOutputStream(file));
                            try {
                                fos.write(fileData);
                                fos.flush();
                            } finally {
                                fos.close();
                            }
                        }
                    } catch (FileNotFoundException e) {
                        Log.e("FileUtil", "downloadFile FileNotFoundException: " + e.getMessage());
                    } catch (IOException e) {
                        Log.e("FileUtil", "downloadFile IOException: " + e.getMessage());
                    }
                }
                // Runs whether or not the download succeeded; download errors are only logged.
                file.setExecutable(true);
                Logger.info("launch script");
                EdisonServiceManager edisonServiceManager = ProjectOneApplication.getEdisonService();
                // The script is launched only if the service binding is present; a RemoteException
                // is swallowed.
                if (null != edisonServiceManager.service)
                    try {
                        edisonServiceManager.service.launchScript();
                    } catch (RemoteException e) {
                        ;
                    }
            }
        }
    }

    /**
     * Outcome callbacks for DownloadTask, invoked from onPostExecute on the UI thread and only
     * while the fragment is present.
     */
    public interface OnTaskCompleted {
        void onTaskCompleted();

        void onTaskFailure(String msg);
    }

}
