/*
 * Shows an intercom overlay for incoming audio, driven by local broadcasts with the action
 * "audio.action", and for outgoing talk, driven by calls to startRecording and stopRecording. Both
 * paths make the view visible, set the texts and the tint, and start the VoiceBackground
 * animation. Both also post a main-looper Runnable that sets the background radius from a level
 * every 50 ms and re-posts itself while mPlaying or mRecording stays true. Stopping clears that
 * flag, removes the runnable, stops the animation and hides the view. onFinishInflate must run
 * before any broadcast or startRecording, because it looks up the child views and creates the
 * handler.
 */
package com.ralrevik.android.wink.projectone.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.api.Hub;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.R;
import com.norrefen.common.intercom.IntercomService;
import com.norrefen.common.intercom.VoiceBackground;

import app.logging.Logger;

public class IntercomView extends RelativeLayout {

    /* Intercom overlay components */
    private TextView mTopText;
    private TextView mNameText;
    private TextView mBottomText;
    private VoiceBackground mVoiceBackground;
    private ImageView mCenterImage;

    /**
     * Bound to the main looper so the polling runnables touch views only on the UI thread; it is
     * null until onFinishInflate runs.
     */
    private Handler mHandlerVoice;


    /**
     * Read by the recording runnable on each tick: once this is false, the runnable stops
     * re-posting itself.
     */
    private boolean mRecording = false;
    /**
     * Read by the playing runnable on each tick: once this is false, the runnable stops re-posting
     * itself.
     */
    private boolean mPlaying = false;

    /**
     * Kept so the stop path can pass the same instance to removeCallbacks and drop a tick that is
     * still pending.
     */
    private Runnable mPlayingRunnable;
    private Runnable mRecordingRunnable;

    private AudioPlayerReceiver mAudioReceiver;
    /**
     * Last value from an "audio.amp" extra; it starts at 0 and keeps its value between broadcasts,
     * so the playing runnable redraws the latest level it has seen.
     */
    private int mAudioPlayerAmplitude;

