package com.zenratra.keosklib.cover;

import com.zenratra.keosklib.misc.Util;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Single metadata item of a magazine
 */
public class CoverItem implements Serializable {

    /**
     * Keep this value while previously serialized instances must stay readable. Changing it makes
     * old streams fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final String magazine_id;

    private final int owner_id;

    private final int page_count;

    /**
     * Size in bytes stored as int, so at most 2147483647.
     */
    private final int content_size;

    /**
     * The fields from here on are set only through setters or the copy constructor. The main
     * constructor leaves them at 0, false or null.
     */
    private int group_id;

    private int video_count;

    private int gallery_count;

    private int audio_count;

    private int link_count;

    private int download_count;

    /**
     * Seconds since the epoch; getDescription multiplies by 1000.
     */
    private final long publish_timestamp;

    private final String xsmall_cover_img_url;

    private final String small_cover_img_url;

    private final String medium_cover_img_url;

    private final String large_cover_img_url;

    private final String xlarge_cover_img_url;

    /**
     * These string fields may hold null. Their getters return "" instead.
     */
    private String magazine_external_id;

    private String group_external_id;

    private final String magazine_title;

    private String group_title;

    private int rating;

    private int rating_count;

    private int article_count;

    private boolean articles_enabled;

    private boolean has_index;

    private boolean has_other_issues;

    private boolean for_sale;

    /**
     * The instance variables are initialized here by a constructor
     *
     * @param pMagazineId       ID of the magazine
     * @param pOwnerUserId      user ID of the owner / publisher
     * @param pTitle            title (URL-encoded)
     * @param pDescription      description (not used)
     * @param pPageCount        page count
     * @param pDownloadSize     size for downloading in bytes
     * @param pPublishTimeStamp publishing date in seconds
     * @param pUriXSmall        URI image on server, extra small size
     * @param pUriSmall         URI image on server, small size
     * @param pUriMedium        URI image on server, medium size
     * @param pUriLarge         URI image on server, large size
     * @param pUriXLarge        URI image on server, extra large size
     */
    public CoverItem(String pMagazineId, int pOwnerUserId, String pTitle, String pDescription,
                     int pPageCount, int pDownloadSize, long pPublishTimeStamp, String pUriXSmall,
                     String pUriSmall, String pUriMedium, String pUriLarge, String pUriXLarge) {

        // pDescription is ignored, because getDescription builds the text from date, page count
        // and size.
        magazine_id = pMagazineId;
        owner_id = pOwnerUserId;
        // Stored decoded, so getTitle returns the decoded form.
        magazine_title = Util.urlDecodeStr(pTitle);
        page_count = pPageCount;
        content_size = pDownloadSize;
        publish_timestamp = pPublishTimeStamp;
        xsmall_cover_img_url = pUriXSmall;
        small_cover_img_url = pUriSmall;
        medium_cover_img_url = pUriMedium;
        large_cover_img_url = pUriLarge;
        xlarge_cover_img_url = pUriXLarge;
    }

    /**
     * Copies every field. The external IDs and group title pass through getters that map null to
     * "", so the copy holds "" where the source held null. The title and all cover URLs must be
     * non-null, because new String(null) throws NullPointerException.
     */
    public CoverItem(CoverItem pCItem) {
        rating = pCItem.getRating();
        xlarge_cover_img_url = new String(pCItem.getXLargeCoverUrl());
        audio_count = pCItem.getAudio();
        page_count = pCItem.getNumPages();
        large_cover_img_url = new String(pCItem.getLargeCoverUrl());
        // The title is already decoded and is not decoded again.
        magazine_title = new String(pCItem.getTitle());
        has_index = pCItem.hasIndex();
        medium_cover_img_url = new String(pCItem.getMediumCoverUrl());
        link_count = pCItem.getLink();
        group_external_id = new String(pCItem.getGroupExternalId());
        small_cover_img_url = new String(pCItem.getSmallCoverUrl());
        content_size = pCItem.getDownloadSize();
        magazine_external_id = new String(pCItem.getMagazineExternalId());
        group_title = new String(pCItem.getGroupTitle());
        article_count = pCItem.getArticleCount();
        rating_count = pCItem.getRatingCount();
        owner_id = pCItem.getOwnerId();
        magazine_id = pCItem.getMagId();
        download_count = pCItem.getDownload();
        video_count = pCItem.getVideo();
        group_id = pCItem.getGroupId();
        publish_timestamp = pCItem.getPublishTimestamp();
        has_other_issues = pCItem.hasEarlierIssues();
        xsmall_cover_img_url = new String(pCItem.getXSmallCoverUrl());
        articles_enabled = pCItem.isArticlesEnabled();
        for_sale = pCItem.isForSale();
        gallery_count = pCItem.getGallery();
    }

