/*
 * Shows the study timer screen and forwards every timer action to TimerService as a
 * started-service intent that carries a "seconds" count and a "stopwatch" or "timer" mode. The
 * service's live output reaches the screen through the static display and sessionView fields,
 * which are set here on creation and cleared on destroy. Preset buttons check the "running" flag
 * in "timer_prefs" to decide whether to reset. onResume reads the "cat" value from
 * "settings_prefs", which SettingsActivity writes, and loads the matching asset page into the
 * WebView. A java.util.Timer swaps in a new encouragement quote every minute.
 */
package com.zennoza.timer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
	
	/**
	 * Owns one background thread that runs timer_quote. It is cancelled in onDestroy, and a
	 * cancelled Timer cannot schedule again, so each activity instance needs its own.
	 */
	private Timer _timer = new Timer();
	
	private LinearLayout linear1;
	private LinearLayout linear2;
	private LinearLayout linear3;
	private LinearLayout linear4;
	private LinearLayout linear5;
	private LinearLayout linear6;
	private ImageView imageview3;
	private LinearLayout linear15;
	private LinearLayout linear_pet;
	private LinearLayout linear13;
	private LinearLayout linear17;
	private LinearLayout linear16;
	private TextView textview_quote;
	private TextView textview_sessions;
	private Switch switch_stopwatch;
	private WebView webView1;
	private LinearLayout linear19;
	private LinearLayout linear18;
	private LinearLayout linear22;
	private TextView textview_time;
	private LinearLayout linear21;
	private EditText edittext_minutes;
	private LinearLayout linear20;
	private Button btn_15;
	private Button btn_25;
	private Button btn_60;
	private Button btn_2hr;
	private LinearLayout linear11;
	private LinearLayout linear23;
	private LinearLayout linear24;
	private Button btn_play;
	private Button btn_pause;
	private Button btn_reset;
	
	private double elapsed = 0;
	private double seconds = 0;
	private ArrayList<HashMap<String, Object>> map_list = new ArrayList<>();
	/**
	 * Runs on _timer's thread, not the main thread, which is why its body posts the view update
	 * through runOnUiThread.
	 */
	private TimerTask timer_quote;
	private boolean is_running = false;

	/**
	 * One Intent is reused for every settings click; setAction and setClass overwrite the same
	 * fields each time.
	 */
	private Intent launchIntent = new Intent();
	private SharedPreferences cat_setting;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.main);
		// Must follow initialize, because initializeLogic styles and wires the view fields that
		// initialize looks up; in the other order those fields would still be null.
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		linear1 = findViewById(R.id.linear1);
		linear2 = findViewById(R.id.linear2);
		linear3 = findViewById(R.id.linear3);
		linear4 = findViewById(R.id.linear4);
		linear5 = findViewById(R.id.linear5);
		linear6 = findViewById(R.id.linear6);
		imageview3 = findViewById(R.id.imageview3);
		linear15 = findViewById(R.id.linear15);
		linear_pet = findViewById(R.id.linear_pet);
		linear13 = findViewById(R.id.linear13);
		linear17 = findViewById(R.id.linear17);
		linear16 = findViewById(R.id.linear16);
		textview_quote = findViewById(R.id.textview_quote);
		textview_sessions = findViewById(R.id.textview_sessions);
		switch_stopwatch = findViewById(R.id.switch_stopwatch);
		webView1 = findViewById(R.id.webView1);
		// initializeLogic enables JavaScript again and adds the rest of the WebView settings.
		webView1.getSettings().setJavaScriptEnabled(true);
		webView1.getSettings().setSupportZoom(true);
		linear19 = findViewById(R.id.linear19);
		linear18 = findViewById(R.id.linear18);
		linear22 = findViewById(R.id.linear22);
		textview_time = findViewById(R.id.textview_time);
		linear21 = findViewById(R.id.linear21);
		edittext_minutes = findViewById(R.id.edittext_minutes);
		linear20 = findViewById(R.id.linear20);
		btn_15 = findViewById(R.id.btn_15);
		btn_25 = findViewById(R.id.btn_25);
		btn_60 = findViewById(R.id.btn_60);
		btn_2hr = findViewById(R.id.btn_2hr);
		linear11 = findViewById(R.id.linear11);
		linear23 = findViewById(R.id.linear23);
		linear24 = findViewById(R.id.linear24);
		btn_play = findViewById(R.id.btn_play);
		btn_pause = findViewById(R.id.btn_pause);
		btn_reset = findViewById(R.id.btn_reset);
		cat_setting = getSharedPreferences("cat_setting", MODE_PRIVATE);
		
		imageview3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				launchIntent.setAction(Intent.ACTION_VIEW);
				launchIntent.setClass(getApplicationContext(), SettingsActivity.class);
				startActivity(launchIntent);
			}
		});
		
		switch_stopwatch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
				if (_isChecked) {
					// Toggling always resets the service to a fixed 25 * 60 = 1500 seconds and
					// ignores the minutes field. A programmatic setChecked would also trigger this
					// reset.
					startService(new Intent(getApplicationContext(), TimerService.class).setAction(TimerService.ACTION_RESET).putExtra("seconds", 25 * 60).putExtra("mode", "stopwatch"));
					// The minutes field is locked while stopwatch mode is on and unlocked again
					// when the switch goes off.
					edittext_minutes.setEnabled(false);
				}
				else {
					startService(new Intent(getApplicationContext(), TimerService.class).setAction(TimerService.ACTION_RESET).putExtra("seconds", 25 * 60).putExtra("mode", "timer"));
					edittext_minutes.setEnabled(true);
				}
			}
		});
		
		// This client is replaced in initializeLogic by a plain WebViewClient, because a WebView
		// holds only one client at a time.
		webView1.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView _view, String _url, Bitmap _favicon) {
				super.onPageStarted(_view, _url, _favicon);
			}
			@Override
			public void onPageFinished(WebView _view, String _url) {
				super.onPageFinished(_view, _url);
			}
		});
		
		btn_15.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				edittext_minutes.setText("15");
				// The reset is sent only when the stored flag is not "1". Because _sendCmd reads
				// the field just updated, pressing btn_15 while idle sends seconds = 900. While
				// the timer runs, only the text changes, and the new value goes out with the next
				// command.
				if (!getSharedPreferences("timer_prefs", MODE_PRIVATE).getString("running", "0").equals("1")) _sendCmd(TimerService.ACTION_RESET);
			}
		});
		
		btn_25.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				edittext_minutes.setText("25");
				if (!getSharedPreferences("timer_prefs", MODE_PRIVATE).getString("running", "0").equals("1")) _sendCmd(TimerService.ACTION_RESET);
			}
		});
		
		btn_60.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				edittext_minutes.setText("60");
				if (!getSharedPreferences("timer_prefs", MODE_PRIVATE).getString("running", "0").equals("1")) _sendCmd(TimerService.ACTION_RESET);
			}
		});
		
		btn_2hr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				edittext_minutes.setText("120");
				if (!getSharedPreferences("timer_prefs", MODE_PRIVATE).getString("running", "0").equals("1")) _sendCmd(TimerService.ACTION_RESET);
			}
		});
		
		btn_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Play, pause and reset all go through _sendCmd, so each one carries the current
				// minutes and the current switch mode.
				_sendCmd(TimerService.ACTION_START);
			}
		});
		
		btn_pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_sendCmd(TimerService.ACTION_PAUSE);
			}
		});
		
		btn_reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_sendCmd(TimerService.ACTION_RESET);
			}
		});
	}
	
	private void initializeLogic() {
		// Converts dp sizes to pixels. For example, at density 2.0 a 20 dp radius becomes 40 px.
		float density = getResources().getDisplayMetrics().density;
		
		// Stage card (pet): soft lavender with rounded corners
		android.graphics.drawable.GradientDrawable lavTop = new android.graphics.drawable.GradientDrawable();
		lavTop.setColor(0xFFC9C0F5);
		lavTop.setCornerRadius(20 * density);
		linear_pet.setBackground(lavTop);
		linear_pet.setClipToOutline(true);
		// A transparent WebView background lets the lavender card show through the page.
		webView1.setBackgroundColor(0);
		
		// Preset buttons: white with a light grey outline and ripple
		Button[] presets = {btn_15, btn_25, btn_60, btn_2hr};
		for (Button b : presets) {
			android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
			bg.setColor(0xFFFFFFFF);
			// The cast truncates the width, so at density 1.5 the 1 dp stroke is 1 px.
			bg.setStroke((int)(1 * density), 0xFFD1D5DB);
			bg.setCornerRadius(12 * density);
			android.content.res.ColorStateList ripple = android.content.res.ColorStateList.valueOf(0x226C5CE7);
			b.setBackground(new android.graphics.drawable.RippleDrawable(ripple, bg, null));
			b.setTextColor(0xFF1E2A3A);
			// Removing the theme's press state animator keeps the flat custom background from
			// animating on touch.
			b.setStateListAnimator(null);
		}
		// Start button: solid purple, stands out as the primary action
		Button[] primaries = {btn_play};
		for (Button b : primaries) {
			android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
			bg.setColor(0xFF6C5CE7);
			bg.setCornerRadius(14 * density);
			android.content.res.ColorStateList ripple = android.content.res.ColorStateList.valueOf(0x33FFFFFF);
			b.setBackground(new android.graphics.drawable.RippleDrawable(ripple, bg, null));
			b.setTextColor(0xFFFFFFFF);
			b.setStateListAnimator(null);
		}
		android.graphics.drawable.GradientDrawable resetBg = new android.graphics.drawable.GradientDrawable();
		resetBg.setColor(0);
		// At density 2.0 this stroke is 3 px; at density 1.5 it is (int) 2.25 = 2 px.
		resetBg.setStroke((int)(1.5f * density), 0xFF6C5CE7);
		resetBg.setCornerRadius(14 * density);
		android.content.res.ColorStateList resetRipple = android.content.res.ColorStateList.valueOf(0x226C5CE7);
		btn_reset.setBackground(new android.graphics.drawable.RippleDrawable(resetRipple, resetBg, null));
		btn_reset.setTextColor(0xFF6C5CE7);
		btn_reset.setStateListAnimator(null);
		// The pause button is styled with the reset button's background drawable
		resetBg.setColor(0);
		// These calls only reapply the same values to the one shared object, so any later change
		// to resetBg shows on both reset and pause.
		resetBg.setStroke((int)(1.5f * density), 0xFF6C5CE7);
		resetBg.setCornerRadius(14 * density);
		android.content.res.ColorStateList pauseRipple = android.content.res.ColorStateList.valueOf(0x226C5CE7);
		btn_pause.setBackground(new android.graphics.drawable.RippleDrawable(pauseRipple, resetBg, null));
		btn_pause.setTextColor(0xFF6C5CE7);
		btn_pause.setStateListAnimator(null);
		
		// Timer service live updates
		TimerService.display = textview_time;
		TimerService.sessionView = textview_sessions;
		
		// Cat model page (index1 = black cat, index = white cat)
		webView1.getSettings().setJavaScriptEnabled(true);
		webView1.getSettings().setDomStorageEnabled(true);
		webView1.getSettings().setLoadWithOverviewMode(true);
		webView1.getSettings().setUseWideViewPort(true);
		webView1.getSettings().setAllowFileAccess(true);
		webView1.getSettings().setAllowFileAccessFromFileURLs(true);
		webView1.getSettings().setAllowUniversalAccessFromFileURLs(true);
		webView1.setBackgroundColor(0x00000000);
		webView1.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		webView1.setWebViewClient(new WebViewClient());
		webView1.setWebChromeClient(new WebChromeClient());
		// onResume runs right after onCreate and, while the WebView tag is unset, loads the page
		// for the stored cat.
		webView1.loadUrl("file:///android_asset/index1.html");
		webView1.loadUrl("file:///android_asset/index.html");
		
		// Rotate encouragement quotes every minute
		timer_quote = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String[] quotes = {
						        "Start small. Start now.",
						        "Focus on the next 25 minutes, nothing else.",
						        "Discipline is choosing what you want most over what you want now.",
						        "Small steps every day add up.",
						        "You don't have to feel ready. Just begin.",
						        "One more page. One more question.",
						        "Progress, not perfection.",
						        "Tired is temporary. Results last.",
						        "Do it now, thank yourself later.",
						        "Consistency beats intensity.",
						        "Your future self is watching. Make them proud.",
						        "Turn off the noise, turn on the focus.",
						        "Hard work in silence, results in public.",
						        "A little revision every day beats cramming.",
						        "Don't stop when you're tired, stop when you're done.",
						        "The best time to study was yesterday. The next best is now.",
						        "Be patient. Understanding takes time.",
						        "Mistakes are proof you're learning.",
						        "Show up even when it's boring.",
						        "Keep going. You're closer than you think.",
						        "Make today's session count.",
						        "Slow progress is still progress.",
						        "Protect your focus like it's your most valuable asset.",
						        "Every expert was once a beginner.",
						        "A journey of a thousand miles begins with a single step."
						};
						int randomIndex = new Random().nextInt(quotes.length);
						// Redraws until the pick differs from the quote on screen. With 25
						// entries, each draw after the first matches with probability 1/25, so the
						// loop ends quickly.
						while (quotes[randomIndex].equals(String.valueOf(textview_quote.getText()))) {
							randomIndex = new Random().nextInt(quotes.length);
						}
						textview_quote.setText(quotes[randomIndex]);
					}
				});
			}
		};
		// The first quote appears 100 ms after scheduling, then one every 60,000 ms. Fixed-rate
		// scheduling runs missed executions in quick succession after a stall.
		_timer.scheduleAtFixedRate(timer_quote, 100, 60 * 1000);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing these first means the service stops writing into views of a destroyed activity.
		TimerService.display = null;
		TimerService.sessionView = null;
		// Stops further quote updates from this task and ends the Timer's thread.
		timer_quote.cancel();
		_timer.cancel();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Apply the selected cat (e.g. picked in settings) without assuming it is already loaded
		String cat = getSharedPreferences("settings_prefs", MODE_PRIVATE).getString("cat", "white");
		Object tag = webView1.getTag();
		// The tag records which cat page is loaded, so the page reloads only when the choice
		// changes. For example, tag "white" with preference "black" loads index1.html and sets the
		// tag to "black".
		if (tag == null || !cat.equals(tag)) {
			webView1.setTag(cat);
			String url = cat.equals("black") ? "file:///android_asset/index1.html" : "file:///android_asset/index.html";
			webView1.loadUrl(url);
		}
	}
	
	public void _sendCmd(final String _action) {
		// 25 minutes is used when the trimmed text is not a valid int, such as empty text, "abc"
		// or a number too large for int.
		int minutes = 25;
		try {
			minutes = Integer.parseInt(edittext_minutes.getText().toString().trim());
		} catch (Exception e) { /* keep default */ }
		// Zero or negative input is raised to 1, so "0" or "-5" both send seconds = 60.
		if (minutes < 1) minutes = 1;
		startService(new Intent(getApplicationContext(), TimerService.class).setAction(_action).putExtra("seconds", minutes * 60).putExtra("mode", switch_stopwatch.isChecked() ? "stopwatch" : "timer"));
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
		// Both bounds are inclusive, so getRandom(1, 6) is nextInt(6) + 1, in the range 1..6. If
		// _max is below _min, the bound is not positive and nextInt throws.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			// Only positions whose checked value is true are returned, as doubles.
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input){
		// Converts dp to pixels; 16 at density 2.0 gives 32.0.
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
