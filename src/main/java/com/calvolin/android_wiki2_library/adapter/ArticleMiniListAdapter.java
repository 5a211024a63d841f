package com.calvolin.android_wiki2_library.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.data.ArticleMini;

/**
 * Rows of ArticleMini: title, summary and first picture. The mode names the list: 0 popular,
 * 1 live feed, 2 near me, 3 trending.
 */
public class ArticleMiniListAdapter extends ItemListAdapter<ArticleMini> {
	public final int mMode;

	public ArticleMiniListAdapter(Activity activity, int mode) {
		super(activity);
		mMode = mode;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ArticleMini am = mList.get(position);
		return MakeRow(R.layout.article_row, convertView, parent, am.mRealTitle, am.mSummary, am.mFirstPicURL);
	}
}
