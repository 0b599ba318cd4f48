/*
 * Turns a magazine's text XML into a TextXmlMap. The inherited downloader is given the cache
 * folder and the 300-second age, and hands each document stream to deserializeFromInputStream.
 * That method parses the stream with one shared Persister.
 */
package com.zenratra.keosklib.magazine.search;

import android.content.Context;

import com.zenratra.keosklib.download.AbstractXmlDownloader;

import java.io.File;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Downloads a magazine's text XML (Util.getMagazineSearchPath for the search, getMagazineTextViewPath
 * for the text-only screen) into a TextXmlMap. The copy in the cache folder is what
 * MagazineOfflineTextCheck reads back.
 */
public class MagazineTextXmlDownloader extends AbstractXmlDownloader<TextXmlMap> {

    // maximum age of a cached text xml, in seconds
    private static final int TEXT_XML_MAX_CACHE_FILE_AGE = 300;

    /**
     * One Persister is created per downloader and serves every read it makes.
     */
    private final Serializer mXmlSerializer = new Persister();

    /**
     * @param cache   the folder for the cached documents
     * @param context the caller's context (the texts need nothing of it)
     */
    public MagazineTextXmlDownloader(File cache, Context context) {
        // The context is not handed on; only the cache folder and the age limit reach the base
        // class.
        super(cache, TEXT_XML_MAX_CACHE_FILE_AGE, false);
    }

    @Override
    protected TextXmlMap deserializeFromInputStream(InputStream inputStream) throws Exception {
        // The read is non-strict (false), so elements and attributes that TextXmlMap does not map
        // are skipped instead of failing the parse.
        return mXmlSerializer.read(TextXmlMap.class, inputStream, false);
    }
}
