/*
 * Hosts the storefront screen: a navigation drawer whose rows map by position to content views or
 * actions. Positions 0 to 2 get a fragment on first use. The fragment is kept in fragmentMap under
 * its position and added to the content frame tagged with that position as a string; showing one
 * hides the others. Positions 3 and 4 make no fragment and instead open a feedback mail or toggle
 * sign-in. The sign-in state lives in the "signin" preferences, which the drawer's last row reads
 * and the SignInListener callbacks write before they notify the issue list fragment.
 */
package com.taldelia.pubplus.storefront;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.taldelia.pubplus.AnalyticsEngine;
import com.taldelia.pubplus.AnalyticsTags;
import com.taldelia.pubplus.Utility;
import com.taldelia.pubplus.storefront.bookmarks.BookmarksView;
import com.taldelia.pubplus.storefront.drawer.DrawerAdapter;
import com.taldelia.pubplus.storefront.drawer.DrawerRowItem;
import com.garnorex.autoweek.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StoreFrontActivity extends Activity 
	implements SignInListener
{
	DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mDrawerToggle;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
	/**
	 * Set only when the position 0 fragment is created. onCreate shows position 0 early, so the
	 * sign-in callbacks and the purchase handler find it set.
	 */
	IssueListFragment issueListFrag;
	/**
	 * Maps each position to the fragment added for it so far. Stays null until the first
	 * showViewForPos call creates it.
	 */
	Hashtable<Integer, Fragment> fragmentMap;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// initialize
		MagazineMetadata.getInstance(this).Initialize();
		AnalyticsEngine.getInstance(this).openSession();
		
		// Window features must be requested before setContentView, or the request throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);       
        setContentView(R.layout.maindrawer);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Drives the home icon. It becomes the drawer listener below and is synced in
        // onPostCreate.
        mDrawerToggle = new ActionBarDrawerToggle(this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
                ) {
        };

        // load the drawer list
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        List< DrawerRowItem > drawerItems = buildDrawerItemList();

        DrawerAdapter adapter = new DrawerAdapter(this, drawerItems);

        drawerList.setAdapter(adapter);
        final StoreFrontActivity activity = this;
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The tapped row's position is the same number showViewForPos uses: 0 to 2 are
				// views, 3 is feedback, 4 is sign-in or sign-out.
				activity.showViewForPos(position);
				activity.closeDrawer();
			}
		});
        
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        
        // A recreated activity gets back the views that fragmentMap showed, but fragmentMap starts
        // empty; they are dropped here and made anew when shown.
        if (savedInstanceState != null)
        {
        	FragmentTransaction restored = getFragmentManager().beginTransaction();
        	// Only positions 0 to 2 ever hold fragments, under the tags "0" to "2" given in
        	// showViewForPos.
        	for (int pos = 0; pos < 3; pos++)
        	{
        		Fragment fragment = getFragmentManager().findFragmentByTag(String.valueOf(pos));
        		if (fragment != null)
        			restored.remove(fragment);
        	}
        	restored.commit();
        	// Applies the removal now, so no old fragment tagged "0" is still attached when
        	// showViewForPos(0) adds a new one.
        	getFragmentManager().executePendingTransactions();
        }
        
        // Must run before the purchase handler setup: creating the position 0 fragment is what
        // assigns issueListFrag.
        showViewForPos(0);
        InAppPurchaseHandler.getInstance().Initialize(this, issueListFrag);
    }
    
	/**
	 * Rebuilds the rows so the last one matches the stored sign-in flag. It hands them to the
	 * existing adapter instead of replacing it.
	 */
	private void updateDrawerList()
	{
		ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        List< DrawerRowItem > drawerItems = buildDrawerItemList();
        DrawerAdapter adapter = (DrawerAdapter)drawerList.getAdapter();
        adapter.updateRowItemList(drawerItems);
	}
	
	/**
	 * The row order is the position contract that showViewForPos and handleDrawerItemTap rely on,
	 * so moving a row changes what a tap does. There are always five rows, and the fifth depends
	 * on the stored flag.
	 */
	private List<DrawerRowItem> buildDrawerItemList() {
		List< DrawerRowItem > drawerItems = new ArrayList<DrawerRowItem>();
        
        DrawerRowItem homeItem = new DrawerRowItem( R.string.home, R.drawable.store );
        drawerItems.add( homeItem );
        
        DrawerRowItem bookmarks = new DrawerRowItem( R.string.bookmarks, R.drawable.bookmark_blue);
        drawerItems.add( bookmarks );
        
        DrawerRowItem live = new DrawerRowItem( R.string.live, R.drawable.live );
        drawerItems.add( live );
        
        DrawerRowItem feedback = new DrawerRowItem( R.string.feedback, R.drawable.feedback );
        drawerItems.add( feedback );
        
        if( isSignedIn() )
        {
	        DrawerRowItem signout = new DrawerRowItem(R.string.signout, R.drawable.signin);
	        drawerItems.add(signout);
        }
        else
        {
        	DrawerRowItem signin = new DrawerRowItem(R.string.signin, R.drawable.signin);
        	drawerItems.add(signin);
        }
        
		return drawerItems;
	}

	private Boolean isSignedIn()
    {
    	SharedPreferences prefs = getSharedPreferences("signin", MODE_PRIVATE);
    	// False when the flag has never been written.
    	return prefs.getBoolean("signedin", false);
    }
    
    /**
     * Only positions 0 to 2 set a title. Bookmarks and Live also log an analytics event each time
     * they are shown, repeat visits included; Home logs none.
     */
    private void setTitleForCurrentView(int pos)
    {
    	int resId = -1;
    	switch(pos)
    	{
    		case 0:
    			resId = R.string.home;
    			break;
    		case 1:
    			resId = R.string.bookmarks;
    			logAnalyticsForBookmarksPage();
    			break;
    		case 2:
    			resId = R.string.live;
    			logAnalyticsForLivePage();
    			break;
    		default:
    			break;
    	}
    	
    	// -1 marks a position with no title, which leaves the current title unchanged.
    	if( resId != -1 )
    	{
    		String title = getResources().getString(resId);
    		setTitle(title);
    	}
    }
    
    /**
     * Example: the first tap on Bookmarks (1) creates a BookmarksView, adds it tagged "1", then
     * the loop shows it and hides Home. A later tap on Home finds 0 in the map and only switches
     * visibility. For positions 3 and 4 the method returns before commit, so the visible view and
     * title stay as they were.
     */
    private void showViewForPos( int pos )
    {
    	if( fragmentMap == null )
    	{
    		fragmentMap = new Hashtable<Integer, Fragment>();
    	}
    	
    	FragmentManager fragmentManager = getFragmentManager();
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	
    	if( fragmentMap.containsKey(pos) == false )
    	{
    		Fragment fragmentToShow = createFragmentForPos( pos );
    		if( fragmentToShow == null )
    		{
    			handleDrawerItemTap( pos );
    			return;	
    		} 
    		
    		// The position tag is what onCreate looks up to drop restored fragments.
    		fragmentTransaction.add(R.id.content_frame, fragmentToShow, String.valueOf(pos));
    		fragmentMap.put( pos, fragmentToShow );
    	}
    	
    	// Every stored fragment is visited, so exactly the chosen one ends up shown.
    	Enumeration<Integer> enumKey = fragmentMap.keys();

    	while(enumKey.hasMoreElements()) 
    	{
    		Integer key = enumKey.nextElement();
    		Fragment frag = fragmentMap.get(key);
    		if( key.intValue() == pos )
    		{
    			fragmentTransaction.show(frag);
    		}
    		else
    		{
    			fragmentTransaction.hide(frag);
    		}
    	}
    	
    	fragmentTransaction.commit();
    	
    	setTitleForCurrentView(pos);
    }
    
    private void sendFeedback()
    {
    	// The recipient comes from result.feedback_email in the cached magazinedata.json.
    	// folderPath is joined without a separator, so it must already end with one.
    	String folderPath = Utility.getMagazineCacheFolder(this);
		String magazineMetaDataFile = folderPath+"magazinedata.json";
		String magazineMetaData = Utility.getFileContents(magazineMetaDataFile);
		
		// Any exception lands in the empty catch below, so no mail is offered and no feedback
		// event is logged. Sources include an unreadable file, malformed JSON, a missing key or a
		// failed launch.
		try
		{
			JSONObject jsonData = new JSONObject( magazineMetaData );
			String emailId = jsonData.getJSONObject("result").getString("feedback_email");
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailId });
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			intent.putExtra(Intent.EXTRA_TEXT, "");
			// The chooser lets the user pick a mail app; its title is left null.
			Intent mailer = Intent.createChooser(intent, null);
			startActivity(mailer);		
			logAnalyticsForFeedback();
		}
		catch(Exception ex)
		{
			
		}
    }
    
    private void logAnalyticsForStartSignIn()
    {
    	Map<String, String> values = new Hashtable<String, String>();
		AnalyticsEngine.getInstance(this).tagEvent(AnalyticsTags.START_SIGNIN, values);
    }
    
    private void logAnalyticsForFeedback()
    {
    	Map<String, String> values = new Hashtable<String, String>();
		AnalyticsEngine.getInstance(this).tagEvent(AnalyticsTags.OPEN_FEEDBACK, values);
    }
    
    private void logAnalyticsForLivePage()
    {
    	Map<String, String> values = new Hashtable<String, String>();
		AnalyticsEngine.getInstance(this).tagEvent(AnalyticsTags.OPEN_LIVE, values);
    }
    
    private void logAnalyticsForBookmarksPage()
    {
    	Map<String, String> values = new Hashtable<String, String>();
		AnalyticsEngine.getInstance(this).tagEvent(AnalyticsTags.OPEN_BOOKMARKS, values);
    }
    
    private void showSignInDialog()
    {
    	FragmentManager fragmentManager = getFragmentManager();
    	// The dialog gets this activity, which implements SignInListener.
    	SignInDialog signInDialog = new SignInDialog(this);
    	signInDialog.show(fragmentManager, "signInDialog");
    	logAnalyticsForStartSignIn();
    }
    
    /**
     * Only positions 3 and 4 have actions; any other position does nothing.
     */
    private void handleDrawerItemTap(int pos) 
    {
    	switch(pos)
    	{
    	case 3:
    		// feedback
    		sendFeedback();
    		break;
    	case 4:
    		handleSignInSignOut();
    		break;
    	}
	}
    
    private void handleSignInSignOut() 
    {
    	// Signing out happens at once with no dialog; signing in goes through the dialog.
    	if( isSignedIn() )
    	{
    		onSignOut();
    	}
    	else
    	{
    		showSignInDialog();
    	}
	}
    
	/**
	 * Returns null for positions without a view, which showViewForPos takes as an action tap. Case
	 * 0 also replaces the issueListFrag reference.
	 */
	private Fragment createFragmentForPos( int pos )
	{
		Fragment fragment = null;
		switch( pos )
		{
			case 0:
				fragment = this.issueListFrag = new IssueListFragment();
				break;
			case 1:
				fragment = new BookmarksView();
				break;
			case 2:
				fragment = new LiveViewFragment();
				break;
			default:
				break;
		}
		
		return fragment;
		
	}

    
	// What good is a drawer which can only be pulled out?
    // Answer: One which also can be shut. So we define a close method:
    public void closeDrawer() 
    {
        mDrawerLayout.closeDrawers();
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) 
    {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's open or closed state after any restore.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Every menu item goes to the toggle, and its result is returned as is. Items it does not
        // handle return false.
        return mDrawerToggle.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// The purchase handler sees each result first; super runs only when the handler reports it
    	// unhandled.
    	if(!InAppPurchaseHandler.getInstance().onActivityResult(requestCode, resultCode, data))
    		super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

	@Override
	public void onSignIn() 
	{
		SharedPreferences prefs = getSharedPreferences("signin", MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("signedin", true);
    	// commit writes synchronously, so updateDrawerList below already reads the new flag.
    	editor.commit();
    	// Relies on issueListFrag having been set by onCreate.
    	issueListFrag.onSignIn();
    	updateDrawerList();
	}

	@Override
	public void onSignOut() 
	{
		SharedPreferences prefs = getSharedPreferences("signin", MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("signedin", false);
    	editor.commit();
    	issueListFrag.onSignOut();
    	updateDrawerList();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		AnalyticsEngine.getInstance(this).openSession();
	}
	
	@Override
    public void onPause() 
	{
		// The session is closed before super.onPause, mirroring onResume, which reopens it after
		// super.
		AnalyticsEngine.getInstance(this).closeSession();
		super.onPause();
    }

	/**
	 * Same steps as the other onSignIn, but the dates are passed on to the issue list.
	 */
	@Override
	public void onSignIn(Date startDate, Date endDate) 
	{
		SharedPreferences prefs = getSharedPreferences("signin", MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("signedin", true);
    	editor.commit();
    	issueListFrag.onSignIn( startDate, endDate );	
    	updateDrawerList();
	}

	@Override
	public void onSignInFailed() 
	{
		Utility.displayAlert( this, "SignIn Failed");
	}


}
