/*
 * Question screen about a file and an optional second file, given as intent extras. It shows the
 * folder path and file names, then finishes with a result. Closing or Back returns an empty
 * intent. goLast returns the chosen path and the "next" flag. In ad mode 1, the banner size is
 * fixed once in onCreate, and a banner is obtained on each focus gain and stopped on each focus
 * loss.
 */
package my.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;

import neo.maruglobal.R;

public class QuestionActivity extends Activity {
	
	File file, file2;
	boolean	hasNext;
	
	int	adId;
	ViewGroup	adContainer;
	AdBanner	adManager;
	
	View	bgView;

	/**
	 * Returns RESULT_OK with an empty intent, the same result as the Back key, so no "file" extra
	 * is present.
	 */
	public void clsQuestion(View v) {
		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	public void goLast(View v) {
		Intent	i = new Intent((String) null);
		
		// The second file is returned in preference to the first when it was supplied.
		i.putExtra("file", (file2 != null ? file2 : file).getAbsolutePath());
		i.putExtra("next", hasNext);
		setResult(RESULT_OK, i);
		finish();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this,true);
        
        setContentView(R.layout.questionactivity);
		// Holds the most recently created instance.
		instance = this;

        if(MainActivity.fullScreen > 0)
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
	    TextView	txtDetail1 = (TextView) findViewById(R.id.detail1);
	    // A negative skew slants the text to the right, like italics.
	    txtDetail1.getPaint().setTextSkewX(-0.25f);

	    TextView	txtDetail2 = (TextView) findViewById(R.id.detail2);

	    View	pnlDetail3 = findViewById(R.id.detail3);
	    View	pnlDetail4 = findViewById(R.id.detail4);

	    TextView	txtQuestion1 = (TextView) findViewById(R.id.question1);
	    txtQuestion1.getPaint().setTextSkewX(-0.25f);

	    Intent	i = getIntent();
	    // The "file" extra is required: a null string makes the File constructor throw, and the
	    // path needs a parent directory for f3 below.
	    file = new File(i.getStringExtra("file"));
	    String	tmp = i.getStringExtra("file2");
	    
	    // A second file switches the layout from the single-name line to the two detail panels.
	    if(tmp != null) {
		    txtDetail2.setVisibility(View.GONE);
		    pnlDetail3.setVisibility(View.VISIBLE);
		    pnlDetail4.setVisibility(View.VISIBLE);

	    	file2 = new File(tmp);
	    }

	    tmp = i.getStringExtra("msg");
	    
	    hasNext = i.getBooleanExtra("next", false);
	    bgView = findViewById(R.id.bg);
	    
	    // A custom message replaces the default question text. In the image case below, it is
	    // overwritten again by nextopen3.
	    if(tmp != null)
		    txtQuestion1.setText(tmp);

	    bgView.setBackgroundResource(AppUtils.getThemeDrawable());
		txtQuestion1.setTextColor(AppUtils.getBackgroundTint());
		txtDetail1.setTextColor(AppUtils.getBackgroundTint());
		txtDetail2.setTextColor(AppUtils.getAccentColor());

		File f3 = file.getParentFile();
		// Falls back to the raw absolute path when there is no display path.
		String	n3 = StorageRegistry.getDisplayPath(this, f3.getAbsolutePath());
		if(n3 == null) {
			n3 = f3.getAbsolutePath();
		}

	    if(file2 != null) {
		    TextView	txtDetail3_0 = (TextView) findViewById(R.id.detail3_0);
		    TextView	txtDetail3_1 = (TextView) findViewById(R.id.detail3_1);

		    TextView	txtDetail4_0 = (TextView) findViewById(R.id.detail4_0);
		    TextView	txtDetail4_1 = (TextView) findViewById(R.id.detail4_1);

			txtDetail3_1.setTextColor(AppUtils.getAccentColor());
			txtDetail4_1.setTextColor(AppUtils.getAccentColor());

			txtDetail3_0.setTextColor(AppUtils.getBackgroundTint());
			txtDetail4_0.setTextColor(AppUtils.getBackgroundTint());

			// For an image in a folder that has its own parent, the grandparent path is shown,
			// then both folder names. For example, n3 "/sdcard/Comics/Vol1" has its last slash at
			// 14, giving " /sdcard/Comics/ " and "Vol1". A last slash at index 0 shows " / ".
			if(f3.getParentFile() != null && AppUtils.isImageFile(file.getName())) {
				int	j = n3.lastIndexOf('/');
				
				txtDetail1.setText(j > 0 ? " "+n3.substring(0, j+1)+" " : " / ");
				txtDetail3_1.setText(f3.getName());
				txtDetail4_1.setText(file2.getParentFile().getName());
			    txtQuestion1.setText(R.string.nextopen3);
			}
			else {
				// A slash is appended only when missing: "/sdcard/Comics" shows " /sdcard/Comics/
				// ".
				txtDetail1.setText(n3.endsWith("/") ? " "+n3+" " : " "+n3+"/ ");
				txtDetail3_1.setText(file.getName());
				txtDetail4_1.setText(file2.getName());
			}
	    }
	    else {
	    	String	txtName = n3.endsWith("/") ? " "+n3+" " : " "+n3+"/ ";
	    
	    	txtDetail1.setText(txtName);
	    	txtDetail2.setText(file.getName());
		}

		adContainer = (ViewGroup) findViewById(R.id.adbox);
		if(MainActivity.adMode == 1) {
			adContainer.setVisibility(View.VISIBLE);
			// The returned id is kept for startAd, so each later banner uses the size measured
			// here.
			adId = AdBanner.sizeContainer(adContainer, this);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		if(hasFocus) {
			// Focus goes back to the background view each time the window regains focus.
			bgView.requestFocus();

			startAd();
		}
		else {
			if(adManager != null) {
				adManager.stop();
				adManager = null;
			}
		}
	}

	public void startAd() {
		
		// The previous banner is stopped before a new one is obtained, so only one runs at a time.
		if(adManager != null) {
			adManager.stop();
		}
		
		if(MainActivity.adMode == 1) {
			adManager = AdBanner.obtainWithHeight(adContainer, this, adId);
			adManager.hide();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(adManager != null) {
			adManager.stop();
			adManager = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		ActivityBinder.applyOrientation(this, MainActivity.instance);
		AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
		        // Back gives the same empty result as clsQuestion, and returning true consumes the
		        // key.
		        setResult(RESULT_OK, new Intent());
	        	finish();
	        	
		        return true;
    	}
        return super.onKeyDown(keyCode, event);
    }

	static QuestionActivity	instance;
}
