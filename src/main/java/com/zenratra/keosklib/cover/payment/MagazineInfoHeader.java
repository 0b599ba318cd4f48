/*
 * Shows one magazine in a header laid out like a list row: the child views are looked up once,
 * after inflation, and kept; showMagazineListView sets the title and description and makes the
 * header visible, while the caller loads the cover into getImageView() itself. setup decides
 * whether a tap anywhere on the header reaches the caller.
 */
package com.zenratra.keosklib.cover.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;

/**
 * Header that shows a magazine as its list row does: its cover, title and description (date, pages,
 * size). Its children come from the layout: the cover image (list_cover_image_view), the title
 * (list_magazine_title) and the description (list_magazine_detailes).
 */
public class MagazineInfoHeader extends LinearLayout {

    private ImageView mCoverImageView;
    private TextView mTitleText;
    private TextView mDetailsText;

    public MagazineInfoHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up here rather than in the constructor because the children exist only once
        // inflation is done; every other method needs them, so none may be called before.
        mCoverImageView = (ImageView) findViewById(R.id.list_cover_image_view);
        mTitleText = (TextView) findViewById(R.id.list_magazine_title);
        mDetailsText = (TextView) findViewById(R.id.list_magazine_detailes);
    }

    /**
     * @param onClickListener told of a click on the header; null: the header takes no clicks
     */
    public void setup(View.OnClickListener onClickListener) {
        setOnClickListener(onClickListener);
        // setOnClickListener makes the view clickable on its own, so this line is what turns
        // clicks off again for null.
        setClickable(onClickListener != null);
    }

    /**
     * Shows the magazine's title and description; the cover is set by the caller into getImageView().
     *
     * @param animated true to fade the header in
     */
    public void showMagazineListView(CoverItem coverItem, boolean animated) {
        mTitleText.setText(coverItem.getTitle());
        mDetailsText.setText(coverItem.getDescription());
        // Made visible here, so a header hidden in the layout appears with its first magazine.
        setVisibility(View.VISIBLE);
        if (animated) {
            // The fade restarts on every animated call, also when the header was already showing.
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
        }
    }

    /** The view that shows the magazine's cover. */
    public ImageView getImageView() {
        return mCoverImageView;
    }
}
