package com.calvolin.android_wiki2_library.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A fan tab: the chat room for the topic (hardCodedData, else wikiApplication.mFanApp_TopicName).
 * The messages are fetched on every resume and after each post. Without a chat name, sending
 * first opens wiki_Chat_Preferences to create one, and sends once it returns OK. The status-bar
 * button opens the chat settings.
 */
public class wiki_Chat extends _wiki_BonfireListActivity implements HTTPResultListener
{
	private static final long HTTP_RESPONSE_CHAT_MESSAGES = 1;
	private static final long HTTP_RESPONSE_POST_MESSAGE = 2;
	
	/**
	 * Request code of wiki_Chat_Preferences opened to create a chat name.
	 */
	private static final int REQUEST_CREATE_CHAT_NAME = 7;

	ArrayAdapter<String> mAdapter;
	EditText mMessageField;
	Button mSendButton;

	@Override
	public int getChanceOfShowingAd() { return(Ads.mChanceOfShowingAd_Chat);}

	@Override
	String getDefaultWindowTitle() { return getString(R.string.app_name); }

	@Override
	int getLayout() { return R.layout.chat; }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mListView.setAdapter(mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1));
		mMessageField = (EditText) findViewById(R.id.chat_message);
		mSendButton = (Button) findViewById(R.id.btn_send);
		mSendButton.setOnClickListener(this);
		// The base hides the status-bar button; here it opens the chat settings.
		findViewById(R.id.status_bar_button).setVisibility(View.VISIBLE);
	}

	String getTopic()
	{
		return (mHardCodedData != null) ? mHardCodedData : wikiApplication.mFanApp_TopicName;
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		FetchMessages();
	}

	private void FetchMessages()
	{
		HTTPRequestThread.MakeHTTPCall(this, this, wikiApplication.URL_PREFIX,
				"Command=Wiki2_GetChatMessages&top=" + Utilities.encode(getTopic()),
				null, true, false, 45000, HTTP_RESPONSE_CHAT_MESSAGES);
	}

	@Override
	public void onClick(View v)
	{
		if (v == mSendButton)
			SendMessage();
		else // the status-bar button
			startActivity(new Intent(this, wiki_Chat_Preferences.class));
	}

	private void SendMessage()
	{
		final String message = mMessageField.getText().toString().trim();
		
		if (message.length() == 0)
			return;
		
		if (TextUtils.isEmpty(wikiApplication.mChatUserId))
		{
			// The message stays in the field until onActivityResult sends it.
			Intent intent = new Intent(this, wiki_Chat_Preferences.class);
			intent.putExtra("createUserName", true);
			startActivityForResult(intent, REQUEST_CREATE_CHAT_NAME);
			return;
		}
		
		HTTPRequestThread.MakeHTTPCall(this, this, wikiApplication.URL_PREFIX,
				"Command=Wiki2_PostChatMessage&top=" + Utilities.encode(getTopic())
				+ "&uid=" + Utilities.encode(wikiApplication.mChatUserId)
				+ "&msg=" + Utilities.encode(message),
				null, true, false, 45000, HTTP_RESPONSE_POST_MESSAGE);
		
		wikiApplication.mGoogleAnalyticsTracker.trackEvent("wiki_Chat", "wiki_Chat - Sent message", getTopic(), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (   requestCode == REQUEST_CREATE_CHAT_NAME
			&& resultCode == RESULT_OK
			&& !TextUtils.isEmpty(wikiApplication.mChatUserId))
			SendMessage();
	}

	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) 
	{
		final DataInputStream dis = hrt.getReturnedData();
		
		// Only state 4 with returned data is read.
		if (dis == null || hrt.getRunningState() != 4)
			return;
		
		try
		{
			// Messages reply: a status byte; for 0 an int count, that many (UTF user, UTF message),
			// then a long server time. A post's reply is the status alone.
			final byte status = dis.readByte();
			
			switch(status)
			{case 0: // success
				if (hrt.getRequestId() == HTTP_RESPONSE_POST_MESSAGE)
				{
					mMessageField.setText("");
					FetchMessages();
					break;
				}
				mAdapter.clear();
				
				final int count = dis.readInt();
				
				for (int i=0;i<count;i++)
					mAdapter.add(dis.readUTF() + ": " + dis.readUTF());
				
				mStatusView.setText(getTopic());
				mPleaseWait.setText(R.string.no_chat_messages);
				break;
			case 9: // a refused post carries one message; a failed fetch the generic message and title
				if (hrt.getRequestId() == HTTP_RESPONSE_POST_MESSAGE)
					Toast.makeText(this, dis.readUTF(), Toast.LENGTH_LONG).show();
				else
					((wikiApplication)getApplication()).ReadAndToastGenericErrorStatus(this,dis);
				break;
			default:
				Toast.makeText(this, "Failed with status=" + status, Toast.LENGTH_LONG).show();
				break;
			}
		}
		catch (IOException ioe)
		{
			Toast.makeText(this, ioe.toString(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String statusMessage) 
	{			
		mStatusView.setText(statusMessage);
	}
	
	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt,int progress) 
	{
		if (hrt.getRequestId() == HTTP_RESPONSE_CHAT_MESSAGES)
			setProgress(progress*100);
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
	    if (item.getItemId() == R.id.menu_refresh)
			FetchMessages();
	    else
			wikiApplication.HandleGlobalMenuOptions(this,item);
	    return super.onOptionsItemSelected(item);
	}
}
