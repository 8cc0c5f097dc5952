/*
 * Shows the text-to-speech options dialog over one of two reader activities and starts reading
 * with the chosen settings. The constructor parses the saved speed, builds a TtsDialog that
 * inflates a compact or full layout and fills the start-position choices, then asks the host
 * activity to load voice languages; the LineListener callback fills the language control or closes
 * the dialog with an error. Choices appear either as spinners or as buttons that open a choice
 * popup. Confirming saves MainActivity.speechInfo as speed:start:special:flags and hands playback
 * to the host, using MainActivity statics and TextViewView.pageLimit as shared state.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import neo.maruglobal.R;

public class TtsOptions {
    static int counter;
    Activity activity;
    Dialog dialog;
    View executeButton;
    View faqButton, closeButton;
    TextView hintText;
    Spinner langSpinner;
    Button langButton;
    Spinner startPosSpinner;
    Button startButton;
    View autoNextButton;
    TextView statusText;
    /**
     * Start offsets that fill the first entries of the start list; entry i stands for positions[i]
     * and is labelled positions[i] + 1.
     */
    private int[] positions;
    private Dialog popupDialog;
    CheckBox specialCheck, lockCheck;
    /**
     * Index into the start-position list; the spinner listener keeps it current, while button mode
     * recomputes it from the button text in applyAndStart.
     */
    private int selectedIndex;
    ViewGroup adContainer;
    AdBanner adLoader;
    TextView speedLabel;
    SeekBar speedBar;
    private int speed;
    /**
     * Languages delivered by the loader callback; it stays empty until then, which keeps restartAt
     * from rebuilding the dialog.
     */
    private ArrayList<String> langList = new ArrayList<>();
    /**
     * Copy of the start texts, used in button mode to turn the button label back into an index.
     */
    private ArrayList<String> startPosList = new ArrayList<>();
    /**
     * Callback through which the host activity delivers the available voice language names.
     */
    interface LineListener {
        void onLinesLoaded(ArrayList<String> lines);
    }

    boolean useButtonMode, showCloseButton;

    /**
     * All view lookups happen in this constructor, so the outer fields for buttons and controls
     * are valid only after it has run.
     */
    class TtsDialog extends AlertDialog {
        View dialogView;

        @SuppressLint("InlinedApi")
        public TtsDialog(boolean newZero, int[] specialPos) {
            super(activity, AlertDialog.THEME_HOLO_DARK);
            setCancelable(true);//back key close
            dialogView = View.inflate(activity, R.layout.mydialog_layout, null);
            setView(dialogView);
            int color = AppUtils.getThemeTextColor();
            View splitter = dialogView.findViewById(R.id.titleDivider);
            splitter.setBackgroundColor(color);
            TextView titleText = (TextView) dialogView.findViewById(R.id.alertTitle);
            titleText.setTextColor(color);
            titleText.setText(R.string.tts);
            ViewGroup contentPanel = (ViewGroup) dialogView.findViewById(R.id.customPanel);
            View view;
            // The version check guards isInMultiWindowMode, which needs API 24. The compact layout
            // has no separate close button, so autoNextButton closes the dialog here only when
            // showCloseButton is set.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && activity.isInMultiWindowMode()) {
                view = View.inflate(activity, R.layout.tts_dialog_min, null);
                autoNextButton = view.findViewById(R.id.bg5);
                if (showCloseButton) {
                    autoNextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            close();
                        }
                    });
                }
            } else {
                view = View.inflate(activity, R.layout.tts_dialog, null);
                closeButton = view.findViewById(R.id.bg6);
                autoNextButton = view.findViewById(R.id.bg5);
                // In the full layout the close button also reopens the host's options screen
                // through showOptions, while autoNextButton just closes until setupButtons rebinds
                // it.
                if (showCloseButton) {
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            close();
                            showOptions();
                        }
                    });
                } else closeButton.setVisibility(View.GONE);
                autoNextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });
            }
            contentPanel.addView(view);
            speedBar = (SeekBar) view.findViewById(R.id.sb1);
            speedLabel = (TextView) view.findViewById(R.id.lvl1);
            executeButton = view.findViewById(R.id.bg3);
            statusText = (TextView) view.findViewById(R.id.detail4);
            executeButton.setBackgroundResource(AppUtils.getThemeDrawable());
            statusText.setTextColor(AppUtils.getAccentColor());
            statusText.setText(R.string.initing);
            // Until languages arrive the execute button only closes the dialog; setupButtons(true)
            // swaps in a listener that confirms.
            executeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
            langSpinner = (Spinner) view.findViewById(R.id.lang);
            langButton = (Button) view.findViewById(R.id.lang2);
            startPosSpinner = (Spinner) view.findViewById(R.id.startpos);
            startButton = (Button) view.findViewById(R.id.startpos2);
            faqButton = view.findViewById(R.id.faq);
            if ((MainActivity.showLast & 0xff00) == 0x100)
                ((ImageButton) faqButton).setImageResource(R.drawable.faqx_r);
            // A fresh start resets the start index; otherwise the value already held by this
            // TtsOptions is kept.
            if (newZero) selectedIndex = 0;
            // Reset to 0 while the dialog is open; the execute and auto-next buttons set it to 1
            // and 2 before confirming.
            TextViewView.pageLimit = 0;
            specialCheck = (CheckBox) view.findViewById(R.id.special);
            lockCheck = (CheckBox) view.findViewById(R.id.lock);
            if (Build.VERSION.SDK_INT < 17) {//rtl padding 지원은 4.2버전부터
                int padding = AppUtils.dpToPx(activity, 35);
                specialCheck.setPadding(padding, specialCheck.getPaddingTop(), specialCheck.getPaddingRight(), specialCheck.getPaddingBottom());
                lockCheck.setPadding(padding, lockCheck.getPaddingTop(), lockCheck.getPaddingRight(), lockCheck.getPaddingBottom());
            }
            // speechInfo fields are speed, start index, special flag and flag bits. Special is
            // checked when the third field is missing or positive, lock when bit 0 of the fourth
            // is set: "3:0:1:1" checks both, "3:0" checks only special.
            String[] options = MainActivity.speechInfo.split(":");
            if (options.length < 3 || Integer.parseInt(options[2]) > 0)
                specialCheck.setChecked(true);
            if (options.length > 3 && (Integer.parseInt(options[3]) & 1) > 0)
                lockCheck.setChecked(true);
            hintText = (TextView) view.findViewById(R.id.detail5);
            initSpeedBar();
            // langList is already filled when restartAt rebuilds the dialog, so the real languages
            // show at once; on first creation a single placeholder entry shows the initialising
            // text.
            ArrayList<String> safeLangs = langList;
            if (safeLangs.size() > 0) {
                setupButtons(true);
                // A negative lastLang means no language has been chosen yet, so the one matching
                // the app locale is picked.
                if (MainActivity.lastLang < 0)
                    MainActivity.lastLang = indexOfLanguage(safeLangs, activity);
                setButtonOptions(safeLangs.toArray(new String[safeLangs.size()]), MainActivity.lastLang);
            } else setButtonOptions(new String[]{activity.getString(R.string.initing)}, 0);
            // Must be assigned before setupStartOptions below, which sizes the start list from it.
            positions = specialPos;
            if (useButtonMode) {
                langSpinner.setVisibility(View.GONE);
                langButton.setVisibility(View.VISIBLE);
                startPosSpinner.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
                int resId = (MainActivity.showLast & 0xff00) == 0x100 ? R.drawable.q_dark2_w : R.drawable.q_dark2;
                langButton.setBackgroundResource(resId);
                startButton.setBackgroundResource(resId);
                // Dismissing the dialog also dismisses any open choice popup.
                setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (popupDialog != null) AppUtils.dismissSafely(popupDialog);
                    }
                });
            }
            setupStartOptions(newZero);
            // adContainer is looked up only in this mode, matching the adMode test in startAd.
            if (MainActivity.adMode == 1) {
                adContainer = (ViewGroup) view.findViewById(R.id.adbox);
                adContainer.setVisibility(View.VISIBLE);
            }
            // Compact window: the title is set to 50dp high and both bottom buttons to 40dp.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && activity.isInMultiWindowMode()) {
                final int h = AppUtils.dpToPx(activity, 40);
                ViewGroup.LayoutParams lp = titleText.getLayoutParams();
                lp.height = AppUtils.dpToPx(activity, 50);
                titleText.setLayoutParams(lp);
                lp = executeButton.getLayoutParams();
                lp.height = h;
                executeButton.setLayoutParams(lp);
                lp = autoNextButton.getLayoutParams();
                lp.height = h;
                autoNextButton.setLayoutParams(lp);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With fullScreen mode 2 on API 19 and later, the window is made non-focusable and
            // takes the activity's system UI visibility. It goes through the outer dialog field,
            // which TtsOptions assigns right after constructing this instance, before onCreate can
            // run.
            boolean hasFlag = MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
            if (hasFlag) {
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        // recreates the ad banner whenever the dialog regains focus
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                // Focus moves to the execute button, and any previous banner is stopped and
                // dropped first because startAd reuses a non-null adLoader.
                executeButton.requestFocus();
                if (adLoader != null) {
                    adLoader.stop();
                    adLoader = null;
                }
                startAd();
            }
        }
    }

    public TtsOptions(Activity activity, String text, boolean newZero, int[] specialPos, boolean showCloseButton, boolean buttonMode) {
        this.activity = activity;
        this.showCloseButton = showCloseButton;
        useButtonMode = buttonMode;
        // speed must be parsed before the dialog is built, since initSpeedBar inside TtsDialog
        // reads it; faqButton is found only in that constructor, so its listener is set
        // afterwards.
        speed = Integer.parseInt(MainActivity.speechInfo.split(":")[0]);
        dialog = new TtsDialog(newZero, specialPos);
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/tts/faq"));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
            }
        });
        final LineListener lineListener = new LineListener() {
            @Override
            public void onLinesLoaded(ArrayList<String> strList) {
                // Holds the list's lock while reading it, the same lock indexOfLanguage takes. An
                // empty list closes the dialog and reports a TTS error, as does any exception;
                // otherwise the list is copied into langList.
                try {
                    synchronized (strList) {
                        if (strList.size() == 0) {
                            close();
                            ActivityBinder.showTtsError(activity);
                        } else {
                            setupButtons(true);
                            if (MainActivity.lastLang < 0)
                                MainActivity.lastLang = indexOfLanguage(strList, activity);
                            setButtonOptions(strList.toArray(new String[strList.size()]), MainActivity.lastLang);
                        }
                        langList.clear();
                        langList.addAll(strList);
                    }
                } catch (Throwable e) {
                    close();
                    ActivityBinder.showTtsError(activity);
                }
            }
        };
        // Only these two host types start the language loader; with any other activity the dialog
        // keeps its placeholder. The loader also receives a runnable that closes this dialog.
        if(activity instanceof TextViewActivity) {
            final Runnable close=new Runnable() {
                @Override
                public void run() {
                    close();
                }
            };
            ((TextViewActivity)activity).textView.loadTtsLanguages(activity, lineListener, close);
        }
        else if(activity instanceof TextRecycleViewActivity){
            final Runnable close=new Runnable() {
                @Override
                public void run() {
                    close();
                }
            };
            ((TextRecycleViewActivity) activity).startSpeechLoader(activity, lineListener, close);
        }
    }

    /**
     * Picks the app locale's language by display name: KR gives korean, JP japanese, CN or TW
     * chinese, anything else english. Returns its index in langs, or 0 when absent; country TW
     * with [English, Chinese] gives 1.
     */
    static int indexOfLanguage(List<String> langs, Context context) {
        String country = AppUtils.getAppLocale().getCountry();
        synchronized (langs) {
            int index = langs.indexOf(Locale.KOREA.getCountry().equals(country) ? context.getString(R.string.korean) :
                    (Locale.JAPAN.getCountry().equals(country) ? context.getString(R.string.japanese) :
                            ((Locale.CHINA.getCountry().equals(country) || Locale.TAIWAN.getCountry().equals(country)) ? context.getString(R.string.chinese) :
                                    (context.getString(R.string.english)))));
            return index >= 0 ? index : 0;
        }
    }

    // shows a notice for one specific Google TTS build when it speaks Korean
    static void showVoiceWarning(final Activity activity, TextToSpeech tts) {
        // Any failure reading the engine language or package version is swallowed and leaves the
        // warning off.
        boolean showWarn = false;
        try {
            String lang = tts.getLanguage().getLanguage();
            if ("com.google.android.tts".equals(tts.getDefaultEngine()) && ("kor".equals(lang) || "ko".equals(lang))) {
                String version = activity.getPackageManager().getPackageInfo("com.google.android.tts", 0).versionName;
                if ("25.2.1.361632836".equals(version)) showWarn = true;
            }
        } catch (Exception ignored) {
        }
        // Both overridden callbacks set bit 0x80000 of recentFile and save settings when the box
        // is unchecked; applyAndStart calls this method only while that bit is clear. The second
        // callback also opens a help page.
        if (showWarn) new ShowAgainDialog(activity, activity.getString(R.string.ttsvoice), activity.getString(R.string.ttsvoice_desc), activity.getString(R.string.info), false, true, true, null, false) {
            @Override
            public void getUri() {
                if (!isChecked()) {
                    MainActivity.recentFile |= 0x80000;
                    MainActivity.saveSettings((Context) activity);
                }
            }

            @Override
            public void getCurrentPath() {
                if (!isChecked()) {
                    MainActivity.recentFile |= 0x80000;
                    MainActivity.saveSettings((Context) activity);
                }
                String blogUrl = "https://help.example/tts/voice";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(blogUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
            }
        }.getIndex();
    }

    /**
     * Shows the saved speed, then tracks the bar: each change updates speed and its label, and the
     * value reaches speechInfo only in applyAndStart.
     */
    private void initSpeedBar() {
        updateSpeedLabel();
        speedBar.setProgress(speed);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speed = progress;
                updateSpeedLabel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
    private void updateSpeedLabel() {
        String gradeText = activity.getString(R.string.speed_suffix);
        // The shown rate is (speed + 2) / 5, so progress 3 reads 1.0 and progress 0 reads 0.4.
        float grade = (speed + 2) / 5.0f;
        speedLabel.setText(gradeText.replace("{0}", String.valueOf(grade)));
    }

    /**
     * Stops the banner, then dismisses the choice popup and the dialog.
     */
    public void close() {
        if (adLoader != null) {
            adLoader.stop();
            adLoader = null;
        }
        if (popupDialog != null) AppUtils.dismissSafely(popupDialog);
        AppUtils.dismissSafely(dialog);
    }

    /**
     * Acts only while the dialog is showing and languages are loaded; the replacement starts from
     * index 0 with a single start position and reuses langList for its language control.
     */
    void restartAt(int position) {
        if (dialog.isShowing() && langList.size() > 0) {
            AppUtils.dismissSafely(dialog);
            dialog = new TtsDialog(true, new int[]{position});
            updateDialogSize();
        }
    }

    void setupButtons(boolean executement) {
        if (executement) {
            statusText.setText(R.string.execute);
            executeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextViewView.pageLimit = 1;
                    TtsOptions.this.confirm();
                }
            });
            // Auto-next is offered only when showDelete is negative and bit 31 of nextAlgorithm is
            // clear, since the mask keeps just the top and bottom bytes and the sign decides the
            // test. Otherwise the button is hidden when showCloseButton is set, and keeps its
            // earlier listener when it is not.
            if (MainActivity.showDelete < 0 && (MainActivity.nextAlgorithm & ~0xffff00) >= 0) {
                autoNextButton.setBackgroundResource(AppUtils.getThemeIconDrawable());
                hintText.setText(R.string.autonext);
                hintText.setTypeface(null, Typeface.BOLD);
                autoNextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextViewView.pageLimit = 2;
                        TtsOptions.this.confirm();
                    }
                });
            } else if (showCloseButton) autoNextButton.setVisibility(View.GONE);
        } else {
            // This branch leaves only the auto-next button, which closes the dialog.
            executeButton.setVisibility(View.GONE);
            hintText.setText(R.string.closefile);
            autoNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
    }

    void setSpinnerItems(String[] items, int position) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.simple_spinner, R.id.text1, items);
        adapter.setDropDownViewResource((MainActivity.showLast & 0xff00) == 0x100 ? R.layout.simple_spinner_dropdown_w : R.layout.simple_spinner_dropdown);
        langSpinner.setAdapter(adapter);
        // Out-of-range selections fall back to the first item; lastLang 5 with three languages
        // selects 0.
        if (position < 0 || position >= items.length) position = 0;
        langSpinner.setSelection(position);
    }

    void applyAndStart() {
        // In button mode the language index comes from the button text's place in langList, giving
        // -1 when the text is not found.
        MainActivity.lastLang = useButtonMode?langList.indexOf(langButton.getText().toString()):langSpinner.getSelectedItemPosition();
        String info[] = MainActivity.speechInfo.split(":");
        int extra = 0;
        if (info.length > 3) {
            // keeps the stored flags except the lowest five bits
            extra = Integer.parseInt(info[3]) & ~(1 | 1 << 4 | 1 << 3 | 1 << 2 | 1 << 1);
        }
        // A stored fourth field of 35 becomes 32 after the mask, and 33 with the lock box checked.
        if(lockCheck.isChecked()) extra |= 1;
        Object start;
        if(useButtonMode) {
            start=startButton.getText().toString();
            // Button mode recovers the start index from the label; spinner mode relies on the
            // listener set in setupStartOptions.
            selectedIndex = startPosList.indexOf(start);
        }
        else start = startPosSpinner.getSelectedItem();
        // Written in the same field order that the TtsDialog constructor and setupStartOptions
        // parse.
        MainActivity.speechInfo = this.speed + ":" + selectedIndex + ":" + (specialCheck.isChecked() ? 1 : 0) + ":" + extra;
        MainActivity.saveSettings((Context) activity);
        if (activity instanceof TextViewActivity) {
            final TextViewActivity textActivity = (TextViewActivity) activity;
            // When the check fails, the settings are already saved but playback does not start.
            if (!textActivity.ensureDoNotDisturb()) {
                return;
            }
            textActivity.ttsPlaying = true;
            textActivity.ttsSetup = false;
            // Matched by display text. The startpos5 entry starts from the first visible page, the
            // startpos4 entry calls beginTts(false, ...), and any other entry calls beginTts(true,
            // ...).
            if (activity.getString(R.string.startpos5).equals(start)) {
                textActivity.savedPage = textActivity.textView.getVisibleFirst();
                textActivity.savedOffset = 0;
            } else if (activity.getString(R.string.startpos4).equals(start))
                textActivity.textView.beginTts(false, null);
            else
                textActivity.textView.beginTts(true, null);
            textActivity.setupScheduler();
            textActivity.playbackState = null;
            // The voice warning is skipped once bit 0x80000 of recentFile is set.
            if ((MainActivity.recentFile & 0x80000) == 0)
                showVoiceWarning(activity, TextPageView.tts);
        } else if (activity instanceof TextRecycleViewActivity) {
            final TextRecycleViewActivity textActivity = (TextRecycleViewActivity) activity;
            if (!textActivity.checkSilentMode()) {
                return;
            }
            textActivity.ttsActive = true;
            textActivity.ttsWasPaused = true;
            textActivity.ttsPaused = false;
            // startpos5 reads from the first visible page with no end, startpos4 from
            // positions[0], and any other entry from positions[selectedIndex]. This indexing holds
            // because the numbered entries come first in the start list.
            if (activity.getString(R.string.startpos5).equals(start)) {
                textActivity.savedStart = textActivity.firstVisiblePage();
                textActivity.savedEnd = 0;
                textActivity.startTtsReading(false, -1, null);
            } else if (activity.getString(R.string.startpos4).equals(start)) {
                textActivity.startTtsReading(false, positions[0], null);
            } else {
                textActivity.startTtsReading(true, positions[selectedIndex], null);
            }
            textActivity.setupVolumeKeys();
            textActivity.speechSession = null;
            if ((MainActivity.recentFile & 0x80000) == 0)
                showVoiceWarning(activity, TextRecycleViewActivity.tts);
        }
    }

    void setupStartOptions(boolean newZero) {
        String[] posTexts;
        if(!newZero) {
            // Numbered entries come first, one per position and shown one-based, then startpos4
            // unless starting fresh, then startpos5. For positions {9, 41} this gives entries for
            // 10 and 42, then startpos4, then startpos5.
            posTexts = new String[positions.length + 2];
            for (int i = 0; i < positions.length; i++)
                posTexts[i] = activity.getString(R.string.startpos3).replace("{0}", String.valueOf(positions[i] + 1));
            posTexts[positions.length] = activity.getString(R.string.startpos4);
            posTexts[positions.length + 1] = activity.getString(R.string.startpos5);
        }
        else{
            posTexts = new String[positions.length + 1];
            for (int i = 0; i < positions.length; i++)
                posTexts[i] = activity.getString(R.string.startpos3).replace("{0}", String.valueOf(positions[i] + 1));
            posTexts[positions.length] = activity.getString(R.string.startpos5);
        }
        // start position
        int position = 0;

        String speechInfo = MainActivity.speechInfo;
        if (speechInfo != null) {
            String parts[] = speechInfo.split(":");
            // The saved start index from the second speechInfo field is reused if it fits this
            // list, otherwise 0.
            position = Integer.parseInt(parts[1]);
            if (position < 0 || position >= posTexts.length) position = 0;
        }
        if (useButtonMode) {
            startPosList.clear();
            for (String text : posTexts)
                startPosList.add(text);
            startButton.setText(posTexts[position]);
            final String[] choices=posTexts;
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only one choice popup is open at a time; applyAndStart later reads the pick
                    // back from the button text.
                    if(popupDialog!=null)AppUtils.dismissSafely(popupDialog);
                    popupDialog=ActivityBinder.showChoiceDialog(activity,choices,startButton);
                }
            });
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.simple_spinner, R.id.text1, posTexts);
            adapter.setDropDownViewResource((MainActivity.showLast & 0xff00) == 0x100 ? R.layout.simple_spinner_dropdown_w : R.layout.simple_spinner_dropdown);
            startPosSpinner.setAdapter(adapter);
            startPosSpinner.setSelection(position);
            startPosSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedIndex=position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Button mode labels the button with languages[defaultIndex]; spinner mode passes the index to
     * setSpinnerItems, which clamps it.
     */
    void setButtonOptions(final String[] languages, int defaultIndex) {
        if (useButtonMode) {
            langButton.setText(languages[defaultIndex]);
            langButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(popupDialog!=null)AppUtils.dismissSafely(popupDialog);
                    popupDialog=ActivityBinder.showChoiceDialog(activity, languages, langButton);
                }
            });
        }else setSpinnerItems(languages, defaultIndex);
    }

    void confirm() {
        // The dialog is dismissed before the settings are applied and playback starts.
        AppUtils.dismissSafely(dialog);
        applyAndStart();
    }

    public void updateDialogSize(){
        // Landscape passes 700dp when screenSize is above 7 and the value -3 otherwise; portrait
        // passes WRAP_CONTENT.
        ActivityBinder.resizeDialog(dialog, activity, activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? (MainActivity.screenSize > 7 ? AppUtils.dpToPx(activity, 700) : -3) : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    void showOptions() {
        if(activity instanceof TextViewActivity)
            ((TextViewActivity)activity).showOpt(null);
        else if(activity instanceof TextRecycleViewActivity)
            ((TextRecycleViewActivity)activity).showOpt(null);
    }

    /**
     * Does nothing unless adMode is 1; an existing banner is reused, and hide is called on it.
     */
    public void startAd() {
        if (MainActivity.adMode == 1) {
            if (adLoader == null) adLoader = AdBanner.obtain(activity, adContainer, true);
            adLoader.hide();
        }
    }
}
