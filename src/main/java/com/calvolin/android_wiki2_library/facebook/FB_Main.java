/*
 * Wraps a Facebook SDK session for an activity. It restores a saved session, logs the user in,
 * fetches the user's name, picture, username and id, and posts shares. Each public share method
 * picks one of two routes by the app-wide rate-limit flag: a feed dialog the user confirms, or a
 * request to the app's own server that carries the access token and the action parameters. Both
 * routes need a valid session and a known name first; otherwise they log in and leave a runnable
 * that reruns the same call once the user data arrives. The server's reply comes back through
 * onHTTPRequestDone, which reports success, falls back to the dialog when the server signals the
 * rate limit, or logs out on any other status.
 */
package com.calvolin.android_wiki2_library.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.local.Language;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one session and the last server action; callbacks show toasts through
 * whichever activity mActivity holds at the time they run.
 */
public class FB_Main implements HTTPResultListener  {
	private final static String LOGTAG = "FB_Main";
	/**
	 * Replaces a null thumbnail only on the article dialog route; the server route passes the
	 * thumbnail as given, null included.
	 */
	private final static String DEFAULT_THUMBNAIL_URL_FOR_WIKI_ARTICLES = "http://images.media-host.example/wikipedia/wikipedia_logo.png";

	/**
	 * Action codes are sent to the server as fb_action and also passed as the HTTP request id,
	 * which is how onHTTPRequestDone tells which kind of share a reply belongs to.
	 */
	private final static int FB_ACTION_SHARE_WIKI_ARTICLE = 0;
	private final static int FB_ACTION_SHARE_VIDEO = 1;
	private final static int FB_ACTION_SHARE_NEWS = 2;
	private final static int FB_ACTION_SAVE_AND_SHARE_IMAGE = 3;
	private final static int FB_ACTION_TELL_FRIENDS_ABOUT_APP = 4;
	
	/**
	 * Asked for at login only when the application supplies no comma-separated permission list of
	 * its own.
	 */
	private final String[] mDefaultPermissions = new String[] {
	"publish_stream",
	"photo_upload",
	"user_likes",
	};
	
	/**
	 * Written from the 'me' reply on the async runner's thread and read on the UI thread; the
	 * getters hide them while the session is invalid.
	 */
	private String mName, mUserName, mUserPicURL, mUserUID;
	/**
	 * Bound to the looper of the thread that builds this object, which is where the request
	 * callbacks post their UI work.
	 */
	private Handler mHandler;

	private AsyncFacebookRunner mAsyncFacebookRunner;
	private Facebook mFb;
	/**
	 * Weak so a finished activity isn't held; most entry points replace it, and callbacks read it
	 * with get().
	 */
	private WeakReference<Activity> mActivity;
	/**
	 * Written on each server call and read only in the log line for a rate-limited reply that
	 * belongs to an older request.
	 */
	private int mLastActionType = FB_ACTION_SHARE_WIKI_ARTICLE;
	/**
	 * Parameters of the last server call, reused to build the dialog when the server reports the
	 * rate limit.
	 */
	private String mLastParam1 = null, mLastParam2 = null, mLastParam3 = null;
	/**
	 * Set by Login, run once by UserRequestListener after the user data arrives, then cleared;
	 * each failure path clears it so a later login doesn't replay an old share.
	 */
	private Runnable mRunnablePostLoginSuccess;
	/**
	 * The latest server request; a rate-limited reply from any other request is not replayed.
	 */
	HTTPRequestThread mHTTPRequestThread;

