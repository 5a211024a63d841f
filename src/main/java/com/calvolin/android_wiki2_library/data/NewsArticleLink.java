package com.calvolin.android_wiki2_library.data;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One row of a news (or images, videos, tweets) list: a title, its link, a thumbnail and the
 * source line.
 */
public class NewsArticleLink {
	public String mTitle;
	public String mLink;
	public String mThumbnailURL;
	public String mSource;

	/** Reads one record: UTF title, UTF link, UTF thumbnail URL, UTF source. */
	public void PopulateFieldsFromDataInputStream(DataInputStream dis) throws IOException {
		mTitle = dis.readUTF();
		mLink = dis.readUTF();
		mThumbnailURL = dis.readUTF();
		mSource = dis.readUTF();
	}
}
