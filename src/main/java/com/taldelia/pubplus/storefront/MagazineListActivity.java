/*
 * Shows a screen with a single magazine button; tapping it opens StoreFrontActivity.
 */
package com.taldelia.pubplus.storefront;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garnorex.autoweek.R;

public class MagazineListActivity extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		Intent issueListIntent = new Intent(this, StoreFrontActivity.class);		
		startActivity(issueListIntent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.magazinelistview);

		//we have only one magazine right now
		//assign the click listener for this object
		Button btn = (Button)this.findViewById(R.id.futari);
		btn.setOnClickListener(this);
		
	}
}
