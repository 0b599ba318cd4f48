/*
 * Places the viewer's tools in the action bar, with collapsible action views for jump and search.
 * The menu items are looked up when the options menu is built, so every method that touches them
 * allows for them still being null. Page counter text that arrives before the menu exists is
 * stored and applied once the jump item is created. Both fields close through
 * hidePopupAndKeyboard, which also hides the keyboard.
 */
package com.zenratra.keosklib.viewer;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenratra.keosklib.R;

/**
 * The magazine viewer from Honeycomb on: its tools are in the action bar, which lies over the
 * pages and hides itself. The page counter is the title of the jump-to-page item; that item opens
 * a field for a page number, the search item one for a text to search.
 */
public class MagazineViewerActionBar extends MagazineViewerAbstract {

    /**
     * Null until createJumpToPageMenuItem runs; the Active checks and updateJumpToPageText test
     * for that.
     */
    private MenuItem mJumpToPageItem;
    private EditText mJumpToPageEdit;
    private MenuItem mSearchItem;
    private EditText mSearchEdit;
    /** the counter text, kept for a menu made after it was set */
    private String mPageText = "";

    @Override
    protected void createJumpToPageMenuItem(Menu menu) {
        mJumpToPageItem = menu.findItem(R.id.magazine_viewer_page_jump);
        final View view = mJumpToPageItem.getActionView();
        mJumpToPageEdit = (EditText) view.findViewById(R.id.action_jump_edit);
        mJumpToPageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes every editor action, whatever its actionId, so Enter and Done both
                // submit the number.
                jumpToEnteredPage();
                return true;
            }
        });
        view.findViewById(R.id.action_jump_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToEnteredPage();
            }
        });
        // Applies any counter text set before the menu existed, since updateJumpToPageText only
        // stores it while the item is null.
        updateJumpToPageText(mPageText);
    }

    @Override
    protected void createSearchMenuItem(Menu menu) {
        mSearchItem = menu.findItem(R.id.magazine_viewer_search_button);
        mSearchEdit = (EditText) mSearchItem.getActionView().findViewById(R.id.simple_custom_edit_text);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The trimmed text goes to searchForText even when it is empty.
                searchForText(mSearchEdit.getText().toString().trim());
                return true;
            }
        });
    }

    /**
     * Shows the counter ("6 - 7/48") as the jump item's title and as the hint of its field.
     */
    @Override
    protected void updateJumpToPageText(String content) {
        // Stored first so that a menu created later still gets the current counter.
        mPageText = content;
        if (mJumpToPageItem != null) {
            // An empty counter falls back to the jump-to-page label, so the item never shows an
            // empty title; the hint still gets the empty text.
            mJumpToPageItem.setTitle(content.length() > 0 ? content : getString(R.string.jump_to_page));
            // Set in the same call as mJumpToPageItem, so it is non-null here.
            mJumpToPageEdit.setHint(content);
        }
    }

    @Override
    protected void onJumpToPageButtonTouched() {
        startEntry(mJumpToPageEdit);
    }

    @Override
    protected void onSearchButtonTouched() {
        startEntry(mSearchEdit);
    }

    @Override
    protected boolean isJumpToPageActive() {
        // False before the menu exists.
        return mJumpToPageItem != null && mJumpToPageItem.isActionViewExpanded();
    }

    @Override
    protected boolean isSearchActive() {
        return mSearchItem != null && mSearchItem.isActionViewExpanded();
    }

    @Override
    protected void hidePopupAndKeyboard() {
        if (isJumpToPageActive()) {
            mJumpToPageItem.collapseActionView();
        }
        if (isSearchActive()) {
            mSearchItem.collapseActionView();
        }
        // Hides the keyboard through the window token whether or not a field was open, so it works
        // after the items have collapsed too.
        mInputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    protected void hideActionBar() {
        getActionBar().hide();
    }

    @Override
    protected void showActionBar() {
        getActionBar().show();
    }

    @Override
    protected boolean isActionBarVisible() {
        return getActionBar().isShowing();
    }

    /**
     * Empties the field of an item that opens and gives it the keyboard.
     */
    private void startEntry(EditText edit) {
        // Clears the previous entry so an old number or search text is not submitted again.
        edit.setText("");
        edit.requestFocus();
        mInputMethodManager.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Jumps to the page number entered (nothing else is taken) and closes the field.
     */
    private void jumpToEnteredPage() {
        try {
            // Integer.parseInt accepts a sign, so "-3" parses and the range check is left to
            // jumpToMagazinePage; "12a" or an empty field throws.
            jumpToMagazinePage(Integer.parseInt(mJumpToPageEdit.getText().toString().trim()));
        } catch (NumberFormatException e) {
            // not a page number: the field just closes
        }
        // Runs after either outcome, so a bad entry also closes the field.
        hidePopupAndKeyboard();
    }
}
