/*
 * Loads the viewed titles from History into a plain ArrayAdapter in onResume, rebuilding it each
 * time, and shows their count in the status bar. A tap sets the global query to the tapped title
 * before starting wiki_ArticleTabs, then logs and dispatches an analytics event. The refresh menu
 * item calls onResume again instead of keeping a separate reload path.
 */
package com.calvolin.android_wiki2_library.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.db.History;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.wikiApplication;

/**
 * The articles viewed on this handset, newest first, read from History on every resume. A tap
 * opens the article tabs on that title.
 */
public class wiki_History extends _wiki_BonfireListActivity
{
	/**
	 * Replaced on each resume; onListItemClick reads titles from it, so positions always match the
	 * list last loaded.
	 */
	ArrayAdapter<String> mAdapter;

	@Override
	public int getChanceOfShowingAd() { return(Ads.mChanceOfShowingAd_History);}

	@Override
	String getDefaultWindowTitle() { return getString(R.string.history_title); }

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// A fresh adapter each resume picks up titles marked viewed while the user was in other
		// screens.
		mListView.setAdapter
			(mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, History.GetAllHistory()));
		
		// The count is formatted per locale and put in place of XX, so 1234 titles may read as
		// "1,234" or "1.234".
		mStatusView.setText(getString(R.string.XX_history_total)
				.replace("XX", Country.mNumberFormatter.format(mAdapter.getCount())));
		// The history is read synchronously, so no please-wait text is needed.
		mPleaseWait.setText("");
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		
		final String title = mAdapter.getItem(position);
		
		// The query is set before starting the tabs so they open on this title.
		wikiApplication.setGlobalQueryInPrepartionForLoading(this,title);
		
		startActivity(new Intent(this,wiki_ArticleTabs.class));
		
		wikiApplication.mGoogleAnalyticsTracker
			.trackEvent(
				"wiki_History",  // Category
				"wiki_History - Chose article", // Action
				title,  // Label
				0			   // Value
			);
		wikiApplication.mGoogleAnalyticsTracker.dispatch();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Anything below this line has to do with the options menu
	///////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.standard, menu);
		
		return true;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Calling onResume directly also runs the base class's onResume a second time.
	    if (item.getItemId() == R.id.menu_refresh)
			onResume(); // reads the history again
	    else
			wikiApplication.HandleGlobalMenuOptions(this,item);
	    return super.onOptionsItemSelected(item);
	}
}
