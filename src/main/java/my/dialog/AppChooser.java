/*
 * Shows a dark dialog listing AppInfo entries as icon-and-name rows, and passes the tapped entry
 * to activity.addApp after dismissing. The constructor builds the dialog at once. While doing so,
 * the inner dialog fills the outer fields titleView, closeButton, listView and, in ad mode 1,
 * adContainer, which resizeList and startAd read later. Each focus gain caps the list height and
 * restarts the ad banner, and dismiss stops the banner before closing.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import my.dorvitra.ext.AppInfo;

import neo.maruglobal.R;

public class AppChooser {
  /**
   * Backs both the adapter and the item click handler, so a clicked position indexes straight into
   * this list.
   */
  List<AppInfo> apps;
	private Dialog dialog;
	private MainActivity activity;
	private ListView listView;private TextView titleView;private View closeButton;
  AdBanner ad;
  ViewGroup adContainer;

	public AppChooser(MainActivity activity, List<AppInfo> apps) {
		this.activity = activity;
		this.apps=apps;
		 // Built after activity and apps are set, because the inner dialog's constructor reads
		 // both and inflates its views immediately.
		 dialog = new AppChooserDialog();
	}


	private class AppListAdapter extends ArrayAdapter<AppInfo> {
		private final Context context;

		public AppListAdapter( MainActivity context) {
			super(context, R.layout.drive_row, apps);
			this.context = context;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			TextView line1;
      ImageView imageView;
			// A new row is inflated only when the list offers no recycled view; the AppRowHolder
			// stored in the tag spares the findViewById lookups on reuse.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.drive_row, parent, false);
				 line1 = ((TextView) rowView.findViewById(R.id.label));
          imageView=((ImageView) rowView.findViewById(R.id.icon));
				rowView.setTag(new AppRowHolder(line1,imageView));
			} else {
				 AppRowHolder holder = (AppRowHolder) rowView.getTag();
				 line1 = holder.label;
          imageView=holder.icon;
			}
			AppInfo app = apps.get(position);
      imageView.setImageDrawable(app.icon);
      line1.setText(app.name);
			return rowView;
		}
	}

	static class AppRowHolder {
		TextView label;
    ImageView icon;
		public AppRowHolder(TextView line1, ImageView imageView) {
			label = line1;
      icon=imageView;
		}
	}

  /**
   * With refresh false nothing happens; the dialog's focus handler calls it with true.
   */
  private void resizeList(boolean refresh) {
    if (refresh) {
      // Example: a 1000 px display gives 800, minus a 60 px title and a 90 px close button leaves
      // 650, and minus a 100 px ad box in mode 1 leaves 550; a taller list is cut to 550, while a
      // shorter one is never grown.
      int lvh = (int) (activity.getWindowManager().getDefaultDisplay().getHeight() * 0.8F) - (titleView.getHeight() + closeButton.getHeight());
      if (MainActivity.adMode == 1)
        lvh -= adContainer.getHeight();
      if (listView.getHeight() > lvh) {
        listView.setLayoutParams(new LinearLayout.LayoutParams(listView.getWidth(), lvh));
      }
    }
  }
     /**
      * The banner is stopped and cleared before the dialog goes, so a later startAd obtains a new
      * one.
      */
     public void dismiss(){
       if (ad != null) {
         ad.stop();
         ad = null;
       }
     AppUtils.dismissSafely(dialog);
       }
	class AppChooserDialog extends AlertDialog {
		View contentView;
		@SuppressLint("InlinedApi")
		public AppChooserDialog() {
			super(activity, AlertDialog.THEME_HOLO_DARK);
			setCancelable(true);
			contentView = View.inflate(activity, R.layout.mydialog_layout, null);
			setView(contentView);
      int color = AppUtils.getThemeTextColor();
      contentView.findViewById(R.id.titleDivider).setBackgroundColor(color);
			titleView = ((TextView) contentView.findViewById(R.id.alertTitle));
			titleView.setTextColor(color);
			ViewGroup fl = (ViewGroup) contentView.findViewById(R.id.customPanel);
      final View v2 = View.inflate(activity, R.layout.drives, null);
			fl.addView(v2);
      
			titleView.setText(R.string.addotherapp);
        // adContainer is assigned only in ad mode 1; resizeList and startAd touch it only under
        // the same check.
        if(MainActivity.adMode==1){
          adContainer=(ViewGroup)v2.findViewById(R.id.adbox);
          adContainer.setVisibility(View.VISIBLE);
        }
        listView= ((ListView) v2.findViewById(R.id.dlist));listView.setAdapter( new AppListAdapter(activity));
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                                        @Override
                                                                        public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                                                                          // The dialog is dismissed, which also stops the
                                                                          // banner, before the chosen entry goes to addApp.
                                                                          dismiss();
                                                                          activity.addApp(apps.get(index));

                                                                        }

                                                                      });
			closeButton=v2.findViewById(R.id.bg5);
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
         // Closing without a choice also clears activity.cloudAccess.
         dismiss();activity.cloudAccess=null;
                                      }
                                    });
               // In multi-window mode from API 24 on, the title is fixed at 50 dp and the close
               // button at 40 dp.
               if (Build.VERSION.SDK_INT > 23&&activity.isInMultiWindowMode()) {
                 int bh=AppUtils.dpToPx(activity,40);
                 ViewGroup.LayoutParams lp= titleView.getLayoutParams();
                 lp.height=AppUtils.dpToPx(activity,50);
                 titleView.setLayoutParams(lp);
                 lp=closeButton.getLayoutParams();lp.height=bh;closeButton.setLayoutParams(lp);
               }

		}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      // On every focus gain the list is re-capped, and any running banner is replaced by a fresh
      // one from startAd.
      if (hasFocus){
        resizeList(true);
          if (ad != null) {
            ad.stop();
            ad = null;
          }
        startAd();

      }
    }
  }

  public void show() {
    // Display goes through ActivityBinder.resizeDialog, the same call FileDeleteHelper.resizeDialog
    // uses.
    ActivityBinder.resizeDialog(dialog,activity);
   }


  /**
   * A banner is obtained only when none exists; hide() is then called on it every time, whether it
   * is new or reused.
   */
  public void startAd() {
    if (MainActivity.adMode == 1) {
      if (ad == null)
        ad = AdBanner.obtain(activity, adContainer, true);
      ad.hide();
    }
  }
}
