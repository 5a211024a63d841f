package com.calvolin.android_wiki2_library.data;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One row of an article list: the language, the real title, a summary and the first picture.
 */
public class ArticleMini {
	public int mLanguage;
	public String mRealTitle;
	public String mSummary;
	public String mFirstPicURL;
	public float mFirstPicAspectRatio;

	/** Reads one record: int language, UTF title, UTF summary, UTF picture URL, float ratio. */
	public void PopulateFieldsFromDataInputStream(DataInputStream dis) throws IOException {
		mLanguage = dis.readInt();
		mRealTitle = dis.readUTF();
		mSummary = dis.readUTF();
		mFirstPicURL = dis.readUTF();
		mFirstPicAspectRatio = dis.readFloat();
	}
}
