/*
 * Lets the user enter an API key and choose one of two sync directions. Either button saves the
 * key under "openapi.key", sets "syncyn" to false in the preferences named by
 * MainActivity.PREFS_NAME, and finishes with RESULT_OK and a "SYNC_TYPE" extra. The DbAdapter is
 * opened in onCreate and closed in onDestroy.
 */
package com.dorvinor.andriod;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.alnotro.mytodo.database.DbAdapter;

public class SetupActivity extends Activity {
	public DbAdapter db;
	private EditText editText;
	private Button btnAndroidToWeb, btnWebToAndroid;

	private SharedPreferences settings;
	public void toastAlert(String msg) {
		Toast.makeText(SetupActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroy(){				
		super.onDestroy();
		if (db != null) {
			db.close();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_activity);

		db = new DbAdapter(this);
		db.open();

		settings = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE);
		editText = (EditText) findViewById(R.id.setup_edittext_openapikey);
		// Shows the saved key, or an empty field when none is stored.
		editText.setText(settings.getString("openapi.key", ""));
		// the key field only becomes editable once the user touches it
		editText.setFocusableInTouchMode(false);
		editText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent event) {
				// Returning false lets the EditText still process the event once focus is allowed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					editText.setFocusableInTouchMode(true);
				}
				return false;
			}
		});
		btnAndroidToWeb = (Button) findViewById(R.id.setup_btn_android2web);
		btnAndroidToWeb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				settings = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE);
				
				String openAPIKey = editText.getText().toString();
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("openapi.key", openAPIKey);
				editor.putBoolean("syncyn", false);
				// commit writes synchronously before finish, so the caller reading these
				// preferences when it gets the result sees the new key.
				editor.commit();
				
				Intent mIntent = new Intent();
				Bundle bundle = new Bundle();
				// This button returns SYNC_TYPE_ANDROID_TO_WEB and the other SYNC_TYPE_WEB_TO_ANDROID;
				// the caller tells the two apart by this value.
				bundle.putInt("SYNC_TYPE", MainActivity.SYNC_TYPE_ANDROID_TO_WEB);
				mIntent.putExtras(bundle);
				// The result is set before finish so the calling activity receives the extra in
				// its result callback.
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
		btnWebToAndroid= (Button) findViewById(R.id.setup_btn_web2android);
		btnWebToAndroid.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both buttons save the preferences the same way and differ only in the SYNC_TYPE
				// value they return.
				settings = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE);
				String openAPIKey = editText.getText().toString();
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("openapi.key", openAPIKey);
				editor.putBoolean("syncyn", false);
				editor.commit();
				
				Intent mIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("SYNC_TYPE", MainActivity.SYNC_TYPE_WEB_TO_ANDROID);
				mIntent.putExtras(bundle);
				setResult(RESULT_OK, mIntent);
				finish();
				
			}
		});

	}
}
