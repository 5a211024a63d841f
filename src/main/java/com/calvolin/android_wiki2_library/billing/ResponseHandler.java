/*
 * Static relay between billing and the listener. Each report method reads the observer once into a
 * local and posts a Runnable to that observer's handler, so the callback runs on the handler's
 * thread. Only one observer is held at a time.
 */
package com.calvolin.android_wiki2_library.billing;

import android.content.Context;
import android.util.Log;

import com.calvolin.android_wiki2_library.billing.BillingService.RequestPurchase;
import com.calvolin.android_wiki2_library.billing.BillingService.RestoreTransactions;
import com.calvolin.android_wiki2_library.billing.Consts.PurchaseState;
import com.calvolin.android_wiki2_library.billing.Consts.ResponseCode;

/**
 * Passes what BillingService reports on to the one registered PurchaseObserver, on its handler.
 * With no observer registered, a report is dropped.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	/**
	 * A new registration replaces any earlier observer.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Clears only if the same observer is still registered, so a late unregister from an old
		// listener cannot remove a newer one.
		if (sPurchaseObserver == observer)
			sPurchaseObserver = null;
	}

	public static void checkBillingSupportedResponse(final boolean supported) {
		// Reading the field once into a final local keeps the null check and the post on the same
		// observer, even if unregister runs in between; the read itself takes no lock.
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
	}

	public static void responseCodeReceived(Context context, final RequestPurchase request, final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
	}

	public static void responseCodeReceived(Context context, final RestoreTransactions request, final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
	}

	public static void purchaseResponse(Context context, final PurchaseState purchaseState, final String productId, String orderId, final long purchaseTime,
			final String developerPayload) {
		// orderId is used only in this log line.
		Log.d("android_wiki2_library", "ResponseHandler.purchaseResponse(): " + orderId + " " + productId + " " + purchaseState);
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
			observer.mHandler.post(new Runnable() {
				public void run() {
					// The quantity is always passed as 1.
					observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
				}
			});
	}
}
