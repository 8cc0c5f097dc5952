package my.dialog;

import android.content.res.Configuration;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import neo.maruglobal.R;

/**
 * 자동 자르기 여백(상하좌우, 중앙)과 수동 회전을 설정하는 화면.
 * 여백 값은 화면에 퍼센트로 표시되고, 회전 값은 MainActivity.colorIdx에 기록된다.
 */
@SuppressLint("NewApi")
public class CropImageActivity extends Activity {
	// 필드 정의 ==============================
	// * 회전 경고 표시 모드
	static int MODE_SINGLE=1;
	static int MODE_OVER_EDGE=2;
	static int MODE_NEG_EDGE=3;
	static int MODE_RECYCLE=4;
	static int MODE_ZOOMED=5;
	
	// * 인텐트로 받은 way 값
	int wayMode;
	
	// * 인텐트로 받은 part 값
	int partMode;
	
	// * 인텐트로 받은 위치
	int position;
	
	// * 호출된 곳의 class 이름. ImageViewActivity나 ImageRecycleViewActivity 등등
	String callerClass;
	
	// * 현재 사용자 입력값을 저장
	public static int cropLeft;
	public static int cropTop;
	public static int cropRight;
	public static int cropBottom;
	public static int cropCenter;
	
	// * 비율 고정해서 조정할건지.
	public static int fixRateOn=0;
	
	// * 현재 사용자가 지정한 회전각도
	int rotation;

	// * 화면 레이블들
	TextView topLabel;
	TextView leftLabel;
	TextView rightLabel;
	TextView bottomLabel;
	TextView centerLabel;
	TextView descLabel;
	TextView rotateLabel;
	
	// * 비율 고정 체크박스
	CheckBox fixRateBox;
	
	// * 자르기 화면과 회전 화면을 전환하는 flipper 뷰
	ViewFlipper flipper;
	
	
  // * 전면화면 대응
  View decorView;
  
  // * 광고데이타
  ViewGroup adBox;
  AdBanner adBanner;

	// 함수 정의 ===========================
	private void flipForward() {
		Animation inAnim;
		int outAnimId;

		// 애니메이션 폈다 접기
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			inAnim = AnimationUtils.loadAnimation(this, R.anim.flipin_y);
			outAnimId = R.anim.flipout_y;
		} else {
			inAnim = AnimationUtils.loadAnimation(this, R.anim.flipin);
			outAnimId = R.anim.flipout;
		}
		Animation outAnim = AnimationUtils.loadAnimation(this, outAnimId);
		flipper.setInAnimation(inAnim);
		flipper.setOutAnimation(outAnim);