	/**
	 * Must run on a thread with a looper, since new Handler() binds to the current thread's
	 * looper.
	 */
	public FB_Main(Activity activity) 
	{
		Log.d(LOGTAG, "FB_Main()");
		mHandler = new Handler();

		mActivity = new WeakReference<Activity>(activity);

		/*
		 * Instantiate a Facebook instance
		 */
		mFb = new Facebook(wikiApplication.mFacebookAppId);
		// The async runner performs Graph requests off the calling thread and reports to the
		// listener passed with each call.
		mAsyncFacebookRunner = new AsyncFacebookRunner(mFb);

		/*
		 * Get saved authentication information from shared preference. If
		 * the session is valid, fetch the user data.
		 */
		SessionStore.restore(mFb, activity);
		// With a restored session the user data is fetched at once. A share made before it arrives
		// logs in first, which fetches it again.
		if (mFb.isSessionValid()) {
			requestUserData();
			Log.d(LOGTAG, "facebook session is valid.");
		} else {
			Log.d(LOGTAG, "facebook session is not valid.");
		}

	}

	/**
	 * Only retargets later callbacks and toasts at a new activity; the session and user data stay
	 * as they are.
	 */
	public void ReconnectActivity(Activity activity) {
		Log.d(LOGTAG, "ReconnectActivity()");
		mActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * These getters return null whenever the session is invalid, even if user data from an earlier
	 * session is still in the fields.
	 */
	public String getLoggedInUserUID() {
		return mFb.isSessionValid() ? this.mUserUID : null;
	}
	public String getLoggedInName() {
		return mFb.isSessionValid() ? this.mName : null;
	}
	public String getLoggedInUserName() {
		return mFb.isSessionValid() ? this.mUserName : null;
	}
	public String getLoggedInUserPicURL() {
		return mFb.isSessionValid() ? this.mUserPicURL : null;
	}

	/**
	 * The runnable replaces any pending one and runs only after both authorization and the
	 * user-data request succeed.
	 */
	public void Login(Activity activity, Runnable runnablePostLoginSuccess) {
		Log.d(LOGTAG, "Login()");
		mRunnablePostLoginSuccess = runnablePostLoginSuccess;
		mActivity = new WeakReference<Activity>(activity);
		// An application list overrides the defaults; split(",") does no trimming, so "a, b"
		// yields "a" and " b".
		mFb.authorize(activity, 
				wikiApplication.mFB_Permissions!=null?wikiApplication.mFB_Permissions.split(","):mDefaultPermissions, 
				5, new LoginDialogListener());
		wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "Login", mUserUID, 0);
	}

