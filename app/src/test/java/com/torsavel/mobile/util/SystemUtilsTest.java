/*
 * Checks SystemUtils.parseUrlParams on query strings with empty pairs, bare keys and extra "="
 * signs.
 */
package com.torsavel.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class SystemUtilsTest {
    @Test
    public void parsesQueryPairsKeepingBareKeysAndDroppingEmptyOnes() {
        Map<String, String> expected = new HashMap<>();
        expected.put("lang", "sc");
        expected.put("otp", "");
        expected.put("k", "v");
        // Given the spaces around the URL: "&&" gives an empty pair, which is dropped; "otp" maps
        // to ""; "k=v=w" keeps only "v"; and a URL with no query gives an empty map.
        assertEquals(expected, SystemUtils.parseUrlParams(" http://127.0.0.1:18011/?lang=sc&&otp&k=v=w "));
        assertTrue(SystemUtils.parseUrlParams("http://127.0.0.1/").isEmpty());
        // A pair that is only "=" is dropped like an empty one.
        assertEquals(expected, SystemUtils.parseUrlParams("http://127.0.0.1:18011/?lang=sc&=&otp&k=v"));
    }
}
