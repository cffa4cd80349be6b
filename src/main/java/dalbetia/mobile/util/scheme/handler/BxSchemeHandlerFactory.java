/*
 * Maps a URI scheme name to a shared BxSchemeHandler and keeps handlers in a static concurrent
 * map. Lookups ignore case. The image handler is created on first request. http, https and file
 * are recognised but never get a handler, and any other scheme is logged and yields null.
 */
package dalbetia.mobile.util.scheme.handler;

import android.text.TextUtils;

import dalbetia.mobile.util.BxLogger;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class BxSchemeHandlerFactory {

    private static final String LOG_TAG = "BxSchemeHandlerFactory";

    /**
     * Keyed by lower-cased scheme. The shown code only ever puts the image handler here.
     */
    private static final ConcurrentMap<String, BxSchemeHandler> schemes = new ConcurrentHashMap<String, BxSchemeHandler>();

    private static final Set<String> COMMON_SHEMES;

    private static final String SCHEME_HTTP = "http";

    private static final String SCHEME_HTTPS = "https";

    private static final String SCHEME_FILE = "file";

    public static final String SCHEME_IMAGE = "image";

    static {
        Set<String> commonShemes = new TreeSet<String>();
        commonShemes.add(SCHEME_HTTP);
        commonShemes.add(SCHEME_HTTPS);
        commonShemes.add(SCHEME_FILE);
        COMMON_SHEMES = Collections.unmodifiableSet(commonShemes);
    }

    private BxSchemeHandlerFactory() {
        // Do nothing
    }

    public static BxSchemeHandler GetSchemeHandler(String scheme) {
        if (TextUtils.isEmpty(scheme)) {
            throw new IllegalArgumentException("'scheme' cannot be EMPTY.");
        }

        // Locale.US keeps lower-casing independent of the device locale, so "IMAGE" always becomes
        // "image".
        final String normalizedScheme = scheme.toLowerCase(Locale.US);

        BxSchemeHandler schemeHandler = null;

        // Only treat non-common schemes as "custom"
        if (null == schemes.get(normalizedScheme) && !COMMON_SHEMES.contains(normalizedScheme)) {
            // Scheme handlers are not created for other non-common schemes
            if (SCHEME_IMAGE.equals(normalizedScheme)) {
                // putIfAbsent returns null when this call stored the new handler and returns the
                // earlier one if another thread got there first. Either way the lookup below
                // returns the single cached instance.
                schemeHandler = schemes.putIfAbsent(normalizedScheme, GetImageSchema());
            } else {

                if (BxLogger.IsWarn()) {
                    BxLogger.warn(LOG_TAG, String.format("Custom scheme '%s' is not defined.", normalizedScheme));
                }

            }
        }

        // Also reached for cached, common and undefined schemes. Common and undefined schemes have
        // no entry, so null is returned for them.
        if (null == schemeHandler) {
            schemeHandler = schemes.get(normalizedScheme);
        }

        return schemeHandler;
    }

    private static BxSchemeHandler GetImageSchema() {
        return new BxImageSchemeHandler();
    }
}
