/*
 * Pins the rule behind UrlValidator.isValid: only http and https URLs with a host pass, and the
 * scheme may be in any case. Null, empty, scheme-less, host-less and space-containing URLs fail,
 * and so do other schemes.
 */
package com.torsavel.mobile.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlValidatorTest {

    @Test
    public void acceptsHttpAndHttps() {
        assertTrue(UrlValidator.isValid("http://127.0.0.1:8080/app/TorsavelMobile.apk"));
        assertTrue(UrlValidator.isValid("https://localhost/download?version=2.4.0.21"));
        // The scheme check ignores case, so HTTP passes.
        assertTrue(UrlValidator.isValid("HTTP://127.0.0.1/a.apk"));
    }

    @Test
    public void refusesOtherSchemes() {
        assertFalse(UrlValidator.isValid("ftp://127.0.0.1/app.apk"));
        assertFalse(UrlValidator.isValid("file:///sdcard/app.apk"));
        assertFalse(UrlValidator.isValid("javascript:alert(1)"));
    }

    @Test
    public void refusesMalformedOrEmpty() {
        assertFalse(UrlValidator.isValid(null));
        assertFalse(UrlValidator.isValid(""));
        // A URL with no scheme, a scheme with no host, or a space in the path all fail.
        assertFalse(UrlValidator.isValid("127.0.0.1/app.apk"));
        assertFalse(UrlValidator.isValid("http://"));
        assertFalse(UrlValidator.isValid("http://127.0.0.1/my app.apk"));
    }
}