    /**
     * Returns the overall (i.e. average) rating of this magazine item
     *
     * @return rating
     */
    public int getRating() {
        return rating;
    }

    /**
     * Sets the overall (i.e. average) rating of this magazine item
     *
     * @param pRating rating
     */
    public void setRating(int pRating) {
        // No range check is applied.
        rating = pRating;
    }

    /**
     * Returns the external (i.e. string) ID of the magazine's group
     *
     * @return external (i.e. string) ID of group
     */
    public String getGroupExternalId() {
        // Null is mapped to "" so callers and the copy constructor never receive null.
        return group_external_id == null ? "" : group_external_id;
    }

    /**
     * Sets the (string) ID of the magazine's group
     *
     * @param pGroupID external (i.e. string) ID of the magazine's group
     */
    public void setGroupExternalId(String pGroupID) {
        group_external_id = pGroupID;
    }

    /**
     * Returns the external (i.e. string) ID of the magazine
     *
     * @return external (i.e. string) ID of the magazine
     */
    public String getMagazineExternalId() {
        return magazine_external_id == null ? "" : magazine_external_id;
    }

    /**
     * Sets the external (i.e. string) ID of the magazine
     *
     * @param pMagExtId Magazine's external (i.e. string) ID
     */
    public void setMagazineExternalId(String pMagExtId) {
        magazine_external_id = pMagExtId;
    }

    /**
     * Returns the title of the magazine's group
     *
     * @return title of the group
     */
    public String getGroupTitle() {
        return group_title == null ? "" : group_title;
    }

    /**
     * Sets the title of the magazine's group
     *
     * @param pGroupTitle title of group
     */
    public void setGroupTitle(String pGroupTitle) {
        group_title = pGroupTitle;
    }

    /**
     * Returns the number of articles the magazine contains
     *
     * @return article count
     */
    public int getArticleCount() {
        return article_count;
    }

    /**
     * Set the number of articles the magazine contains
     *
     * @param pArticleCount article count
     */
    public void setArticleCount(int pArticleCount) {
        article_count = pArticleCount;
    }

    /**
     * Returns the number of ratings the magazine has got
     *
     * @return rating count
     */
    public int getRatingCount() {
        return rating_count;
    }

    /**
     * Sets the number of ratings the magazine has got
     *
     * @param pRatingCount number of ratings
     */
    public void setRatingCount(int pRatingCount) {
        rating_count = pRatingCount;
    }

    /**
     * Returns whether articles are enabled for the magazine
     *
     * @return true if articles of the magazine are enabled, false otherwise
     */
    public boolean isArticlesEnabled() {
        return articles_enabled;
    }

    /**
     * Sets whether articles are enabled for the magazine
     *
     * @param pArticlesEnabled true if articles of the magazine are enabled, false otherwise
     */
    public void setArticlesEnabled(boolean pArticlesEnabled) {
        articles_enabled = pArticlesEnabled;
    }

    /**
     * Returns the id which identifies the magazine
     *
     * @return mag id
     */
    public String getMagId() {
        return magazine_id;
    }

    /**
     * The user ID of the magazine owner
     *
     * @return user ID of magazine owner
     */
    public int getOwnerId() {
        return owner_id;
    }

    /**
     * Returns the magazine title
     *
     * @return magazine title
     */
    public String getTitle() {
        return magazine_title;
    }

    /**
     * Returns the number of pages
     *
     * @return number of pages
     */
    public int getNumPages() {
        return page_count;
    }

    /**
     * Returns the group ID
     *
     * @return group id
     */
    public int getGroupId() {
        return group_id;
    }

    /**
     * Returns the size for downloading a magazine
     *
     * @return size for downloading in bytes
     */
    public int getDownloadSize() {
        return content_size;
    }

    /**
     * Returns the publish timestamp
     *
     * @return seconds
     */
    public long getPublishTimestamp() {
        return publish_timestamp;
    }

