/*
 * Unit checks, with no host set-up, of GlobalMethod's URL and parameter helpers and of
 * Member.clear.
 */
package com.evnotro.madang.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evnotro.madang.app.utils.GlobalMethod;
import com.evnotro.madang.app.utils.Member;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final GlobalMethod method = new GlobalMethod();

    @Test
    public void exitAddressesAreTheSiteRootAndTheLoginPage() {
        // The site root counts as an exit address with or without a slash, a query or a doubled
        // slash, and so does the member login page with or without a query.
        for (String url : new String[]{"https://portal.example", "https://portal.example/", "https://portal.example/?a=1",
                "https://portal.example//", "https://portal.example/member/login", "https://portal.example/member/login?r=1"}) {
            assertTrue(url, method.checkExitUrl(url));
        }
        assertFalse(method.checkExitUrl("https://portal.example/goods"));
        assertFalse(method.checkExitUrl("https://shop.example/"));
        // A null URL is not guarded; it throws NullPointerException.
        assertThrows(NullPointerException.class, () -> method.checkExitUrl(null));
    }

    @Test
    public void parametersJoinTheirPairsAndKeepThoseBeforeAnError() {
        // Each object's k and v become "&k=v", in array order.
        assertEquals("&a=1&b=2", method.parseParameter("[{\"k\":\"a\",\"v\":\"1\"},{\"k\":\"b\",\"v\":\"2\"}]"));
        // The second object lacks v, so parsing stops there; the third pair is dropped even though
        // it is valid.
        assertEquals("&a=1", method.parseParameter("[{\"k\":\"a\",\"v\":\"1\"},{\"k\":\"b\"},{\"k\":\"c\",\"v\":\"3\"}]"));
        // Input that is not JSON gives an empty string rather than an exception.
        assertEquals("", method.parseParameter("not json"));
    }

    @Test
    public void addressesGetTheSiteRootAndAQuestionMark() {
        // A path starting with "/" gets the site root in front; the value with a scheme inside its
        // query is left as is.
        assertEquals("https://portal.example/member/login", method.confirmUrlAddress("/member/login"));
        assertEquals("x?u=https://a/", method.confirmUrlAddress("x?u=https://a/"));
        // "?" is appended only when the address has none.
        assertEquals("a?", method.checkUrlQuestionMark("a"));
        assertEquals("a?b=1", method.checkUrlQuestionMark("a?b=1"));
    }

    @Test
    public void memberClearResetsTheSession() {
        Member.AUTH_KEY = "k";
        Member.PUSH_TOKEN = "t";
        Member.IS_AUTOLOGIN = true;
        Member.IS_READY_COMPLTED = true;
        // Strings go back to "" rather than null, and flags go back to false.
        Member.clear();
        assertEquals("", Member.AUTH_KEY);
        assertEquals("", Member.PUSH_TOKEN);
        assertFalse(Member.IS_AUTOLOGIN);
        assertFalse(Member.IS_READY_COMPLTED);
    }
}
