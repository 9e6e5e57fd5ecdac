package com.taldelia.pubplus.storefront;

import java.util.Date;

/**
 * Callbacks for sign-in outcomes: success with or without a subscription period, failure, and
 * sign-out.
 */
public interface SignInListener {
	public void onSignIn(Date _startDate, Date _endDate);	
	public void onSignInFailed();
	public void onSignIn();
	public void onSignOut();
}
