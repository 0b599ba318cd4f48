/*
 * Computes cover-flow layout sizes and offsets in pixels from the screen size, caching each result
 * in static fields. Each getter recalculates the magazine height first, but some formulas read
 * fields set by other getters. getMagazineInfoXCoordonate uses sMagazineWidth, and
 * getMagazineInfoYCoordonate uses sCoverflowYCoordonate, so each reads 0 until getMagazineWidth or
 * getMagazineCoverflowYCoordonate has run. onDestroy resets every cached value to 0.
 */
package com.zenratra.keosklib.cover;

import android.content.Context;
import android.os.Build;

import com.zenratra.keosklib.misc.Util;

public class CoverflowItemValues {
	private static final int ACTIONBAR_Y_PADDING_AREA = 15;
	private static final int SCREEN_FULL_PROCENTAGE = 100;
	private static final int SCREEN_HEIGHT_PROCENTAGE = 69;
	private static final int SCREEN_WIDTH_PROCENTAGE = 65;
	public static final int STATUS_BAR_HEIGHT = 48;

	private static int sScreenHeight = 0;
	private static int sMagazineHeight = 0;
	private static int sMagazineWidth = 0;
	private static int sInfoYCoordonate = 0;
	private static int sInfoXCoordonate = 0;
	private static int sCoverflowYCoordonate = 0;
	private static int sCoversOverlapSize = 0;

	public static int getMagazineHeight(Context context) {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1) {
			// The shorter screen side is used, so the size is the same in either orientation, and
			// on API 12 the status bar height is subtracted first. An 800x1280 screen gives
			// (800-48)*69/100 = 518 here, or 800*69/100 = 552 on other versions.
			sMagazineHeight = ((Math.min(Util.getScreenHeight(context, true), Util.getScreenWidth(context)) - STATUS_BAR_HEIGHT) * SCREEN_HEIGHT_PROCENTAGE) / SCREEN_FULL_PROCENTAGE;
			sScreenHeight = Math.min(Util.getScreenHeight(context, true), Util.getScreenWidth(context)) - STATUS_BAR_HEIGHT;
		} else
		// on other sdk screen height doesn't include status bar
		{
			sMagazineHeight = (Math.min(Util.getScreenHeight(context, true), Util.getScreenWidth(context)) * SCREEN_HEIGHT_PROCENTAGE) / SCREEN_FULL_PROCENTAGE;
			sScreenHeight = Math.min(Util.getScreenHeight(context, true), Util.getScreenWidth(context));
		}

		return sMagazineHeight;
	}

	public static int getMagazineWidth(Context context) {
		getMagazineHeight(context);
		// The width is 65% of the height: a height of 552 gives 358.
		sMagazineWidth = (sMagazineHeight * SCREEN_WIDTH_PROCENTAGE) / SCREEN_FULL_PROCENTAGE;
		return sMagazineWidth;
	}

	public static int getMagazineInfoYCoordonate(Context context, int actionBarHeight, int yInfosHeight) {
		int tempYInfosHeight = yInfosHeight;
		int magazineInfoPadding = 0;

		// if custom action bar
		if (actionBarHeight > 80) {
			magazineInfoPadding = (actionBarHeight / 2) - ACTIONBAR_Y_PADDING_AREA + 35; // 35
																							// is
																							// the
																							// space
																							// between
																							// cell
		} else {
			magazineInfoPadding = actionBarHeight - ACTIONBAR_Y_PADDING_AREA + 35; // 35
																					// is
																					// the
																					// space
																					// between
																					// cell
		}
		// Info heights above 30 are halved, and heights of 30 or less are used as they are.
		if (yInfosHeight > 30) {
			tempYInfosHeight = yInfosHeight / 2;
		}
		getMagazineHeight(context);
		sInfoYCoordonate = ((Util.getScreenHeight(context, true)) / 2) + ((sCoverflowYCoordonate / 4)) + ((sMagazineHeight) / 2) + tempYInfosHeight - magazineInfoPadding;
		return sInfoYCoordonate;
	}

	public static int getMagazineInfoXCoordonate(Context context, int coverflowWidth) {
		getMagazineHeight(context);
		int magazineInfoPadding = ((Util.getScreenWidth(context)) / 2) - (coverflowWidth / 2);
		// The padding is the gap between the screen edge and a centred cover flow. With a 1280
		// screen, a 1000 cover flow and a magazine width of 358, this gives 640-179-140 = 321.
		sInfoXCoordonate = ((Util.getScreenWidth(context)) / 2) - (sMagazineWidth / 2) - magazineInfoPadding;
		return sInfoXCoordonate;
	}

	public static int getMagazineCoverflowYCoordonate(Context context, int actionBarHeight) {
		int coverflowPadding = actionBarHeight - ACTIONBAR_Y_PADDING_AREA;
		getMagazineHeight(context);
		// With sScreenHeight 800, a magazine height of 552 and an action bar of 56, the result is
		// ((400-276)-41)*-1 = -83.
		sCoverflowYCoordonate = (((sScreenHeight / 2) - (sMagazineHeight / 2)) - coverflowPadding) * -1;
		return sCoverflowYCoordonate;
	}

	public static int getMagazineOverlapSize(Context context) {
		getMagazineHeight(context);
		// One tenth of the screen width, returned negative: a 1280 screen gives -128.
		sCoversOverlapSize = (Util.getScreenWidth(context)) / 10;
		return -sCoversOverlapSize;
	}

	public static void onDestroy() {
		sScreenHeight = 0;
		sMagazineHeight = 0;
		sMagazineWidth = 0;
		sInfoYCoordonate = 0;
		sInfoXCoordonate = 0;
		sCoverflowYCoordonate = 0;
		sCoversOverlapSize = 0;
	}
}
