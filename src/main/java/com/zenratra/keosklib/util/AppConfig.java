package com.zenratra.keosklib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratra.keosklib.payment.Constants;

/**
 * The AppConfig can be used to set/read global app configuration parameters like e.g. the payment
 * provider used and the app token.
 * 
 * The AppConfig is a singleton class, use getInstane(Context applicationContext) to set and access its content.
 */
public class AppConfig {
  /**
   * Holds the first context passed to getInstance(Context). Later calls keep it and ignore their
   * argument.
   */
  private static AppConfig mInstance = null;
  private Context mApplicationContext = null;

  public static class AppConfigInitException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AppConfigInitException() {
      super("AppConfig was not initialized with an application context: call AppConfig.getInstance(Context" +
              " applicationContext)");
    }
  }

  private AppConfig(Context applicationContext) {
    mApplicationContext = applicationContext;
  }

  /**
   * Returns this singleton instance and sets the provided application context if not done yet.
   * 
   * @param applicationContext The application context to set.
   * @return The AppConfig singleton instance
   */
  public synchronized static AppConfig getInstance(Context applicationContext) {
    // Only the first call stores its context. If that context is null, every preference accessor
    // later throws AppConfigInitException.
    if (mInstance == null) {
      mInstance = new AppConfig(applicationContext);
    }
    return mInstance;
  }

  /**
   * Returns this singleton instance.
   * 
   * This only works if this class was already initialized with an application context (use
   * getInstance(Context applicationContext) for this) else an AppConfigInitException is thrown.
   * 
   * @return The AppConfig singleton instance
   */
  public synchronized static AppConfig getInstance() {
    if (mInstance == null) {
      // Throws instead of creating an instance, because without a context no preferences can be
      // read.
      throw new AppConfigInitException();
    }
    return mInstance;
  }

  private static final String APP_CONFIG_PREFERENCES = "AppConfigPreferences";
  private static final String PAYMENT_PROVIDER_KEY = "PaymentProviderKey";
  private static final String APP_TOKEN_KEY = "AppTokenKey";
  private static final String IS_IN_KEOSK_KEY = "isInKeosk";
  private static final String IS_BRANDED_APP_KEY = "isBrandedAppKey";
  private static final String DEVICE_MARKET_TYPE_KEY = "deviceMarketType";
  private static final String GOOGLE_ANALYTICS_OPT_OUT_KEY = "GoogleAnalyticsOptOut";
  private static String mDeviceType;

  public enum DeviceMarketType {
    GOOGLE("google"),
    AMAZON("amazon"),
    SAMSUNG("samsung");

    private String deviceMarketType;

    private DeviceMarketType(String deviceType) {
      deviceMarketType = deviceType;
    }

    public String getDeviceMarketType() {
      return deviceMarketType;
    }
  }

  private SharedPreferences getSharedPreferences() {
    if (mApplicationContext == null) {
      throw new AppConfigInitException();
    }
    // All values live in one private preferences file. commit() writes synchronously on the
    // calling thread.
    return mApplicationContext.getSharedPreferences(APP_CONFIG_PREFERENCES, Context.MODE_PRIVATE);
  }

  /**
   * Sets the payment provider used.
   * 
   * A null provider is ignored.
   * 
   * @param provider The payment provider to set
   * 
   * @see Constants.PaymentProvider
   */
  public void setPaymentProvider(Constants.PaymentProvider provider) {
    // A null provider is skipped, so a stored provider cannot be cleared through this setter. The
    // value is stored as toString() and read back with valueOf, so the two must agree.
    if (provider != null) {
      getSharedPreferences().edit().putString(PAYMENT_PROVIDER_KEY, provider.toString()).commit();
    }
  }

  /**
   * Gets the payment provider used.
   * 
   * If the payment provider is not set null is returned.
   * 
   * @see Constants.PaymentProvider
   */
  public Constants.PaymentProvider getPaymentProvider() {
    Constants.PaymentProvider result = null;
    String resultStr = getSharedPreferences().getString(PAYMENT_PROVIDER_KEY, null);
    if (resultStr != null) {
      // valueOf throws IllegalArgumentException if the stored text no longer matches a constant
      // name, e.g. after a constant is renamed.
      result = Constants.PaymentProvider.valueOf(resultStr);
    }
    return result;
  }

  /**
   * Sets the app token.
   * 
   * @param appToken The app token to set
   */
  public void setAppToken(String appToken) {
    // A null token is ignored and any existing token is kept.
    if (appToken != null) {
      getSharedPreferences().edit().putString(APP_TOKEN_KEY, appToken).commit();
    }
  }

  /**
   * Gets the app token.
   * 
   * If the app token is not set null is returned.
   */
  public String getAppToken() {
    String result = null;
    result = getSharedPreferences().getString(APP_TOKEN_KEY, null);
    return result;
  }

  /**
   * Sets whether the device is in a keosk or not.
   * 
   * If not set explicitly the device is not considered to be in a keosk (false).
   * 
   * @param isInKeosk The boolean representing whether the device is in a keosk (true) or not (false)
   */
  public void setIsInKeosk(boolean isInKeosk) {
    getSharedPreferences().edit().putBoolean(IS_IN_KEOSK_KEY, isInKeosk).commit();
  }

  /**
   * Gets whether the device is in a keosk or not.
   * 
   * If not set explicitly the device is not considered to be in a keosk (false) and this method
   * returns false.
   * 
   * @return The boolean representing whether the device is in a keosk (true) or not (false)
   */
  public boolean isInKeosk() {
    return getSharedPreferences().getBoolean(IS_IN_KEOSK_KEY, false);
  }

  /**
   * Sets whether the app is branded or not.
   * 
   * If not set explicitly the app is not considered to be branded (false).
   * 
   * @param isBrandedApp The boolean representing whether the app is branded (true) or not (false)
   */
  public void setIsBrandedApp(boolean isBrandedApp) {
    getSharedPreferences().edit().putBoolean(IS_BRANDED_APP_KEY, isBrandedApp).commit();
  }

  /**
   * Gets whether the app is branded or not.
   * 
   * If not set explicitly the app is not considered to be branded (false) and this method returns
   * false.
   * 
   * @return The boolean representing whether the app is branded (true) or not (false)
   */
  public boolean isBrandedApp() {
    return getSharedPreferences().getBoolean(IS_BRANDED_APP_KEY, false);
  }

  /**
   * Sets the type of the device market.
   * 
   * If not set, the getDeviceMarketType() method will return null.
   * 
   * @param deviceMarketType Type of the device market
   */
  public void setDeviceMarketType(DeviceMarketType deviceMarketType) {
    if (deviceMarketType != null) {
      // Stored as the constant name, since toString is not overridden, rather than
      // getDeviceMarketType(). AMAZON is saved as "AMAZON", which is what valueOf in
      // getDeviceMarketType requires.
      getSharedPreferences().edit().putString(DEVICE_MARKET_TYPE_KEY, deviceMarketType.toString()).commit();
    }
  }

  /**
   * Gets the type of the device market.
   * 
   * If the device market type is not set, null is returned.
   * 
   * @return Type of the device market
   */
  public DeviceMarketType getDeviceMarketType() {
    DeviceMarketType result = null;
    String deviceMarketType = getSharedPreferences().getString(DEVICE_MARKET_TYPE_KEY, null);
    if (deviceMarketType != null) {
      // Same rule as getPaymentProvider: a stored name that matches no constant makes valueOf
      // throw.
      result = DeviceMarketType.valueOf(deviceMarketType);
    }
    return result;
  }

  /**
   * Sets whether the user has opted out of google analytics reports.
   * 
   * If not set explicitly opt out is false(report google analytics data).
   * 
   * @param isGoogleAnalyticsOptOut The boolean representing whether the user has opted out of the google analytics
   *         reports (true) or not (false)
   */
  public void setGoogleAnalyticsOptOut(boolean isGoogleAnalyticsOptOut) {
    getSharedPreferences().edit().putBoolean(GOOGLE_ANALYTICS_OPT_OUT_KEY, isGoogleAnalyticsOptOut).commit();
  }

  /**
     * Gets whether the user has opted out of the google analytics reports.
     * 
     * If not set explicitly an opt out is not set (false) and this method returns false.
     * 
     * @return The boolean representing whether the user has opted out of the google analytics reports (true) or not
     *         (false)
     */
  public boolean isGoogleAnalyticsOptOut() {
    return getSharedPreferences().getBoolean(GOOGLE_ANALYTICS_OPT_OUT_KEY, false);
  }
}
