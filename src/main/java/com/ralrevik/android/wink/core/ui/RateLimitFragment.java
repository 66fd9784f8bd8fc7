/*
 * Shows an error screen in one of two modes, chosen by connectionStatus, which is read when the
 * view is created and so must be set before then. With no status it is the rate-limit screen: a
 * handler posts a tick every second that fills the progress bar, and once the time limit passes
 * the fragment pops itself and calls listener. With a status it is the offline screen, showing a
 * message for that status and a dismiss button instead of the bar. Pausing stops the tick chain
 * and resuming starts a new one.
 */
package com.ralrevik.android.wink.core.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevik.android.wink.core.BaseFragment;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;
import com.ralrevik.android.wink.util.NetworkStatus;

public final class RateLimitFragment extends BaseFragment {
    /**
     * Total wait for the rate-limit bar; with 1000 ms ticks the progress rises by 5 per tick.
     */
    private static final int MAX_TIMEOUT = 20 * 1000;
    private static final int TIME_INCREMENT = 1000;

    public interface TimeoutListener {
        void onTimeout();
    }

    private Handler handler;
    private ProgressBar progressBar;
    private TextView errorTitle;
    private TextView errorText;
    private Button dismissButton;

    public TimeoutListener listener;
    public NetworkStatus.ConnectionStatus connectionStatus;

    /**
     * Starts at one increment because the first tick fires one TIME_INCREMENT after the timer
     * starts, so it shows 1000 * 100 / 20000 = 5.
     */
    private int elapsedMillis = TIME_INCREMENT;

    /**
     * Starts true so the first onResume after creation does not start a second chain;
     * onViewCreated starts the first one.
     */
    private boolean resumed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A Handler built with no arguments uses the current thread's looper, so ticks run on the
        // thread that created the fragment and can touch its views.
        handler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pending ticks are removed on pause, so a new chain starts here in rate-limit mode.
        // elapsedMillis is kept, so progress continues from where it stopped.
        if (!resumed) {
            resumed = true;
            if (connectionStatus == null) {
                startProgressTimer();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // A null token removes every pending callback and message on this handler, ending the tick
        // chain.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.request_rate_limit_fragment, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.request_rate_progressbar);
        progressBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        errorTitle = (TextView) v.findViewById(R.id.server_error_title);
        errorText = (TextView) v.findViewById(R.id.server_error_text);

        dismissButton = (Button) v.findViewById(R.id.dismiss_button);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button is shown only in offline mode.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In offline mode no timer runs, so the screen stays until dismissed.
        if (connectionStatus == null) {
            startProgressTimer();
        }

        progressBar.setVisibility(connectionStatus != null ? View.GONE : View.VISIBLE);
        errorTitle.setText(connectionStatus != null ? R.string.youre_offline : R.string.temporarily_offline);

        if (connectionStatus == null) {
            errorText.setText(R.string.too_many_requests);
            dismissButton.setVisibility(View.GONE);
        } else {
            dismissButton.setVisibility(View.VISIBLE);

            // Statuses other than these three get no body text.
            switch (connectionStatus) {
                case NO_NETWORK:
                    errorText.setText(R.string.wink_core_network_no_network_text);
                    break;
                case NO_INTERNET:
                    errorText.setText(R.string.wink_core_network_no_internet_text);
                    break;
                case SERVER_ERROR:
                    errorText.setText(R.string.wink_core_network_server_error_text);
                    break;
                default:
                    // no extra text
                    errorText.setText(null);
                    break;
            }
        }

        // fonts
        FontHelper.applyFonts(view, getActivity().getAssets());
    }

    @Override
    protected void popFragment() {
        super.popFragment();

        if (isPresent()) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Posts the first tick one TIME_INCREMENT from now; each tick then reposts itself, and a tick
     * that runs while paused neither updates nor reposts.
     */
    private void startProgressTimer() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (resumed) {
                    int progress = elapsedMillis * 100 / MAX_TIMEOUT;
                    progressBar.setProgress(progress);

                    // At 20000 ms the bar shows 100 and one more tick is posted; at 21000 ms it
                    // sets 105, stops reposting and times out, about 21 seconds after the start.
                    if (elapsedMillis <= MAX_TIMEOUT) {
                        handler.postDelayed(this, TIME_INCREMENT);
                    } else {
                        popFragment();
                        if (listener != null) {
                            listener.onTimeout();
                        }
                    }

                    // Raised after the repost is scheduled, but the next tick runs later and so
                    // reads the new value.
                    elapsedMillis += TIME_INCREMENT;
                }
            }
        }, TIME_INCREMENT);
    }
}
