/*
 * Stand-in for Fabric Answers' SearchEvent: a plain stand-in that keeps nothing; putQuery only
 * returns the event, for chaining.
 */
package com.crashlytics.android.answers;

public class SearchEvent {

    public SearchEvent putQuery(String query) {
        return this;
    }
}
