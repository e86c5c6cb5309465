// Stand-in for Firebase Dynamic Links (a link-shortening server): short links are made and
// remembered in memory, the same short link for the same long link.
package com.google.firebase.dynamiclinks;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * No getDynamicLink(Intent) here, so links opened in the app cannot be read back through this
 * stub; the SDK has it.
 */
public class FirebaseDynamicLinks {

    private static final String CODE_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static FirebaseDynamicLinks instance;

    /** Long link by short link, and short link by domain plus long link. */
    private final Map<String, String> longByShort = new HashMap<>();
    private final Map<String, String> shortByLong = new HashMap<>();

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) instance = new FirebaseDynamicLinks();
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    /** A short link under the domain whose code is made from the long link (4 characters, longer on a clash). */
    synchronized String shorten(String domain, String longLink) {
        String key = domain + " " + longLink;
        String known = shortByLong.get(key);
        if (known != null) return known;
        String digits;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            BigInteger n = new BigInteger(1, hash);
            StringBuilder sb = new StringBuilder();
            BigInteger base = BigInteger.valueOf(CODE_CHARS.length());
            while (sb.length() < 40) {
                BigInteger[] qr = n.divideAndRemainder(base);
                sb.append(CODE_CHARS.charAt(qr[1].intValue()));
                n = qr[0];
            }
            digits = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        for (int length = 4; ; length++) {
            String candidate = "https://" + domain + "/" + digits.substring(0, length);
            String owner = longByShort.get(candidate);
            if (owner == null || owner.equals(longLink)) {
                longByShort.put(candidate, longLink);
                shortByLong.put(key, candidate);
                return candidate;
            }
        }
    }
}