	/**
	 * Forwards the activity result to the SDK so it can complete an authorization that Login
	 * started.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		Log.d(LOGTAG, "authorizeCallback()");
		mFb.authorizeCallback(requestCode, resultCode, data);
		wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "authorizeCallback", mUserUID, 0);
	}

	/**
	 * The stored session is cleared only once the logout request completes, in
	 * LogoutRequestListener.
	 */
	public void Logout(Activity activity) {
		Log.d(LOGTAG, "Logout()");
		mActivity = new WeakReference<Activity>(activity);
		// Post the logout request
		mAsyncFacebookRunner.logout(activity, new LogoutRequestListener());
		wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "Logout", mUserUID, 0);
	}

	/**
	 * Once the rate-limit flag is set, shares go straight to the dialog; until then the server is
	 * tried and may set the flag.
	 */
	public void ShareArticle(Activity activity, String articleName, String articleThumbnail) {
		if (wikiApplication.mHitFacebookRateLimit)
			ShareArticleWithDialog(activity, articleName, articleThumbnail);
		else
			ShareArticleInstantly(activity, articleName, articleThumbnail);
	}
	public void ShareVideo(Activity activity, String videoTitle, String movieThumbnail, String movieURL) {
		if (wikiApplication.mHitFacebookRateLimit)
			ShareVideoWithDialog(activity, videoTitle, movieThumbnail, movieURL);
		else
			ShareVideoInstantly(activity, videoTitle, movieThumbnail, movieURL);
	}
	public void ShareNews(Activity activity, String newsTitle, String newsThumbnail, String newsURL) {
		if (wikiApplication.mHitFacebookRateLimit)
			ShareNewsWithDialog(activity, newsTitle, newsThumbnail, newsURL);
		else
			ShareNewsInstantly(activity, newsTitle, newsThumbnail, newsURL);
	}
	/**
	 * The dialog here gets a null attachment, so it shows only the image URL as its picture.
	 */
	public void SaveImageAndShare(Activity activity, String imageOf, String imageURL, String thumbURL) {
		// Always save an image; at the rate limit, also share it through a dialog.
		SaveImageAndShareInstantly(activity, imageOf, imageURL, thumbURL);
		if (wikiApplication.mHitFacebookRateLimit)
			ShareImageWithDialog(activity, imageOf, imageURL, null);
	}

	private void ShareArticleWithDialog(Activity activity, String articleName, String articleThumbnail) {
		Log.d(LOGTAG, "ShareArticleWithDialog() " + articleName + " / " + articleThumbnail);
		// The action link searches the current wiki language for the article; URLEncoder.encode
		// turns "Ada Lovelace" into "Ada+Lovelace" using the platform default charset.
		FeedDialog(activity, articleName, R.string.fb_feed_share_wiki_article_description_XX_YY_ZZ, articleThumbnail!=null?articleThumbnail:DEFAULT_THUMBNAIL_URL_FOR_WIKI_ARTICLES, 
				null, null, "View Article", "http://" + Language.getTwoLetterLangauageAbbreviation(wikiApplication.mCurrentWikiLanguage) + ".wikipedia.org/w/index.php?title=Special:Search&search=" + URLEncoder.encode(articleName), true);
		wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "ShareArticleWithDialog", articleName, 0);
	}
	private void ShareVideoWithDialog(Activity activity, String videoTitle, String movieThumbnail, String movieURL) {
		Log.d(LOGTAG, "ShareVideoWithDialog() " + videoTitle + " / " + movieThumbnail + " / " + movieURL);
		// Videos pass the movie URL as the feed source and carry no action link.
		FeedDialog(activity, videoTitle, R.string.fb_feed_share_youtube_video_description_XX_YY_ZZ, movieThumbnail, 
				movieURL, null, null, null, true);
		wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "ShareVideoWithDialog", videoTitle, 0);
	}
	private void ShareNewsWithDialog(Activity activity, String newsTitle, String newsThumbnail, String newsURL) {
		Log.d(LOGTAG, "ShareNewsWithDialog() " + newsTitle + " / " + newsThumbnail);
		// News uses the news URL as the action link under the same "View Article" label.
		FeedDialog(activity, newsTitle, R.string.fb_feed_share_news_article_description_XX_YY_ZZ, newsThumbnail, 
				null, null, "View Article", newsURL, true);
		wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "ShareNewsWithDialog", newsTitle, 0);
	}
	private void ShareImageWithDialog(Activity activity, String imageOf, String imageURL, String objectAttachment) {
		Log.d(LOGTAG, "ShareImageWithDialog() " + imageOf + " / " + imageURL + " / " + objectAttachment);
		// Images post a picture and, when one is given, the object attachment returned by the
		// server.
		FeedDialog(activity, imageOf, R.string.fb_feed_share_image_description_XX_YY_ZZ, imageURL, 
				null, objectAttachment, null, null, true);
		wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "ShareImageWithDialog", imageOf, 0);
	}
	private void ShareArticleInstantly(Activity activity, String articleName, String articleThumbnail) {
		Log.d(LOGTAG, "ShareArticleInstantly() " + articleName + " / " + articleThumbnail);
		// The final true lets this call start one login if the session or the user name is
		// missing.
		MakeInstantGraphAPICallUsingServer(activity, FB_ACTION_SHARE_WIKI_ARTICLE, 
				articleName, articleThumbnail, null, true);
		wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "ShareArticleInstantly", articleName, 0);
	}
	private void ShareVideoInstantly(Activity activity, String videoTitle, String movieThumbnail, String movieURL) {
		Log.d(LOGTAG, "ShareVideoWithDialog() " + videoTitle + " / " + movieThumbnail + " / " + movieURL);
		MakeInstantGraphAPICallUsingServer(activity, FB_ACTION_SHARE_VIDEO, 
				videoTitle, movieThumbnail, movieURL, true);
		wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "ShareVideoInstantly", videoTitle, 0);
	}
	private void ShareNewsInstantly(Activity activity, String newsTitle, String newsThumbnail, String newsURL) {
		Log.d(LOGTAG, "ShareNewsWithDialog() " + newsTitle + " / " + newsThumbnail);
		MakeInstantGraphAPICallUsingServer(activity, FB_ACTION_SHARE_NEWS,
				newsTitle, newsThumbnail, newsURL, true);
		wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "ShareNewsInstantly", newsTitle, 0);
	}
	private void SaveImageAndShareInstantly(Activity activity, String imageOf, String imageURL, String thumbURL) {
		Log.d(LOGTAG, "SaveImageAndShareInstantly() " + imageURL);
		MakeInstantGraphAPICallUsingServer(activity, FB_ACTION_SAVE_AND_SHARE_IMAGE, 
				imageOf, imageURL, thumbURL, true);		
		wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "SaveImageAndShareInstantly", imageOf, 0);
	}

	/**
	 * Asks for name, picture and username; the listener also reads "id" from the reply into
	 * mUserUID.
	 */
	private void requestUserData() {
		Log.d(LOGTAG, "requestUserData()");
		Bundle params = new Bundle();
		params.putString("fields", "name, picture, username");
		mAsyncFacebookRunner.request("me", params, new UserRequestListener());
		wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "requestUserData", mUserUID, 0);
	}

	/**
	 * Only onComplete leads on to the pending runnable, by way of requestUserData; every other
	 * outcome drops it.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			Log.d(LOGTAG, "LoginDialogListener.onComplete()");
			Activity activity = mActivity.get();
			// The token is saved before user data is fetched, so a later construction can restore
			// the session even if that fetch fails.
			SessionStore.save(mFb, activity);
			Toast.makeText(activity, activity.getString(R.string.fb_login_succeeded),
					Toast.LENGTH_SHORT).show();
			requestUserData();
			wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "LoginDialogListener.onComplete", mUserUID, 0);
		}

		public void onFacebookError(FacebookError error) {
			Log.d(LOGTAG, "LoginDialogListener.onFacebookError(): " + error);
			Activity activity = mActivity.get();
			Toast.makeText(activity, activity.getString(R.string.fb_login_failed) + error, 
					Toast.LENGTH_LONG).show();
			// Clearing the runnable means the share that started this login is dropped, not
			// retried.
			mRunnablePostLoginSuccess = null;
			wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "LoginDialogListener.onFacebookError", mUserUID, 0);
		}

		public void onError(DialogError error) {
			Log.d(LOGTAG, "LoginDialogListener.onError(): " + error);
			Activity activity = mActivity.get();
			Toast.makeText(activity, activity.getString(R.string.fb_login_failed) + error,
					Toast.LENGTH_LONG).show();
			mRunnablePostLoginSuccess = null;
			wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "LoginDialogListener.onError", mUserUID, 0);
		}

		/**
		 * A cancel shows no toast, unlike the two error callbacks.
		 */
		public void onCancel() {
			Log.d(LOGTAG, "LoginDialogListener.onCancel()");
			mRunnablePostLoginSuccess = null;
			wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "LoginDialogListener.onCancel", mUserUID, 0);
		}
	}

	/**
	 * Runs on the async runner's thread, so anything touching the UI is posted to mHandler.
	 */
	public class UserRequestListener extends BaseRequestListener {
		public void onComplete(final String response, final Object state) {
			Log.d(LOGTAG, "UserRequestListener.onComplete()");
			JSONObject jsonObject = null;
			try {
				// A parse failure leaves jsonObject null and takes the branch below.
				jsonObject = new JSONObject(response);
			} catch (JSONException e) {
			}

			if (jsonObject == null) {
				wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "UserRequestListener.onComplete failed with null jsonObject", null, 0);
				// This runs on the request's thread, so the toast goes through mHandler.
				mHandler.post(new Runnable() {
					public void run() {
						Activity activity = mActivity.get();
						Toast.makeText(activity, "jsonObject==null",
								Toast.LENGTH_LONG).show();
					}
				});
				return;
			}

			// Each field is read on its own, so a missing key keeps the field's previous value and
			// doesn't stop the others; a share still needs mName to be non-null before it
			// proceeds.
			try {
				mUserPicURL = jsonObject.getString("picture");
			} catch (JSONException e) {
			}
			try {
				mName = jsonObject.getString("name");
			} catch (JSONException e) {
			}
			try {
				mUserName = jsonObject.getString("username");
			} catch (JSONException e) {
			}
			try {
				mUserUID = jsonObject.getString("id");
			} catch (JSONException e) {
			}

			// The pending runnable runs and is cleared on the UI thread, so it can open dialogs;
			// it reruns the share with tryLoginIfNecessary false.
			mHandler.post(new Runnable() {
				public void run() {
					Log.d(LOGTAG, "UserRequestListener.onComplete() Runnable: " + mUserUID + " " + mName
							+ " " + mUserName + " " + mUserPicURL);
					Activity activity = mActivity.get();
					wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "UserRequestListener.onComplete", mUserUID, 0);
					if (mRunnablePostLoginSuccess != null) {
						mRunnablePostLoginSuccess.run();
						mRunnablePostLoginSuccess = null;
					}
				}
			});
		}

		/**
		 * Each request failure clears the pending runnable, so the share that started the login is
		 * dropped.
		 */
		public void onIOException(IOException e, Object state) {
			super.onIOException(e, state);
			Log.d(LOGTAG, "UserRequestListener.onIOException()");
			mRunnablePostLoginSuccess = null;
			wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "UserRequestListener.onIOException", mUserUID, 0);
		}

		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			super.onFileNotFoundException(e, state);
			Log.d(LOGTAG, "UserRequestListener.onFileNotFoundException()");
			mRunnablePostLoginSuccess = null;
			wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "UserRequestListener.onFileNotFoundException", mUserUID, 0);
		}

		public void onMalformedURLException(MalformedURLException e, Object state) {
			super.onMalformedURLException(e, state);
			Log.d(LOGTAG, "UserRequestListener.onMalformedURLException()");
			mRunnablePostLoginSuccess = null;
			wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "UserRequestListener.onMalformedURLException", mUserUID, 0);
		}

		public void onFacebookError(FacebookError e, Object state) {
			super.onFacebookError(e, state);
			Log.d(LOGTAG, "UserRequestListener.onFacebookError()");
			mRunnablePostLoginSuccess = null;
			wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "UserRequestListener.onFacebookError", mUserUID, 0);
		}
	}

	/**
	 * Fills a Bundle for the SDK "feed" dialog and shows it; picture, source, actions and
	 * attachment are added only when given.
	 */
	private void FeedDialog(final Activity activity, final String caption, 
			final int descriptionStringResource_XX_YY_ZZ,
			final String pictureURL, final String sourceMovieURL, 
			final String objectAttachment, final String actionName, 
			final String actionLink,
			boolean tryLoginIfNecessary) {
		mActivity = new WeakReference<Activity>(activity);
		// Both checks are needed: a restored session may be valid before the 'me' reply has filled
		// mName.
		if (!mFb.isSessionValid() || this.mName == null) {
			// After a successful login the same call runs again with tryLoginIfNecessary false, so
			// a session that is still invalid, or still has no user data, stops there instead of
			// looping into another login.
			if (tryLoginIfNecessary)
				Login(activity, new Runnable() {
					public void run() {
						Log.d(LOGTAG, "ShareArticle() runnable after Login success");
						FeedDialog(activity, caption, descriptionStringResource_XX_YY_ZZ, pictureURL, 
							sourceMovieURL, objectAttachment, actionName, actionLink, false);

					}
				}
				);
		} else {
			Bundle params = new Bundle();
			// The post name is always the app name; the caption is the shared title.
			params.putString("name", activity.getString(R.string.app_name));
			params.putString("caption", caption);
			// The description template has XX, YY and ZZ placeholders for the user's name, the app
			// name and the caption. mName is set here, since String.replace throws on a null
			// replacement.
			params.putString("description", activity.getString(descriptionStringResource_XX_YY_ZZ).replace("XX", this.mName).replace("YY", activity.getString(R.string.app_name)).replace("ZZ", caption));
			if (pictureURL != null)
				params.putString("picture", pictureURL);

			if (sourceMovieURL != null)
				params.putString("source", sourceMovieURL);

			// The link is the same for every share type and holds the package name and site id
			// inside an escaped referrer parameter.
			params.putString("link", "http://fb.app-share.example/android.jsp?id=" + wikiApplication.mPackageName + "&referrer=utm_source%3Dfacebook%26utm_medium%3DFeedDialog%26utm_campaign%3D" + wikiApplication.mSiteId);
			if (actionName != null && actionLink != null) {
				// Built by hand as a one-element JSON array string, for example [{"name":"View
				// Article","link":"..."}].
				String actionString = "[{\"name\":\"" + actionName + "\",\"link\":\"" + actionLink + "\"}]"; 
				params.putString("actions", actionString);
			}
			
			if (objectAttachment != null)
				params.putString("object_attachment", objectAttachment);
			
			Log.d(LOGTAG, "FeedDialog(): objectAttachment=" + objectAttachment);
			
			// The dialog's outcome arrives in UpdateStatusListener.
			mFb.dialog(activity, "feed", params, new UpdateStatusListener());
		}
	}

	/**
	 * Hands the action to the app's server together with the session token and user data; the
	 * reply is handled in onHTTPRequestDone.
	 */
	private void MakeInstantGraphAPICallUsingServer(final Activity activity, final int fb_action, final String fb_p1, final String fb_p2, 
			final String fb_p3, boolean tryLoginIfNecessary) {
		Log.d(LOGTAG, "MakeInstantGraphAPICallUsingServer() " + fb_action);
		// Written before the session check, so a call that goes off to login still updates these
		// fields.
		mLastActionType = fb_action;
		// Nulls are kept, so a replay passes them on as they came; they are sent as empty strings.
		mLastParam1 = fb_p1;
		mLastParam2 = fb_p2;
		mLastParam3 = fb_p3;
		mActivity = new WeakReference<Activity>(activity);
		if (!mFb.isSessionValid() || this.mName == null) {
			if (tryLoginIfNecessary)
				Login(activity, new Runnable() {
					public void run() {
						Log.d(LOGTAG, "MakeInstantGraphAPICallUsingServer() runnable after Login success");
						MakeInstantGraphAPICallUsingServer(activity, fb_action, fb_p1, fb_p2, fb_p3, false);

					}
				}
				);
		} else {
			
			// Only the toast text depends on the action; any other action code shows no toast.
			switch (fb_action) {
			case FB_ACTION_SHARE_WIKI_ARTICLE:
			case FB_ACTION_SHARE_VIDEO:
			case FB_ACTION_SHARE_NEWS:
				Toast.makeText(activity, activity.getString(R.string.fb_sharing), Toast.LENGTH_SHORT).show();
				break;
			case FB_ACTION_SAVE_AND_SHARE_IMAGE:
				Toast.makeText(activity, activity.getString(R.string.fb_saving), Toast.LENGTH_SHORT).show();
				break;
			}
			// Every value travels in the query string; fb_exp is getAccessExpires as a number and
			// fb_rate_limited is the flag as "true" or "false".
			String wiki2_facebook_params = "&fb_action=" + fb_action +
					"&fb_uid=" + this.mUserUID + 
					"&fb_name=" + URLEncoder.encode(this.mName) + 
					"&fb_at=" + URLEncoder.encode(this.mFb.getAccessToken()) +
							"&fb_exp=" + this.mFb.getAccessExpires() +
					"&fb_appname=" + URLEncoder.encode(activity.getString(R.string.app_name)) +
					"&fb_pkgname=" + wikiApplication.mPackageName +
					"&fb_p1=" + Utilities.encode(mLastParam1) +
					"&fb_p2=" + Utilities.encode(mLastParam2) +
					"&fb_p3=" + Utilities.encode(mLastParam3) +
					"&fb_rate_limited=" + wikiApplication.mHitFacebookRateLimit;
			// The action code goes in as the request id and comes back through getRequestId; the
			// returned thread is kept to match a rate-limited reply.
			mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, activity, wikiApplication.URL_PREFIX, "Command=Wiki2_Facebook" + wiki2_facebook_params, 
					null, true, false, 45000, fb_action);
		}
	}

	@Override
	public void onHTTPRequestDone(HTTPRequestThread httpRequestThread) {
		DataInputStream returnedData = httpRequestThread.getReturnedData();
		int runningState = httpRequestThread.getRunningState();
		int actionType = (int)httpRequestThread.getRequestId();
		Log.d(LOGTAG, "onHTTPRequestDone()");
		// No data is treated as a failed request
		if (returnedData == null)
			runningState = 2;
		Activity activity = mActivity.get();
		// With the activity gone the reply is dropped without a toast, and a rate-limit reply then
		// leaves the flag unset.
		if (activity == null)
			return;
		// Running states 2 and 3 show a failure toast, 4 means a reply to read, and any other
		// state shows nothing.
		switch (runningState) {
			case 2:
			case 3:
				Toast.makeText(activity, activity.getString(R.string.fb_action_failed), Toast.LENGTH_LONG).show();
				break;
			case 4:
				try {
					byte status = returnedData.readByte();
					String extra_info = returnedData.readUTF();
					Log.d(LOGTAG, "onHTTPRequestDone() status=" + status);
					switch (status) {
					case 0:		// OK!
						switch (actionType) {
						case FB_ACTION_SHARE_WIKI_ARTICLE:
						case FB_ACTION_SHARE_VIDEO:
						case FB_ACTION_SHARE_NEWS:
							Toast.makeText(activity, activity.getString(R.string.fb_sharing_succeeded), Toast.LENGTH_SHORT).show();
							break;
						case FB_ACTION_SAVE_AND_SHARE_IMAGE:
							Toast.makeText(activity, activity.getString(R.string.fb_save_image_succeeded), Toast.LENGTH_SHORT).show();
							break;
						}
						break;
					case 21: // Facebook rate limit hit!
						// Only the latest request is replayed, since the mLastParam fields
						// describe that one; a reply to an older request just reports failure.
						if (httpRequestThread==this.mHTTPRequestThread) {
							switch (actionType) {
								case FB_ACTION_SHARE_WIKI_ARTICLE:
									// The replay goes straight to the dialog, so the server is not
									// called again.
									ShareArticleWithDialog(activity, this.mLastParam1, this.mLastParam2);
									break;
								case FB_ACTION_SHARE_VIDEO:
									ShareVideoWithDialog(activity, this.mLastParam1, this.mLastParam2, mLastParam3);
									break;
								case FB_ACTION_SHARE_NEWS:
									ShareNewsWithDialog(activity, this.mLastParam1, this.mLastParam2, mLastParam3);
									break;
								case FB_ACTION_SAVE_AND_SHARE_IMAGE:
									// For images the server's extra string becomes the dialog's
									// object_attachment; an empty string leaves nothing to share
									// and reports failure.
									String objectAttachment = extra_info;
									if (objectAttachment.length() > 0)
										ShareImageWithDialog(activity, this.mLastParam1, this.mLastParam2, objectAttachment);
									else
										Toast.makeText(activity, activity.getString(R.string.fb_action_failed), Toast.LENGTH_LONG).show();
									break;
							}
						} else {
							Toast.makeText(activity, activity.getString(R.string.fb_action_failed), Toast.LENGTH_LONG).show();
							Log.e(LOGTAG, "onHTTPStatusMessage() actionType=" + actionType + ", this.mLastActionType=" + this.mLastActionType);
						}
						// Set after either branch, so every later article, video and news share
						// skips the server and opens the dialog.
						wikiApplication.mHitFacebookRateLimit = true;
						break;
					default: 
						Toast.makeText(activity, activity.getString(R.string.fb_action_failed), Toast.LENGTH_LONG).show();
						// Any status other than 0 and 21 both reports failure and logs the user
						// out.
						Logout(activity);
						break;
					}
				}catch (IOException e) {
					Log.d(LOGTAG, "onHTTPRequestDone() " + e);
					Toast.makeText(activity, activity.getString(R.string.fb_action_failed), Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread httpRequestThread,
			int progress) {
	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread httpRequestThread,
			String message) {
		Log.d(LOGTAG, "onHTTPStatusMessage() " + message);

	}

	/**
	 * The SDK logout finishes off the UI thread, so the toast and the clearing of the stored
	 * session are posted to mHandler.
	 */
	private class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response, Object state) {
			Log.d(LOGTAG, "LogoutRequestListener.onComplete()");
			mHandler.post(new Runnable() {
				public void run() {
					Activity activity = mActivity.get();
					/*
					 * Remove the token from shared preferences
					 */
					Toast.makeText(activity, activity.getString(R.string.fb_login_logged_out),
							Toast.LENGTH_SHORT).show();
					SessionStore.clear(activity);
					wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "LogoutRequestListener.onComplete", mUserUID, 0);
				}
			});
		}
	}

	/**
	 * Receives the outcome of the feed dialog that FeedDialog opens.
	 */
	private class UpdateStatusListener extends BaseDialogListener {
		public void onComplete(Bundle values) {
			Log.d(LOGTAG, "UpdateStatusListener.onComplete()");
			Activity activity = mActivity.get();
			// A post id in the result is reported as a post made; its absence is reported as no
			// post made.
			final String postId = values.getString("post_id");
			if (postId != null) {
				Toast.makeText(activity, activity.getString(R.string.fb_wall_post_made),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, activity.getString(R.string.fb_no_wall_post_made),
						Toast.LENGTH_SHORT).show();
			}
			wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "UpdateStatusListener.onComplete", mUserUID, 0);

		}

		/**
		 * Shows the SDK's own message text rather than a string resource.
		 */
		public void onFacebookError(FacebookError error) {
			Log.d(LOGTAG, "UpdateStatusListener.onFacebookError()");
			Activity activity = mActivity.get();
			Toast.makeText(activity,
					"Facebook Error: " + error.getMessage(), Toast.LENGTH_LONG)
					.show();
			wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "UpdateStatusListener.onFacebookError", mUserUID, 0);
		}

		public void onCancel() {
			Log.d(LOGTAG, "UpdateStatusListener.onCancel()");
			Activity activity = mActivity.get();
			Toast.makeText(activity, activity.getString(R.string.fb_wall_post_canceled),
					Toast.LENGTH_SHORT).show();
			wikiApplication.mGoogleAnalyticsTracker.trackEvent(LOGTAG, "UpdateStatusListener.onCancel", mUserUID, 0);
		}
	}
}
