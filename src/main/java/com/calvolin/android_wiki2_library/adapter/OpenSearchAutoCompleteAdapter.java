/*
 * Each filter pass opens a blocking connection on the filter's worker thread and reads the whole
 * reply there; publishResults then replaces the adapter's contents on the UI thread. Any network
 * or read failure is logged and yields an empty list, which still clears the old suggestions.
 */
package com.calvolin.android_wiki2_library.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.net.URL;
import java.util.Vector;

/**
 * Title suggestions for what is typed, asked of the server (Wiki2_OpenSearch) by the filter,
 * which runs on a background thread.
 */
public class OpenSearchAutoCompleteAdapter extends ArrayAdapter<String> {
	public OpenSearchAutoCompleteAdapter(Context context, int rowLayout) {
		super(context, rowLayout);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				Vector<String> titles = new Vector<String>();
				// A null constraint sends no request and returns zero titles.
				if (constraint != null) {
					try {
						// Reply: status byte; on 0 an int count and that many UTF titles.
						DataInputStream dis = new DataInputStream(new URL(wikiApplication.URL_PREFIX + "Command=Wiki2_OpenSearch&q="
								+ Utilities.encode(constraint.toString()) + Utilities.AddParameters("")).openStream());
						// Any status other than 0 leaves the list empty.
						if (dis.readByte() == 0)
							for (int i = dis.readInt(); i > 0; i--)
								titles.add(dis.readUTF());
						dis.close();
					} catch (Exception e) {
						Log.e("android_wiki2_library", "OpenSearchAutoCompleteAdapter: " + e);
					}
				}
				FilterResults results = new FilterResults();
				results.values = titles;
				results.count = titles.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				clear();
				// The cast holds because performFiltering always puts a Vector of titles in
				// values, even an empty one.
				addAll((Vector<String>) results.values);
			}
		};
	}
}
