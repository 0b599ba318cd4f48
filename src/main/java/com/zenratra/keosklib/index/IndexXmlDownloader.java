/*
 * Turns the downloaded content XML of a magazine into an IndexItemList: the base class gets the
 * document and hands its stream to deserializeFromInputStream.
 */
package com.zenratra.keosklib.index;

import android.content.Context;

import com.zenratra.keosklib.download.AbstractXmlDownloader;

import java.io.File;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Downloads a magazine's index from its content XML (Util.getMagazineContentXmlUrl) into an
 * IndexItemList.
 */
public class IndexXmlDownloader extends AbstractXmlDownloader<IndexItemList> {

    // maximum age of the cached content xml, as MagazineXmlDownloader keeps it
    private static final int INDEX_XML_MAX_CACHE_FILE_AGE = 300;

    /**
     * One Persister is kept for every document this downloader reads.
     */
    private final Serializer mXmlSerializer = new Persister();

    /**
     * @param cache   the folder for the cached documents
     * @param context the caller's context (the index needs nothing of it)
     */
    public IndexXmlDownloader(File cache, Context context) {
        super(cache, INDEX_XML_MAX_CACHE_FILE_AGE, true);
    }

    @Override
    protected IndexItemList deserializeFromInputStream(InputStream inputStream) throws Exception {
        // The false turns strict reading off, so only the owner id and index are taken from the
        // content XML, and its other elements do not fail the read.
        return mXmlSerializer.read(IndexItemList.class, inputStream, false);
    }
}
