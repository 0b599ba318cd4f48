/*
 * Shows a popup listing what can be bought for one magazine issue: store products whose prices are
 * fetched asynchronously, plus an optional PAK row and an optional promo code row. The constructor
 * builds the views and the adapter, showAtLocation registers the broadcast receiver and starts the
 * product info query, and the receiver stores the results and refreshes the adapter, whose
 * getCount and getView read the shared fields lazily. The PAK and promo rows open dialogs whose
 * entries are kept in fields and sent through startPrintAboValidation or startPromoCodeValidation.
 * The listener classes turn server replies into toasts, retries, a reassign dialog or, on success,
 * dismissal plus purchase synchronization.
 */
package com.zenratra.keosklib.cover.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoQuery;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoResult;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.payment.Constants.PaymentProvider;
import com.zenratra.keosklib.payment.Constants.PurchaseType;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.pak.AbstractGenericPrintAboConnApiCall;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionMagazineApiCall;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionResponseListener;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductItem;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductsResponse;
import com.zenratra.keosklib.serverapi.promo.PromoCodeActivationApiCall;
import com.zenratra.keosklib.serverapi.promo.PromoCodeResponseListener;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventResponseTime;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Paths.MediaNotMountedException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Popup window to allow purchasing items
 */
public class PricesPopupWindow extends PopupWindow
{

	private static final String			LOG_TAG						= PricesPopupWindow.class.getSimpleName();
	/**
	 * Hosts the popup, every dialog and toast, and layout inflation; its isFinishing() result
	 * decides whether the popup or a dialog is shown at all.
	 */
	private final Activity				mActivity;
	private final ListView				mPricesListView;
	private final LinearLayout			mDownloadingContainer;
	private final String				mMagazineTitle;
	private final MagazineInfoHeader	mMagazineInfoHeader;
	private final ImageDownloader		mImageDownloader;
	private final ProductInfoBroadcastReceiver mProductInfoReceiver;
	/**
	 * Server response that drives the whole popup: the product list, the extsub data behind the
	 * PAK row, the promo code data and the cover item. It is set once here and read by the
	 * adapter, the dialogs and both validation calls.
	 */
	private final MagazineProductsResponse mMagazineProducts;
	/**
	 * Stays null until the receiver's hide animation ends; while it is null, getView hides the
	 * container of each price row and getCount falls back to the size of the product list.
	 */
	private ArrayList<ProductInfoResult>	mProductInfoResults;
	/**
	 * Sent with each print abo validation. Only the reassign button in onCodeAlreadyAssigned sets
	 * it to true; most listener callbacks set it back to false.
	 */
	public boolean mCodeReassign;
	/**
	 * Widest label measured so far by checkTextSize, in pixels. It only grows and is kept across
	 * dialogs opened from the same popup, so later dialogs can be sized by labels from earlier
	 * ones.
	 */
	private int mButtonWidth = 0;
	/**
	 * Dialog width in pixels, applied through getWindow().setLayout after each dialog is shown.
	 */
	private final int mPakDialogSize;
	/**
	 * Id returned by startTimeTrackingEvent in showAtLocation; the receiver passes it to
	 * stopTimeTrakingEvent, with true on failure and false on success.
	 */
	private String mPagePriceTrackTimeId;
	/**
	 * Last values entered in the dialogs. They are kept so that onCallNeedsToBeSentAgain and the
	 * reassign button can resend a request without reading the dialog fields again.
	 */
	private String mPakCode, mOptionalPakParam, mPromoCode, mOptionalPromoParam;
	/**
	 * Guard for the GO key in the PAK dialog: set after one GO is handled and cleared by the
	 * editor's other actions and by the connection listener callbacks.
	 */
	boolean mActionStarted = false;
	
