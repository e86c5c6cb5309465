/*
 * Stand-in for Fabric Answers (com.crashlytics.android.answers.Answers): a plain stand-in with no
 * analytics service behind it. getInstance() always gives an instance (Fabric.with or not), and
 * logging an event does nothing.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
    }

    public void logSearch(SearchEvent event) {
    }
}