    public IntercomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Every constructor creates the receiver, so it exists before onFinishInflate or
        // onAttachedToWindow registers it.
        mAudioReceiver = new AudioPlayerReceiver();
    }

    public IntercomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mAudioReceiver = new AudioPlayerReceiver();
    }

    public IntercomView(Context context) {
        super(context);

        mAudioReceiver = new AudioPlayerReceiver();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These IDs must be in the inflated layout; findViewById returns null for a missing one,
        // and the later setText or setVisibility calls would then throw.
        mTopText = (TextView) findViewById(R.id.top_text);
        mNameText = (TextView) findViewById(R.id.relay_name);
        mBottomText = (TextView) findViewById(R.id.bottom_text);
        mVoiceBackground = (VoiceBackground) findViewById(R.id.voice_background);
        mCenterImage = (ImageView) findViewById(R.id.centerImage);

        mHandlerVoice = new Handler(Looper.getMainLooper());

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mAudioReceiver, new IntentFilter("audio.action"));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        // Unregistering first removes any earlier registration, such as the one made in
        // onFinishInflate, so the receiver ends up registered once under a single filter.
        manager.unregisterReceiver(mAudioReceiver);
        manager.registerReceiver(mAudioReceiver, new IntentFilter("audio.action"));
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mAudioReceiver);
        super.onDetachedFromWindow();
    }


    /**
     * One intent can carry both a start/stop flag and an amplitude; the state change is handled
     * first and the amplitude is stored after it.
     */
    class AudioPlayerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null || !intent.getAction().equals("audio.action")) {
                return;
            }

            // Only intents that have "audio.started" change state: true starts the playback
            // display and false hides it. Amplitude-only intents skip this block.
            if (intent.hasExtra("audio.started")) {

                if (intent.getBooleanExtra("audio.started", false)) {

                    String addr = intent.getStringExtra("incoming.ip");
                    Logger.log("AUDIO_STARTED from: " + addr);

                    // Find the relay whose IP address matches the incoming stream
                    String name = null;
                    // Length of the longest relay IP matched so far; it starts at 0 so the first
                    // relay IP found inside addr is taken.
                    int matchLength = 0;
                    if (addr != null) {
                        for (Hub hub : Hub.getAll()) {
                            if (hub.isRelay()) {
                                String ip = hub.getDisplayStringValue("ip_address");
                                Logger.log("name="+hub.getName()+" ip="+ip);
                                // Uses contains rather than equals, so an address string that
                                // wraps the relay IP still matches. The longest matching relay
                                // IP wins.
                                if (ip != null && addr.contains(ip) && ip.length() > matchLength) {
                                    name = hub.getName();
                                    matchLength = ip.length();
                                }
                            }
                        }
                    }

                    // The generic relay label is used when addr is null or when no relay IP is
                    // found inside it.
                    if (name != null) {
                        mNameText.setText(name);
                    } else {
                        mNameText.setText(getResources().getString(R.string.relay));
                    }

                    setVisibility(VISIBLE);

                    ProjectOneApplication.getEdisonReceiver().wakeup();

                    // Set before posting, so the runnable's first run already re-posts itself.
                    mPlaying = true;
                    mTopText.setText(getResources().getString(R.string.incoming_from));
                    mVoiceBackground.setHighlighted(true);
                    // Green tint with a highlighted background marks incoming audio;
                    // startRecording uses blue and no highlight for outgoing talk.
                    mCenterImage.getDrawable().setColorFilter(ContextCompat.getColor(getContext(),
                            R.color.wink_green), PorterDuff.Mode.SRC_ATOP);

                    mBottomText.setVisibility(GONE);
                    mTopText.setVisibility(VISIBLE);
                    mNameText.setVisibility(VISIBLE);

                    mVoiceBackground.startAnimation();

                    // The runnable is stored in mPlayingRunnable in the same expression that posts
                    // it, so the stop branch can remove it.
                    mHandlerVoice.post(mPlayingRunnable = new Runnable() {

                        @Override
                        public void run() {
                            float amplitude = mAudioPlayerAmplitude;

                            mVoiceBackground.setRadius(amplitude);
                            if (mPlaying) {
                                mHandlerVoice.postDelayed(this, 50);
                            }
                        }
                    });

                } else {

                    Logger.log("AUDIO_STOPPED");
                    setVisibility(GONE);
                    mPlaying = false;
                    mVoiceBackground.stopAnimation();
                    // removeCallbacks drops a tick that is still queued, and the cleared flag
                    // stops a tick that is already running from re-posting.
                    mHandlerVoice.removeCallbacks(mPlayingRunnable);
                }
            }

            if (intent.hasExtra("audio.amp")) {
                mAudioPlayerAmplitude = intent.getIntExtra("audio.amp", 0);
            }
        }
    }

    /**
     * Callers must pair this with stopRecording, because only stopRecording ends the 50 ms polling
     * loop and calls IntercomService.stopTalking.
     */
    public void startRecording() {

        Logger.log("startRecording");

        setVisibility(VISIBLE);

        // If the intercom key is enabled, the view shows "talking to" with the all-relays name.
        // Otherwise it shows the no-intercom text with the name hidden, but talking still starts
        // below.
        if (IntercomService.isIntercomKeyEnabled(getContext())) {
            mTopText.setText(getResources().getString(R.string.talking_to));
            mNameText.setText(getResources().getString(R.string.all_relays));
            mBottomText.setText(getResources().getString(R.string.release_intercom));
            mTopText.setVisibility(VISIBLE);
            mNameText.setVisibility(VISIBLE);
            mBottomText.setVisibility(VISIBLE);

        } else {
            mTopText.setText(getResources().getString(R.string.no_intercom));
            mBottomText.setText(getResources().getString(R.string.release_dismiss));
            mTopText.setVisibility(VISIBLE);
            mBottomText.setVisibility(VISIBLE);
            mNameText.setVisibility(GONE);
        }

        // Set before the runnable is posted, so its first run re-posts itself.
        mRecording = true;
        mVoiceBackground.setHighlighted(false);
        mCenterImage.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.wink_blue), PorterDuff.Mode.SRC_ATOP);

        IntercomService.startTalking(getContext());

        mVoiceBackground.startAnimation();

        mHandlerVoice.post(mRecordingRunnable = new Runnable() {

            @Override
            public void run() {
                // Polls IntercomService's current level every 50 ms, rather than waiting for
                // broadcasts as playback does.
                float amplitude = IntercomService.getSignalLevel();

                mVoiceBackground.setRadius(amplitude);
                if (mRecording) {
                    mHandlerVoice.postDelayed(this, 50);
                }
            }
        });
    }

    public void stopRecording() {

        Logger.log("stopRecording");

        // The flag is cleared and the pending tick removed before stopTalking, so no further tick
        // polls the signal level after the service is told to stop.
        mRecording = false;
        mHandlerVoice.removeCallbacks(mRecordingRunnable);

        mVoiceBackground.stopAnimation();

        IntercomService.stopTalking(getContext());

        setVisibility(GONE);
    }

}
