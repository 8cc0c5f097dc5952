/*
 * Lets the user pick a language, a theme or button color, and a navigation option, staging the
 * choice in pendingSetting until confirm. MainActivity.showLast packs the color in its low byte (0
 * meaning the last list item), the theme in bits 8-15 and the language in bits 16-23, and bit 0x80
 * of MainActivity.recentFile holds the checkbox. From API 21 the spinner picks a theme and theme 0
 * opens a color dialog; older versions list colors directly in the spinner. confirm saves only
 * when something differs.
 */
package my.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import neo.maruglobal.R;

public class InitSettings extends Activity {
	int pendingSetting;
	Spinner languageSpinner, themeSpinner;
	CheckBox naviCheckBox;
	boolean skipFirstSelect;
	/**
	 * Position 0 asks for a color and shows the checkbox checked; any other position stores 0x100,
	 * theme byte 1 with color byte 0, and hides and unchecks the checkbox. Both keep only the
	 * language byte of showLast.
	 */
	private void showColorPicker(int position){
		final String[]themes=getResources().getStringArray(R.array.lastopen2);
		if(position==0){
			// Color byte n preselects item n-1 and byte 0 preselects the last item, e.g. byte 2
			// selects item 1.
			AlertDialog dialog=new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog)
					.setTitle(getString(R.string.buttoncolor))
					.setSingleChoiceItems(themes, (MainActivity.showLast&0xff)==0?themes.length-1:(MainActivity.showLast&0xff)-1, 
							new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface diag, int which) {
							AppUtils.dismissSafely(diag);
							// Inverse of the preselect mapping; the theme byte becomes 0, matching
							// the theme 0 that opens this dialog.
							if(which==themes.length-1)pendingSetting=(MainActivity.showLast&0xff0000);
							else pendingSetting=(which+1)|(MainActivity.showLast&0xff0000);
						}
					}).setPositiveButton(R.string.cnl, null).create();
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.show();
			naviCheckBox.setVisibility(View.VISIBLE);
			naviCheckBox.setChecked(true);
		}else {
			pendingSetting=(MainActivity.showLast&0xff0000)|0x100;
			naviCheckBox.setVisibility(View.INVISIBLE);
			naviCheckBox.setChecked(false);
		}
	}
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		// isInMultiWindowMode needs API 24, so the version check runs first and short-circuits on
		// older devices.
		setContentView(Build.VERSION.SDK_INT>23&&isInMultiWindowMode()?R.layout.initsettings_mini:R.layout.initsettings);
		languageSpinner=(Spinner)findViewById(R.id.lang);
		themeSpinner=(Spinner)findViewById(R.id.theme);
		naviCheckBox=(CheckBox)findViewById(R.id.navi);
		// The spinner position is stored as the language index in bits 16-23, so the order of this
		// list fixes those values.
		String[] langList=new String[]{
			"("+getString(R.string.auto2)+")", getString(R.string.korean), getString(R.string.english),
			getString(R.string.japanese), getString(R.string.chinese2), getString(R.string.chinese3)
		};
		ArrayAdapter<String> adapter = 
				new ArrayAdapter<String>(this, R.layout.simple_spinner3, R.id.text1, langList);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown3);
		languageSpinner.setAdapter(adapter);
		languageSpinner.setSelection((MainActivity.showLast>>16)&0xff);
		final String[]themes=getResources().getStringArray(R.array.lastopen2);
		if(Build.VERSION.SDK_INT>20){
			adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner3, R.id.text1, 
					getResources().getStringArray(R.array.theme));
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown3);
			themeSpinner.setAdapter(adapter);
			themeSpinner.setSelection((MainActivity.showLast>>8)&0xff);
			// The checkbox is only set up here for theme 0; it mirrors bit 0x80 of recentFile.
			if(themeSpinner.getSelectedItemPosition()==0){
				naviCheckBox.setVisibility(View.VISIBLE);
				if((MainActivity.recentFile&0x80)!=0)naviCheckBox.setChecked(true);
				else naviCheckBox.setChecked(false);
			}
			// Starts from the saved value so confirm sees no change unless a pick happens.
			pendingSetting=MainActivity.showLast;
			themeSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// the first call comes from the initial setSelection
					if(!skipFirstSelect)skipFirstSelect=true;
					else showColorPicker(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}else{
			adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner3, R.id.text1, themes);
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown3);
			themeSpinner.setAdapter(adapter);
			themeSpinner.setSelection((MainActivity.showLast&0xff)==0?themes.length-1:(MainActivity.showLast&0xff)-1);
			pendingSetting=MainActivity.showLast;
			themeSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
					if(!skipFirstSelect)skipFirstSelect=true;
					else{
						// Same color mapping as the dialog: the last item stores byte 0, item n
						// stores n+1, and the theme byte is cleared.
						pendingSetting=position!=themes.length-1?(MainActivity.showLast&0xff0000)|(position+1)
								:(MainActivity.showLast&0xff0000);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
	}
	public void confirm(View view){
		// Saves when the language, the low 16 bits (color and theme) or the checkbox differ from
		// what is stored; the XOR is true when bit 0x80 and the checkbox disagree.
		if(((MainActivity.showLast>>16)&0xff)!=languageSpinner.getSelectedItemPosition()
				||(MainActivity.showLast&0xffff)!=(pendingSetting&0xffff)
				||(((MainActivity.recentFile&0x80)!=0)^naviCheckBox.isChecked())){
			// Bits above 23 end up 0; e.g. pendingSetting 0x0003 with language 2 gives 0x00020003.
			MainActivity.showLast=(pendingSetting&0xffff)|(languageSpinner.getSelectedItemPosition()<<16);
			MainActivity.recentFile=naviCheckBox.isChecked()?MainActivity.recentFile|0x80:MainActivity.recentFile&~0x80;
			MainActivity.saveSettings((Context)this);
			Intent i=new Intent();
			// Only this branch adds the changed extra; both branches return RESULT_OK.
			i.putExtra("changed",true);
			setResult(Activity.RESULT_OK,i);
			AdBanner.clearBitmapCache();
		}else setResult(Activity.RESULT_OK);
		finish();
	}
	@Override
	public void onResume(){
		super.onResume();
		ActivityBinder.applyOrientation(this,MainActivity.instance);
	}
}
