/*
 * Lets the user choose a chat identity and send it to the server. The identity is either the
 * signed-in Facebook persona or a typed chat user id, plus a profile message. The OK button and
 * the Back key both run onClick, which checks the stored preferences and then calls
 * makeServerCall. That call starts an HTTPRequestThread, and onHTTPRequestDone passes its result
 * to handleSaveSettingsHTTPResponse. A server success copies the settings into wikiApplication's
 * static chat fields and finishes with RESULT_OK. If the Facebook persona is chosen but nobody is
 * logged in, a login is started with a ServerCallAction, which makes the server call once it runs.
 */
package com.calvolin.android_wiki2_library.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;

public class wiki_Chat_Preferences extends PreferenceActivity implements View.OnClickListener, HTTPResultListener,SharedPreferences.OnSharedPreferenceChangeListener
{		
	/**
	 * Request ids passed to HTTPRequestThread.MakeHTTPCall and compared against getRequestId() in
	 * the callbacks, so each response goes to the right handler.
	 */
	private static final long HTTP_PREFERENCE_RESPONSE_SETTINGS = 1;
	private static final long HTTP_PREFERENCE_GET_SETTINGS = 2;	
		
	Button mBtnOk;
    /**
     * Static so it is shared by every instance. onActivityResult creates it, the save handler
     * cancels it, and onDestroy dismisses and clears it.
     */
    public static AlertDialog mWaitDialog;
    
    HTTPRequestThread mHTTPRequestThread;
    /**
     * Set by handleSaveSettingsHTTPResponse, and true only after the server answers with status
     * byte 0. onClick and onHTTPRequestDone read it to decide whether to finish.
     */
    boolean mSaveSettingsWorked = false;
    boolean mGetSettingsWorked = false;
     
    boolean useFacebookPersona = false; 
	String userId = null;
	String profMsg = null;
       	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView, or the
		// request fails.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
        super.onCreate(savedInstanceState);
        Log.v("android_wiki2_library", getLocalClassName()+".onCreate()");
        
        addPreferencesFromResource(R.xml.chatpreferences);
        setContentView(R.layout.settingpref);
        
        // This is a special case.  From the wiki chat, if the user wants to create a new persona, this activity is called
        // and the flag lets us know to highlight the appropriate item in the preferences.
        // Otherwise, the user just entered the settings from within the application.  
		boolean createNewUserName = false;
        Bundle bundle = getIntent().getExtras(); 
        if (null != bundle)
        {
            createNewUserName = bundle.getBoolean("createUserName");
        }
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings.edit();        
		boolean mUseFacebookPersona = false;
		
		// In create-user-name mode the stored flag is not read. The checkbox is unchecked instead,
		// so mUseFacebookPersona stays false and chat_user_id is enabled below.
		if(!createNewUserName) mUseFacebookPersona = settings.getBoolean("use_facebook_persona", true);
		else
		{
			CheckBoxPreference checkBox = (CheckBoxPreference) 
				this.findPreference("use_facebook_persona");
				checkBox.setChecked(false);
		}
		
		if(mUseFacebookPersona)
		{
			Preference mPref = wiki_Chat_Preferences.this.findPreference("chat_user_id");
	    	mPref.setEnabled(false);		
		}
		else
		{
			Preference mPref = wiki_Chat_Preferences.this.findPreference("chat_user_id");
	    	mPref.setEnabled(true);
	    	
	    	
			if(createNewUserName) // if we are in create new persona mode and no facebook then open chat_user_id
			{
	            PreferenceScreen ps = getPreferenceScreen();
	            
	            if(null != ps)
	            {
		            int chatUserIdPreference = findPreference("chat_user_id").getOrder();
		            
		            // Simulates a tap on the list row one past chat_user_id's order value. This
		            // opens that preference's editor without the user having to tap it.
		            ps.onItemClick(null,null, chatUserIdPreference+1,0);	            	
	            }
			}		
		}
		
