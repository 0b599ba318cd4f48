/*
 * Turns the server's cover list into a CoverItemList: the base downloader fetches and caches the
 * list, then calls deserializeFromInputStream, which reads the whole JSON tree, decodes each title
 * in place and maps every magazine object to a CoverItem with Gson. A cached list older than 300
 * seconds, five minutes, is fetched again.
 */
package com.zenratra.keosklib.cover;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.misc.Util;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a cover list of the server into a CoverItemList. The list is a JSON object whose
 * "magazines" array holds one object per magazine, keyed by CoverItem's field names; titles come
 * URL-encoded and are kept decoded, as CoverItem's constructor keeps them.
 */
public class CoverXmlDownloader extends AbstractXmlDownloader<CoverItemList> {

    // maximum age of a cached cover list, in seconds
    private static final int COVER_XML_MAX_CACHE_FILE_AGE = 300;
    private static final String MAGAZINES_KEY = "magazines";
    private static final String TITLE_KEY = "magazine_title";

    /**
     * One Gson instance maps every item of every list this downloader reads.
     */
    private final Gson mGson = new Gson();

    /**
     * @param cache   the folder for the cached lists
     * @param context the caller's context (the list needs nothing of it)
     */
    public CoverXmlDownloader(File cache, Context context) {
        super(cache, COVER_XML_MAX_CACHE_FILE_AGE, true);
    }

    @Override
    protected CoverItemList deserializeFromInputStream(InputStream inputStream) throws Exception {
        // Read as UTF-8 whatever the platform's default charset, and held as one tree before any
        // item is built.
        final JsonObject list = JsonParser.parseReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                .getAsJsonObject();
        final List<CoverItem> items = new ArrayList<CoverItem>();
        for (JsonElement element : list.getAsJsonArray(MAGAZINES_KEY)) {
            final JsonObject magazine = element.getAsJsonObject();
            if (magazine.has(TITLE_KEY)) {
                // Decoding here, before Gson maps the object, puts the decoded title into the
                // CoverItem; an object without a title is mapped as it is.
                magazine.addProperty(TITLE_KEY, Util.urlDecodeStr(magazine.get(TITLE_KEY).getAsString()));
            }
            items.add(mGson.fromJson(magazine, CoverItem.class));
        }
        // The items keep the order of the server's array, which the cover flow's pages follow.
        return new CoverItemList(items);
    }
}
