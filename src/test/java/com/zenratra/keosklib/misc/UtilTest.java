package com.zenratra.keosklib.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @After
    public void backToLive() {
        // Util's server choice is static, so it is reset after each test, including one that
        // failed before switching back.
        Util.selectServer(Util.ServerNames.LIVE);
    }

    @Test
    public void urlBuildersFillTheStandInRoutes() {
        assertEquals("https://localhost", Util.getServerUrlBase());
        assertEquals("https://localhost/clientapi/v1/groups/7/magazines/12/cover.png",
                Util.getCoverImageUrl(7, "12"));
        assertEquals("https://localhost/clientapi/v1/groups/7/magazines/12/index/INDEX.zip",
                Util.getIndexZipFileUrl(7, "12", "INDEX.zip"));
        assertEquals("https://localhost/clientapi/v1/magazines/12/text?format=xml&l",
                Util.getMagazineTextViewPath("12"));
        assertEquals("https://localhost/clientapi/v1/magazines/keosk_app?category_id=3&page_start=15&page_length=15",
                Util.getCoverJSONUrl(3, 15, 15));
        assertEquals("https://localhost/clientapi/v1/magazines/branded_app",
                Util.getCoverJSONUrlBrandedApp(0, 0));
        assertEquals("https://localhost/clientapi/v1/covers?group_id=42", Util.getCoverXmlUrl());
        assertEquals("https://localhost/clientapi/v1/categories/3/magazines?page=2&length=15",
                Util.getSelectedCategoryXmlUrl(3, 2, 15));
        assertEquals("keosk.db", Util.getDatabaseName());

        Util.selectServer(Util.ServerNames.INTEG);
        // The group argument is put into the path as given.
        assertEquals("https://integ.server.example/clientapi/v1/groups/abc/keosk_magazines",
                Util.getPreviousIssuesUrl("abc"));
        assertEquals("https://integ.server.example/clientapi/v1/covers?group_id=610", Util.getCoverXmlUrl());
    }

    @Test
    public void aMagazineIdThatIsNotANumberIsRefused() {
        // Magazine ids are parsed as numbers: "12a" and the empty string both throw
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> Util.getMagazineContentXmlUrl("12a"));
        assertThrows(NumberFormatException.class, () -> Util.getThumbnailsZipFileUrl(7, ""));
    }

    @Test
    public void textHelpers() {
        assertEquals("Vogue Paris", Util.urlDecodeStr("Vogue+Paris"));
        // parseErrorJson returns the "error" field, and null for input that is not JSON.
        assertEquals("bad token", Util.parseErrorJson("{\"error\":\"bad token\"}"));
        assertNull(Util.parseErrorJson("<html>"));
        // isInteger accepts a leading minus, but not a plus or a decimal point.
        assertEquals(true, Util.isInteger("-42"));
        assertEquals(false, Util.isInteger("+42"));
        assertEquals(false, Util.isInteger("4.2"));
    }
}
