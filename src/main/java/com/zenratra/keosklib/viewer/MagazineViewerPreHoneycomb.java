/*
 * Gives the viewer its tools without an action bar. Each touch on jump or search builds and shows
 * a new AlertDialog, which is kept only to test and dismiss it. The page counter view in the
 * layout takes the action bar's role for show, hide and visibility checks.
 */
package com.zenratra.keosklib.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenratra.keosklib.R;

/**
 * The magazine viewer before Honeycomb, without an action bar: the tools are in the options menu,
 * jump to page and search ask in a dialog, and the page counter above the pages stands for the bar.
 */
public class MagazineViewerPreHoneycomb extends MagazineViewerAbstract {

    /**
     * Each touch replaces these references with the new dialog; they stay null until the first one
     * is shown.
     */
    private AlertDialog mJumpToPageDialog;
    private AlertDialog mSearchDialog;

    /**
     * Nothing to set up here: search and jump come from dialogs built on each touch.
     */
    @Override
    protected void createSearchMenuItem(Menu menu) {
    }

    @Override
    protected void createJumpToPageMenuItem(Menu menu) {
    }

    /**
     * The counter view is looked up on every update.
     */
    @Override
    protected void updateJumpToPageText(String content) {
        ((TextView) findViewById(R.id.current_page_view)).setText(content);
    }

    @Override
    protected void onJumpToPageButtonTouched() {
        // Inflated with no parent because the dialog hosts the view.
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_jump_to_page, null);
        final EditText edit = (EditText) view.findViewById(R.id.jump_to_page);
        // show() returns the dialog, so the field refers to the one on screen. The cancel button
        // has no listener and only closes the dialog.
        mJumpToPageDialog = new AlertDialog.Builder(this).setTitle(R.string.jump_to_page).setView(view)
                .setPositiveButton(R.string.go_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Parsed as in the action bar viewer: a signed integer goes to
                            // jumpToMagazinePage, and anything else is dropped without a message.
                            jumpToMagazinePage(Integer.parseInt(edit.getText().toString().trim()));
                        } catch (NumberFormatException e) {
                            // not a page number: nothing to jump to
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_button, null).show();
    }

    @Override
    protected void onSearchButtonTouched() {
        // The root of this layout is itself the EditText.
        final EditText edit = (EditText) LayoutInflater.from(this).inflate(R.layout.simple_custom_edit_text, null);
        mSearchDialog = new AlertDialog.Builder(this).setTitle(R.string.search).setView(edit)
                .setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchForText(edit.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel_button, null).show();
    }

    @Override
    protected boolean isJumpToPageActive() {
        // False until the first dialog exists.
        return mJumpToPageDialog != null && mJumpToPageDialog.isShowing();
    }

    @Override
    protected boolean isSearchActive() {
        return mSearchDialog != null && mSearchDialog.isShowing();
    }

    @Override
    protected void hidePopupAndKeyboard() {
        if (isJumpToPageActive()) {
            mJumpToPageDialog.dismiss();
        }
        if (isSearchActive()) {
            mSearchDialog.dismiss();
        }
        // Hides the keyboard whether or not a dialog was open.
        mInputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    protected void hideActionBar() {
        // GONE takes the counter out of the layout, and isActionBarVisible counts only VISIBLE as
        // shown.
        findViewById(R.id.current_page_view).setVisibility(View.GONE);
    }

    @Override
    protected void showActionBar() {
        findViewById(R.id.current_page_view).setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean isActionBarVisible() {
        return findViewById(R.id.current_page_view).getVisibility() == View.VISIBLE;
    }
}
