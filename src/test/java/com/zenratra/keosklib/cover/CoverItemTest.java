/*
 * Checks CoverItem's title and description formatting and its copy constructor, and
 * CoverItemList's lookup by magazine id. The items come from one helper and differ only in their
 * id.
 */
package com.zenratra.keosklib.cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoverItemTest {

    private static CoverItem item(String id) {
        // The title is given URL-encoded, and getTitle turns %20 into a space; 1572864 bytes,
        // which is 1.5 MiB, shows as "2 MB" in the description.
        return new CoverItem(id, 5, "Jolie%20Mai", "ignored", 84, 1572864, 1400000000L,
                "xs", "s", "m", "l", "xl");
    }

    @Test
    public void descriptionAndCopy() {
        // Fixes the default zone to UTC so that the date part of the description is the same on
        // any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        CoverItem item = item("12");
        item.setForSale(true);
        item.setGroupId(9);

        assertEquals("Jolie Mai", item.getTitle());
        assertEquals("13/05/14 / 84 Pages / 2 MB", item.getDescription());

        CoverItem copy = new CoverItem(item);
        assertEquals("Jolie Mai", copy.getTitle());
        assertEquals(9, copy.getGroupId());
        assertEquals(true, copy.isForSale());
        assertEquals("", copy.getMagazineExternalId());
        assertEquals(item.toString(), copy.toString());
    }

    @Test
    public void listFindsACoverByMagazineId() {
        CoverItem second = item("13");
        CoverItemList list = new CoverItemList(Arrays.asList(item("12"), second));
        assertSame(second, list.getCoverForMagID("13"));
        assertNull(list.getCoverForMagID("14"));
        // A list built from null finds nothing instead of failing.
        assertNull(new CoverItemList(null).getCoverForMagID("12"));
    }
}
