/*
 * Loads a magazine's stored XML for offline use: it looks up the record by reference through the
 * magazine DAO, takes its XML bytes and deserializes them into MagazineContent with a Simple XML
 * Persister. The Persister uses a matcher that routes four enum types from the magazine model to
 * transforms built on each enum's get(String) and toString(), and passes every other type on to
 * CustomBooleanMatcher. Results are kept in one field that each lookup resets, so an instance
 * returns only the outcome of its latest call.
 */
package com.zenratra.keosklib.offline;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.util.CustomBooleanMatcher;

import database.Magazine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Transform;

public class MagazineOfflineCheck implements XmlModel {

	private final Serializer mXmlSerializer;
	private MagazineContent mMagazineContent;
	private final MagazineInterface mMagazineInterface;
	
    public MagazineOfflineCheck(Context context) {
    	// The matcher is fixed at construction, so every read through mXmlSerializer converts
    	// those four enum types with the transforms below.
    	mXmlSerializer = new Persister(new CustomEnumMatcher());
    	mMagazineContent = null;
    	mMagazineInterface = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(context);
    }

    /**
     * Only reference is used; the other parameters have no effect. When no record exists or
     * parsing throws, null is returned, never the content of an earlier call on this instance.
     */
    public MagazineContent getMagazineXml(boolean isTemplateXml, long lastChanged, String reference, int userGroupMagazine, int ownerId, int magazineType) {
    	mMagazineContent = null;
    	if(mMagazineInterface.select(reference) != null) {
			try {
				// getMagazineXmlFromDatabase runs the same select again; if that yields null
				// bytes, constructing the ByteArrayInputStream throws, and the catch below leaves
				// the result null.
				mMagazineContent = parseMagazineXml(getMagazineXmlFromDatabase(reference));
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	return mMagazineContent;
    }

	private byte[] getMagazineXmlFromDatabase(String reference) {
		byte[] xml = null;
		
		Magazine magazine = mMagazineInterface.select(reference);
		if(null != magazine) {
			xml = magazine.getMagXML();
		}
		return xml;
	}

	private MagazineContent parseMagazineXml(byte[] xml) throws Exception {
    	InputStream xmlStream = new ByteArrayInputStream(xml);
        // Passing false makes the read non-strict, so XML elements or attributes with no matching
        // field in MagazineContent are skipped instead of failing the parse.
        MagazineContent magazineContent = mXmlSerializer.read(MagazineContent.class, xmlStream, false);
        xmlStream.close();
        return magazineContent;
    }


	/**
	 * Each transform here maps one enum to and from text: read parses through the enum's static
	 * get(String) and write uses toString(), so those two must agree for a written value to read
	 * back as the same constant.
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
	 * Simple XML calls match for each type it has to convert from or to a string. For example, a
	 * field typed MagazinePageObject.EffectType gets EffectTypeTransform, so its text is parsed by
	 * EffectType.get(value).
	 */
	@SuppressWarnings("rawtypes")
	private static class CustomEnumMatcher extends CustomBooleanMatcher {
		@Override
		public Transform match(Class type) throws Exception {

			final Transform<?> transform;
			if(type == MagazineSettings.AnimationType.class) {
				transform = new AnimationTypeTransform();
			} else if(type == MagazinePageObject.ObjectType.class) {
				transform = new ObjectTypeTransform();
			} else if(type == MagazinePageObject.EffectType.class) {
				transform = new EffectTypeTransform();
			} else if(type == MagazinePageObject.PlayerType.class) {
				transform = new PlayerTypeTransform();
			} else {
				// Any type that is not one of the four enums falls back to CustomBooleanMatcher's
				// own matching.
				return super.match(type);
			}
			return transform;
		}
	}
}
