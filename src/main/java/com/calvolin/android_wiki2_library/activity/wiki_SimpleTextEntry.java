/*
 * Shows one text field with OK and Cancel buttons and hands the trimmed text back to the calling
 * activity. On a fresh start, four parameters come from the intent extras: instructions (used as
 * the window title), prefill text, input type and a special-behavior flag. After recreation they
 * come from the saved bundle instead, which onSaveInstanceState fills using the same keys. When
 * the flag equals SPECIAL_WIKI_AUTOCOMPLETE, the field gets an OpenSearchAutoCompleteAdapter
 * drop-down. Both buttons finish through Return, which puts the text under "Entry" in the result
 * intent.
 */
package com.calvolin.android_wiki2_library.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.adapter.OpenSearchAutoCompleteAdapter;
import com.calvolin.android_wiki2_library.wikiApplication;

public class wiki_SimpleTextEntry extends _wiki_BonfireActivity implements View.OnClickListener
	{
	// Special behaviors
	public static final int SPECIAL_WIKI_AUTOCOMPLETE = 1;
	
	//---- Fields holding parameters ----
	//Input
	String 		mInstructionsText = null;
	String 		mPrefilledMessage = null;
	/**
	 * -98 survives only when no extras arrive at all; if extras exist but lack a key,
	 * Bundle.getInt yields 0, so mSpecial becomes 0 and autocomplete stays off.
	 */
	int			mInputType = -98;
	int 		mSpecial = -98;
	
	
	@Override
	public int getChanceOfShowingAd() { return 0; }	
	@Override
	String getDefaultWindowTitle() { return null; }
	
	@Override
	boolean callRefreshAdOnResume() { return false; }	
	@Override
	boolean callChartBoostOnResume() { return false; }

	
	AutoCompleteTextView mEntryField;
	Button mBtnCancel, mBtnOk;	
	@Override
	View[] getAllButtonsAndImageViews() { return new View[] {mBtnCancel, mBtnOk }; }	

	//======== onCreate() ========
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_text_entry);
		mEntryField = (AutoCompleteTextView)findViewById(R.id.entry_field);
		mBtnCancel = (Button)findViewById(R.id.btn_cancel);
		mBtnOk = (Button)findViewById(R.id.btn_ok);

		if (savedInstanceState == null)
			{
			Bundle extras = getIntent().getExtras();
			// With no extras, the title is set to null and setInputType receives -98.
			if (extras != null)
				{
				mInstructionsText 	 = extras.getString("Instructions");
				mPrefilledMessage 	 = extras.getString("Prefill");
				mInputType =  			 extras.getInt("InputType");
				mSpecial = 				 extras.getInt("Special");
				}
			}
		else
			{
			// These keys must stay identical to those written in onSaveInstanceState, or recreated
			// instances fall back to getInt's 0 and getString's null.
			mInstructionsText 	 = savedInstanceState.getString("Instructions");
			mPrefilledMessage 	 = savedInstanceState.getString("Prefill");
			mInputType =  			 savedInstanceState.getInt("InputType");
			mSpecial = 				 savedInstanceState.getInt("Special");
			}

		setTitle(mInstructionsText);
		
		mEntryField.setInputType(mInputType);
		// Skipping null leaves the field as the layout defines it rather than calling
		// setText(null).
		if (mPrefilledMessage != null) 
			{ mEntryField.setText(mPrefilledMessage); }
		
		//-------- Special setup for things like autocomplete --------
		if (mSpecial == SPECIAL_WIKI_AUTOCOMPLETE)
			{
	        // Makes the suggestion drop-down as wide as its parent instead of the text field's
	        // width.
	        mEntryField.setDropDownWidth(LayoutParams.FILL_PARENT);
			OpenSearchAutoCompleteAdapter adapter = new OpenSearchAutoCompleteAdapter(this, R.layout.autocomplete_row);
			mEntryField.setAdapter(adapter);			
			}

		
		mBtnCancel.setOnClickListener(this);
		mBtnOk.setOnClickListener(this);
		}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);
		outState.putString("Instructions", 		mInstructionsText);
		outState.putString("Prefill",			mPrefilledMessage);
		outState.putInt("InputType", 			mInputType);
		outState.putInt("Special", 				mSpecial);
		}


	@Override
	public void onClick(View v)
		{
		// Cancel also goes through Return, so the caller receives the current text even with
		// RESULT_CANCELED.
		if (v == mBtnCancel)
			{ Return(RESULT_CANCELED); }
		if (v == mBtnOk)
			{
			String entry = mEntryField.getText().toString();
			// Trimming first makes whitespace-only input count as empty, so "   " triggers the
			// shake rather than returning.
			if (entry != null) entry = entry.trim();
			// Special check to get the user to remember to type in *something* :-)
			if (entry == null || entry.length() == 0)		
				{ mEntryField.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake)); }
			else
				{Return(RESULT_OK); }
			}		
		} // OnClick
	
	/**
	 * Rereads and trims the field itself, so the returned "Entry" is, for example, "Paris" when
	 * the user typed " Paris ".
	 */
	private void Return(int result_code)
		{
		String entry = mEntryField.getText().toString().trim();
		
		Bundle returnBundle = new Bundle();
		returnBundle.putString("Entry", entry);

		Intent intent = new Intent();
		intent.putExtras(returnBundle);
		// setResult must come before finish so the result reaches the caller's onActivityResult.
		setResult(result_code, intent);
		finish();
		}
	

	//======================================================================
	//=====  ad/dialog overrides
	//======================================================================	
	@Override
	protected Dialog onCreateDialog(int id)
		{
		// Every dialog id gets the same application-wide dialog.
		return wikiApplication.CreateDialog(this);
		}

	} // wiki_SimpleTextEntry
