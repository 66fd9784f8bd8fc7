/*
 * Models what is playing: the current and next track, the container they play from, and a stream
 * info string. Album, artist and show are small types that hold only a name.
 */
package com.ralrevik.android.wink.api.speaker;

import com.ralrevik.android.wink.api.ApiElement;

public class PlaybackMetadata extends ApiElement {

    public static class Album extends ApiElement {
        public String name;
    }

    public static class Artist extends ApiElement {
        public String name;
    }

    public static class Show extends ApiElement {
        public String name;
    }

    public static class Track extends ApiElement {
        /**
         * TrackItem is an inner class, not a static one, so creating one needs an enclosing Track
         * instance.
         */
        public class TrackItem extends ApiElement {
            public String name;
            /**
             * A boxed Integer, so a missing duration stays null instead of reading as zero.
             */
            public Integer durationMillis;
            public Show show;
            public Artist artist;
            public Album album;
            public String imageUrl;
            public Service service;
            public String type;
        }

        public TrackItem track;
    }

    public static class MetaData extends ApiElement {
        public String name;
        public String type;
        public Service service;
    }

    public Track currentItem;
    public Track nextItem;
    public MetaData container;
    public String streamInfo;
}