    /**
     * Returns the magazine description
     *
     * @return description
     */
    public String getDescription() {

        // setup description as
        // 		dd/MM/yy / num pages / download size in MB
        DateFormat df = new SimpleDateFormat("dd/MM/yy");
        // SimpleDateFormat uses the default time zone, so the printed date depends on the device
        // setting.
        Calendar cal = Calendar.getInstance();
        // Multiplied as a long, so it cannot overflow. Example: 1400000000 s becomes 1400000000000
        // ms.
        cal.setTimeInMillis(publish_timestamp * 1000);
        // Float division keeps the fraction before rounding. Example: 52428800 bytes gives 50 MB,
        // and 1572864 bytes (1.5 MiB) gives 2 MB. Anything under 524288 bytes gives 0 MB.
        return df.format(cal.getTime()) + " / " +
                page_count + " Pages" + " / " +
                Math.round(content_size / 1024f / 1024f) + " MB";
    }

    /**
     * Returns whether the magazine has an article index
     *
     * @return true if an index can be displayed
     */
    public boolean hasIndex() {
        return has_index;
    }

    /**
     * Returns whether the magazine has earlier editions
     *
     * @return true if a list of earlier editions exists, false otherwise
     */
    public boolean hasEarlierIssues() {
        return has_other_issues;
    }

    /**
     * Returns whether the magazine is still for sale
     *
     * @return true if the magazine is still for sale, false otherwise
     */
    public boolean isForSale() {
        return for_sale;
    }

    /**
     * Returns the URI of the magazine small version cover image on some remote server
     *
     * @return URI to small cover image
     */
    public String getSmallCoverUrl() {
        return small_cover_img_url;
    }

    /**
     * Returns the URI of the magazine medium version cover image on some remote server
     *
     * @return URI to medium cover image
     */
    public String getMediumCoverUrl() {
        return medium_cover_img_url;
    }

    /**
     * Returns the URI of the magazine large version cover image on some remote server
     *
     * @return URI to large cover image
     */
    public String getLargeCoverUrl() {
        return large_cover_img_url;
    }

    /**
     * Returns the URI of the magazine x-large version cover image on some remote server
     *
     * @return URI to x-large cover image
     */
    public String getXLargeCoverUrl() {
        return xlarge_cover_img_url;
    }

    /**
     * Returns the URI of the magazine extra small version cover image on some remote server
     *
     * @return URI to extra small cover image
     */
    public String getXSmallCoverUrl() {
        return xsmall_cover_img_url;
    }

    /**
     * Returns the number of videos contained in the magazine
     *
     * @return number of videos
     */
    public int getVideo() {
        return video_count;
    }

    /**
     * Returns the number of audios contained in the magazine
     *
     * @return number of audios
     */
    public int getAudio() {
        return audio_count;
    }

    /**
     * Returns the number of galleries contained in the magazine
     *
     * @return number of galleries
     */
    public int getGallery() {
        return gallery_count;
    }

    /**
     * Returns the number of downloads contained in the magazine
     *
     * @return number of downloads
     */
    public int getDownload() {
        return download_count;
    }

    /**
     * Returns the number of links contained in the magazine
     *
     * @return number of links
     */
    public int getLink() {
        return link_count;
    }

    /**
     * Sets whether the magazine has an article index
     *
     * @param pHasIndex true if the magazine has an article index
     */
    public void setHasIndex(boolean pHasIndex) {
        has_index = pHasIndex;
    }

    /**
     * Sets whether the magazine has earlier editions
     *
     * @param pHasEarlierIssues true if the magazine has earlier editions, false otherwise
     */
    public void setHasEarlierIssues(boolean pHasEarlierIssues) {
        has_other_issues = pHasEarlierIssues;
    }

    /**
     * Set whether the magazine is still for sale
     *
     * @param pForSale true if the magazine is still for sale, false otherwise
     */
    public void setForSale(boolean pForSale) {
        for_sale = pForSale;
    }

    /**
     * Sets the group ID
     *
     * @param pGroupID group ID
     */
    public void setGroupId(int pGroupID) {
        group_id = pGroupID;
    }

    /**
     * Returns this single metadata item as string
     *
     * @return string representing this magazine metadata
     */
    @Override
    public String toString() {
        // Desc uses getDescription, so it shows MB and a date in the default time zone. Size shows
        // raw bytes.
        StringBuilder desc = new StringBuilder();

        desc.append("Title: \"");
        desc.append(getTitle());
        desc.append("\", Mag ID: ");
        desc.append(getMagId());
        desc.append(", Owner ID: ");
        desc.append(getOwnerId());
        desc.append(", Has index: ");
        desc.append(hasIndex());
        desc.append(",  For sale: ");
        desc.append(isForSale());
        desc.append(", Desc: \"");
        desc.append(getDescription());
        desc.append("\", Size: ");
        desc.append(getDownloadSize());

        return desc.toString();
    }

}
