// Stand-in for Firebase Dynamic Links' DynamicLink and its Builder.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainThread;

public final class DynamicLink {

    private DynamicLink() {
    }

    public static final class Builder {
        private final FirebaseDynamicLinks links;
        private Uri link;
        private String domain;

        Builder(FirebaseDynamicLinks links) {
            this.links = links;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        /** A bare host such as "links.example". */
        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        /** Fails without a link or a domain; suffix (e.g. 2, SHORT) is accepted as given. */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            // The suffix is ignored: the code has 4 or more characters even for UNGUESSABLE, which
            // the service makes 17 characters long.
            final Uri longLink = link;
            final String host = domain;
            return MainThread.task(() -> {
                if (longLink == null || host == null || host.trim().isEmpty()) {
                    throw new IllegalArgumentException("A link and a dynamic link domain are required");
                }
                final Uri shortLink = Uri.parse(links.shorten(host.trim(), longLink.toString()));
                ShortDynamicLink result = () -> shortLink;
                return result;
            });
        }
    }
}
