/*
 * Runs the in-app upgrade and downgrade flows, choosing between a direct-bill HTTP path (the ATT
 * methods) and the market billing service. The constructor binds the billing service, registers a
 * purchase observer and asks whether billing is supported; the answer arrives later in
 * onBillingSupported, which sets mMarketBillingEnabled and triggers a one-time restore of
 * transactions. BeginPurchaseFlow tries the ATT dialog first, and onHTTPRequestDone handles the
 * server reply. On failure it marks the ATT path as failed and calls BeginPurchaseFlow again, so
 * the second call can only take the market branch. Purchase-state callbacks save the upgrade or
 * downgrade and then send the user back to the main menu.
 */
package com.calvolin.android_wiki2_library.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.billing.BillingService.RequestPurchase;
import com.calvolin.android_wiki2_library.billing.BillingService.RestoreTransactions;
import com.calvolin.android_wiki2_library.billing.Consts.PurchaseState;
import com.calvolin.android_wiki2_library.billing.Consts.ResponseCode;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class wiki_Billing implements HTTPResultListener {
	private static final String TAG = "wiki_Billing";
	/**
	 * Sent as the "a" query parameter of the ATTDirectBill command; this value asks for an
	 * upgrade, and ACTION_ISSUED_CONCLUDE asks to end one.
	 */
	public static int ACTION_ISSUED_GRANT = 1;
	public static int ACTION_ISSUED_CONCLUDE = 2;
	public static long SPECIAL_ITEM_ID_FOR_UPGRADE = -1234;
	/**
	 * Request ids passed to MakeHTTPCall and read back through getRequestId, so onHTTPRequestDone
	 * can tell a purchase reply from a downgrade reply.
	 */
	private static final int HTTP_RESPONSE_ATT_DIRECT_BILL_PURCHASE = 0;
	private static final int HTTP_RESPONSE_ATT_DIRECT_BILL_CONCLUDE = 1;
	/**
	 * Preference flag set only after a RESULT_OK restore, so restoreDatabase asks the billing
	 * service to restore transactions until one restore succeeds.
	 */
	private static final String SHARED_PREFS_RESTORED_TRANSACTIONS_KEY = "onRestoreTransactionsResponse";
	private WikiPurchaseObserver mWikiPurchaseObserver;
	/**
	 * Held weakly so this object does not keep the activity alive; every callback that needs it
	 * checks for null and gives up if it has been collected.
	 */
	private WeakReference<Activity> mActivity = null;
	private Handler mHandler = null;
	HTTPRequestThread mHTTPRequestThread;
	public boolean mMarketBillingEnabled = false;
	/**
	 * Once set, this instance never offers the ATT dialog again, which is what lets
	 * BeginPurchaseFlow fall through to the market branch after a failed direct-bill attempt.
	 */
	private boolean mATTUpgradeFailedOnceAlready = false;
	private BillingService mBillingService;

	public wiki_Billing(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
		mHandler = new Handler();
		mWikiPurchaseObserver = new WikiPurchaseObserver(activity, mHandler);

		mBillingService = new BillingService();
		mBillingService.setContext(activity);
		ResponseHandler.register(mWikiPurchaseObserver);
		// The returned value is only logged; market billing is enabled only when the observer's
		// onBillingSupported callback reports support.
		boolean result = mBillingService.checkBillingSupported();
		Log.d(TAG, "wiki_Billing(): result = " + result);
		wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "wiki_Billing: result = " + result, Country.mCountryCode, wikiApplication.mSDKLevel);
	}

	public void RegisterObserver() {
		ResponseHandler.register(mWikiPurchaseObserver);
	}

	public void UnRegisterObserver() {
		ResponseHandler.unregister(mWikiPurchaseObserver);
	}

	public void BeginPurchaseFlow(Activity activity) {
		if (wikiApplication.mUpgraded || wikiApplication.mUpgradedViaATT) {
			Log.e(TAG, "wikiBilling.BeingPurchaseFlow(): not going to show purchase flow because already upgraded!");
			return;
		}
		// If ATT is unavailable or has already failed and the market is also unavailable, neither
		// branch runs and the call does nothing.
		if (CanUpgradeViaATT() && !mATTUpgradeFailedOnceAlready) {
			String price;
			// Formats the monthly price held in cents: 299 gives "$2.99" and 305 gives "$3.05",
			// because cents under 10 get a leading zero; 99 gives "99cents".
			if (wikiApplication.mMRC >= 100) {
				int priceDollars = wikiApplication.mMRC / 100;
				int priceCents = wikiApplication.mMRC % 100;
				price = "$" + priceDollars + "." + (priceCents < 10 ? "0" : "") + priceCents;
			} else {
				price = Integer.toString(wikiApplication.mMRC) + "cents";
			}
			String title = activity.getString(R.string.upgrade_for_only_XX_month).replace("XX", price);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setMessage(R.string.upgrade_description2).setCancelable(false).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The reply arrives asynchronously in onHTTPRequestDone, tagged with
					// HTTP_RESPONSE_ATT_DIRECT_BILL_PURCHASE.
					mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(wiki_Billing.this, activity, wikiApplication.URL_PREFIX, "Command=ATTDirectBill" + "&a=" + ACTION_ISSUED_GRANT
							+ "&buyType=" + "MRC" + "&price=" + wikiApplication.mMRC, null, true, false, 45000, HTTP_RESPONSE_ATT_DIRECT_BILL_PURCHASE);
				}
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (CanUpgradeViaMarket()) {
			// The result is reported through the observer's onRequestPurchaseResponse and, for an
			// actual purchase, onPurchaseStateChange.
			mBillingService.requestPurchase("upgrade_001", null);
		}
	}

	public void BeginDowngradeFlow(Activity activity) {
		// Only a direct-bill upgrade can be cancelled here; a market upgrade alone returns at
		// once.
		if (!wikiApplication.mUpgradedViaATT) {
			Log.e(TAG, "wikiBilling.BeginDowngradeFlow(): not going to show downgrade flow because not even upgraded!");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.cancel_upgrade_description).setCancelable(false).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(wiki_Billing.this, activity, wikiApplication.URL_PREFIX, "Command=ATTDirectBill" + "&a=" + ACTION_ISSUED_CONCLUDE
						+ "&buyType=" + "MRC" + "&price=" + wikiApplication.mMRC, null, true, false, 45000, HTTP_RESPONSE_ATT_DIRECT_BILL_CONCLUDE);
			}
		}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void UnbindFromService() {
		mBillingService.unbind();
	}

	/**
	 * Called from onBillingSupported. Activity.getPreferences is private to this activity's class,
	 * so the restored flag is kept per activity class, not app-wide.
	 */
	private void restoreDatabase() {
		Activity a = mActivity.get();
		if (a == null) {
			Log.e(TAG, "restoreDatabase(): a = null");
			return;
		}
		SharedPreferences prefs = a.getPreferences(Context.MODE_PRIVATE);
		boolean restored = prefs.getBoolean(SHARED_PREFS_RESTORED_TRANSACTIONS_KEY, false);
		if (!restored) {
			mBillingService.restoreTransactions();
			Log.d(TAG, "restoring Transactions");
		}
	}

	public void onHTTPRequestDone(HTTPRequestThread httpResponseThread) {
		Activity a = mActivity.get();
		if (a == null) {
			return;
		}
		DataInputStream dataIn = httpResponseThread.getReturnedData();
		int ttr = httpResponseThread.getRunningState();
		// no data is treated as a failed request
		if (dataIn == null) {
			ttr = 2;
		}
		long http_response_type = httpResponseThread.getRequestId();
		if (http_response_type == HTTP_RESPONSE_ATT_DIRECT_BILL_PURCHASE) {
			// Running states outside 1 to 4 are ignored in both switches.
			switch (ttr) {
			// running states 1-3: request did not succeed
			case 1:
			case 2:
			case 3:
				// Setting the flag before calling BeginPurchaseFlow again stops the ATT dialog
				// from reappearing and leaves only the market path.
				mATTUpgradeFailedOnceAlready = true;
				BeginPurchaseFlow(a);
				break;
			// running state 4: request succeeded
			case 4:
				try {
					// The first byte of the reply body is a status code; any further bytes are
					// only read for status 9.
					byte status = dataIn.readByte();
					switch (status) {
					case 0: // looks good
						Toast.makeText(a, a.getString(R.string.upgrade_succeeded), Toast.LENGTH_SHORT).show();
						// Clearing the cached tabs and reporting a settings change before jumping
						// to the main menu lets the menu rebuild for the new upgrade state.
						wikiApplication.mFanAppTabs = null;
						wikiApplication.UserChangedSettings(a);
						wikiApplication.JumpToMainMenu(a);
						break;
					// Status 9 hands the rest of the stream to the application to show the
					// server's error text, then falls back to the market path. Other non-zero
					// statuses only show a toast and do not fall back.
					case 9:
						( (wikiApplication)(a.getApplication())).ReadAndToastGenericErrorStatus(a, dataIn);
						mATTUpgradeFailedOnceAlready = true;
						BeginPurchaseFlow(a);
						break;
					default:
						Toast.makeText(a, "Failed with status=" + status, Toast.LENGTH_LONG).show();
						break;
					}
				} catch (IOException e) {
					Toast.makeText(a, e.toString(), Toast.LENGTH_LONG).show();
				}
				break;
			}
		} else if (http_response_type == HTTP_RESPONSE_ATT_DIRECT_BILL_CONCLUDE) {
			switch (ttr) {
			case 1:
			case 2:
			case 3:
				Toast.makeText(a, a.getString(R.string.cancel_upgrade_failed), Toast.LENGTH_LONG).show();
				break;
			case 4:
				try {
					byte status = dataIn.readByte();
					switch (status) {
					case 0: // looks good
						Toast.makeText(a, a.getString(R.string.cancel_upgrade_succeeded), Toast.LENGTH_SHORT).show();
						wikiApplication.mFanAppTabs = null;
						wikiApplication.UserChangedSettings(a);
						wikiApplication.JumpToMainMenu(a);
						break;
					// Unlike the purchase case, a failed downgrade has no fallback path; the user
					// just sees the error.
					case 9:
						( (wikiApplication)(a.getApplication())).ReadAndToastGenericErrorStatus(a, dataIn);
						break;
					default:
						Toast.makeText(a, "Failed with status=" + status, Toast.LENGTH_LONG).show();
						break;
					}
				} catch (IOException e) {
					Toast.makeText(a, e.toString(), Toast.LENGTH_LONG).show();
				}
				break;
			}

		}
	}

	public void onHTTPStatusMessage(HTTPRequestThread httpResponseThread, String message) {
	}

	public void onHTTPNotifyProgress(HTTPRequestThread httpResponseThread, int percent_complete) {
	}

	private class WikiPurchaseObserver extends PurchaseObserver {
		public WikiPurchaseObserver(Activity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Log.d(TAG, "onBillingSupported: " + supported);
			if (supported) {
				restoreDatabase();
				mMarketBillingEnabled = true;
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onBillingSupported - true", Country.mCountryCode, wikiApplication.mSDKLevel);
			} else {
				mMarketBillingEnabled = false;
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onBillingSupported - false", Country.mCountryCode, wikiApplication.mSDKLevel);
			}
			// Precondition: the activity given to the constructor must be a wiki_MainMenu, or this
			// cast throws ClassCastException.
			wiki_MainMenu a = (wiki_MainMenu) (mActivity.get());
			if (a == null) {
				Log.e(TAG, "onBillingSupported(): a = null");
			} else {
				// Called after mMarketBillingEnabled is updated, so the menu can use
				// CanUpgradeViaMarket to decide which buttons to show.
				a.changeMainMenuButtonsBasedOnBilling();
			}
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
			Log.d(TAG, "onPurchaseStateChange itemId: " + itemId + " " + purchaseState);
			if (developerPayload == null) {
				Log.d(TAG, "onPurchaseStateChange itemId: " + itemId + " " + purchaseState.toString());
			} else {
				Log.d(TAG, "onPurchaseStateChange itemId: " + itemId + " " + purchaseState + "\n\t" + developerPayload);
			}
			Activity a = mActivity.get();
			if (a == null) {
				Log.e(TAG, "onPurchaseStateChange(): a = null");
				return;
			}
			// CANCELED and REFUNDED both downgrade the user. Any other state saves nothing but
			// still refreshes settings and returns to the main menu below.
			if (purchaseState == PurchaseState.PURCHASED) {
				( (wikiApplication)(a.getApplication())).SaveUserUpgrade(false);
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onPurchaseStateChange - PURCHASED", Country.mCountryCode, wikiApplication.mSDKLevel);
			} else if (purchaseState == PurchaseState.CANCELED) {
				( (wikiApplication)(a.getApplication())).SaveUserDowngrade(false);
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onPurchaseStateChange - CANCELED", Country.mCountryCode, wikiApplication.mSDKLevel);
			} else if (purchaseState == PurchaseState.REFUNDED) {
				( (wikiApplication)(a.getApplication())).SaveUserDowngrade(false);
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onPurchaseStateChange - REFUNDED", Country.mCountryCode, wikiApplication.mSDKLevel);
			}
			wikiApplication.mFanAppTabs = null;
			wikiApplication.UserChangedSettings(a);
			wikiApplication.JumpToMainMenu(a);
		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
			// Only logs and tracks the outcome; the upgrade itself is applied in
			// onPurchaseStateChange.
			if (responseCode == ResponseCode.RESULT_OK) {
				Log.d(TAG, "onRequestPurchaseResponse(): RESULT_OK: " + request.mProductId + " sending purchase request");
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onRequestPurchaseResponse - RESULT_OK", Country.mCountryCode, wikiApplication.mSDKLevel);
			} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
				Log.d(TAG, "onRequestPurchaseResponse(): User cancelled: " + request.mProductId + " dismissed purchase dialog");
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onRequestPurchaseResponse - RESULT_USER_CANCELED", Country.mCountryCode, wikiApplication.mSDKLevel);
			} else {
				Log.d(TAG, "onRequestPurchaseResponse(): Purchase failed: " + request.mProductId + " request purchase returned " + responseCode);
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onRequestPurchaseResponse - " + responseCode, Country.mCountryCode, wikiApplication.mSDKLevel);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
				Log.d(TAG, "onRestoreTransactionsResponse(): completed RestoreTransactions request");
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onRestoreTransactionsResponse - RESULT_OK", Country.mCountryCode, wikiApplication.mSDKLevel);
				Activity a = mActivity.get();
				if (a == null) {
					Log.e(TAG, "onRestoreTransactionsResponse(): a = null");
					return;
				}
				// Must use the same activity preferences as restoreDatabase, or the flag written
				// here would never be seen and restores would repeat.
				SharedPreferences prefs = a.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(SHARED_PREFS_RESTORED_TRANSACTIONS_KEY, true);
				edit.commit();
			} else {
				Log.d(TAG, "onRestoreTransactionsResponse(): RestoreTransactions error: " + responseCode);
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onRestoreTransactionsResponse - " + responseCode, Country.mCountryCode, wikiApplication.mSDKLevel);
			}
		}

	}

	/**
	 * Needs every condition together: not upgraded by either path, not the pro build, billing
	 * allowed by the server, carrier code 137, and a global billing instance whose
	 * billing-supported callback has reported true.
	 */
	public static boolean CanUpgradeViaMarket() {
		return !wikiApplication.mUpgraded && !wikiApplication.mUpgradedViaATT && !wikiApplication.mProSKU && wikiApplication.mServerEnabledInAppBilling && wikiApplication.mCarrier == 137
				&& wikiApplication.mWikiBilling != null && wikiApplication.mWikiBilling.mMarketBillingEnabled;
	}

	/**
	 * Shares the first four conditions with CanUpgradeViaMarket but needs a readable phone number
	 * from getPhoneNumberIfATT instead of the market flags.
	 */
	public static boolean CanUpgradeViaATT() {
		return !wikiApplication.mUpgraded && !wikiApplication.mUpgradedViaATT && !wikiApplication.mProSKU && wikiApplication.mServerEnabledInAppBilling && getPhoneNumberIfATT() != null;
	}

	/**
	 * Returns null unless the country code is exactly "US" and at least one of the four operator
	 * checks matches. Even then getLine1Number can return null, in which case CanUpgradeViaATT is
	 * false.
	 */
	public static String getPhoneNumberIfATT() {
		String att_phone_number = null;
		if (Country.mCountryCode == null || !Country.mCountryCode.equals("US")) {
			// no, not if we're not even in the US
		} else {
			TelephonyManager tm = (TelephonyManager) wikiApplication.mContext.getSystemService(Context.TELEPHONY_SERVICE);
			boolean is_att = false;
			String s;
			// The network and SIM operator codes and names are each checked independently, and any
			// single match is enough; a null value just skips that check.
			s = tm.getNetworkOperator();
			if (s != null) {
				if (s.contains("310410")) {
					is_att = true;
				}
			}
			s = tm.getNetworkOperatorName();
			if (s != null) {
				if (s.contains("AT&T")) {
					is_att = true;
				}
			}
			s = tm.getSimOperator();
			if (s != null) {
				if (s.contains("310410")) {
					is_att = true;
				}
			}
			s = tm.getSimOperatorName();
			if (s != null) {
				if (s.contains("AT&T")) {
					is_att = true;
				}
			}
			if (is_att) {
				att_phone_number = tm.getLine1Number();
			}
		}
		return att_phone_number;
	}

}
