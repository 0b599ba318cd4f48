/*
 * Shows a magazine's page texts one page at a time from a TreeMap keyed by page number, so the
 * buttons can step with lowerKey and higherKey to the nearest page that has a text. onCreate wires
 * the buttons and reads the start page from the private preferences. It then takes the texts from
 * the kept copy at once, or from a download whose listener delivers them later. showTexts replaces
 * the map and shows the first page at or after the start page. mPageTexts stays null until
 * showTexts runs, and both the click handlers and showPage read it.
 */
package com.zenratra.keosklib.viewer.text;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.magazine.search.MagazineTextXmlDownloader;
import com.zenratra.keosklib.magazine.search.TextXmlMap;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.offline.MagazineOfflineTextCheck;

import java.util.TreeMap;

/**
 * The text-only screen: the text versions of a magazine's pages (its text XML with the text-only
 * pages, the kept copy where there is one, else downloaded), one page at a time with buttons to
 * the previous and next page that has a text and to make the text larger or smaller. It opens at
 * the page the viewer is on (the resume point that the viewer keeps for the magazine), or the
 * next page after it that has a text.
 *
 * Extra: "magId".
 */
public class MagazineTextViewer extends Activity {

    /** The text sizes in sp: the first, the steps of the buttons, the smallest and the largest. */
    private static final float TEXT_SIZE = 18f;
    private static final float TEXT_SIZE_STEP = 2f;
    private static final float TEXT_SIZE_MIN = 10f;
    private static final float TEXT_SIZE_MAX = 40f;

    /**
     * Page number to its text; being sorted, key navigation finds the neighbouring pages that have
     * a text.
     */
    private TreeMap<Integer, String> mPageTexts;
    /**
     * The page shown, or before the first load the page read from the preferences; showPage(null)
     * leaves it unchanged, so the buttons still step from there.
     */
    private int mPage;
    private float mTextSize = TEXT_SIZE;

    private TextView mContentView;
    private TextView mCurrentPageView;
    private View mPageLeftButton;
    private View mPageRightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_view_layout);

        mContentView = (TextView) findViewById(R.id.content_text_view);
        mCurrentPageView = (TextView) findViewById(R.id.current_page_view);
        mPageLeftButton = findViewById(R.id.page_left);
        mPageRightButton = findViewById(R.id.page_right);
        mContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);

        mPageLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // lowerKey gives the nearest page below mPage that has a text: with keys {2, 5, 9}
                // and mPage 5 it gives 2.
                showPage(mPageTexts.lowerKey(mPage));
            }
        });
        mPageRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // higherKey: with keys {2, 5, 9} and mPage 5 it gives 9; with mPage 9 it gives
                // null, which shows the no-page message.
                showPage(mPageTexts.higherKey(mPage));
            }
        });
        findViewById(R.id.increase_font_size_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setTextSize clamps, so from 18 sp eleven taps reach 40 and further taps leave it
                // there.
                setTextSize(mTextSize + TEXT_SIZE_STEP);
            }
        });
        findViewById(R.id.decrease_font_size_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at 10 sp: four taps from 18 reach 10.
                setTextSize(mTextSize - TEXT_SIZE_STEP);
            }
        });

        // getExtras is read without a null check, so the activity needs the magId extra; the key
        // "mag" + magId is read for the start page, and page 1 is used when none was kept.
        final String magId = getIntent().getExtras().getString("magId");
        // the resume point that MagazineViewerAbstract.setPreferencesMagPage keeps: the page on view
        mPage = getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE).getInt("mag" + magId, 1);

        final String url = Util.getMagazineTextViewPath(magId);
        // A non-null kept copy is shown directly and no download is started.
        final TextXmlMap kept = new MagazineOfflineTextCheck(this, url).getTextXml();
        if (kept != null) {
            showTexts(kept);
        } else {
            // Downloads into the app's cache directory; the page is shown only from one of the
            // listener's two callbacks.
            new MagazineTextXmlDownloader(getCacheDir(), this).downloadXml(url, new BaseDataDownloadListener<TextXmlMap>() {
                @Override
                public void onDownloadComplete(TextXmlMap data, boolean memoryCacheHit) {
                    showTexts(data);
                }

                @Override
                public void onDownloadAbort(boolean cancelled, String errorMessage) {
                    Toast.makeText(MagazineTextViewer.this, R.string.internet_data_load_error,
                            Toast.LENGTH_SHORT).show();
                    // An empty map still goes through showTexts, so the no-page message appears
                    // and both buttons are disabled.
                    showTexts(new TextXmlMap());
                }
            });
        }
    }

    private void showTexts(TextXmlMap texts) {
        mPageTexts = texts.getPageTexts();
        // ceilingKey picks the start page or the next one with a text: with keys {2, 5, 9}, a
        // start page of 3 shows 5, and a start page of 10 gives null.
        showPage(mPageTexts.ceilingKey(mPage));
    }

    /**
     * Shows the text of the page; null (no page with a text from the one asked for on) shows that
     * there is none. The buttons lead to the pages with a text before and after.
     */
    private void showPage(Integer page) {
        if (page == null) {
            mContentView.setText(R.string.text_viewer_invalid_page);
            mCurrentPageView.setText("");
        } else {
            mPage = page;
            mContentView.setText(mPageTexts.get(page));
            mCurrentPageView.setText(getString(R.string.searchPage, page));
        }
        // Computed from mPage even when page was null, so the buttons still point around the last
        // page shown or the start page.
        mPageLeftButton.setEnabled(mPageTexts.lowerKey(mPage) != null);
        mPageRightButton.setEnabled(mPageTexts.higherKey(mPage) != null);
    }

    private void setTextSize(float size) {
        // Clamps to the range 10 to 40 sp: 42 becomes 40 and 8 becomes 10.
        mTextSize = Math.max(TEXT_SIZE_MIN, Math.min(TEXT_SIZE_MAX, size));
        mContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
    }
}