	/**
	 * Builds the complete view tree and the adapter, but does not touch the payment service; the
	 * product query starts only in showAtLocation.
	 */
	public PricesPopupWindow(Activity activity, MagazineProductsResponse magazineProducts, int width, int height)
	{
		super(activity);
		mActivity = activity;
		mMagazineProducts = magazineProducts;
		// Tablets and landscape phones get a fixed 380dp dialog width; a portrait phone uses the
		// full screen width instead.
		if(Dimensions.isTablet(mActivity.getResources()) || !Util.deviceIsInPortrait(mActivity)) {
			mPakDialogSize = Util.convertDpToPx(mActivity, 380);
		} else {
			mPakDialogSize = Util.getScreenWidth(mActivity);
		}
		
		// inflate the layout for the popup window
		View popupContentView = mActivity.getLayoutInflater().inflate(R.layout.prices_popup_view, null);
		// Holds the loading text that showAtLocation animates in and the receiver animates out.
		mDownloadingContainer = (LinearLayout) popupContentView.findViewById(R.id.downloading_container);
		CoverItem coverItem = magazineProducts.getCoverItem();
		mMagazineTitle = coverItem.getTitle();
		// setup magazine info list view
		mMagazineInfoHeader = (MagazineInfoHeader) popupContentView.findViewById(R.id.magazine_info_header);
		mMagazineInfoHeader.setup(null);
		mMagazineInfoHeader.showMagazineListView(coverItem, false);
		// image downloader
		File coverImageCacheDir = null;
		// If the media is not mounted, the exception is only printed and the downloader is still
		// created with a null cache directory.
		try {
			coverImageCacheDir = Paths.createFolder(Paths.getPath(activity, Paths.PathType.COVERS, null));
		} catch (MediaNotMountedException e) {
			e.printStackTrace();
		}
		mImageDownloader = new ImageDownloader(true, coverImageCacheDir, 17, 30, -1, "png");
		// A semi-transparent gray placeholder (alpha 150 of 255), passed for both drawable
		// parameters of downloadImage while the small cover loads into the header.
		Drawable tempImage = activity.getResources().getDrawable(android.R.color.darker_gray);
		tempImage.setAlpha(150);
		mImageDownloader.downloadImage(coverItem.getSmallCoverUrl(), mMagazineInfoHeader.getImageView(), tempImage, tempImage);

		// setup list view add as content view
		mPricesListView = (ListView) popupContentView.findViewById(R.id.prices_list);
		// The adapter holds no data of its own; it reads the popup fields on each call, so
		// notifyDataSetChanged in the receiver is enough to show the prices.
		mPricesListView.setAdapter(new PricesListAdapter());

		// set dimensions
		setWidth(width);
		setHeight(height);
		setContentView(popupContentView);
		// allow outside touch to dismiss the popup
		setOutsideTouchable(true);
		setFocusable(true);
		setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.popup_full_dark));
		// create broadcast receiver for product info retrieval
		mProductInfoReceiver = new ProductInfoBroadcastReceiver();
	}

	/**
	 * Reached from a purchase click, from either success callback and from showAtLocation when
	 * there is nothing to sell. It unregisters the product info receiver, cancels pending cover
	 * downloads, then closes the window.
	 */
	@Override
	public void dismiss()
	{
		// unregister broadcast receiver
		PaymentDispatcher.unregisterBroadcastReceiver(mActivity, mProductInfoReceiver);
		mImageDownloader.cancelDownloads(true);
		super.dismiss();
	}

	/**
	 * Shows the popup, then chooses one of three paths: close again, start a product query, or
	 * leave the list as getCount builds it without prices.
	 */
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y)
	{
		// A finishing activity gets no popup and no query, so no receiver is registered.
		if(mActivity.isFinishing())
			return;
		
		super.showAtLocation(parent, gravity, x, y);

		// Example: no product list, extsub without a name and no promo code means nothing can be
		// sold, so the window is closed right after it opens.
		if (mMagazineProducts.getProducts() == null && !hasPAK() && !hasPromoCode()) {
			// nothing to purchase
			dismiss();
		} else if (AppConfig.getInstance().getPaymentProvider() != PaymentProvider.SAMSUNG && mMagazineProducts.getProducts() != null) {
			// Reached only for providers other than the one constant singled out here and in
			// getCount, and only when a product list exists; otherwise no query runs and
			// mProductInfoResults stays null.
			String magazineID = mMagazineProducts.getCoverItem().getMagId();
			String externalMagazineID = mMagazineProducts.getCoverItem().getMagazineExternalId();
			// start product info query
			ArrayList<ProductInfoQuery> queries = new ArrayList<AbstractPaymentService.ProductInfoQuery>(mMagazineProducts.getProducts().size());
			for (MagazineProductItem productItem : mMagazineProducts.getProducts()) {
				// define puchase type
				PurchaseType purchaseType = PurchaseType.SINGLE_ISSUE;
				if(productItem.getType().equals("subscription") || productItem.getType().equals("autorenewable-subscription"))
					purchaseType = PurchaseType.SUBSCRIPTION;
				// add query
				ProductInfoQuery query = new ProductInfoQuery(magazineID, externalMagazineID, productItem.getProduct_id(), purchaseType);
				queries.add(query);
			}
			// show downloading-text animation
			Animation showAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.prices_downloading_text_show);
			mDownloadingContainer.startAnimation(showAnimation);
			// register broadcast receiver and perform product info query
			PaymentDispatcher.registerBroadcastReceiver(mActivity, mProductInfoReceiver);
			// The response-time measurement starts just before the query and ends when the
			// receiver gets a result or a failure.
			mPagePriceTrackTimeId = TrackingManager.getInstance().startTimeTrackingEvent(TrackingEventResponseTime.PAGE_PRICES, null);
			PaymentDispatcher.getProductInformation(mActivity, queries);
		}
	}

	/**
	 * Adapter for the popup listview
	 */
	private class PricesListAdapter extends BaseAdapter
	{

		/**
		 * Row count from the current state. For the provider constant singled out in
		 * showAtLocation, the count is 1 when there is a PAK and 0 otherwise, and the promo row is
		 * not counted. Once results have arrived: results size plus one per extra row, e.g. 3
		 * results, PAK and promo give 5. Before results arrive, the size of the product list is
		 * used instead, so empty placeholder rows are laid out.
		 */
		@Override
		public int getCount()
		{
			int result = 0;
			if(AppConfig.getInstance().getPaymentProvider() == Constants.PaymentProvider.SAMSUNG) {
				if(hasPAK())
					result = 1;
			} else if(mMagazineProducts != null && mProductInfoResults != null) {
				result = mProductInfoResults.size() + (hasPAK() ? 1 : 0) + (hasPromoCode() ? 1 : 0);
			} else if (mMagazineProducts != null) {
				// Without a product list, only the PAK and promo rows are counted, 0 to 2 in
				// total.
				if(mMagazineProducts.getProducts() == null && (hasPAK() || hasPromoCode())) 
					result = (hasPAK() ? 1 : 0) + (hasPromoCode() ? 1 : 0);
				else 
					result = mMagazineProducts.getProducts().size() + (hasPAK() ? 1 : 0) + (hasPromoCode() ? 1 : 0);
			}
			return result;
		}
		
		/* if promotional code and also a PAK is there, the PAK is at position count - 2,
		 * so that it is displayed above the promo code item */
		private int getPakPosition()
		{
			// Example with 5 rows, PAK and promo: PAK at 3 and promo at 4. With PAK only and 4
			// rows, PAK at 3. Without PAK the result is -1, which never matches a row position.
			int pakPosition = -1;
			
			if(hasPAK() && !hasPromoCode())	{
				pakPosition = getCount() - 1;
			} 
			else if(hasPAK() && hasPromoCode()) {
				pakPosition = getCount() - 2;
			}
			return pakPosition;
		}
		
		/**
		 * The promo row always takes the last position when present, below the PAK row; -1 when
		 * there is no promo code.
		 */
		private int getPromoCodePosition()
		{
			int promoCodePos = -1;
			if(hasPromoCode())
				promoCodePos = getCount() - 1;
			return promoCodePos;
		}

		/**
		 * getItem and getItemId are not used for lookup here; getView reads products and results
		 * directly by position.
		 */
		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Picks one of three row kinds by position: PAK row, promo row, or price row. The PAK and
		 * promo checks come first, so the product index is only read for the remaining positions.
		 */
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View pricesListItem; 
			
			if(hasPAK() && position == getPakPosition()) {
				pricesListItem = mActivity.getLayoutInflater().inflate(R.layout.prices_pak_list_item, null);
				// The top shadow is hidden only on the first row, so the list starts without a
				// shadow above it.
				if (position == 0)
					pricesListItem.findViewById(R.id.shadow_top).setVisibility(View.GONE);
				TextView printAboText = (TextView) pricesListItem.findViewById(R.id.print_abo_text);
				Button printAboButton = ((Button) pricesListItem.findViewById(R.id.print_abo_button));
				// This repeats the hasPAK condition checked just above, so the headline and button
				// label are set each time a PAK row is built.
				if(mMagazineProducts.getExtsub() != null && mMagazineProducts.getExtsub().getName() != null && AbstractGenericPrintAboConnApiCall.isPrintAboEnabled()) {
					printAboText.setText(mMagazineProducts.getExtsub().getHeadline());
					printAboButton.setText(R.string.print_abo_button_label);
				}
				printAboButton.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// The dialog reads several extsub fields, so it is opened only while
						// extsub is present.
						if(mMagazineProducts.getExtsub() != null) 
							showPrintAboAlertDialog();
					}
				});
				
			} else if (hasPromoCode() && position == getPromoCodePosition()) {
				
				pricesListItem = mActivity.getLayoutInflater().inflate(R.layout.prices_promo_code_list_item, null);
				if (position == 0)
					pricesListItem.findViewById(R.id.shadow_top).setVisibility(View.GONE);
				TextView pricesPromoCodeText = (TextView) pricesListItem.findViewById(R.id.prices_promo_code_text);
				Button pricesPromoCodeButton = ((Button) pricesListItem.findViewById(R.id.prices_promo_code_button));
				// Both promo texts come from the promo code object, which hasPromoCode guaranteed
				// to be non-null for this row.
				pricesPromoCodeText.setText(mMagazineProducts.getPromoCode().getHeadline());
				pricesPromoCodeButton.setText(mMagazineProducts.getPromoCode().getButtonLabel());
				
				pricesPromoCodeButton.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						showPromoCodeAlertDialog();
					}

				});
			} else {
				
				// Only plain price rows reuse convertView, and only a price row's own view. PAK and
				// promo rows are inflated fresh on every call.
				if (convertView == null || convertView.findViewById(R.id.price_item_container) == null)
					pricesListItem = mActivity.getLayoutInflater().inflate(R.layout.prices_list_item, null);
				else
					pricesListItem = convertView;
				// The container is made visible on each call because a reused view may have been
				// hidden earlier while results were still missing.
				LinearLayout pricesContainer = (LinearLayout) pricesListItem.findViewById(R.id.price_item_container);
				pricesContainer.setVisibility(View.VISIBLE);
				// Positions past the end of the product list are left with the layout's default
				// content.
				if (position < mMagazineProducts.getProducts().size()) {
					// Without results the row stays in place, but its content is hidden until the
					// receiver delivers prices.
					if (mProductInfoResults != null) {
						// setup product info list item
						final MagazineProductItem magazineProductItem = mMagazineProducts.getProducts().get(position);
						// The shadow is hidden here only for a price row at position 0; a reused
						// view keeps the visibility set on it earlier.
						if (position == 0)
							pricesListItem.findViewById(R.id.shadow_top).setVisibility(View.GONE);
						TextView detailsText = (TextView) pricesListItem.findViewById(R.id.price_details_text);
						Button purchaseButton = ((Button) pricesListItem.findViewById(R.id.purchase_button));
						// iterate through the results to find the corresponding result to the magazine product item
						for (int i = 0; i < mProductInfoResults.size(); i++) {
							ProductInfoResult productInfoResult = mProductInfoResults.get(i);
							if (productInfoResult.productInfo.productID.equals(magazineProductItem.getProduct_id())) {
								// A null or empty price clears the details text; single issues
								// otherwise read the this_issue_for string, a space and the price.
								if (productInfoResult.productInfo.price != null && !"".equals(productInfoResult.productInfo.price)) {
									// product price and details available
									if(magazineProductItem.getType().equals("subscription") || magazineProductItem.getType().equals("autorenewable-subscription")) {
										// for subscriptions
										switch(magazineProductItem.getSubscriptionType()) {
										// Volume and time subscriptions format name, quantity and
										// price through their own string resources with Locale.US;
										// any other subscription type leaves the text unchanged.
										case VOLUME:
											detailsText.setText(String.format(Locale.US, mActivity.getString(R.string.purchase_volume_subscription_title),
													magazineProductItem.getName(), magazineProductItem.getQuantity(), productInfoResult.productInfo.price));
											break;
										case TIME:
											detailsText.setText(String.format(Locale.US, mActivity.getString(R.string.purchase_time_subscription_title),
													magazineProductItem.getName(), magazineProductItem.getQuantity(), productInfoResult.productInfo.price));
											break;
										default:
											break;
										}
									}
									else {
										// for single issues
										detailsText.setText(mActivity.getString(R.string.this_issue_for) + " " + productInfoResult.productInfo.price);
									}
								} else {
									// product info not available, but type, name and quantity
									detailsText.setText("");
								}
							}
						}
						// The button label is reset on every call so that reused views always read
						// "purchase".
						purchaseButton.setText(R.string.purchase);
						purchaseButton.setOnClickListener(new OnClickListener()
						{

							@Override
							public void onClick(View v)
							{

								// On click, the results are scanned again for the product at the
								// captured position, and a purchase starts for each match. Only
								// "autorenewable-subscription" is sent as SUBSCRIPTION; every
								// other type, "subscription" included, is sent as SINGLE_ISSUE.
								for (int i = 0; i < mProductInfoResults.size(); i++) {
									ProductInfoResult productInfoResult = mProductInfoResults.get(i);
									if (productInfoResult.productInfo.productID.equals(mMagazineProducts.getProducts().get(position).getProduct_id())) {
										if(magazineProductItem.getType().equals("autorenewable-subscription")) {
											Log.i(LOG_TAG, "start purchase for product id: " + productInfoResult.productInfo.productID + " and magazine id:"
													+ productInfoResult.magazineID);
											PaymentDispatcher.startPurchase(mActivity, productInfoResult.magazineID, productInfoResult.externalMagazineID,
													productInfoResult.productInfo.productID, mMagazineTitle, magazineProductItem.getSubscriptionId(),
													mMagazineProducts.getCoverItem().getOwnerId(), PurchaseType.SUBSCRIPTION);
										} else {
											Log.i(LOG_TAG, "start purchase for product id: " + productInfoResult.productInfo.productID + " and magazine id:"
													+ productInfoResult.magazineID);
											PaymentDispatcher.startPurchase(mActivity, productInfoResult.magazineID, productInfoResult.externalMagazineID,
													productInfoResult.productInfo.productID, mMagazineTitle, magazineProductItem.getSubscriptionId(),
													mMagazineProducts.getCoverItem().getOwnerId(), PurchaseType.SINGLE_ISSUE);
										}
									}
								}
								// The popup closes after the click whether or not a matching
								// result was found.
								dismiss();
							}

						});
					} else {
						pricesContainer.setVisibility(View.GONE);
					}
				} 
			}
			return pricesListItem;
		}
		
		/**
		 * Builds and shows a dialog that collects a promo code and, when the promo data names a
		 * code parameter, a second value. Both the GO key and the activate button store the
		 * entries in mPromoCode and mOptionalPromoParam and start validation.
		 */
		public void showPromoCodeAlertDialog() {
			AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			View promoCodeLayout = inflater.inflate(R.layout.promo_code_layout, null);
			
			alert.setView(promoCodeLayout);
			final AlertDialog dialog = alert.create();
			
			TextView dialogTitle = (TextView) promoCodeLayout.findViewById(R.id.promo_code_title);
			TextView promoCodeDescription = (TextView) promoCodeLayout.findViewById(R.id.promo_code_description);
			dialogTitle.setText(mMagazineProducts.getPromoCode().getHeadline());
			promoCodeDescription.setText(mMagazineProducts.getPromoCode().getDescription());
			final LinearLayout optionalParamLayout = (LinearLayout) promoCodeLayout.findViewById(R.id.promo_optional_button_layout);
			TextView promoCodeParamTextLabel = (TextView) promoCodeLayout.findViewById(R.id.promo_code_param_text_label);
			TextView promoCodePasswordParamLabel = (TextView) promoCodeLayout.findViewById(R.id.promo_optional_text_label);
			final EditText promoCodeParamEditText = ((EditText) promoCodeLayout.findViewById(R.id.promo_code_param_edit_text));
			final EditText promoCodeOptionalParamEditText = ((EditText) promoCodeLayout.findViewById(R.id.promo_optional_edit_text));

			promoCodeParamTextLabel.setText(mMagazineProducts.getPromoCode().getCodeName());
			
			// A non-null parameter name is the only thing that turns on the second input row.
			final boolean hasExtraField = mMagazineProducts.getPromoCode().getCodeParamName() != null;
			
			if(hasExtraField) {
				promoCodePasswordParamLabel.setText(mMagazineProducts.getPromoCode().getCodeParamName());
				// With two fields, Enter in the first moves to the second and GO in the second
				// submits; with one field, GO in that field submits.
				promoCodeParamEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);	//make the enter button jump to the next text field
				promoCodeOptionalParamEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
				
			} else {
				promoCodeParamEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
				optionalParamLayout.setVisibility(View.GONE);
			}
			
			TextView.OnEditorActionListener editTextlistener = new TextView.OnEditorActionListener()
			{

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Only GO submits; NEXT moves focus, and any other action is left to the
					// default handling by returning false.
					if(actionId == EditorInfo.IME_ACTION_GO) {
						
						// Re-checked when the key is pressed, so that the optional value stays
						// null whenever no parameter name exists.
						boolean hasExtraField = mMagazineProducts.getPromoCode().getCodeParamName() != null;
						String optionalParam = null;
						if(hasExtraField)
							optionalParam = promoCodeOptionalParamEditText.getText().toString();

						// The code is stored in the fields before validation starts, because
						// onCallNeedsToBeSentAgain resends from the fields, not from the dialog.
						String pakCode = promoCodeParamEditText.getText().toString();
						mPromoCode = pakCode;
						mOptionalPromoParam = optionalParam;
						
						//GO clicked
						startPromoCodeValidation(mPromoCode, mOptionalPromoParam);
						hideKeyboard(v);
						dialog.dismiss();
						return true;
					}
					else if(actionId == EditorInfo.IME_ACTION_NEXT) {
						promoCodeOptionalParamEditText.requestFocus();
						return false;
					}
					return false;
				}
			};
			promoCodeParamEditText.setOnEditorActionListener(editTextlistener);
			promoCodeOptionalParamEditText.setOnEditorActionListener(editTextlistener);
			
			Button cancelButton = (Button) promoCodeLayout.findViewById(R.id.promo_code_cancel_button);
			Button activateButton = (Button) promoCodeLayout.findViewById(R.id.promo_code_activate_button);

			cancelButton.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					hideKeyboard(v);
					dialog.dismiss();
				}
			});
			// Same steps as the GO key: read both fields, store them, validate, hide the keyboard
			// and close the dialog.
			activateButton.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					boolean hasExtraField = mMagazineProducts.getPromoCode().getCodeParamName() != null;
					String optionalParam = null;
					if(hasExtraField)
						optionalParam = promoCodeOptionalParamEditText.getText().toString();

					String pakCode = promoCodeParamEditText.getText().toString();
					mPromoCode = pakCode;
					mOptionalPromoParam = optionalParam;
						
					startPromoCodeValidation(mPromoCode, mOptionalPromoParam);
					hideKeyboard(v);
					dialog.dismiss();
				
				}
			});
			
			// A finishing activity gets no dialog; the listeners above were attached but can never
			// fire.
			if(!mActivity.isFinishing()) {
				dialog.show();
				// The width is applied after show(), once the dialog window exists, to match the
				// PAK dialog sizing.
				dialog.getWindow().setLayout(mPakDialogSize, LayoutParams.WRAP_CONTENT);
				
				// Focus and the soft keyboard are requested 200 ms later, after the dialog has
				// been shown, instead of directly after show().
				Handler hand = new Handler();
				hand.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						promoCodeParamEditText.requestFocus();
						InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.showSoftInput(promoCodeParamEditText, InputMethodManager.SHOW_IMPLICIT);
					}
				}, 200);
				
			}
		}
		
		/**
		 * Opens the PAK dialog in its first stage, with password styling off; modifyAlertLayout
		 * chooses between the web stage and the code entry stage.
		 */
		public void showPrintAboAlertDialog()
		{
			// Both flags are read once here; the web button's URL is read again when that button
			// is clicked.
			boolean hasWebButtonUrl = mMagazineProducts.getExtsub().getWebButtonUrl() != null;
			boolean hasDescription = mMagazineProducts.getExtsub().getDescription() != null;
			
			AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			View pakRootLayout = inflater.inflate(R.layout.pak_layout, null);
			
			alert.setView(pakRootLayout);
			final AlertDialog dialog = alert.create();
			
			// Configures the dialog before it is shown, so the first layout already has the right
			// modules visible.
			modifyAlertLayout(dialog, pakRootLayout, hasWebButtonUrl, hasDescription, false);

			if(!mActivity.isFinishing()) {
				dialog.show();
				dialog.getWindow().setLayout(mPakDialogSize, LayoutParams.WRAP_CONTENT);
			}
		}
		
		/**
		 * Sets up the PAK dialog for one of two stages. With a web URL it shows the web and
		 * description modules, and the action button calls this method again on the same dialog
		 * with false, false, true to switch to code entry. Example: the first call hides the code
		 * fields; after a tap, the second call hides the web module, shows the code fields, makes
		 * the parameter field a password field and, because hasDescription is now false, hides the
		 * description module.
		 */
		private void modifyAlertLayout(final AlertDialog dialog, final View pakRootLayout, boolean hasWebButtonUrl, boolean hasDescription, boolean usePasswordStyle)
		{
			LinearLayout pakWebModule = (LinearLayout) pakRootLayout.findViewById(R.id.pak_web_layout_module);
			LinearLayout pakDescriptionModule = (LinearLayout) pakRootLayout.findViewById(R.id.pak_description_layout_module);
			RelativeLayout pakOptionalCodeModule = (RelativeLayout) pakRootLayout.findViewById(R.id.pak_optional_code_module);
			RelativeLayout pakOptionalCodeParamModule = (RelativeLayout) pakRootLayout.findViewById(R.id.pak_optional_param_module);
			LinearLayout pakOptionalParamsModule = (LinearLayout) pakRootLayout.findViewById(R.id.pak_optional_params_layout_module);
			RelativeLayout pakTitleContainer = (RelativeLayout) pakRootLayout.findViewById(R.id.pak_title_container);
			TextView pakTitle = (TextView) pakTitleContainer.findViewById(R.id.pak_title);
			TextView pakWebButtonText = (TextView) pakRootLayout.findViewById(R.id.pak_web_webbuttontext);
			TextView pakWebTitle = (TextView) pakRootLayout.findViewById(R.id.pak_web_title);
			Button pakWebButton = (Button) pakRootLayout.findViewById(R.id.pak_webbutton);
			TextView pakDescriptionTitle = (TextView) pakRootLayout.findViewById(R.id.pak_description_title);
			TextView pakDescriptionText = (TextView) pakRootLayout.findViewById(R.id.pak_description_text);
			TextView pakCodeText = (TextView) pakRootLayout.findViewById(R.id.pak_code_text);
			final EditText pakCodeEditText = ((EditText) pakRootLayout.findViewById(R.id.pak_code_edit_text));
			TextView pakParamText = (TextView) pakRootLayout.findViewById(R.id.pak_param_text);
			final EditText pakParamEditText = ((EditText) pakRootLayout.findViewById(R.id.pak_param_edit_text));
			Button pakCancelButton = (Button) pakRootLayout.findViewById(R.id.pak_cancel_button);
			Button pakActionButton = (Button) pakRootLayout.findViewById(R.id.pak_action_button);
			
			// Read once per call, so the listener below follows the parameter setting that was
			// current when the stage was built.
			final boolean hasCodeParam = mMagazineProducts.getExtsub().getCodeParamName() != null;
			// One listener serves both fields, so GO behaves the same whichever field has focus.
			TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					if(actionId == EditorInfo.IME_ACTION_GO) {
						
						//dialog must be displayed && the button shouldnt be used two times
						if(dialog.isShowing() && !mActionStarted) {
							// Runs only while the dialog is showing and no GO has been handled
							// yet; this blocks a second request from repeated GO presses.
							String optionalParam = null;
							if(hasCodeParam)
								optionalParam = pakParamEditText.getText().toString();
				
							String pakCode = pakCodeEditText.getText().toString();
							// The values are stored before validation so that later retries and
							// reassignment can resend them.
							mPakCode = pakCode;
							mOptionalPakParam = optionalParam;
							
							// With a parameter name, the parameter is checked first, then the
							// code; a blank value of either shows the fields-required toast
							// instead of a request. Without a parameter name, only the code is
							// checked.
							if(hasCodeParam) {
								if(mOptionalPakParam == null || mOptionalPakParam.trim().equals(""))
									Toast.makeText(mActivity, mActivity.getString(R.string.print_abo_error_fields_required), Toast.LENGTH_SHORT).show();
								else {
									
									if(mPakCode == null || mPakCode.trim().equals(""))
										Toast.makeText(mActivity, mActivity.getString(R.string.print_abo_error_fields_required), Toast.LENGTH_SHORT).show();
									else
										startPrintAboValidation(mPakCode, mOptionalPakParam, mCodeReassign);
								}
										
							} else {		
								
								if(mPakCode == null || mPakCode.trim().equals(""))
									Toast.makeText(mActivity, mActivity.getString(R.string.print_abo_error_fields_required), Toast.LENGTH_SHORT).show();
								else
									startPrintAboValidation(mPakCode, mOptionalPakParam, mCodeReassign);
							}
									
							// The dialog closes even when a toast reported missing fields, so the
							// user has to reopen it to try again.
							hideKeyboard(v);
							dialog.dismiss();
							// Set whatever the validation outcome; the connection listener
							// callbacks and the editor's other actions clear it again.
							mActionStarted = true; //prohibit button from been pushed multiple times
						}
						return true;
					}
					else if(actionId == EditorInfo.IME_ACTION_NEXT) {
						// Moving to the second field also clears the GO guard, so a later GO in
						// that field is accepted.
						pakParamEditText.requestFocus();
						mActionStarted = false;
						return false;
					}
					// Any other editor action clears the guard as well.
					mActionStarted = false;
					return false;
				}
				
			};
			// Without a parameter name, only the code field gets the listener, and its IME options
			// are left unchanged.
			pakCodeEditText.setOnEditorActionListener(listener);
			if(hasCodeParam) {
				pakCodeEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT); //make the enter button jump to the next text field
				pakParamEditText.setOnEditorActionListener(listener);
				pakParamEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
			}
			
			// The cancel button only hides the keyboard and closes the dialog; no stored values
			// are cleared.
			pakCancelButton.setText(R.string.cancel_button);
			pakCancelButton.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					hideKeyboard(v);
					dialog.dismiss();
				}
			});
			// The headline is only the first-stage title; in code entry mode it is replaced with
			// the extsub button label.
			pakTitle.setText(mMagazineProducts.getExtsub().getHeadline());
			// trySettingText turns a null value into an empty text instead of leaving the old text
			// in place.
			trySettingText(pakDescriptionTitle, mMagazineProducts.getExtsub().getButtonLabelText());
			trySettingText(pakDescriptionText, mMagazineProducts.getExtsub().getDescription());
			// Default action label, overwritten below with the extsub button label when a web URL
			// exists.
			trySettingButtonText(pakActionButton, mActivity.getString(R.string.print_abo_button_label));
			
			// Web stage: web texts and button, description visible, code input rows hidden.
			if(hasWebButtonUrl) {
				
				trySettingText(pakWebTitle, mMagazineProducts.getExtsub().getWebButtonLabel());
				trySettingText(pakWebButtonText, mMagazineProducts.getExtsub().getWebDescription());
				trySettingButtonText(pakWebButton, mMagazineProducts.getExtsub().getWebButton());
				trySettingButtonText(pakActionButton, mMagazineProducts.getExtsub().getButtonLabel());
				// Each measured label can widen mButtonWidth, which sizes all buttons and inputs
				// at the end of this method.
				checkTextSize(mMagazineProducts.getExtsub().getWebButton(), (int)pakWebButton.getTextSize());
				checkTextSize(mMagazineProducts.getExtsub().getButtonLabel(), (int)pakActionButton.getTextSize());
				pakWebModule.setVisibility(View.VISIBLE);
				pakDescriptionModule.setVisibility(View.VISIBLE);
				pakOptionalParamsModule.setVisibility(View.GONE);
				
				// Hands the extsub web URL to whichever activity handles ACTION_VIEW.
				pakWebButton.setOnClickListener(new OnClickListener()
				{
				
					@Override
					public void onClick(View v)
					{
						Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
						openUrlIntent.setData(Uri.parse(mMagazineProducts.getExtsub().getWebButtonUrl()));
						mActivity.startActivity(openUrlIntent);
					}
				});
				
				// The action button does not submit in this stage; it rebuilds the same dialog
				// into the code entry stage.
				pakActionButton.setOnClickListener(new OnClickListener()
				{
				
					@Override
					public void onClick(View v)
					{
						modifyAlertLayout(dialog, pakRootLayout, false, false, true);
					}
				});
			} else {
				
				// Code entry stage: web module and description title hidden, both input rows shown
				// before empty labels can hide them.
				pakWebModule.setVisibility(View.GONE);
				pakDescriptionTitle.setVisibility(View.GONE);
				pakOptionalParamsModule.setVisibility(View.VISIBLE);
				pakOptionalCodeModule.setVisibility(View.VISIBLE);
				pakOptionalCodeParamModule.setVisibility(View.VISIBLE);
							
				trySettingText(pakCodeText, mMagazineProducts.getExtsub().getCodeName());
				trySettingText(pakParamText, mMagazineProducts.getExtsub().getCodeParamName());
				if("".equals(pakCodeText.getText()))
					pakOptionalCodeModule.setVisibility(View.GONE);
				if("".equals(pakParamText.getText()))
					pakOptionalCodeParamModule.setVisibility(View.GONE);
				
				// The title is the extsub button label in this stage; both description branches
				// below set the same title.
				pakTitle.setText(mMagazineProducts.getExtsub().getButtonLabel());
				pakActionButton.setText(R.string.print_abo_button_label);  // set button text
				checkTextSize(mActivity.getString(R.string.print_abo_button_label), (int)pakActionButton.getTextSize());
						
				// Same checks and stored values as the GO key, but without the mActionStarted
				// guard; the dialog closes afterwards in every case.
				pakActionButton.setOnClickListener(new OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						// Re-read on click, so the optional parameter is null whenever the extsub
						// names no parameter.
						boolean hasCodeParam = mMagazineProducts.getExtsub().getCodeParamName() != null;
						String optionalParam = null;
						if(hasCodeParam)
							optionalParam = pakParamEditText.getText().toString();
	
						String pakCode = pakCodeEditText.getText().toString();
						mPakCode = pakCode;
						mOptionalPakParam = optionalParam;
						
						
						if(hasCodeParam) {
							if(mOptionalPakParam == null || mOptionalPakParam.trim().equals(""))
								Toast.makeText(mActivity, mActivity.getString(R.string.print_abo_error_fields_required), Toast.LENGTH_SHORT).show();
							else {
								
								if(mPakCode == null || mPakCode.trim().equals(""))
									Toast.makeText(mActivity, mActivity.getString(R.string.print_abo_error_fields_required), Toast.LENGTH_SHORT).show();
								else
									startPrintAboValidation(mPakCode, mOptionalPakParam, mCodeReassign);
							}
									
						} else {		
							
							if(mPakCode == null || mPakCode.trim().equals(""))
								Toast.makeText(mActivity, mActivity.getString(R.string.print_abo_error_fields_required), Toast.LENGTH_SHORT).show();
							else
								startPrintAboValidation(mPakCode, mOptionalPakParam, mCodeReassign);
						}
								
						hideKeyboard(v);
						dialog.dismiss();
					}
				});

				// The description module stays visible in code entry only when a description was
				// reported; the second call from the web stage always passes false.
				if(hasDescription) {
					pakTitle.setText(mMagazineProducts.getExtsub().getButtonLabel()); 
					pakDescriptionModule.setVisibility(View.VISIBLE);
				} else {
					pakTitle.setText(mMagazineProducts.getExtsub().getButtonLabel());
					pakDescriptionModule.setVisibility(View.GONE);
				}
			}			

			// Buttons and inputs share one width: widest label plus 10dp. Example: a 180 px label
			// at density 2 gives 180 + 20 = 200 px.
			pakActionButton.setWidth(mButtonWidth + Util.convertDpToPx(mActivity, 10));
			pakCancelButton.setWidth(mButtonWidth + Util.convertDpToPx(mActivity, 10));
			pakWebButton.setWidth(mButtonWidth + Util.convertDpToPx(mActivity, 10));
			pakCodeEditText.setWidth(mButtonWidth + Util.convertDpToPx(mActivity, 10));
			pakParamEditText.setWidth(mButtonWidth + Util.convertDpToPx(mActivity, 10));
			// Only the second call from the web stage masks the parameter input; a direct code
			// entry stage keeps the layout's input type.
			if(usePasswordStyle) {
				pakParamEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			
			//open keyboard
			Handler hand = new Handler();
			// Runs on every call of this method, so the code field gets focus and the keyboard
			// again after switching stages.
			hand.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					pakCodeEditText.requestFocus();
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.showSoftInput(pakCodeEditText, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 200);
		}
		
		/**
		 * Null becomes an empty text, so a view never keeps text from an earlier stage.
		 */
		private void trySettingText(TextView view, String text) {
			if(text != null) {
				view.setText(text);
			} else {
				view.setText("");
			}
		}
		
		/**
		 * Example: "BUY NOW" becomes "Buy now". Requires a non-empty string; the case change uses
		 * the default locale.
		 */
		private String capitalizeFirstLetter(String capitalizeString) {
			return capitalizeString.substring(0, 1).toUpperCase()
					+ capitalizeString.substring(1).toLowerCase();
		}
		
		/**
		 * Null clears the button; otherwise only the first letter of the label stays upper case.
		 */
		private void trySettingButtonText(Button view, String text) {
			if(text != null) {
				view.setText(capitalizeFirstLetter(text));
			} else {
				view.setText("");
			}
		}
		
		/**
		 * Measures the label with a fresh Paint at the button's current text size and raises
		 * mButtonWidth if it is wider. Example: at a size of 30 px, a label measuring 142.7 px
		 * counts as 142.
		 */
		private void checkTextSize(String stringToCheck, int textSize) {
			Paint p = new Paint();
			p.setTextSize(textSize);
			// measureText returns pixels at the given text size; the value is truncated to int.
			int textWidth = (int) p.measureText(stringToCheck);
			
			// Only growth is recorded, so the shared width ends up as the widest label measured.
			if(textWidth > mButtonWidth) //get biggest buttonlabel
				mButtonWidth = textWidth;
		}
		/**
		 * Uses the token of the view's window, so it works from any view inside the dialog.
		 */
		private void hideKeyboard(View view) {
			InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}	
	
	/**
	 * A PAK row exists only when extsub is present, has a name, and print abo is enabled globally;
	 * all three are checked on every call because nothing caches the result.
	 */
	private boolean hasPAK()
	{
		boolean hasPAK = false;
		if(mMagazineProducts.getExtsub() != null && mMagazineProducts.getExtsub().getName() != null && AbstractGenericPrintAboConnApiCall.isPrintAboEnabled())
			hasPAK = true;
		return hasPAK;
	}
	/**
	 * A promo row exists whenever the response carries promo code data, with no further checks.
	 */
	private boolean hasPromoCode()
	{
		return mMagazineProducts.getPromoCode() != null;
	}
	/**
	 * Broadcast receiver for product info retrieval
	 */
	private class ProductInfoBroadcastReceiver extends PaymentBroadcastReceiver
	{

		/**
		 * Logs each result, warns when no product info arrived and there is no PAK, then animates
		 * the loading text out. The results are stored only when that animation ends, so the
		 * prices appear after the loading text has disappeared.
		 */
		@Override
		protected void onProductInfosRetrievalFinished(final ArrayList<ProductInfoResult> productInfoResults, HashSet<String> invalidProductInfos)
		{
			for (ProductInfoResult productInfoResult : productInfoResults) {
				Log.i(LOG_TAG, "product info received: magazine id: " + productInfoResult.magazineID + "; external mag id:" 
						+ productInfoResult.externalMagazineID + "; product id: " + productInfoResult.productInfo.productID
						+ "; price: " + productInfoResult.productInfo.price);
			}
			
			// Example: zero results with a promo code but no PAK still show the failure toast.
			if(productInfoResults.size() == 0 && !hasPAK()) {
				//show a toast message if no items
				Toast.makeText(mActivity, R.string.magazine_product_load_failed, Toast.LENGTH_SHORT).show();
			}
			
			// The animation listener, not this method, publishes the results and refreshes the
			// list.
			Animation hideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.prices_downloading_text_hide);
			hideAnimation.setAnimationListener(new AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					Log.d(LOG_TAG, "prices received, showing list:");
					// Publishing and notifying happen together, so getCount and getView switch
					// from placeholder rows to priced rows in a single refresh.
					mProductInfoResults = productInfoResults;
					((BaseAdapter) mPricesListView.getAdapter()).notifyDataSetChanged();
					// The refreshed list fades in.
					Animation fadeIn = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
					mPricesListView.startAnimation(fadeIn);
					
					// stop tracking page price response
					TrackingManager.getInstance().stopTimeTrakingEvent(mPagePriceTrackTimeId, false);
				}
			});
			mDownloadingContainer.startAnimation(hideAnimation);
		}

		/**
		 * The loading text is hidden and the time measurement is stopped with the error flag set;
		 * mProductInfoResults stays null, so price rows stay hidden.
		 */
		@Override
		protected void onProductInfosRetrievalFailed(String errorMessage)
		{
			Log.i(LOG_TAG, "product info retrievel failed: " + errorMessage);
			Animation hideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.prices_downloading_text_hide);
			mDownloadingContainer.startAnimation(hideAnimation);
			
			// stop tracking page price response with error
			TrackingManager.getInstance().stopTimeTrakingEvent(mPagePriceTrackTimeId, true);
			// Unlike the success path, this toast appears no matter whether a PAK row exists.
			Toast.makeText(mActivity, R.string.magazine_product_load_failed, Toast.LENGTH_SHORT).show();

		}

	}
	
	/**
	 * Receives the replies to one print abo validation request. Every callback stops the loading
	 * animation that startPrintAboValidation started; error callbacks also clear the reassign flag
	 * and the GO guard and show the server message.
	 */
	private class PrintAboConnectionListener implements PrintAboConnectionResponseListener
	{

		@Override
		public void onCallAborted(String urlString, boolean cancelled, int statusCode,
				String errorMessage)
		{
			Util.stopLoadingAnimation();
			mCodeReassign = false;
			mActionStarted = false;//reallow button use
			Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
		}

		/**
		 * Sends the stored code and parameter again with the current reassign flag, which starts a
		 * new loading animation and a new call.
		 */
		@Override
		public void onCallNeedsToBeSentAgain(String urlString)
		{
			Util.stopLoadingAnimation();
			mActionStarted = false;//reallow button use
			
			if(mPakCode != null) {
				startPrintAboValidation(mPakCode, mOptionalPakParam, mCodeReassign);
			}
		}

		/**
		 * Clears both flags without a toast and without closing the popup.
		 */
		@Override
		public void onCallFinished(String urlString, Void response, int statusCode)
		{
			mCodeReassign = false;
			Util.stopLoadingAnimation();
			mActionStarted = false;//reallow button use

		}

		@Override
		public void onOperationFailed(String errorMessage)
		{
			Util.stopLoadingAnimation();
			mActionStarted = false;//reallow button use
			mCodeReassign = false;

			Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();

		}

		@Override
		public void onResourceNotFound(String errorMessage)
		{
			Util.stopLoadingAnimation();
			mActionStarted = false;//reallow button use
			mCodeReassign = false;

			Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();

		}

		/**
		 * Closes the popup, then starts a purchase synchronization so the newly linked access is
		 * picked up.
		 */
		@Override
		public void onSuccess()
		{
			Util.stopLoadingAnimation();
			mCodeReassign = false;

			dismiss();
			PaymentDispatcher.synchronizePurchases(mActivity);
		}

		@Override
		public void onTryAgainLater(String errorMessage)
		{
			Util.stopLoadingAnimation();
			mActionStarted = false;//reallow button use
			mCodeReassign = false;
			Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();

		}

		@Override
		public void onCodeInvalidForMagazine(String errorMessage)
		{
			Util.stopLoadingAnimation();
			mActionStarted = false;//reallow button use
			mCodeReassign = false;
			Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
		}

		/**
		 * If reassignment is allowed, a dialog offers it; otherwise the flag is cleared and the
		 * message shown. The GO guard is cleared in both cases.
		 */
		@Override
		public void onCodeAlreadyAssigned(String errorMessage, boolean codeReassignAllowed)
		{
			
			Util.stopLoadingAnimation();
			mActionStarted = false;//reallow button use
			if(codeReassignAllowed) {
				
				View codeReassignLayout = mActivity.getLayoutInflater().inflate(R.layout.pak_code_reassign_dialog_layout, null);

				TextView codeReassignText = (TextView) codeReassignLayout.findViewById(R.id.print_abo_connection_error_text_view);
				Button cancelButton = (Button) codeReassignLayout.findViewById(R.id.print_abo_reassign_cancel_button);
				Button reassignButton = (Button) codeReassignLayout.findViewById(R.id.print_abo_reassign_button);
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setView(codeReassignLayout);
				builder.setCancelable(true);
				codeReassignText.setText(errorMessage);
			
				final AlertDialog alert = builder.create();
				
				cancelButton.setOnClickListener(new OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						alert.dismiss();
					}
				});
				
				// Reassigning sets the flag and resends the stored values, applying the same
				// non-blank checks as the PAK dialog; when a check fails, nothing is sent and the
				// dialog just closes.
				reassignButton.setOnClickListener(new OnClickListener()
				{
				
					@Override
					public void onClick(View v)
					{
						mCodeReassign = true;
						
						// Read from the extsub again at click time, so the check follows the
						// current parameter name.
						boolean hasExtraField = mMagazineProducts.getExtsub().getCodeParamName() != null;

						if(hasExtraField) {
							if(mOptionalPakParam != null && !mOptionalPakParam.trim().equals("")) {
								if(mPakCode != null && !mPakCode.trim().equals(""))
									startPrintAboValidation(mPakCode, mOptionalPakParam, mCodeReassign);
							}
						} else {
							if(mPakCode != null && !mPakCode.trim().equals("")) 
								startPrintAboValidation(mPakCode, mOptionalPakParam, mCodeReassign);
						}

						alert.dismiss();
					}
				});
				// The dialog width is applied after show(), as for the PAK and promo dialogs.
				alert.show();
				alert.getWindow().setLayout(mPakDialogSize, LayoutParams.WRAP_CONTENT);
			}
			else {
				// No reassignment allowed: the flag is cleared so the next request is not sent as
				// a reassignment.
				mCodeReassign = false;
				Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Receives the replies to one promo code request. Every callback stops the loading animation;
	 * errors show the server message, success closes the popup and synchronizes purchases.
	 */
	private class PromoCodeListener implements PromoCodeResponseListener
	{

		@Override
		public void onTryAgainLater(String errorMessage)
		{
			Util.stopLoadingAnimation();
			Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCodeInvalidForMagazine(String errorMessage)
		{
			
			Util.stopLoadingAnimation();
			Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();

		}

		@Override
		public void onMaxReadersReached(String errorMessage)
		{
			Util.stopLoadingAnimation();
			Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();

		}

		/**
		 * Same order as the print abo success: close the popup first, then synchronize purchases.
		 */
		@Override
		public void onSuccess()
		{
			Util.stopLoadingAnimation();
			dismiss();
			PaymentDispatcher.synchronizePurchases(mActivity);
		}

		@Override
		public void onCallAborted(String urlString, boolean cancelled, int statusCode,
				String errorMessage)
		{
			Util.stopLoadingAnimation();
			Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
		}

		/**
		 * The retry uses the stored promo values, not the dialog, which has already closed by this
		 * point.
		 */
		@Override
		public void onCallNeedsToBeSentAgain(String urlString)
		{
			Util.stopLoadingAnimation();
				if(mPromoCode != null) {
					startPromoCodeValidation(mPromoCode, mOptionalPromoParam);
				}
		}

		/**
		 * Only stops the animation; closing the popup is left to onSuccess.
		 */
		@Override
		public void onCallFinished(String urlString, Void response, int statusCode)
		{
			Util.stopLoadingAnimation();
		}
		
	}
	
	/**
	 * Starts the loading animation, then runs one print abo request on the thread pool for the
	 * cover's external magazine id. A new listener is created for each request, so retries and
	 * reassignments each get their own listener.
	 */
	public void startPrintAboValidation(String pakCode, String optionalParam, boolean codeReassign)
	{
		Util.startLoadingAnimation(mActivity);
		
		String extMagId = mMagazineProducts.getCoverItem().getMagazineExternalId();
		PrintAboConnectionMagazineApiCall printAboConnectionMagazineApiCall = new PrintAboConnectionMagazineApiCall(mActivity, extMagId, pakCode, optionalParam, codeReassign);
		PrintAboConnectionListener printAboConnectionResponse = new PrintAboConnectionListener();
		// The same listener object is registered twice: for the print abo replies and as the
		// generic call listener.
		printAboConnectionMagazineApiCall.setPrintAboConnResponseListener(printAboConnectionResponse);
		printAboConnectionMagazineApiCall.setListener(printAboConnectionResponse);
		printAboConnectionMagazineApiCall.executeOnThreadPool();
	}
	
	/**
	 * Starts the loading animation and runs one promo code activation on the thread pool for the
	 * cover's external magazine id; a new PromoCodeListener is created for each request.
	 */
	public void startPromoCodeValidation(String promoCode, String optionalPromoParam)
	{
		Util.startLoadingAnimation(mActivity);
		
		String extMagId = mMagazineProducts.getCoverItem().getMagazineExternalId();
		PromoCodeActivationApiCall promoCodeActivationApiCall = new PromoCodeActivationApiCall(mActivity, extMagId, promoCode, optionalPromoParam);
		PromoCodeResponseListener promoCodeListener = new PromoCodeListener();
		// Only the promo code listener is registered here; no separate generic listener is set.
		promoCodeActivationApiCall.setPromoCodeResponseListener(promoCodeListener);
		promoCodeActivationApiCall.executeOnThreadPool();
	}
}
