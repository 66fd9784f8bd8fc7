/*
 * Flags for which playback controls are allowed; each is a primitive boolean, so an unset flag
 * reads false.
 */
package com.ralrevik.android.wink.api.speaker;

import com.ralrevik.android.wink.api.ApiElement;

public class PlaybackActions extends ApiElement {
    public boolean canCrossfade;
    public boolean canRepeat;
    public boolean canRepeatOne;
    public boolean canStop;
    public boolean canShuffle;
    public boolean canSkip;
    public boolean canSkipBack;
    public boolean canPause;
    public boolean canSeek;
}
