/*
 * Plays a looping video from a raw resource above a title and a button. Three flags link the
 * asynchronous player to play requests. A request made before the video is prepared is remembered
 * and carried out in the prepared callback. stopVideo releases the player, so a later playVideo
 * reopens it. setVideo must run before playVideo, or no prepare ever happens.
 */
package com.ralrevik.android.wink.projectone.provisioning;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;

public class OnboardingVideoView extends FrameLayout {
    private VideoView mVideoView;
    private TextView mTitleView;
    private Button mButton;
	/**
	 * Ready means the video is prepared and playable; play means a start is pending until ready;
	 * stopped means the player was released.
	 */
	private boolean mReady = false;
	private boolean mPlay = false;
	private boolean mStopped = false;
    
	public OnboardingVideoView (Context context) {
		super(context);
	    LayoutInflater.from(context).inflate(R.layout.provision_video, this, true);
	    mVideoView = (VideoView)findViewById(R.id.video);
	    // VideoView is a SurfaceView, and this puts its surface above the window so it is not
	    // hidden behind the slide's other views.
	    mVideoView.setZOrderOnTop(true);
	    mTitleView = (TextView)findViewById(R.id.title);
	    mButton = (Button)findViewById(R.id.button);
        FontHelper.applyFonts(this, context.getAssets());
	}
	
	public void setTitle(int resId) {
		mTitleView.setText(resId);		
	}	
	public void setVideo(int videoId) {
	    // Builds an android.resource URI from the package name and the numeric raw id.
	    String path = "android.resource://" + getContext().getPackageName() + "/" + videoId;
	    mVideoView.setVideoURI(Uri.parse(path));
	    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                mVideoView.seekTo(0);
                mReady = true;
                if (mPlay) {
                    playVideo();
                }
            }
        });
	}	
	
	public void setButtonText(int resId) {
	    mButton.setText(resId);
	}
	
	public void playVideo() {
	    // Each play restarts from the beginning.
	    if (mReady) {
	        mVideoView.seekTo(0);
	        mVideoView.start();
	    }
	    else {
	        mPlay = true;
	        if (mStopped) {
	            // The player was released by stopVideo; open the video again.
	            mStopped = false;
	            mVideoView.resume();
	        }
	    }
	}
	public void stopVideo() {
	    mVideoView.stopPlayback();
	    mReady = false;
	    mPlay = false;
	    mStopped = true;
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
	    mButton.setOnClickListener(listener);
	}	

}
