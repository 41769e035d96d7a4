/*
 * A plain stand-in for the crash and usage reporting service, which is not served. It only holds
 * what it is given, so that the stand-in Answers can log it.
 */
package com.crashlytics.android.answers;

public class ContentViewEvent {

    private String contentId;

    public ContentViewEvent() {
    }

    public ContentViewEvent putContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    @Override
    public String toString() {
        return "ContentViewEvent{contentId=" + contentId + "}";
    }
}
