/*
 * Lets the user choose the black or white cat, and shows credits, a privacy note and a feedback
 * link. Each radio button stores its choice as "cat" in "settings_prefs" when it becomes checked,
 * and MainActivity reads that value in onResume to pick its page. initializeLogic restores the
 * radio state from the same preference after the listeners are attached. Tapping linear9 or
 * pressing back starts MainActivity instead of finishing this screen.
 */
package com.zennoza.timer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Random;

public class SettingsActivity extends AppCompatActivity {

	private LinearLayout linear7;
	private LinearLayout linear8;
	private LinearLayout linear9;
	private LinearLayout T;
	private LinearLayout a;
	private ImageView imageview1;
	private TextView textview2;
	private LinearLayout linear12;
	private LinearLayout linear_cat;
	private TextView textview1;
	private RadioGroup radiogroup1;
	private RadioButton radio_black;
	private RadioButton radio_white;
	private LinearLayout linear15;
	private LinearLayout linear_about;
	private TextView textview3;
	private LinearLayout linear18;
	private LinearLayout linear17;
	private LinearLayout linear16;
	private LinearLayout linear19;
	private TextView textview4;
	private TextView textview8;
	private TextView textview5;
	private ImageView imageview3;
	private TextView textview6;
	private ImageView imageview4;
	private TextView textview7;
	private ImageView imageview5;

	/**
	 * Reused for both ways back to MainActivity; setAction and setClass overwrite it each time.
	 */
	private Intent launchIntent = new Intent();
	private SharedPreferences cat_setting;
	private Intent cat = new Intent();
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.settings);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		linear7 = findViewById(R.id.linear7);
		linear8 = findViewById(R.id.linear8);
		linear9 = findViewById(R.id.linear9);
		T = findViewById(R.id.T);
		a = findViewById(R.id.a);
		imageview1 = findViewById(R.id.imageview1);
		textview2 = findViewById(R.id.textview2);
		linear12 = findViewById(R.id.linear12);
		linear_cat = findViewById(R.id.linear_cat);
		textview1 = findViewById(R.id.textview1);
		radiogroup1 = findViewById(R.id.radiogroup1);
		radio_black = findViewById(R.id.radio_black);
		radio_white = findViewById(R.id.radio_white);
		linear15 = findViewById(R.id.linear15);
		linear_about = findViewById(R.id.linear_about);
		textview3 = findViewById(R.id.textview3);
		linear18 = findViewById(R.id.linear18);
		linear17 = findViewById(R.id.linear17);
		linear16 = findViewById(R.id.linear16);
		linear19 = findViewById(R.id.linear19);
		textview4 = findViewById(R.id.textview4);
		textview8 = findViewById(R.id.textview8);
		textview5 = findViewById(R.id.textview5);
		imageview3 = findViewById(R.id.imageview3);
		textview6 = findViewById(R.id.textview6);
		imageview4 = findViewById(R.id.imageview4);
		textview7 = findViewById(R.id.textview7);
		imageview5 = findViewById(R.id.imageview5);
		cat_setting = getSharedPreferences("cat_setting", MODE_PRIVATE);
		
		linear9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				launchIntent.setAction(Intent.ACTION_VIEW);
				// Starts MainActivity, whose onResume re-reads the stored cat.
				launchIntent.setClass(getApplicationContext(), MainActivity.class);
				startActivity(launchIntent);
			}
		});
		
		radio_black.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
				// Only the transition to checked writes, so the other button's unchecked callback
				// is ignored and each selection writes once. apply() updates the in-memory
				// preferences at once, so MainActivity's read already sees the new value.
				if (_isChecked) {
					getSharedPreferences("settings_prefs", MODE_PRIVATE).edit().putString("cat", "black").apply();
				}
			}
		});
		
		radio_white.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
				if (_isChecked) {
					getSharedPreferences("settings_prefs", MODE_PRIVATE).edit().putString("cat", "white").apply();
				}
			}
		});
		
		linear17.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// A null listener on the positive button simply dismisses the dialog.
				new AlertDialog.Builder(SettingsActivity.this)
						.setTitle("Credits")
						.setMessage("Cat models: [github.com:model-author]\nEnd sound: [myinstants.com]\nBuilt with Sketchware and Live2D.")
						.setPositiveButton("Close", null)
						.show();
			}
		});
		
		linear16.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				new AlertDialog.Builder(SettingsActivity.this)
						.setTitle("Privacy Policy")
						.setMessage("Focus Study does not collect, store, or share any personal data. Your timer settings and session count are saved only on your device and are deleted if you uninstall the app. The app uses the notification permission only to show your running timer.")
						.setPositiveButton("Close", null)
						.show();
			}
		});
		
		linear19.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// ACTION_SENDTO with mailto data matches only apps that handle email. When none is
				// installed, startActivity throws ActivityNotFoundException, which is caught below
				// to show a toast.
				Intent email = new Intent(Intent.ACTION_SENDTO);
				email.setData(Uri.parse("mailto:feedback@focus-study.example"));
				email.putExtra(Intent.EXTRA_SUBJECT, "Focus Study feedback");
				try {
					startActivity(email);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), "No email app found", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private void initializeLogic() {
		// Apply light lavender borders to the two rounded cards
		float density = getResources().getDisplayMetrics().density;
		LinearLayout[] cards = {linear_cat, linear_about};
		for (LinearLayout card : cards) {
			android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
			bg.setColor(0xFFFFFFFF);
			bg.setStroke((int)(1 * density), 0xFFE5E1F7);
			// At density 2.0 the corners are 32 px and the 1 dp stroke is 2 px.
			bg.setCornerRadius(16 * density);
			card.setBackground(bg);
		}
		// Applies the same purple tint to both radio buttons.
		android.content.res.ColorStateList tint = android.content.res.ColorStateList.valueOf(0xFF6C5CE7);
		radio_black.setButtonTintList(tint);
		radio_white.setButtonTintList(tint);
		// Apply the stored cat so each radio selected state matches
		String cat = getSharedPreferences("settings_prefs", MODE_PRIVATE).getString("cat", "white");
		// These setChecked calls fire the listeners attached in initialize. With "black" stored,
		// radio_black's listener writes "black" again and radio_white's unchecked callback is
		// ignored. With nothing stored, the default "white" checks radio_white, and "white" is
		// written.
		radio_black.setChecked(cat.equals("black"));
		radio_white.setChecked(!cat.equals("black"));
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed() is not called, so the back press does not finish this activity;
		// MainActivity is started the same way as in the linear9 click.
		if (radio_black.isChecked()) {
			cat.putExtra("cat", "b");
		}
		else {
			cat.putExtra("cat", "w");
		}
		launchIntent.setAction(Intent.ACTION_VIEW);
		launchIntent.setClass(getApplicationContext(), MainActivity.class);
		startActivity(launchIntent);
	}
	
	@Deprecated
	public void showMessage(String _s) {
		// Shows a short toast through the application context.
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		// Gives window-relative coordinates; index 0 is x.
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		// Index 1 of the window-relative coordinates is y.
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Both bounds are inclusive, so getRandom(0, 2) returns 0, 1 or 2.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			// Keeps only checked positions, converted to doubles.
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input){
		// Converts dp to pixels; 10 at density 3.0 gives 30.0.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels(){
		// Returns the width in pixels of the current display metrics.
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels(){
		// Returns the height in pixels of the current display metrics.
		return getResources().getDisplayMetrics().heightPixels;
	}
	
}
