package com.calvolin.android_wiki2_library.billing;

/**
 * The states and answers of in-app billing.
 */
public class Consts {
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}
}
