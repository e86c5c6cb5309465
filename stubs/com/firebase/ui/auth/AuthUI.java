// Stand-in for FirebaseUI Auth's AuthUI (a ready-made sign-in screen). That screen does not exist
// here: build() says so by throwing, and the app falls back to its own login form.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Every builder here gives the same empty config, unlike FirebaseUI, where each config names
     * its own sign-in provider.
     */
    public static final class IdpConfig {
        private IdpConfig() {
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static final class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static final class TwitterBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public final class SignInIntentBuilder {

        private SignInIntentBuilder() {
        }

        /**
         * These setters drop their values, unlike FirebaseUI, which puts the privacy policy URL,
         * providers, Smart Lock flag and logo into the sign-in intent.
         */
        public SignInIntentBuilder setPrivacyPolicyUrl(String privacyPolicyUrl) {
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            return this;
        }

        /** Always throws: the sign-in screen is not part of this build. */
        public Intent build() {
            throw new IllegalStateException("The FirebaseUI sign-in screen is not available on this machine");
        }
    }
}
