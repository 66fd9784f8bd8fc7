/*
 * Shows a dialog whose seek bar controls the music stream volume, with a short sound played as a
 * preview. The slider's range and starting position come from the music stream's maximum and
 * current volume, so each step is one volume index. Moving the slider sets the volume at once, and
 * releasing it plays the preview through the dialog's MediaPlayer. The player is created in
 * onCreateDialog and released in onDestroyView, so it lives only as long as the dialog's view.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.SeekBar;

import com.ralrevik.android.wink.core.ui.ColorSeekBar;
import com.ralrevik.android.wink.core.ui.ThemedDialog;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;

public class VolumeDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog and read later by the seek bar listener, so it has to be assigned
     * before any change event can arrive.
     */
    AudioManager audioManager;
    private View mView;
    /**
     * Owned by this fragment and released in onDestroyView. It may be null if the sound could not
     * be loaded.
     */
    private MediaPlayer mPlayer;
    private static final String NOTIFICATION_SOUND = "content://media/internal/audio/media/30";

    /**
     * The arguments bundle is empty. It is still attached so the fragment has arguments when the
     * system recreates it.
     */
    public static VolumeDialogFragment newInstance() {
        Bundle args = new Bundle();
        VolumeDialogFragment fragment = new VolumeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Makes the hardware volume keys adjust the same stream that the slider controls while
        // this activity is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A null root is passed because the dialog builder hosts the view, not a parent from this
        // layout.
        mView = getActivity().getLayoutInflater().inflate(R.layout.volume_view, null, false);

        final ColorSeekBar seekBar = (ColorSeekBar) mView.findViewById(R.id.seekBar);

        LayerDrawable drawable = (LayerDrawable) ActivityCompat.getDrawable(getActivity(), R.drawable.light_bar);
        Drawable thumb = ActivityCompat.getDrawable(getActivity(), R.drawable.color_thumb);

        seekBar.setProgressDrawable(drawable);
        seekBar.setThumb(thumb);

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // MediaPlayer.create returns null when the URI cannot be prepared, so every later use
        // checks for null.
        mPlayer = MediaPlayer.create(getActivity(), Uri.parse(NOTIFICATION_SOUND));
        // A final local copy lets the anonymous listener capture the player.
        final MediaPlayer p = mPlayer;

        // The slider maximum equals the stream's maximum index. With a maximum of 15, for example,
        // progress 7 sets volume index 7. The listener is attached after setProgress, so this
        // initial position does not call setStreamVolume.
        seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBar.setProgress(audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            // Skips the preview when the player failed to load.
            if (p != null) {
                p.start();
            }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            // Flags 0 shows no system volume UI and plays no sound. The preview is played only
            // when the touch ends.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

        // Adds 30dp of horizontal padding on each side and keeps the existing top and bottom
        // padding.
        int paddingLeft = AppHelper.dpToPx(getContext(), 30);
        int paddingRight = AppHelper.dpToPx(getContext(), 30);
        seekBar.setPadding(paddingLeft, seekBar.getPaddingTop(), paddingRight, seekBar.getPaddingBottom());

        ThemedDialog.Builder builder = new ThemedDialog.Builder(getActivity())
                .setTitle(R.string.volume);

        // The custom view is assigned as a builder field instead of through a setter.
        builder.customView =  mView;

        return builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPlayer != null) {
            // Frees the player's native resources. Setting the field to null makes a repeated call
            // do nothing.
            mPlayer.release();
            mPlayer = null;
        }
    }
}
