// Stand-in for the Market in-app billing service (the billing service can't be had): it answers
// unpaid. Billing is reported unsupported, a purchase request fails, and a restore finds no
// purchase. Nothing in it reports a purchase.
package com.calvolin.android_wiki2_library.billing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.calvolin.android_wiki2_library.billing.Consts.ResponseCode;

public class BillingService extends Service {

	public static class RequestPurchase {
		public final String mProductId;

		public RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(false);
		return false;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		ResponseHandler.responseCodeReceived(this, new RequestPurchase(productId),
				ResponseCode.RESULT_BILLING_UNAVAILABLE);
		return false;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(this, new RestoreTransactions(), ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
	}
}
