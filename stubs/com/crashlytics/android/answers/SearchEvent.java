/*
 * Stand-in for Fabric Answers' SearchEvent: a plain stand-in holding the query.
 */
package com.crashlytics.android.answers;

public class SearchEvent {

    private String query;

    public SearchEvent putQuery(String query) {
        this.query = query;
        return this;
    }

    @Override
    public String toString() {
        return "search{query=" + query + "}";
    }
}
