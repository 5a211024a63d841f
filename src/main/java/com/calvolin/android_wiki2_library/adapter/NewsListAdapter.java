package com.calvolin.android_wiki2_library.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.data.NewsArticleLink;

/**
 * Rows of NewsArticleLink: title, source and thumbnail. The click area and the share button
 * carry the row's position as their tag, for newsClickHandler and shareButtonClickHandler.
 */
public class NewsListAdapter extends ItemListAdapter<NewsArticleLink> {
	public NewsListAdapter(Activity activity) {
		super(activity);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		NewsArticleLink news = mList.get(position);
		View row = MakeRow(R.layout.news_row, convertView, parent, news.mTitle, news.mSource, news.mThumbnailURL);
		row.findViewById(R.id.row_click_area).setTag(Integer.valueOf(position));
		row.findViewById(R.id.btn_share).setTag(Integer.valueOf(position));
		return row;
	}
}
