/*
 * Puts text in a TextView and changes visibility only when the view was GONE at construction: it
 * shows the view for non-empty text, hides it for empty text, and can hide it again after
 * hideDelay milliseconds.
 */
package my.dialog;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class AutoHideText{
  TextView textView;
int originalVisibility;
int hideDelay;
Handler handler=new Handler();Runnable hideTask;
  public AutoHideText(TextView view,int hideDelay){
    this.textView=view;originalVisibility=view.getVisibility();this.hideDelay=hideDelay;
    }
  public void clearText(){
    textView.setText("");
    if (originalVisibility==View.GONE)
      textView.setVisibility(View.GONE);

  }
    public void setTextTimed(CharSequence title,boolean autoHide){
      textView.setText(title);
    // An earlier pending hide is cancelled so it cannot hide the new text early.
    if (hideTask!=null){
      handler.removeCallbacks(hideTask);hideTask=null;
    }
    if (originalVisibility==View.GONE) {
      if (title.length() > 0) {
        textView.setVisibility(View.VISIBLE);
        if (autoHide) {
          hideTask = new Runnable() {
            @Override
            public void run() {
              textView.setVisibility(View.GONE);
            }
          };
          handler.postDelayed(hideTask, hideDelay);
        }
      } else {
        textView.setVisibility(View.GONE);
      }
    }
  }
  }
