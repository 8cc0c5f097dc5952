/*
 * Presents a dialog listing storage destinations (local storage roots when any exist, then four
 * cloud apps) and launches the one tapped. The constructor fills the static sdCardDirs from
 * PathUtils before building DriveDialog, and both DriveAdapter's row count and the click handler
 * branch on whether that list is empty, so every cloud row's position shifts by one between the
 * two layouts. Each start* method checks that the target activity resolves, shows an info dialog
 * if it does not, optionally asks for confirmation according to MainActivity.showDriveWarn, and
 * then calls the matching open* method, which fires an explicit component intent. The ad banner is
 * created when the dialog gains focus and stopped when it is dismissed.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import neo.maruglobal.R;

public class DriveChooser {

	/**
	 * Shared with the static openSdCard and reassigned by every DriveChooser constructor; the
	 * adapter reads its size for the row count and the click handler reads it to map positions.
	 */
	public static List<File> sdCardDirs;//SDカードディレクトリ一覧

	class DriveDialog extends AlertDialog{

		@SuppressLint("InlinedApi")
		public DriveDialog() {
			// Reads the outer activity field, so DriveChooser must assign activity before
			// constructing this dialog.
			super(activity,AlertDialog.THEME_HOLO_DARK);

			setCancelable(true);

			root = View.inflate(activity, R.layout.mydialog_layout, null);
			setView(root);

			int c = AppUtils.getThemeTextColor();

			//タイトル画像BGをセット
			root.findViewById(R.id.titleDivider).setBackgroundColor(c);

			titleView = (TextView)root.findViewById(R.id.alertTitle);
			titleView.setTextColor(c);


			final ViewGroup customPanel = (ViewGroup)root.findViewById(R.id.customPanel);

			View view = View.inflate(activity, R.layout.drives, null);

			customPanel.addView(view);

			titleView.setText(R.string.shortcut2);

			// adBox is only looked up in this mode and otherwise stays null, which is why
			// resizeDriveList and startAd repeat the same adMode check before touching it.
			if(MainActivity.adMode==1){//標準の広告の場合
				//広告表示場所
				adBox = (ViewGroup)view.findViewById(R.id.adbox);
				adBox.setVisibility(View.VISIBLE);
			}

			driveList = (ListView)view.findViewById(R.id.dlist);
			DriveAdapter adapter = new DriveAdapter(activity);
			driveList.setAdapter(adapter);

			driveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Dismissing first also stops and drops the ad banner before another app or
					// dialog takes over.
					dismissDriveDialog();


					// This position mapping must stay in step with DriveAdapter.getView. With
					// storage roots, 0 is the storage entry and 1 to 4 are the cloud apps; without
					// them, the cloud apps occupy 0 to 3.
					if(sdCardDirs.size()>0){

						if(position==0){
							openSdCard(activity);
						}else if(position==1){
							startNdrive(activity);
						}else if(position==2){
							startGoogleDrive(activity);
						}else if(position==3){
							startDropbox(activity);
						}else if(position==4){
							startOneDrive(activity);
						}

					}else {

						if(position==0){
							startNdrive(activity);
						}else if(position==1){
							startGoogleDrive(activity);
						}else if(position==2){
							startDropbox(activity);
						}else if(position==3){
							startOneDrive(activity);
						}
					}




				}
			});

			backgroundView = view.findViewById(R.id.bg5);
			backgroundView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDriveDialog();
					// Only this background tap clears cloudAccess; picking a list row leaves it as
					// it is.
					activity.cloudAccess=null;
				}
			});

			// Requires API 24 or later, the first level that has isInMultiWindowMode. In split
			// screen the title is fixed at 50dp and the background strip at 40dp, leaving more
			// room for the list.
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M && activity.isInMultiWindowMode()){
				int h = AppUtils.dpToPx(activity, 40f);

				//分割表示時はタイトルと背景の高さを縮める
				ViewGroup.LayoutParams params = titleView.getLayoutParams();
				params.height = AppUtils.dpToPx(activity, 50f);
				titleView.setLayoutParams(params);
				params = backgroundView.getLayoutParams();
				params.height = h;
				backgroundView.setLayoutParams(params);

			}

		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// Losing focus is ignored. Once the dialog gains focus its views have been laid out,
			// so the heights read by resizeDriveList are real values.
			if(!hasFocus)return;

			resizeDriveList(true);

			// Any earlier banner is stopped and discarded so that startAd always obtains a fresh
			// one for each focus gain.
			if(adHelper!=null)adHelper.stop();
			adHelper = null;

			DriveChooser.this.startAd();
		}

		View root;
	}

	/**
	 * クラウド選択の内部クラス
	 *
	 */
	static class ViewHolder {
		public ViewHolder(TextView label, ImageView icon) {
			this.label = label;
			this.icon = icon;
		}

		TextView label;
		ImageView icon;
	}


	private View backgroundView;
	private ListView driveList;
	private TextView titleView;
	private MainActivity activity;
	ViewGroup adBox;
	AdBanner adHelper;
	private Dialog dialog;

	private class DriveAdapter extends ArrayAdapter<String> {
		private final Context context;

		public DriveAdapter(MainActivity act) {
			// The array holds only nulls; its length (5 with storage roots, 4 without) sets the
			// row count, and getView supplies each row's text and icon by position.
			super(act, R.layout.drive_row, new String[(sdCardDirs.size() > 0) ? 5: 4]);
			context = act;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			TextView title;
			ImageView i;

			// A new row is inflated only when there is no view to recycle. Its label and icon are
			// cached in a ViewHolder tag so that recycled rows skip findViewById.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)
						context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.drive_row, parent, false);
				title = (TextView)rowView.findViewById(R.id.label);
				i = (ImageView)rowView.findViewById(R.id.icon);
				ViewHolder holder = new ViewHolder(title, i);
				rowView.setTag(holder);
			} else {
				rowView = convertView;
				ViewHolder holder = (ViewHolder)rowView.getTag();
				title = holder.label;
				i = holder.icon;
			}

			int s=0;
			if(sdCardDirs.size()>0){
				if(position == 0){
					i.setImageResource(R.drawable.sdcard);
					s=R.string.gosdcard;
				}else if(position == 1){
					i.setImageResource(R.drawable.ndrive);
					s=R.string.ndrive;
				}else if(position == 2){
					i.setImageResource(R.drawable.gdrive);
					s=R.string.gdrive;
				}else if(position == 3){
					i.setImageResource(R.drawable.dropbox);
					s=R.string.dropbox;
				}else if(position == 4){
					i.setImageResource(R.drawable.onedrive);
					s=R.string.onedrive;
				}
			}else {
				if(position == 0){
					i.setImageResource(R.drawable.ndrive);
					s=R.string.ndrive;
				}else if(position == 1){
					i.setImageResource(R.drawable.gdrive);
					s=R.string.gdrive;
				}else if(position == 2){
					i.setImageResource(R.drawable.dropbox);
					s=R.string.dropbox;
				}else if(position == 3){
					i.setImageResource(R.drawable.onedrive);
					s=R.string.onedrive;
				}
			}
			// s stays 0 for a position outside the mapped range, and then the row keeps whatever
			// text it already had.
			if(s!=0){
				title.setText(s);
			}

			return rowView;
		}
	}

	public DriveChooser(MainActivity act){
		activity=act;
		sdCardDirs = PathUtils.getStorageRoots(act);
		// Must follow the sdCardDirs assignment, because DriveDialog builds DriveAdapter, which
		// sizes itself from that list.
		dialog = new DriveDialog();
	}


	/**
	 * Google Drive起動
	 *
	 * @param act
	 */
	static void openGoogleDrive(Activity act) {
		Intent intent = new Intent();
		// CLEAR_TOP clears any activities above an existing instance of the target in the task,
		// and NO_ANIMATION suppresses the transition; every open* method uses these same flags.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse("http://drive.google.com/"));
		intent.setComponent(new ComponentName(
				"com.google.android.apps.docs",
				"com.google.android.apps.docs.app.NewMainProxyActivity"));
		act.startActivity(intent);
	}


	/**
	 * Nドライブ起動
	 * @param act
	 * @param cls
	 */
	private static void openNdriveActivity(Activity act,String cls){
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setComponent(new ComponentName(
				"com.nhn.android.ndrive",
				cls));

		act.startActivity(intent);
	}


	/**
	 * Dropbox起動
	 *
	 * @param act
	 */
	static void openDropbox(MainActivity act) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setComponent(new ComponentName("com.dropbox.android",
				"com.dropbox.android.activity.DropboxBrowser"));
		act.startActivity(intent);
	}


	private void resizeDriveList(boolean cho){
		if(cho){
			WindowManager w = activity.getWindowManager();
			Display d = w.getDefaultDisplay();
			int h = d.getHeight();

			// For example, with a 1920px display, an 80% cap of 1536, a 150px title and a 120px
			// background give 1266, and a 150px ad box brings it to 1116. A 1400px list is then
			// set to 1116 and keeps its width. The list is only ever shrunk, never enlarged.
			h=(int)(h*0.8f)-(titleView.getHeight()+backgroundView.getHeight());
			if(MainActivity.adMode==1)h -= adBox.getHeight();

			if(driveList.getHeight()>h){
				LinearLayout.LayoutParams listParams= new LinearLayout.LayoutParams(driveList.getWidth(),h);

				driveList.setLayoutParams(listParams);
			}
		}
	}

	/**
	 * 現在のアクティビティ用広告を開始する
	 */
	public void startAd(){
		if(MainActivity.adMode==1){
			// An existing helper is reused; onWindowFocusChanged nulls it beforehand, so a new
			// banner is obtained on each focus gain.
			if(adHelper==null)adHelper = AdBanner.obtain(activity, adBox, true);
			adHelper.hide();
		}
	}




	/**
	 * 指定されたアプリがインストールされているかチェック
	 *
	 * @param context
	 * @param pkg 起動するアプリのpackage
	 * @param cls 起動するアプリのクラス
	 * @return true:インストールされている false:されていない
	 */
	static boolean isActivityInstalled(Context context
			 ,String pkg,String cls){
		boolean isInstalled = false;
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent();
		// An explicit component intent resolves only when that exact package and class exist, so
		// an empty or null result means the app is not installed.
		intent.setComponent(new ComponentName(pkg,cls));
		List<ResolveInfo> list =
			packageManager.queryIntentActivities(intent,0);
		if(list!=null && list.size()>0){
			isInstalled = true;
		}
		return isInstalled;
	}

	/**
	 * Gdrive起動
	 *
	 * @param act
	 */
	static void startGoogleDrive(final Activity act) {
		//起動確認
		if (!DriveChooser.isActivityInstalled(act,
				"com.google.android.apps.docs",
				"com.google.android.apps.docs.app.NewMainProxyActivity")) {
			ShowAgainDialog d = new ShowAgainDialog(act, act.getString(R.string.info), act
					.getString(R.string.gdrive_error), false, false);
			d.getIndex();
			return;
		}

		// When warnings are on, the launch runs inside the getCurrentPath override, which first
		// stores the dialog's checkbox state back into showDriveWarn; otherwise the app opens at
		// once.
		if (MainActivity.showDriveWarn) {
			ShowAgainDialog d = new ShowAgainDialog(act, act
					.getString(R.string.confirmexecute), act
					.getString(R.string.ndrive_warn), null, false, false, true, null, false) {

				@Override
				public void getCurrentPath() {
					MainActivity.showDriveWarn = isChecked();
					openGoogleDrive(act);
				}

			};
			d.getIndex();
		} else {
			openGoogleDrive(act);
		}

	}

	/**
	 * Nドライブ起動
	 *
	 * @param act
	 */
	static void startNdrive(final Activity act){
		String cls;
		// SplashActivity is tried first, then the alternative explorer activity in the same
		// package; only when neither resolves is the error dialog shown.
		if (!DriveChooser.isActivityInstalled(act,
				"com.nhn.android.ndrive",
				"com.nhn.android.ndrive.ui.SplashActivity")) {
			//Nドライブインストール済み？Naverドライブならチェック
			if(DriveChooser.isActivityInstalled(act,
					"com.nhn.android.ndrive",
					"com.nhn.android.naver.ndrive.ui.explore.NaverFileExploreActivity")){

				cls="com.nhn.android.naver.ndrive.ui.explore.NaverFileExploreActivity";
			}else{
				ShowAgainDialog d = new ShowAgainDialog(act, act.getString(R.string.info),
						act.getString(R.string.ndrive_error),false,false);

				d.getIndex();
				return;
			}
		}else{
			cls="com.nhn.android.ndrive.ui.SplashActivity";
		}

		// A final copy of the chosen class name, captured by the anonymous dialog below.
		final String cls2 = cls;

		if(MainActivity.showDriveWarn){
			ShowAgainDialog d = new ShowAgainDialog(act,act.getString(R.string.confirmexecute),
					  	 act.getString(R.string.ndrive_warn),null,false,false,true,null,false) {

				@Override
				public void getCurrentPath() {
					MainActivity.showDriveWarn = isChecked();
					openNdriveActivity(act,cls2);
				}

			};
			d.getIndex();
		}else{
			openNdriveActivity(act,cls2);
		}


	}

	/**
	 * Dropbox起動
	 * @param act
	 */
	static void startDropbox(final MainActivity act){

		// Same sequence as startGoogleDrive: an installed check with an error dialog, then an
		// optional confirmation that also updates showDriveWarn.
		if (!DriveChooser.isActivityInstalled(act,
				 "com.dropbox.android",
				 "com.dropbox.android.activity.DropboxBrowser")) {
			ShowAgainDialog d = new ShowAgainDialog(act, act.getString(R.string.info),
					  act.getString(R.string.dropbox_error),false,false);

			d.getIndex();
			return;
		}

		if(MainActivity.showDriveWarn){
			ShowAgainDialog d = new ShowAgainDialog(act,
					act.getString(R.string.confirmexecute),
					act.getString(R.string.ndrive_warn),null,false,false,true,null,false){

				@Override
				public void getCurrentPath() {
					MainActivity.showDriveWarn = isChecked();
					openDropbox(act);
				}
			};
			d.getIndex();
		}else{
			openDropbox(act);
		}
	}

	/**
	 * OneDrive起動
	 *
	 * @param act
	 */
	static void startOneDrive(final MainActivity act){
		// The class checked here must match the component that openOneDrive launches, or the check
		// and the launch would disagree.
		if (!DriveChooser.isActivityInstalled(act,
				 "com.microsoft.skydrive",
				 "com.microsoft.skydrive.MainActivity")) {
			ShowAgainDialog d = new ShowAgainDialog(act, act.getString(R.string.info),
					  act.getString(R.string.oned_error),false,false);

			d.getIndex();
			return;
		}

		if(MainActivity.showDriveWarn){
			ShowAgainDialog d = new ShowAgainDialog(act, act.getString(R.string.confirmexecute),
                    				 act.getString(R.string.ndrive_warn), null, false, false, true, null, false) {

	            @Override
	            public void getCurrentPath() {
		              MainActivity.showDriveWarn = isChecked();
		              openOneDrive(act);
	            }

          	};
          	d.getIndex();
		}else{
			openOneDrive(act);
	    }
	}

	/**
	 * OneDrive起動
	 *
	 * @param act
	 */
	static void openOneDrive(MainActivity act){
		Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setComponent(new ComponentName(
                "com.microsoft.skydrive",
                "com.microsoft.skydrive.MainActivity"));
        act.startActivity(intent);
	}

	/**
	 * SDカード状態のチェックを行う
	 * 及び複数ある場合は開くディレクトリを選択させる
	 *
	 */
	@SuppressWarnings("deprecation")
	static void openSdCard(final MainActivity act) {
		try {
			// A null list and an empty list both end in the same toast; with exactly one root it
			// is opened directly, with no chooser.
			if(sdCardDirs==null){
				Toast.makeText(act, act.getText(R.string.nosdcard), Toast.LENGTH_LONG)
						.show();
				return;
			}
			int nSdCard=sdCardDirs.size();
			if(nSdCard==0){
				Toast.makeText(act, act.getText(R.string.nosdcard), Toast.LENGTH_LONG)
						.show();
			}else if(nSdCard==1){
				// Switches the pager to its first page before fileList opens the resolved
				// directory.
				MainActivity.pager.setCurrentItem(0);
				File f=sdCardDirs.get(0);
				MainActivity.fileList.openFile(act.resolveExistingFile(f));
			}else {

				String[] dirs=PathUtils.getVolumeDescriptions(act,sdCardDirs);

				// Each label becomes the absolute path, a tab, then the volume description. This
				// indexes sdCardDirs by the position in dirs, so dirs must be no longer than
				// sdCardDirs.
				for(int i=0;i<dirs.length;i++){
					dirs[i]=sdCardDirs.get(i).getAbsolutePath()+"\t"+dirs[i];
				}

				final ChoiceDialog dial = new ChoiceDialog(act,
							act.getString(R.string.selectpath), dirs,-1,null,false,true){

					@Override
					public void onItemSelected() {
						MainActivity.pager.setCurrentItem(0);
						// selectedPosition indexes the same list the labels were built from, so
						// the chosen label maps straight to its directory.
						File f=sdCardDirs.get(selectedPosition);
						MainActivity.fileList.openFile(act.resolveExistingFile(f));
					}

				};
				dial.show();

			}
		} catch (Exception e) {
			// 失敗時は何もしない
		}
	}

  	/**
  	 * ドライブダイアログを閉じる
  	 *
  	 */
  	public void dismissDriveDialog(){
  		// The banner is stopped and nulled before the dialog goes away, so a later focus gain
  		// starts a new one.
  		if(adHelper!=null)adHelper.stop();
		adHelper = null;
  		AppUtils.dismissSafely(dialog);
  	}

  	public boolean isDialogShowing(){
  		return dialog.isShowing();
  	}

  	public void showDriveDialog(){
  		// Showing goes through ActivityBinder.resizeDialog with this dialog and the activity.
  		ActivityBinder.resizeDialog(dialog, activity);
  	}
}
