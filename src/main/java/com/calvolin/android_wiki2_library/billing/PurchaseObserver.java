/*
 * Base class of a billing listener. ResponseHandler posts each of its callbacks to mHandler, so
 * all of them run on that handler's thread and never on the caller's. The activity argument is not
 * kept.
 */
package com.calvolin.android_wiki2_library.billing;

import android.app.Activity;
import android.os.Handler;

import com.calvolin.android_wiki2_library.billing.BillingService.RequestPurchase;
import com.calvolin.android_wiki2_library.billing.BillingService.RestoreTransactions;
import com.calvolin.android_wiki2_library.billing.Consts.PurchaseState;
import com.calvolin.android_wiki2_library.billing.Consts.ResponseCode;

/**
 * Hears what billing answers. ResponseHandler runs each callback on the handler given here.
 */
public abstract class PurchaseObserver {
	/**
	 * Package-private so ResponseHandler can post to it.
	 */
	final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);
}
