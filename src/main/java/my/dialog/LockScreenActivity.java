/*
 * Runs a four-digit PIN keypad that unlocks, sets or clears the password held in
 * MainActivity.lockPassword, chosen by the "setting" extra (0, 1 or 2). onCreate may close at once
 * if the caller named in the "class" extra no longer has a live instance; otherwise it picks a
 * layout from multi-window state, MainActivity.orientation and the "orient" rotation.
 * KeypadAdapter builds the twelve keys, each routed to onKeypadPress, which fills the four dots
 * and on the fourth digit hands off to submitPin (mode 1) or verifyOrClear (modes 0 and 2). The
 * input is shared state in enteredPin, which showStatus empties.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import neo.maruglobal.R;

public class LockScreenActivity extends Activity{
    /**
     * Shared by showStatus so its resets run on the main thread after the current click returns.
     */
    Handler handler = new Handler();
    View pwGroup;
    View dot1;
    View dot2;
    View dot3;
    View dot4;
    /**
     * Holds zero to four digit characters; its length decides which dot onKeypadPress fills or
     * empties.
     */
    StringBuilder enteredPin = new StringBuilder();
    TextView descriptionView;
    /**
     * Read from the "setting" extra in onCreate: 1 takes the enter-twice path in submitPin, 2
     * makes verifyOrClear remove the password, and any other value, 0 by default, only verifies.
     */
    int mode;
    View decorView;
    Drawable emptyDotDrawable;
    Drawable filledDotDrawable;
    /**
     * One of the Surface.ROTATION_* values; KeypadAdapter also reads it to pick the key
     * arrangement when the orientation setting is sensor.
     */
    int rotation;
    /**
     * Set once in onCreate; it wins over orientation for both the layout and the key arrangement.
     */
    boolean inMultiWindow;
    
    /*
     * mode = 0 : 암호 입력(잠금 해제)
     * mode = 1 : 암호 설정
     * mode = 2 : 암호 풀기
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Stops early if the named calling screen no longer has a live static instance, so the
        // lock does not appear over a closed activity; a simple name not listed here, or no extra,
        // falls through.
        String className = getIntent().getStringExtra("class");
        if (className != null) {
            // Keeps only the text after the last dot, e.g. "my.dialog.TextViewActivity" gives
            // "TextViewActivity"; with no dot, lastIndexOf gives -1 and the whole string is kept.
            String classSimpleName = className.substring(className.lastIndexOf('.') + 1);
            if ("MainActivity".equals(classSimpleName) && MainActivity.instance == null) {
                finish();
                return;
            } else if ("ImageViewActivity".equals(classSimpleName) && ImageViewActivity.instance == null) {
                finish();
                return;
            } else if ("ImageRecycleViewActivity".equals(classSimpleName) && ImageRecycleViewActivity.instance == null) {
                finish();
                return;
            } else if ("TextViewActivity".equals(classSimpleName) && TextViewActivity.instance == null) {
                finish();
                return;
            } else if ("TextRecycleViewActivity".equals(classSimpleName) && TextRecycleViewActivity.instance == null) {
                finish();
                return;
            }
        }
        
        AppUtils.applyTheme(this, false);
        // A missing extra defaults to ROTATION_90, which the mapping below treats as landscape.
        rotation = getIntent().getIntExtra("orient", Surface.ROTATION_90);
        // isInMultiWindowMode exists only from API 24, so the SDK check must come first; in
        // multi-window the compact layout is used and no orientation is requested.
        inMultiWindow = android.os.Build.VERSION.SDK_INT > 23 && isInMultiWindowMode();
        if (inMultiWindow) {
            setContentView(R.layout.lockscreen_min);
        } else {
            // A fixed orientation setting is applied directly; any value other than the two
            // landscape ones gets the portrait layout.
            if (MainActivity.orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                setRequestedOrientation(MainActivity.orientation);
                if (MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                    MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    setContentView(R.layout.lockscreen_land);
                } else {
                    setContentView(R.layout.lockscreen_port);
                }
            } else {
                // Rotation mapping: 90 (also the default when the extra is absent) is landscape, 180
                // is reverse portrait, 270 is reverse landscape, and anything else is portrait.
                if (rotation == Surface.ROTATION_90) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    setContentView(R.layout.lockscreen_land);
                } else if (rotation == Surface.ROTATION_180) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    setContentView(R.layout.lockscreen_port);
                } else if (rotation == Surface.ROTATION_270) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    setContentView(R.layout.lockscreen_land);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    setContentView(R.layout.lockscreen_port);
                }
            }
        }
        
        Resources res = getResources();
        BitmapDrawable bg;
        // A second byte of showLast equal to 1 (0x100) selects the "_r" and "_w" asset variants
        // here and in every other theme check in this class.
        if ((MainActivity.showLast & 0xff00) == 256)
            bg = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, R.drawable.pattern_r));
        else
            bg = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, R.drawable.pattern));
        // Repeating in both directions tiles the small pattern bitmap across the whole background
        // view.
        bg.setTileModeX(Shader.TileMode.REPEAT);
        bg.setTileModeY(Shader.TileMode.REPEAT);
        findViewById(R.id.bg).setBackground(bg);
    
        // The adapter does not read the layout; it decides its own key arrangement from
        // orientation, rotation and inMultiWindow.
        GridView gridView = (GridView) findViewById(R.id.gridview);
        gridView.setAdapter(new KeypadAdapter());

        pwGroup = findViewById(R.id.pwgrp);

        dot1 = pwGroup.findViewById(R.id.pw1);
        dot2 = pwGroup.findViewById(R.id.pw2);
        dot3 = pwGroup.findViewById(R.id.pw3);
        dot4 = pwGroup.findViewById(R.id.pw4);
        
        // Both dot drawables are kept in fields because onKeypadPress and showStatus swap them on
        // every key press.
        if ((MainActivity.showLast & 0xff00) == 256) {
            emptyDotDrawable = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, R.drawable.circle_r_empty));
            filledDotDrawable = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, R.drawable.circle_r));
        } else {
            emptyDotDrawable = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, R.drawable.circle_empty));
            filledDotDrawable = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, R.drawable.circle));
        }
        dot1.setBackgroundDrawable(emptyDotDrawable);
        dot2.setBackgroundDrawable(emptyDotDrawable);
        dot3.setBackgroundDrawable(emptyDotDrawable);
        dot4.setBackgroundDrawable(emptyDotDrawable);

        descriptionView = (TextView) findViewById(R.id.lock_desc);

        Intent intent = getIntent(); 
        // Missing extra means 0, the plain unlock check.
        mode = intent.getIntExtra("setting", 0);
        
        // Mode 0 leaves the title the layout already has.
        if (mode == 1) {
            TextView title = findViewById(R.id.lock_title);
            title.setText(R.string.inputtitle2);
        } else if (mode == 2) {
            TextView title = findViewById(R.id.lock_title);
            title.setText(R.string.inputtitle3);
        }

        decorView = getWindow().getDecorView();
        // Any positive fullScreen hides the status bar; only 2 also hides navigation.
        if (MainActivity.fullScreen > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // IMMERSIVE_STICKY exists from API 19, which is why the check is greater than 18.
            if (MainActivity.fullScreen == 2 && android.os.Build.VERSION.SDK_INT > 18) {
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Reapplies the flags whenever the navigation bar comes back, so it is
                        // hidden again after the user reveals it.
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                });
            }
        }
    }
    
    /**
     * Null until the first of the two entries in mode 1, and reset to null after a mismatch.
     */
    private String firstPin;
    
    /**
     * Needs both entries to match: for example 1234 then 1234 stores "1234" and finishes with
     * RESULT_OK, while 1234 then 1243 drops the first entry and starts over.
     */
    private void submitPin() {
        if (enteredPin.length() != 4) return;
        String pin = enteredPin.toString();
        // First entry: keep it, then clear the dots and ask for it again.
        if (firstPin == null) {
            firstPin = pin;
            showStatus(getString(R.string.inputpw2));
        } else {
            // The password is written only after a matching second entry, so a mismatch leaves the
            // old value in place.
            if(firstPin.equals(pin)) {
                MainActivity.lockPassword = firstPin;
                Toast.makeText(LockScreenActivity.this, R.string.inputpwok, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            } else {
                // Clearing firstPin here means the next four digits count as a new first entry,
                // not a second try.
                firstPin = null;
                showStatus(getString(R.string.inputpw));
                Toast.makeText(LockScreenActivity.this, R.string.inputpwerror, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Keypad handler: "C" removes the newest digit and empties its dot, and any other label is
     * appended as a digit.
     */
    private void onKeypadPress(Button button) {
        String bText = button.getText().toString();
        
        // Only the last digit is removed, chosen by the current length; with no digits the press
        // does nothing.
        if (bText.equals("C")) {
            if (enteredPin.length() > 3) {
                dot4.setBackgroundDrawable(emptyDotDrawable);
                enteredPin.deleteCharAt(3);
            } else if (enteredPin.length() > 2) {
                dot3.setBackgroundDrawable(emptyDotDrawable);
                enteredPin.deleteCharAt(2);
            } else if (enteredPin.length() > 1) {
                dot2.setBackgroundDrawable(emptyDotDrawable);
                enteredPin.deleteCharAt(1);
            } else if (enteredPin.length() > 0) {
                dot1.setBackgroundDrawable(emptyDotDrawable);
                enteredPin.deleteCharAt(0);
            }
        } else {
            View v;
            // The nested length checks pick the dot for the new digit: length 0 fills dot1, 1
            // fills dot2, 2 fills dot3, and 3 finishes the PIN below.
            if (enteredPin.length() > 0) {
                if (enteredPin.length() > 1) {
                    // The fourth digit completes the PIN: mode 1 submits it at once, while the
                    // other modes check it after a delay.
                    if (enteredPin.length() == 3) {
                        enteredPin.append(bText);
                        dot4.setBackgroundDrawable(filledDotDrawable);
                        if (mode == 1) {
                            submitPin();
                        } else {
                            // The 100 ms delay lets the filled fourth dot draw before the check
                            // clears the dots, shakes or finishes the activity.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    verifyOrClear(mode == 2);
                                }
                            }, 100);
                        }
                        return;
                    }
                    else {
                        enteredPin.append(bText);
                        v = dot3;
                    }
                }
                else {
                    enteredPin.append(bText);
                    v = dot2;
                }
            }
            else {
                enteredPin.append(bText);
                v = dot1;
            }
            // Reached for the first three digits only, since the fourth-digit branch returns
            // early.
            v.setBackgroundDrawable(filledDotDrawable);
        }
    }
    
    /**
     * Empties the input and all four dots 10 ms later; a null message keeps the current
     * description text.
     */
    private void showStatus(final String message) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                enteredPin.setLength(0);
                dot1.setBackgroundDrawable(emptyDotDrawable);
                dot2.setBackgroundDrawable(emptyDotDrawable);
                dot3.setBackgroundDrawable(emptyDotDrawable);
                dot4.setBackgroundDrawable(emptyDotDrawable);
                // verifyOrClear passes null because its animation listener sets its own text right
                // after this call.
                if (message != null)
                    descriptionView.setText(message);
            }
        }, 10L);
    }
    
    /**
     * Compares enteredPin with MainActivity.lockPassword; a null stored password never equals the
     * string, so the wrong-PIN path runs.
     */
    private void verifyOrClear(final boolean clear) {
        if (enteredPin.length() != 4) return;
        if (enteredPin.toString().equals(MainActivity.lockPassword)) {
            // Clear mode removes the stored password; unlock mode only updates the text before
            // finishing.
            if (clear) {
                MainActivity.lockPassword = null;
                Toast.makeText(LockScreenActivity.this, R.string.clearpwok, Toast.LENGTH_SHORT).show();
            } else {
                descriptionView.setText(R.string.inputpwok2);
            }
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        } else {
            // Wrong PIN: the dots shake while the error shows in red, then the input and prompt
            // are reset when the animation ends.
            Animation anim = AnimationUtils.loadAnimation(LockScreenActivity.this, R.anim.shake);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The reset waits for the animation end so the filled dots stay visible during
                    // the shake.
                    showStatus(null);
                    if ((MainActivity.showLast & 0xff00) == 256)
                        descriptionView.setTextColor(0xff000000);
                    else
                        descriptionView.setTextColor(0xffffffff);
                    descriptionView.setText(R.string.inputpw);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationStart(Animation animation) {
                    descriptionView.setTextColor(0xffe7492e);
                    descriptionView.setText(R.string.inputpwerror);
                }
            });
            // Animates only the dot group, not the keypad.
            pwGroup.startAnimation(anim);
        }
    }

    /**
     * Gives the grid exactly twelve cells in one of two arrangements; getItem and getItemId return
     * fixed values, and keys are told apart by their label text.
     */
    class KeypadAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Landscape or multi-window uses the two-row layout, and portrait uses the 3x4 grid.
            // When neither applies and the setting is sensor, the "orient" rotation decides, with
            // 90 or 270 choosing the two-row layout.
            if (MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
                inMultiWindow) {
                return createKeyView(position, v);
            } else if (MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                return createKeyViewInGroup(position, v, parent);
            } else if (MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                return createKeyView(position, v);
            }
            return createKeyViewInGroup(position, v, parent);
        }

        @Override
        public int getCount() {
            return 12;
        }
    
        /**
         * Two-row order: positions 0 to 4 show "1" to "5", 5 is "C", 6 to 9 show "6" to "9", 10 is
         * "0", and 11 is an empty cell.
         */
        private View createKeyView(int position, View v) {
            // The empty cell is a plain transparent View, not a button, so clicks there reach no
            // handler.
            if (position == 11) {
                if (v == null) {
                    v = new View(LockScreenActivity.this);
                }
                v.setBackgroundColor(0);
                return v;
            }
            
            Button b;
            int textSize = 20;
            // Smaller text keeps the keys readable in the compact multi-window layout.
            if (inMultiWindow) textSize = 16;
            // Colors, size and the click listener are set only when a new Button is made; a
            // recycled view keeps the ones it already has and only gets a new label.
            if (v == null) {
                b = new Button(LockScreenActivity.this);
                if (position == 5) {
                    if ((MainActivity.showLast & 0xff00) == 256) {
                        b.setTextColor(0xff606060);
                        b.setBackgroundResource(R.drawable.q_dark_w);
                    } else {
                        b.setTextColor(0xffa0a0a0);
                        b.setBackgroundResource(R.drawable.q_dark);
                    }
                } else {
                    if ((MainActivity.showLast & 0xff00) == 256) {
                        b.setTextColor(0xff101010);
                        b.setBackgroundResource(R.drawable.q_grey2_w);
                    } else {
                        b.setTextColor(0xffe0e0e0);
                        b.setBackgroundResource(R.drawable.q_grey2);
                    }
                }
                b.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                b.setTypeface(Typeface.DEFAULT_BOLD);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onKeypadPress((Button) v);
                    }
                });
            } else {
                b = (Button)v;
            }
            
            // The label is what onKeypadPress reads, so "C" must stay exactly that text.
            String s;
            if (position == 5)
                s = "C";
            else if (position < 5) s = String.valueOf(position + 1);
            else if (position == 10) s = "0";
            else s = String.valueOf(position);

            b.setText(s);
            return b;
        }
    
        /**
         * Grid order: positions 0 to 8 show "1" to "9", 9 is an empty cell, 10 is "0", and 11 is
         * "C".
         */
        private View createKeyViewInGroup(int position, View v, ViewGroup parent) {
            if (position == 9) {
                if (v == null) {
                    v = new View(LockScreenActivity.this);
                }
                v.setBackgroundColor(0);
                return v;
            }
            
            Button b;
            if (v == null) {
                b = new Button(LockScreenActivity.this);
                if (position == 11) {
                    if ((MainActivity.showLast & 0xff00) == 256) {
                        b.setTextColor(0xff606060);
                        b.setBackgroundResource(R.drawable.q_dark_w);
                    } else {
                        b.setTextColor(0xffa0a0a0);
                        b.setBackgroundResource(R.drawable.q_dark);
                    }
                } else {
                    if ((MainActivity.showLast & 0xff00) == 256) {
                        b.setTextColor(0xff101010);
                        b.setBackgroundResource(R.drawable.q_grey2_w);
                    } else {
                        b.setTextColor(0xffe0e0e0);
                        b.setBackgroundResource(R.drawable.q_grey2);
                    }
                }
                b.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                b.setTypeface(Typeface.DEFAULT_BOLD);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onKeypadPress((Button) v);
                    }
                });
            } else {
                b = (Button)v;
            }
            
            // For example position 4 gives "5" and position 10 gives "0".
            String s;
            if (position == 11) s = "C";
            else if (position < 9) s = String.valueOf(position + 1);
            else if (position == 10) s = "0";
            else return b;

            b.setText(s);
            return b;
        }
    }
    /**
     * Back always finishes this screen and consumes the key; no result is set, so the caller gets
     * RESULT_CANCELED.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In unlock mode, leaving without the PIN also finishes every known app screen, so no
            // content is left open behind the lock.
            if (mode == 0) {
                if (TextViewActivity.instance != null)
                    TextViewActivity.instance.finish();
                if (ImageViewActivity.instance != null)
                    ImageViewActivity.instance.finish();
                if (TextRecycleViewActivity.instance != null)
                    TextRecycleViewActivity.instance.finish();
                if (ImageRecycleViewActivity.instance != null)
                    ImageRecycleViewActivity.instance.finish();
                if (QuestionActivity.instance != null)
                    QuestionActivity.instance.finish();
                if (MainActivity.instance != null)
                    MainActivity.instance.finish();
            }
            finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    /**
     * Brightness and immersive flags are set again on each return to the foreground, since the
     * listener in onCreate only reacts to later visibility changes.
     */
    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();

        AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
        if (MainActivity.fullScreen == 2 && android.os.Build.VERSION.SDK_INT > 18)
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
