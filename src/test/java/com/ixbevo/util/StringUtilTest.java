/*
 * findByPrefix returns the first name matching the prefix. With the flag false, only the
 * lower-case "annual plan" matches; with it true, the earlier "Annual Report" matches as well, so
 * true ignores case.
 */
package com.ixbevo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void prefixSearchHonoursTheCaseFlag() {
        String[] names = {"Annual Report", "annual plan"};
        assertEquals("annual plan", StringUtil.findByPrefix(names, "annual", false));
        assertEquals("Annual Report", StringUtil.findByPrefix(names, "annual", true));
    }
}