		mBtnOk = (Button)findViewById(R.id.btn_ok);
		mBtnOk.setOnClickListener(this);

	}       	
    
    @Override
	protected void onResume() {
		super.onResume();
        Log.v("android_wiki2_library", getLocalClassName()+".onResume()");
        
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings.edit();        
		// The default is true, so before the checkbox is ever saved, chat_user_id starts disabled.
		boolean mUseFacebookPersona = settings.getBoolean("use_facebook_persona", true);
		
		if(mUseFacebookPersona)
		{
			Preference mPref = wiki_Chat_Preferences.this.findPreference("chat_user_id");
	    	mPref.setEnabled(false);		
		}
		else
		{
			Preference mPref = wiki_Chat_Preferences.this.findPreference("chat_user_id");
	    	mPref.setEnabled(true);		
		}		

    	Preference checkboxPref = this.findPreference("use_facebook_persona");
    	// Keeps chat_user_id's enabled state in step with the checkbox while the screen is open.
    	// Returning true lets the new value be stored.
    	checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    	{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{				
				if(newValue instanceof Boolean)
				{
					Boolean checkbox = (Boolean)newValue;
					if(checkbox)
					{
						Preference mPref = wiki_Chat_Preferences.this.findPreference("chat_user_id");
						mPref.setEnabled(false);										
					}
					else
					{
						Preference mPref = wiki_Chat_Preferences.this.findPreference("chat_user_id");
						mPref.setEnabled(true);										
					}
				}
				return true;
			}    		
		});

		wikiApplication.mGoogleAnalyticsTracker.trackPageView(getLocalClassName());
    }    

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) 
    {
    	
        Log.v("android_wiki2_library", getLocalClassName()+".onSharedPreferenceChanged()");		
    	// Re-enables chat_user_id only when the persona checkbox itself is disabled. While the
    	// checkbox is enabled, its change listener from onResume handles the state instead.
    	if(key.equals("use_facebook_persona"))
		{
			Preference mPref = wiki_Chat_Preferences.this.findPreference("use_facebook_persona");
	    	if(!mPref.isEnabled())
	    	{
	    		mPref = wiki_Chat_Preferences.this.findPreference("chat_user_id");
		    	mPref.setEnabled(true);		    		
	    	}
		}    	
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        Log.v("android_wiki2_library", getLocalClassName()+".onSaveInstanceState()");        
    }
    @Override
    public void onStart() { 
        super.onStart(); 
        Log.v("android_wiki2_library", getLocalClassName()+".onStart()");        
    } 

    @Override
    public void onWindowFocusChanged (boolean focus) {
    	super.onWindowFocusChanged(focus);
        Log.v("android_wiki2_library", getLocalClassName()+".onWindowFocusChanged() focus="+focus);        
    }    
    
    @Override
    protected void onPause() {
        Log.v("android_wiki2_library", getLocalClassName()+".onPause()");        
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
        Log.v("android_wiki2_library", getLocalClassName()+".onStop()");        
    	super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.v("android_wiki2_library", getLocalClassName()+".onDestroy()");
        // The static wait dialog must not keep this finished activity alive.
        if (mWaitDialog != null) mWaitDialog.dismiss();
        mWaitDialog = null;
        super.onDestroy();
    }
    
    /**
     * Checks field to make sure that it doesn't contain too many lines
     * 
     * @param field String to check
     * @param limit maximum number of lines allowed in the string
     * @return true if too many lines
     */
    private boolean lineBreakLimitCheck(String field, int limit){
    	
    	// Get number of lines by splitting the string at line breaks
    	int lineBreakCount = field.split("\\n").length;
    	
    	// Return if the array length is greater than the number allowed

    	return lineBreakCount > limit;
    }
    
    /**
     * Shows dialog with message and "OK" button
     * 
     * @param message A string with the message to show
     */
    private void showGenericErrorDialog(String message){
    	
        // Build and show alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
	    	       dialog.cancel();
	    	}
		});
		
		AlertDialog alert = builder.create();
		alert.show();		
    }
    
   

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in every branch, so the activity never finishes by default handling. It
        // finishes only through Return.
        boolean result = true;
        
        if (keyCode == KeyEvent.KEYCODE_BACK && mHTTPRequestThread != null && mHTTPRequestThread.getRunningState() != 4)
        {
        	// A save still running is waited for; after one that could not reach the server, Back
        	// leaves unsaved.
        	if (mHTTPRequestThread.getRunningState() != 0) this.Return(Activity.RESULT_CANCELED);
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	// Back with no request, or after one that reached state 4, behaves exactly like
        	// pressing OK. The user's settings are validated and saved rather than dropped.
        	this.onClick(mBtnOk);
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }	 

	public void onClick(View v) {
		
		// A save that already succeeded finishes the activity first; the rest of the method still
		// runs afterwards.
		if(mSaveSettingsWorked) weAreDone();
		
		if(v == mBtnOk)
		{
			Log.d("android_wiki2_library", "Chat_Preferences: user clicked OK - saving and calling both Chat_SaveSettings and Chat_GetSettings");
						
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			settings.edit();        
			boolean mUseFacebookPersona = settings.getBoolean("use_facebook_persona", true);
			String userId = null;
			String picURL = null;
			
			if(mUseFacebookPersona)
			{
				if(wikiApplication.mFB_Main.getLoggedInUserUID() != null)
				{
					// Prefers the Facebook user name and falls back to the display name. picURL is
					// only set in Facebook mode, so only then is the upic parameter sent.
					userId = wikiApplication.mFB_Main.getLoggedInUserName();
					if(userId == null) userId = wikiApplication.mFB_Main.getLoggedInName();
				
					picURL = wikiApplication.mFB_Main.getLoggedInUserPicURL();
				}
			}
			else
			{
				userId = settings.getString("chat_user_id", null);
			}
			
			// Defaults to the empty string, so the later checks and the trim() in makeServerCall
			// work on a value even when nothing is stored.
			String profMsg = settings.getString("chat_prof_msg", "");
			
			/*
			 * Validate entries
			 * 
			 * -Too many linebreaks
			 * -Too many characters
			 * -null userid 
			 */
					
			if(lineBreakLimitCheck(profMsg, 3)){
				// The message is split on newlines, and trailing empty pieces are dropped. So
				// "a\nb\nc\nd" gives 4 lines and fails, while "a\nb\n\n" counts as 2 and passes.
				showGenericErrorDialog(this.getString(R.string.profile_msg_too_many_linefeeds));		
			} else if(userId != null && userId.indexOf("\n") != -1){
				showGenericErrorDialog(this.getString(R.string.name_no_linefeeds));		
			} else if(userId != null && userId.length() > 20){
				// The 20-character limit is checked before makeServerCall trims, so surrounding
				// spaces count toward it.
				showGenericErrorDialog(this.getString(R.string.name_too_long));					
			} else if(userId != null){
				makeServerCall(userId, profMsg, picURL);
			} else {
				
				// userId is null here. In Facebook mode that means no one is logged in, or the
				// account has neither a user name nor a name. In typed mode it means no id was
				// ever stored.
				if(mUseFacebookPersona)
				{
					ServerCallAction mServerCallAction = new ServerCallAction(userId, profMsg, this);
	
					if(wikiApplication.mFB_Main.getLoggedInUserUID() == null)
					{
						// Login receives the action and runs it afterwards, so the save continues
						// with the freshly logged-in identity.
						wikiApplication.mFB_Main.Login(this, mServerCallAction);
					}
					else
					{
						// Logged in but with no usable name: the activity finishes with RESULT_OK
						// without contacting the server.
						this.Return(Activity.RESULT_OK);
					}
				}
				else
				{
					// Typed mode with no stored id stores the null id globally and finishes
					// without a server call.
					wikiApplication.mChatUserId = userId;
					wikiApplication.mChatUseFacebookPersona = mUseFacebookPersona;
					this.Return(Activity.RESULT_OK);
				}
			}
        }

	}
	
	public void makeServerCall(String userId, String profMsg, String picURL){

		// Builds a form-style query string. The user-supplied values are run through
		// Utilities.encode, and the id and message are trimmed first.
		String vars = "Command=Wiki2_SaveChatSettings"+
		 "&sid="+wikiApplication.mSiteId+
		 "&sn="+wikiApplication.mSubId+
		 "&l="+wikiApplication.mCurrentWikiLanguage+
		 "&top="+Utilities.encode(wikiApplication.mFanApp_TopicName)+
		 "&uid="+Utilities.encode(userId.trim())+
		 "&pmsg="+Utilities.encode(profMsg.trim());
		
		if(picURL != null) vars += "&upic="+Utilities.encode(picURL.trim());
		
		boolean mUseFacebookPersona = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_facebook_persona", true);
		
		// fb=1 and the udis display name are added only when the persona flag is set and a
		// Facebook user is logged in. The display name again prefers the user name over the name.
		if(mUseFacebookPersona && wikiApplication.mFB_Main.getLoggedInUserUID() != null){
				vars += "&fb=1";
				vars += "&udis=";
				if(wikiApplication.mFB_Main.getLoggedInUserName() != null) vars += Utilities.encode(wikiApplication.mFB_Main.getLoggedInUserName());
				else  vars += Utilities.encode(wikiApplication.mFB_Main.getLoggedInName());
							
			}
		
		// The returned thread is kept so onKeyDown can check its running state while Back is
		// pressed.
		mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this, wikiApplication.URL_PREFIX, vars,  null, true, false, 60000, HTTP_PREFERENCE_RESPONSE_SETTINGS);
	}

	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		DataInputStream dis = hrt.getReturnedData();
		int httpThreadState = hrt.getRunningState();
		
		if (hrt.getRequestId() == HTTP_PREFERENCE_RESPONSE_SETTINGS)
		{
			try {
				handleSaveSettingsHTTPResponse(dis, httpThreadState);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// On success the handler has already called Return, and weAreDone calls it again here.
		if(mSaveSettingsWorked) weAreDone();
	}
	
	private void weAreDone()
	{
			this.Return(Activity.RESULT_OK);		
	}

	 public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {
		 	
	 }
	    
	    public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
			// Only the save request drives the title bar progress. Multiplying by 100 maps, for
			// example, 50 to 5000 on the 0–10000 scale used by Activity.setProgress.
			if(hrt.getRequestId() == HTTP_PREFERENCE_RESPONSE_SETTINGS)
				setProgress(progress*100);
	    }
    
	 private void handleSaveSettingsHTTPResponse(DataInputStream dis, int state) throws Exception {
		 
		 // A missing stream is treated as state 2, a failure, so nothing is ever read from null.
		 if(dis == null) state = 2;
			try {
				
				switch(state) {
				case 1:
				case 2:
					mSaveSettingsWorked = false;
		            break;
				case 3:
					mSaveSettingsWorked = false;
		            break;
				case 4:
				 	// The first byte of the response is the server's status code, and it chooses
				 	// the branch below.
				 	byte status = dis.readByte();
					switch(status) {
						case 0: // Success
							mSaveSettingsWorked = true;
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
							settings.edit();        
							
							// Copies the persisted preferences into wikiApplication's static
							// fields, which the rest of the program reads. The profile message
							// defaults to null here, unlike onClick's empty string.
							wikiApplication.mChatUseFacebookPersona = settings.getBoolean("use_facebook_persona", true);		
							
							wikiApplication.mChatProfileMsg = settings.getString("chat_prof_msg",null);
							
							if(wikiApplication.mChatUseFacebookPersona)
							{
								if(wikiApplication.mFB_Main.getLoggedInUserUID() != null)
								{
									if(wikiApplication.mFB_Main.getLoggedInUserName() != null) wikiApplication.mChatUserId = wikiApplication.mFB_Main.getLoggedInUserName();
									else wikiApplication.mChatUserId = wikiApplication.mFB_Main.getLoggedInName();
								}
							}
							else
							{
								wikiApplication.mChatUserId = settings.getString("chat_user_id",null);
							}
							
							this.Return(Activity.RESULT_OK);
							
				            break;				            
						case 9: // The dialog case
							mSaveSettingsWorked = false;
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							// Status 9 is followed by a modified-UTF-8 string from the server. It
							// is shown as the dialog's message, and the save counts as failed.
							final String promptStr = dis.readUTF();
							builder.setMessage(promptStr)
							.setCancelable(false)
							.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
		                               dialog.cancel();
		                           }
		                       });
		                AlertDialog alert = builder.create();
						alert.show();
						break;
						
						default:
				            Toast.makeText(this, "Failed with status="+status, Toast.LENGTH_LONG).show();
				            break;
					}
				}} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
			}
			// Runs after every state and status, including after an exception, so any wait dialog
			// is always closed once a response arrives.
			if (mWaitDialog != null)
				mWaitDialog.cancel();
	}
			
	private void Return(int resultCode)
	{
		// The result Intent carries an empty Bundle; callers get only the result code.
		Bundle b = new Bundle();
		Intent i = new Intent();
		i.putExtras(b);
		setResult(resultCode, i);	
		
		finish();		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (null!=data)
        {
            data.getExtras();
        }
        switch (requestCode)
        {
        	case 5:
        		
        		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		         builder.setMessage(R.string.please_wait)
		         .setCancelable(true)
		         .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
		        	 public void onClick(DialogInterface dialog, int id) {
		             	dialog.cancel();
		             }
		         });
        		
        		// A wait dialog is shown unless the result was canceled. Either way the result is
        		// passed on to authorizeCallback.
        		if (resultCode != Activity.RESULT_CANCELED)
        		{        		
	                mWaitDialog = builder.create();
	                mWaitDialog.show();
        		}
        		
        		wikiApplication.mFB_Main.authorizeCallback(requestCode, resultCode, data);
        		break;
        }
	}
	
	/**
	 * Runnable given to the Facebook login so that the save resumes once someone is logged in.
	 */
	private class ServerCallAction implements Runnable 
	{
		private wiki_Chat_Preferences mActivity;
		private String mUserId;
		private String mProfMsg;
		
		public ServerCallAction(String userId, String profMsg, wiki_Chat_Preferences activity) {
			mUserId = userId;
			mProfMsg = profMsg;
			mActivity = activity;
		}

		public void run() {
			// The user id passed to the constructor is replaced here with the logged-in user name,
			// or the display name when there is no user name.
			mUserId = wikiApplication.mFB_Main.getLoggedInUserName();
			if(mUserId == null) mUserId = wikiApplication.mFB_Main.getLoggedInName();
		
			String picURL = wikiApplication.mFB_Main.getLoggedInUserPicURL();
			
			// Calls the enclosing activity's makeServerCall, so the result still arrives in
			// onHTTPRequestDone.
			makeServerCall(mUserId, mProfMsg, picURL);
			}
		}	
	
}
