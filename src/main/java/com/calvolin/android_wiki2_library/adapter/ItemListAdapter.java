/*
 * Holds a list's rows, its saved scroll position and the server time stamps, and loads row
 * pictures lazily. MakeRow asks GetPicture for each URL. The first ask maps the URL to null and
 * starts a request, and onHTTPRequestDone then stores the decoded bitmap and calls
 * notifyDataSetChanged so the rows are drawn again with it. The list view is learned only from
 * scroll callbacks, so SaveScrollPosition does nothing until one has arrived.
 */
package com.calvolin.android_wiki2_library.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.util.HashMap;
import java.util.Vector;

/**
 * Base of the list adapters. It holds the list, the scroll position to return to and the
 * server's time stamp, and fetches each row's picture once into a cache keyed by URL.
 */
public abstract class ItemListAdapter<T> extends BaseAdapter implements AbsListView.OnScrollListener, HTTPResultListener {
	public final Vector<T> mList = new Vector<T>();
	public int mFirstVisiblePosition = 0;
	public int mYCoordOfFirstVisibleView = 0;
	public boolean mIsFocused = false;
	public long mTimeListWasGeneratedByServer = 0;
	public long mHandsetTimeWhenReadingServletResponse = 0;
	protected Activity mActivity;
	private AbsListView mListView = null;
	/** A URL maps to null while its picture is fetched, or when it could not be had. */
	private final HashMap<String, Bitmap> mPictures = new HashMap<String, Bitmap>();
	/**
	 * Maps each running picture request to its URL, so a finished request knows which slot to
	 * fill.
	 */
	private final HashMap<HTTPRequestThread, String> mPendingPictures = new HashMap<HTTPRequestThread, String>();

	public ItemListAdapter(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Lets a kept adapter serve a new activity instance.
	 */
	public void ReconnectToActivity(Activity activity) {
		mActivity = activity;
	}

	public void SaveScrollPosition() {
		if (mListView == null)
			return;
		mFirstVisiblePosition = mListView.getFirstVisiblePosition();
		View first = mListView.getChildAt(0);
		// The top of the first child is its pixel offset, e.g. -40 when 40 pixels of that row are
		// scrolled off; 0 when the list has no children.
		mYCoordOfFirstVisibleView = (first == null) ? 0 : first.getTop();
	}

	/**
	 * Pending requests still finish, but with the map cleared onHTTPRequestDone finds no URL for
	 * them and ignores them.
	 */
	public void DestroyItemListAdapter() {
		mActivity = null;
		mListView = null;
		mPictures.clear();
		mPendingPictures.clear();
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/** Fills a row of the given layout: row_title, row_summary and the picture in row_image. */
	protected View MakeRow(int layout, View convertView, ViewGroup parent, String title, String summary, String pictureURL) {
		// A recycled row is reused; when the picture is not loaded yet, the null clears any
		// picture left from the row's earlier use.
		View row = (convertView != null) ? convertView : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
		((TextView) row.findViewById(R.id.row_title)).setText(title);
		((TextView) row.findViewById(R.id.row_summary)).setText(summary);
		((ImageView) row.findViewById(R.id.row_image)).setImageBitmap(GetPicture(pictureURL));
		return row;
	}

	private Bitmap GetPicture(String url) {
		// No URL, or the debug flag, gives no picture and starts no request.
		if (url == null || url.length() == 0 || wikiApplication.mDebugNoImages)
			return null;
		if (!mPictures.containsKey(url)) {
			// The null is stored before the call, so repeated getView calls for the same URL start
			// only one request; a load that fails leaves null, and that URL is not asked for again
			// while the cache holds it.
			mPictures.put(url, null);
			mPendingPictures.put(HTTPRequestThread.MakeHTTPCall(this, null, url, "", null, false, false, 30000, 0), url);
		}
		return mPictures.get(url);
	}

	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		String url = mPendingPictures.remove(hrt);
		// Only running state 4 is decoded; any other state leaves the URL mapped to null.
		if (url == null || hrt.getRunningState() != 4)
			return;
		// Decodes only the returned length of the raw buffer, with the app-wide bitmap options.
		Bitmap bitmap = BitmapFactory.decodeByteArray(hrt.getRawBytes(), 0, hrt.getReturnedDataLength(), wikiApplication.mBFOptions);
		if (bitmap != null) {
			mPictures.put(url, bitmap);
			notifyDataSetChanged();
		}
	}

	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {
	}

	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mListView = view;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mListView = view;
		// Saving only when scrolling stops keeps the position current without work on every scroll
		// frame.
		if (scrollState == SCROLL_STATE_IDLE)
			SaveScrollPosition();
	}
}
