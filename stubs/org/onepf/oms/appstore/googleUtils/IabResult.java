/*
 * Billing stand-in: the outcome of a call to the store, OK (0) being success.
 */
package org.onepf.oms.appstore.googleUtils;

public class IabResult {
	int response;
	String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
