/*
 * Turns a downloaded magazine content XML into a MagazineContent and records the raw XML in the
 * magazine database table. The base downloader supplies the stream, using the given cache folder
 * and the configured age. deserializeFromInputStream buffers the stream and parses it with a
 * Persister whose matcher converts four enum types from their attribute strings. It then links the
 * content boxes and inserts or updates the magazine row keyed by its id.
 */
package com.zenratra.keosklib.magazine;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.CustomBooleanMatcher;
import com.zenratra.keosklib.util.Log;

import database.Magazine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Transform;

/**
 * Downloader/provider of magazine xml-files
 */
public class MagazineXmlDownloader extends AbstractXmlDownloader<MagazineContent> implements XmlModel {

    // maximum age of the cached content xml
    private static final int CONTENT_XML_MAX_CACHE_FILE_AGE = 300;

    private final MagazineInterface mMagazineInterface;

    public MagazineXmlDownloader(File cache, Context context) {
        // Passes the cache folder and the 300 age limit to AbstractXmlDownloader, which applies
        // them.
        super(cache, CONTENT_XML_MAX_CACHE_FILE_AGE, false);
        // The DAO comes from the DatabaseManager singleton and is reused for every parse.
        mMagazineInterface = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(context);
    }

    /**
     * Serializer used
     */
    private final Serializer mXmlSerializer = new Persister(new CustomEnumMatcher());

    /**
     * Each transform reads a value through the enum's own get lookup and writes it back with
     * toString, so parsing depends on those lookups matching the XML strings.
     */
    private static class AnimationTypeTransform implements Transform<MagazineSettings.AnimationType> {

        @Override
        public MagazineSettings.AnimationType read(String value) throws Exception {
            return MagazineSettings.AnimationType.get(value);
        }

        @Override
        public String write(MagazineSettings.AnimationType value) throws Exception {
            return value.toString();
        }
    }

    private static class ObjectTypeTransform implements Transform<MagazinePageObject.ObjectType> {

        @Override
        public MagazinePageObject.ObjectType read(String value) throws Exception {
            return MagazinePageObject.ObjectType.get(value);

        }

        @Override
        public String write(MagazinePageObject.ObjectType value) throws Exception {
            return value.toString();
        }
    }

    private static class EffectTypeTransform implements Transform<MagazinePageObject.EffectType> {

        @Override
        public MagazinePageObject.EffectType read(String value) throws Exception {
            return MagazinePageObject.EffectType.get(value);

        }

        @Override
        public String write(MagazinePageObject.EffectType value) throws Exception {
            return value.toString();
        }
    }

    private static class PlayerTypeTransform implements Transform<MagazinePageObject.PlayerType> {

        @Override
        public MagazinePageObject.PlayerType read(String value) throws Exception {
            return MagazinePageObject.PlayerType.get(value);
        }

        @Override
        public String write(MagazinePageObject.PlayerType value) throws Exception {
            return value.toString();
        }
    }

    /**
     * Simple XML asks the matcher for a transform for each type it meets. The four enum types get
     * their own transforms, and every other type falls through to the boolean matcher's handling.
     */
    private static class CustomEnumMatcher extends CustomBooleanMatcher {

        @SuppressWarnings("unchecked")
        @Override
        public Transform<?> match(Class type) throws Exception {
            if (type == MagazineSettings.AnimationType.class) {
                return new AnimationTypeTransform();
            }
            else if (type == MagazinePageObject.ObjectType.class) {
                return new ObjectTypeTransform();
            }
            else if (type == MagazinePageObject.EffectType.class) {
                return new EffectTypeTransform();
            }
            else if (type == MagazinePageObject.PlayerType.class) {
                return new PlayerTypeTransform();
            }
            else {
                return super.match(type);
            }
        }
    }

    @Override
    protected MagazineContent deserializeFromInputStream(InputStream inputStream) throws Exception {

        // read the whole xml for logging and storing it in the database
        byte[] content = Util.readBytes(inputStream);
        Log.d(this.getClass()
                .getSimpleName(), "magazine xml: " + new String(content));
        // The bytes are read once and wrapped again so the same content can be both parsed and
        // stored.
        InputStream xmlStream = new ByteArrayInputStream(content);
        // Passing false makes the Persister non-strict, so XML elements and attributes without a
        // matching field are skipped instead of failing the read.
        MagazineContent magazineContent = mXmlSerializer.read(MagazineContent.class,
                xmlStream,
                false);
        // Relations are set up right after parsing, before the result is stored or returned.
        magazineContent.setUpContentBoxRelations();
        // The crc string must be a decimal long; otherwise Long.parseLong throws and the exception
        // leaves this method with no database write.
        insertIntoDatabase(magazineContent.getMagId(),
                magazineContent.getOwnerId(),
                magazineContent.getPageCount(),
                magazineContent.getGroupId(),
                Long.parseLong(magazineContent.getCrc()),
                content);

        xmlStream.close();
        return magazineContent;
    }

    private void insertIntoDatabase(String magId, int ownerID, int pages, int groupID,
            long checksum, byte[] content) {

        // An existing row is rewritten only when the checksum differs, so re-downloading unchanged
        // content leaves the database untouched. A missing row is inserted with 0L as its last
        // value.
        Magazine databaseMagazine = mMagazineInterface.select(magId);

        if (databaseMagazine != null) {
            if (checksum != databaseMagazine.getChecksum()) {
                mMagazineInterface.update(checksum,
                        groupID,
                        magId,
                        content,
                        ownerID,
                        pages);
            }
        }
        else {
            mMagazineInterface.insert(checksum,
                    groupID,
                    magId,
                    content,
                    ownerID,
                    pages,
                    0L);
        }
    }
}
