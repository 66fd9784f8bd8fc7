/*
 * Plain data holder: slide type, step number, text, video, media list and button text.
 */
package com.ralrevik.android.wink.api;

public class FlowSlide extends ApiElement {
    public String slide_type;
    public int step;
    public String copy;
    public String video;
    public Media[] media;
    public String button_text;
}
