/*
 * Stand-in for Fabric Answers' ContentViewEvent: a plain stand-in that keeps nothing; its setters
 * only return the event, for chaining.
 */
package com.crashlytics.android.answers;

public class ContentViewEvent {

    public ContentViewEvent putContentName(String contentName) {
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        return this;
    }

    public ContentViewEvent putContentId(String contentId) {
        return this;
    }
}
