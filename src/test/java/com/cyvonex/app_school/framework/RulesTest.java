/*
 * Unit checks of two helpers: RouterManager's rewriting of app route URIs to and from a form with
 * a group_domain authority, and StringUtils.compareVersion. A vkschool route gains the
 * group_domain authority, while the https URI passes through unchanged.
 */
package com.cyvonex.app_school.framework;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.ad.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the routes and the upgrade check rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void routesKeepTheirFirstSegmentAsGroupAndComeBackFromIt() {
        // The original authority "user" becomes the first path segment under group_domain.
        assertEquals("vkschool://group_domain/user/login",
                RouterManager.normalizeUri(Uri.parse("vkschool://user/login")).toString());
        assertEquals("https://www.kids-site.example/a",
                RouterManager.normalizeUri(Uri.parse("https://www.kids-site.example/a")).toString());
        // extractAuthority reverses the rewrite and keeps the query.
        assertEquals("vkschool://user/login?x=1",
                RouterManager.extractAuthority(Uri.parse("vkschool://group_domain/user/login?x=1")).toString());
        // A single segment becomes the authority again, with no path left.
        assertEquals("vkschool://closeWeb",
                RouterManager.extractAuthority(Uri.parse("vkschool://group_domain/closeWeb")).toString());
    }

    @Test
    public void versionsCompareByNumberPartWithMissingPartsAsZero() {
        // "1.0.0" against "1.2": the first parts are equal and 0 < 2 at the second, so -1.
        assertEquals(-1, StringUtils.compareVersion("1.0.0", "1.2"));
        // Parts compare as numbers: 10 > 9, though "1.10" sorts before "1.9" as text.
        assertEquals(1, StringUtils.compareVersion("1.10", "1.9"));
        // The missing third part of "1" counts as 0, so the versions are equal.
        assertEquals(0, StringUtils.compareVersion("1.0", "1"));
        // A null version ranks below any other.
        assertEquals(-1, StringUtils.compareVersion(null, "1.0"));
    }
}