		flipper.showNext();
	}

	private void flipBack() {
		Animation inAnim;
		int outAnimId;

		// 애니메이션 폈다 접기
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			inAnim = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse_y);
			outAnimId = R.anim.flipout_reverse_y;
		} else {
			inAnim = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
			outAnimId = R.anim.flipout_reverse;
		}
		Animation outAnim = AnimationUtils.loadAnimation(this, outAnimId);
		flipper.setInAnimation(inAnim);
		flipper.setOutAnimation(outAnim);

		flipper.showPrevious();
	}

	// 경고 모드에 따라 회전 제목과 경고 문구를 갱신한다.
	private void updateWarnings(int wayMode) {
		// == Set warn desc
		StringBuilder warnDesc = new StringBuilder();
		int editableExtStart=0;
		boolean editable = false;
		
		int degree = 0;
		boolean multiVisible = false;
		String extName = "";
		// Every mode except MODE_SINGLE, including 0, reads the first visible image. In
		// MODE_SINGLE, degree stays 0 and extName stays "", so the line reads "not applicable".
		if (wayMode != MODE_SINGLE) {
			if ("ImageRecycleViewActivity".equals(callerClass)) {
				int[] vpos = ImageRecycleViewActivity.instance
						.getVisiblePositions();
				ImageSource.ImageFrame bm = ImageRecycleViewActivity.instance.viewCache
						.get(vpos[0]);
				// Degree and extension are read only when a bookmark exists and its thumbnail
				// holds a bitmap. Otherwise they keep 0 and "".
				if (bm != null && ((MyImageView) ((ImageViewHolder) ImageRecycleViewActivity.instance.recyclerView
						.findViewHolderForAdapterPosition(vpos[0])).thumbnail).hasBitmap()) {
					extName = AppUtils.getFileExtensionLower(bm.path);
					degree = ImageEnhancer.getRotationDegrees(bm.sequence);
				}
				// More than one visible position turns the label separator into "...+".
				if (vpos.length > 1)
					multiVisible = true;
			} else if ("ImageRecycleViewHorizontal".equals(callerClass)) {
				int[] vpos = ImageRecycleViewHorizontal.currentInstance
						.getVisiblePositions();
				ImageSource.ImageFrame bm = ImageRecycleViewHorizontal.currentInstance.viewCache
						.get(vpos[0]);
				if (bm != null && ((MyImageView2) ((ImageViewHolder) ImageRecycleViewHorizontal.currentInstance.recyclerView
						.findViewHolderForAdapterPosition(vpos[0])).thumbnail).hasBitmap()) {
					extName = AppUtils.getFileExtensionLower(bm.path);
					degree = ImageEnhancer.getRotationDegrees(bm.sequence);
				}
				if (vpos.length > 1)
					multiVisible = true;
			} else { // from ImageViewActivity
				ImageSource.ImageFrame bm = ImageViewActivity.instance.view.frame;
				if (bm != null && (bm.bitmap != null)) {
					extName = AppUtils.getFileExtensionLower(bm.path);
					degree = ImageEnhancer.getRotationDegrees(bm.sequence);
				}
			}
		}

		if (Build.VERSION.SDK_INT > 23) {
			// 여러 장이 보이면 "...+" 표시
			String twoShot = multiVisible ? "...+" : "+";
			// The label shows both angles. For example, degree 90 and rotation 180 give "(90" +
			// degree text + "+180" + degree text + ")".
			rotateLabel
					.setText(getString(R.string.rotate) + " (" + degree
							+ getString(R.string.degree) + twoShot
							+ rotation + getString(R.string.degree) + ")");
			// set msg
			warnDesc.append("- ");
			warnDesc.append(getString(R.string.alwaysextinfo2));
			warnDesc.append('(');
			if (extName.equals("jpg") || extName.equals("jpeg")) {
				// JPEG images count as editable only when bit 0x40 of keepRatio is set.
				if ((MainActivity.keepRatio & 0x40) != 0) {
					editable = true;
					warnDesc.append(degree);
					warnDesc.append(getString(R.string.degree));
					if (twoShot.equals("...+")) {
						warnDesc.append("...");
					}
				} else
					warnDesc.append(getString(R.string.notuseit));
			} else
				warnDesc.append(getString(R.string.notapplicable));
			warnDesc.append(')');
			// Marks the end of the first line. When editable, that line is colored from 0 up to
			// here. Below SDK 24 it stays 0 and editable stays false.
			editableExtStart = warnDesc.length();
		} else {
			rotateLabel.setText(getString(R.string.rotate) + " (" + rotation
					+ getString(R.string.degree) + ")");
		}

		warnDesc.append("\n- ");
		warnDesc.append(getString(R.string.manualrotation));
		// Each warnNStart marks the end of the item before it, so each span below covers one "\n
		// * " item. titleStart..warn1Start is rotate_warn, warn1Start..warn2Start is rotate_warn2,
		// and warn4Start to the end is rotate_warn5.
		int titleStart=warnDesc.length();
		warnDesc.append("\n   * ");
		warnDesc.append(getString(R.string.rotate_warn));
		int warn1Start=warnDesc.length();
		warnDesc.append("\n   * ");
		warnDesc.append(getString(R.string.rotate_warn2));
		int warn2Start=warnDesc.length();
		warnDesc.append("\n   * ");
		warnDesc.append(getString(R.string.rotate_warn3));
		int warn3Start=warnDesc.length();
		warnDesc.append("\n   * ");
		warnDesc.append(getString(R.string.rotate_warn4));
		int warn4Start=warnDesc.length();
		warnDesc.append("\n   * ");
		warnDesc.append(getString(R.string.rotate_warn5));
		SpannableStringBuilder ssb = new SpannableStringBuilder(warnDesc.toString());
		// 모드에 해당하는 경고 문구를 강조
		if (wayMode == MODE_SINGLE) {
			// This uses the parameter, not the field of the same name. Mode 0 matches no branch
			// and highlights nothing.
			ssb.setSpan(
				new ForegroundColorSpan(getResources().getColor(R.color.warn_text)),
				titleStart, warn1Start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			} else if (wayMode == MODE_OVER_EDGE) {
				ssb.setSpan(
					new ForegroundColorSpan(getResources().getColor(R.color.warn_text)),
					warn1Start, warn2Start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); 
			} else if (wayMode == MODE_NEG_EDGE) {
				ssb.setSpan(
					new ForegroundColorSpan(getResources().getColor(R.color.warn_text)),
					warn2Start, warn3Start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			} else if (wayMode == MODE_RECYCLE) {
				ssb.setSpan(
					new ForegroundColorSpan(getResources().getColor(R.color.warn_text)),
					warn3Start, warn4Start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); 
			} else if (wayMode == MODE_ZOOMED) {
				ssb.setSpan(
					new ForegroundColorSpan(getResources().getColor(R.color.warn_text)),
					warn4Start, warnDesc.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		if (editable) {
			ssb.setSpan(
					new ForegroundColorSpan(AppUtils.getThemeAttributeData(this, R.attr.myMainColor)),
					0, editableExtStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		descLabel.setText(ssb);
	}
	
	// * 호출한 화면의 상태에 따라 경고 모드를 정해 경고를 갱신하는 함수
	private void refreshWarningMode() {
		int warnMode = 0;
		if ("ImageRecycleViewActivity".equals(callerClass)
				|| "ImageRecycleViewHorizontal".equals(callerClass)) {
			warnMode = MODE_RECYCLE;
		} else {
			int contentType = ImageViewActivity.instance.view.source.getContentType();
			// Content types 11 and 10 always get MODE_SINGLE, whatever viewMode is.
			if (contentType == 11
					|| contentType == 10) {
				warnMode = MODE_SINGLE;
			} else { // ViewMode 체크
				ImageViewView view = ImageViewActivity.instance.view;
				// A viewMode above 2 gives MODE_OVER_EDGE, below 0 gives MODE_NEG_EDGE, and 0..2
				// depends on bitmap readiness.
				if (view.viewMode > 2) {
					warnMode = MODE_OVER_EDGE;
				} else if (view.viewMode < 0) {
					warnMode = MODE_NEG_EDGE;
				} else {
					// While the page bitmap is not ready, nothing is highlighted and the view's
					// load mode is reset and reapplied. The early return skips the second
					// updateWarnings call.
					if (view.frame.getBitmap() == null) {
						updateWarnings(0);
						ImageViewActivity.instance.view
								.setView(ImageViewView.stayStep);
						ImageViewActivity.instance.view.layoutImage(true);
						return;
					} else
						warnMode = MODE_ZOOMED;
				}
			}
		}
		updateWarnings(warnMode);
	}

	// * 크롭 조정 버튼들을 비활성화시키는 함수
	private void disableCropControls() {
		fixRateBox.setEnabled(false);
		findViewById(R.id.topM).setEnabled(false);
		findViewById(R.id.topP).setEnabled(false);
		findViewById(R.id.bottomM).setEnabled(false);
		findViewById(R.id.bottomP).setEnabled(false);
		findViewById(R.id.leftM).setEnabled(false);
		findViewById(R.id.leftP).setEnabled(false);
		findViewById(R.id.rightM).setEnabled(false);
		findViewById(R.id.rightP).setEnabled(false);
	}
	
	// * 그림 재단시킬 때 adapter(recycleview)면 리프레쉬하고,
	// * 즉시 view면 recyclefiltered만 해서 다음에 재적용시킨다.
	private void applyCropChange() {
		if ("ImageRecycleViewActivity".equals(callerClass)) {
			ImageRecycleViewActivity.instance.refreshAdapter();
		} else if ("ImageRecycleViewHorizontal".equals(callerClass)) {
			ImageRecycleViewHorizontal.currentInstance.refreshAdapter();
		} else {
			// The load mode is set first, so the recycle and the reapply that follow run under
			// reloadStep.
			ImageViewActivity.instance.view.setView(ImageViewView.reloadStep);
			ImageViewActivity.instance.view.clearRendered();
			ImageViewActivity.instance.view.layoutImage(true);
		}
		// Labels are refreshed after every change path, so the percentages shown always match the
		// static values.
		updateCropLabels();
	}
	
	// * 회전 변화값을 기록
	private void saveRotation() {
		// 90도 단위 회전값을 colorIdx의 bit8..11에 저장한다.
		MainActivity.colorIdx = (MainActivity.colorIdx & ~(0xF00))|((rotation / 90)<<8);
		// The line above keeps every bit of colorIdx except bits 8..11, which take the
		// quarter-turn count. For example, rotation 270 gives 270/90 = 3, stored as 0x300.
		MainActivity.saveSettings(this);
	}
	
	// * 크롭 값을 반영한 레이블 설정 함수
	private void updateCropLabels() {
		// Only when wayMode is above 2 does one side show the center cut. With partMode 1 it is
		// the right label; with any other partMode it is the left label.
		if(wayMode > 2) { // 이때만 중앙자름 값을 표시한다.
			if (partMode==1) { // 우측부분만 center이면
				leftLabel.setText(getString(R.string.left) + "(" + cropLeft + "%)");
				rightLabel.setText(getString(R.string.centercut)+ "(" + cropCenter + "%)");
			}
			else { // 좌측 부분만 center이면
				leftLabel.setText(getString(R.string.centercut)+ "(" + cropCenter + "%)");
				rightLabel.setText(getString(R.string.right) + "(" + cropRight + "%)");
			}
		}
		else { // 그 외에는 좌,우만 표시
			leftLabel.setText(getString(R.string.left) + "(" + cropLeft + "%)");
			rightLabel.setText(getString(R.string.right) + "(" + cropRight + "%)");
		}

		topLabel.setText(getString(R.string.top) + "(" + cropTop + "%)");
		bottomLabel.setText(getString(R.string.bottom) + "(" + cropBottom + "%)");
	}

	// * public-callable 함수 ===============================

	public void cls(View v) {
		finish();
	}

	public void disableMe(View v) {
		boolean disableMe = ((CheckBox) v).isChecked();
		if (disableMe) {
			disableCropControls();
			// Bit 0x20 of keepRatio records the disabled state. onCreate reads it to restore the
			// checkbox and the controls.
			MainActivity.keepRatio |= 0x20;
		} else { // 다시 활성화
			// This re-enables exactly the controls that disableCropControls turns off.
			fixRateBox.setEnabled(true);
			findViewById(R.id.topM).setEnabled(true);
			findViewById(R.id.topP).setEnabled(true);
			findViewById(R.id.bottomM).setEnabled(true);
			findViewById(R.id.bottomP).setEnabled(true);
			findViewById(R.id.leftM).setEnabled(true);
			findViewById(R.id.leftP).setEnabled(true);
			findViewById(R.id.rightM).setEnabled(true);
			findViewById(R.id.rightP).setEnabled(true);
			MainActivity.keepRatio &= ~(0x20);
		}
		// The setting is saved before the crop is reapplied.
		MainActivity.saveSettings(this); // save cfg
		applyCropChange();
	}

	public void fixRate(View v) {
		boolean fix = ((CheckBox) v).isChecked();
		// The minimum is taken over the four values on screen, leaving out the side replaced by
		// center. For example, with partMode 2: center 4, top 6, right 10, bottom 7 all become 4.
		if (fix) { // fix 강제하고, 가장 낮은값으로 조정한다.
			fixRateOn = 1;
			int min;
			if(wayMode > 2) { // 이때만 center 적용이다.
				if(partMode!=1) // 좌측부분이면
					min = Math.min(cropCenter, Math.min(cropBottom, Math.min(cropRight, cropTop)));
				else // 우측부분이면
					min = Math.min(cropCenter, Math.min(cropBottom, Math.min(cropLeft, cropTop)));
			}
			else {
				min = Math.min(cropBottom, Math.min(cropRight, Math.min(cropLeft, cropTop)));
			}
			// All five values are set, including the hidden one. Unchecking later only clears
			// fixRateOn and keeps the values.
			cropTop = min; cropLeft = min; cropRight = min; cropBottom = min; cropCenter= min;
			applyCropChange();
		} else
			fixRateOn = 0;
	}

	// 자르기 화면으로 되돌아간다.
	public void goCrop(View v) {
		flipBack();
		MainActivity.colorIdx &= ~0xf0;
	}

	// 도움말 오픈
	public void goHelp(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://blog.example/help/221055710122"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	public void goHelp2(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://blog.example/help/221890086483"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	// 회전 화면으로 가기
	public void goRotate(View v) {
		flipForward();
		// Bits 4..7 of colorIdx hold the flipper child to show on the next open: goRotate writes
		// 1, goCrop clears them to 0, and onCreate restores the child from them.
		MainActivity.colorIdx = (MainActivity.colorIdx & ~0xf0) | 1<<4;
	}
	
	// * 체크박스를 적용했을 때 모든 값을 동일하게 유지시키는 함수
	private void syncValues(int value) {
		// Called after clamping, so the shared value is always within 0..20.
		cropLeft = cropTop = cropRight = cropBottom = cropCenter = value;
	}
	
	// bottom 값 감소시키는 함수
	public void minusB(View v) {
		cropBottom--;
		// Every crop value is kept within 0..20 percent. Decrements stop at 0 and increments stop
		// at 20.
		if (cropBottom <= 0)
			cropBottom = 0;
		if (fixRateBox.isChecked()) {
			syncValues(cropBottom);
		}
		applyCropChange();
	}
	public void minusT(View v) {
		cropTop--;
		if (cropTop <= 0)
			cropTop = 0;
		if (fixRateBox.isChecked()) {
			syncValues(cropTop);
		}
		applyCropChange();

	}
	/**
	 * Center is adjusted here only when partMode is exactly 2. Any other partMode changes
	 * cropLeft.
	 */
	public void minusL(View v) {
		// 중앙자름 조정일 때만 l/c를 동시에 조절
		if(wayMode > 2 && partMode==2) {
			--cropCenter;
			if (cropCenter <= 0)
				cropCenter = 0;
			if (fixRateBox.isChecked()) {
				syncValues(cropCenter);
			}
		}
		else {
			cropLeft--;
			if (cropLeft <= 0)
				cropLeft = 0;
			if (fixRateBox.isChecked()) {
				syncValues(cropLeft);
			}
		}
		applyCropChange();

	}
	public void minusR(View v) {
		// 중앙자름 설정일 때는 r/c 조절
		if(wayMode > 2 && partMode==1) {
			cropCenter--;
			if (cropCenter <= 0)
				cropCenter = 0;
			if (fixRateBox.isChecked()) {
				syncValues(cropCenter);
			}
		}
		else {
			cropRight--;
			if (cropRight <= 0)
				cropRight = 0;
			if (fixRateBox.isChecked()) {
				syncValues(cropRight);
			}
		}
		applyCropChange();
	}
	
	public void plusB(View v) {
		{
			cropBottom++;
			if (cropBottom > 20)
				cropBottom = 20;
			if (fixRateBox.isChecked()) {
				syncValues(cropBottom);
			}
		}
		applyCropChange();

	}

	public void plusT(View v) {
		{
			cropTop++;
			if (cropTop > 20)
				cropTop = 20;
			if (fixRateBox.isChecked()) {
				syncValues(cropTop);
			}
		}
		applyCropChange();

	}
	public void plusL(View v) {
		// 중앙자름 조정일 때만 l/c를 동시에 조절
		if(wayMode > 2 && partMode==2) {
			++cropCenter;
			if (cropCenter >= 20)
				cropCenter = 20;
			if (fixRateBox.isChecked()) {
				syncValues(cropCenter);
			}
		}
		else {
			++cropLeft;
			if (cropLeft >= 20)
				cropLeft = 20;
			if (fixRateBox.isChecked()) {
				syncValues(cropLeft);
			}
		}
		applyCropChange();

	}
	public void plusR(View v) {
		// 중앙자름 설정일 때는 r/c 조절
		if(wayMode > 2 && partMode==1) {
			// r/c 조정
			++cropCenter;
			if (cropCenter >= 20)
				cropCenter = 20;
			if (fixRateBox.isChecked()) {
				syncValues(cropCenter);
			}
		}
		else {
			++cropRight;
			if (cropRight >= 20)
				cropRight = 20;
			if (fixRateBox.isChecked()) {
				syncValues(cropRight);
			}
		}
		applyCropChange();

	}

	// * 그림 회전 버튼 처리
	public void rotateLeft(View v) {
		rotation-=90;
		// Rotation always stays in {0, 90, 180, 270}. For example, 0 - 90 = -90 wraps to 270.
		if(rotation<0)
			rotation+=360;
		saveRotation();
		// 회전하면 경고가 바뀔 수 있음 refresh
		refreshWarningMode();
	}

	public void rotateRight(View v) {
		// For example, 270 + 90 = 360 wraps to 0.
		rotation=(rotation+90)%360;
		saveRotation();
		// 회전하면 경고가 바뀔 수 있음 refresh
		refreshWarningMode();
	}

	// ============================= 클래스 처리

	// 재시작 시 처리
	@Override
	public void onResume() {
		super.onResume();
		try {
			if ("ImageRecycleViewActivity".equals(callerClass))
				ActivityBinder.applyOrientation(this, ImageRecycleViewActivity.instance);
			else if ("ImageRecycleViewHorizontal".equals(callerClass))
				ActivityBinder.applyOrientation(this, ImageRecycleViewHorizontal.currentInstance);
			else
				ActivityBinder.applyOrientation(this, ImageViewActivity.instance);
			// onResume reapplies brightness and, for fullScreen 2 above SDK 18, the immersive
			// flags. Any exception is reported by error mail instead of propagating.
			AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
			// 전면화면 시에만 systemuivisibility 조정해준다.
			if (MainActivity.fullScreen == 2 
					&& Build.VERSION.SDK_INT > 18) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		} catch (Exception e) {
			AppUtils.sendErrorMail(this, AppUtils.stackTraceToString(e), R.string.errormail_title);
		}
	}

	// 일시정지 시 설정 저장
	@Override
	public void onPause() {
		super.onPause();
		// Settings are also saved on pause, covering changes such as the flipper bits that goCrop
		// and goRotate set without saving.
		MainActivity.saveSettings(this); // save cfg
	}

	// 창 생성
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing or unknown class extra is treated as ImageViewActivity. These checks run
		// before the layout is set; later code dereferences the chosen instance without checking
		// it.
		callerClass = getIntent().getStringExtra("class");
		if ("ImageRecycleViewActivity".equals(callerClass)) {
			if (ImageRecycleViewActivity.instance == null) {
				Toast.makeText(this, R.string.noimageactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		} else if ("ImageRecycleViewHorizontal".equals(callerClass)) {
			if (ImageRecycleViewHorizontal.currentInstance == null) {
				Toast.makeText(this, R.string.noimageactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		} else { // from ImageViewActivity
			if (ImageViewActivity.instance == null || ImageViewActivity.instance.view == null) {
				Toast.makeText(this, R.string.noimageactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		AppUtils.applyTheme(this, true);
		// Layouts differ for SDK 20 and below.
		setContentView(Build.VERSION.SDK_INT > 20?R.layout.cropviewactivity:R.layout.cropviewactivity_v19);
		
		wayMode = getIntent().getIntExtra("way", 0);
		partMode = getIntent().getIntExtra("part", 0);
		position = getIntent().getIntExtra("pos", 0);
		
		// * 전면화면 대응
	  decorView = getWindow().getDecorView();  
		// Any fullScreen above 0 hides the status bar. Only value 2 also hides navigation and
		// keeps it hidden.
		if (MainActivity.fullScreen > 0) {
			// 전체화면 설정
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// 내비게이션 바가 다시 보이면 숨긴다.
			if (MainActivity.fullScreen == 2) {
	      decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
	        @Override
	        public void onSystemUiVisibilityChange(int visibility) {
	          // Navigation is hidden again whenever the system clears the HIDE_NAVIGATION bit.
	          if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
	            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	          }
	        }
	      });
			}
		}

		// 초기 정보 수집
		TextView autocroptitle = (TextView) findViewById(R.id.autocroptitle);
		fixRateBox = (CheckBox) findViewById(R.id.fixrate);
		topLabel = (TextView) findViewById(R.id.top);
		bottomLabel = (TextView) findViewById(R.id.bottom);
		leftLabel = (TextView) findViewById(R.id.left);
		rightLabel = (TextView) findViewById(R.id.right);
		centerLabel = (TextView) findViewById(R.id.centerdesc);
		descLabel = (TextView) findViewById(R.id.desc);
		rotateLabel = (TextView) findViewById(R.id.rotatetitle);
		
		if(wayMode > 2) {
			// * 중앙잘라내기 설명 표시
			if(partMode==1) {
				rightLabel.setTextColor(AppUtils.getHighlightColor());
				if("ImageRecycleViewActivity".equals(callerClass))
					centerLabel.setText(getString(R.string.centercut2R).replace("{0}",(position+1+ImageViewView.lastPart(partMode))+""));
				else
					centerLabel.setText(R.string.centercutR);
				centerLabel.setGravity(Gravity.RIGHT);
			}
			else {
				leftLabel.setTextColor(AppUtils.getHighlightColor());
				if("ImageRecycleViewActivity".equals(callerClass))
					centerLabel.setText(getString(R.string.centercut2L).replace("{0}",(position+1+ImageViewView.lastPart(partMode))+""));
				else
					centerLabel.setText(R.string.centercutL);
			}
			centerLabel.setVisibility(View.VISIBLE);
		}
		
		
		// fixRateOn is static, so it carries across openings of this screen. The box is only ever
		// unchecked here.
		if(fixRateOn==0) fixRateBox.setChecked(false);
		
		// * 설정값에 따라서 활성화 또는 비활성화
		if((MainActivity.keepRatio & 0x20) != 0) {
			((CheckBox)findViewById(R.id.disableme)).setChecked(true);
			disableCropControls();
		}
		View fp = findViewById(R.id.flipper);
		if (fp instanceof ViewFlipper) {
			// The displayed child comes from bits 4..7 of colorIdx. The flipper field is assigned
			// only when this view really is a ViewFlipper.
			flipper = (ViewFlipper) fp;
			// 설정값에 따라서
			flipper.setDisplayedChild((MainActivity.colorIdx >> 4) & 0xF);
			// 다중창 리사이즈 지원
			if (Build.VERSION.SDK_INT > 23 && this.isInMultiWindowMode()){
				// In multi-window mode and not landscape (orientation 2), the flipper height is
				// fixed at 150dp.
				if(getResources().getConfiguration().orientation != 2) { // 가로일땐 디폴트대로
					ViewGroup.LayoutParams lp = fp.getLayoutParams();
					lp.height = AppUtils.dpToPx(this, 150.0F);
					fp.setLayoutParams(lp);
				}
			}
		}
		
		// * 오토크롭 설명 설정
		updateCropLabels();		
		
		// Rotation is restored from bits 8 and up of colorIdx only above SDK 20; otherwise it
		// stays 0. For example, colorIdx 0x300 gives (0x300>>8)&0xff = 3, then 3*90 % 360 = 270.
		if (Build.VERSION.SDK_INT > 20) {
			// * 기존 값으로 회전값 적용
			rotation = ((MainActivity.colorIdx>>8) & 0xff ) * 90 % 360;
			{
				// This repeats refreshWarningMode's choice of mode. Here, a page that is not ready
				// only clears the highlight and leaves the load mode untouched.
				if ("ImageRecycleViewActivity".equals(callerClass)
						|| "ImageRecycleViewHorizontal".equals(callerClass)) {
					updateWarnings(MODE_RECYCLE);
				} else {
					int contentType = ImageViewActivity.instance.view.source.getContentType();
					if (contentType == 11
							|| contentType == 10) {
						updateWarnings(MODE_SINGLE);
					} else {
						ImageViewView view = ImageViewActivity.instance.view;
						if (view.viewMode > 2) {
							updateWarnings(MODE_OVER_EDGE);
						} else if (view.viewMode < 0) {
							updateWarnings(MODE_NEG_EDGE);
						} else {
							if (view.frame.getBitmap() == null) {
								updateWarnings(0);
							} else
								updateWarnings(MODE_ZOOMED);
						}
					}
				}
			}
		}
		
		// * 설정에 따라서 이동 버튼 배경 변경
		if((MainActivity.showLast & 0xff00)==256) {
			// Reached only when the upper byte of showLast is 1. For example, 0x01FF passes and
			// 0x02FF does not.
			View btn = findViewById(R.id.move);
			if(btn!=null) btn.setBackgroundResource(R.drawable.greyb6_w);
			btn = findViewById(R.id.move2);
			if(btn!=null) btn.setBackgroundResource(R.drawable.greyb6_w);
		}
		// 광고 영역 표시
	 if (MainActivity.adMode == 1) {
	    // adBox is assigned only in ad mode 1. startAd also obtains a banner only in that mode.
	    adBox = (ViewGroup) findViewById(R.id.adbox);
	    adBox.setVisibility(View.VISIBLE);
	 }
	}
	  
  // 광고 종료
 	@Override
 	public void onDestroy() {
 		super.onDestroy();
 		if(adBanner!=null) { adBanner.stop(); adBanner=null; }
 	}
 	
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Gaining focus starts a fresh banner. Losing focus stops it and drops the reference.
    if (hasFocus == true) {
      // Application gains focus.
      startAd();
    } else {
      // Application loses focus.
      if(adBanner!=null) { adBanner.stop(); adBanner = null; }
    }
  }
 	
 	// 광고 시작
 	public void startAd() {
 		// Any existing banner is stopped first, so only one runs at a time.
 		if(adBanner!=null) adBanner.stop();
 		if (MainActivity.adMode == 1) {
 	    adBanner = AdBanner.obtain(this, adBox, true);
 	    adBanner.hide();
 		}
 	}
}
