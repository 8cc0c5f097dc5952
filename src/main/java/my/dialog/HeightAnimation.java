/*
 * Animates a view's layout height between two values, in the direction chosen by setDirection,
 * writing the new height into the view's layout params on every frame and calling
 * onAnimationFinished once the animation has ended.
 */
package my.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
    private View target;

    private ViewGroup.LayoutParams layoutParams;
    private int startHeight, endHeight;
    protected int expandState;

    public HeightAnimation(View view, int duration, int startHeight, int endHeight) {
        setDuration(duration);
        target = view;
        this.startHeight = startHeight;
        this.endHeight = endHeight;
        setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                if(animation.hasEnded())
                    onAnimationFinished();
            }
        });
    }

    public void onAnimationFinished() {
        throw null;
    }

    /**
     * Must be called before the animation starts, since it fetches the layout params that
     * applyTransformation writes to; direction 0 begins at startHeight and any other value at
     * endHeight, though the height is not pushed to the view here.
     */
    public void setDirection(int direction) {
        expandState = direction;
        layoutParams = target.getLayoutParams();
        if (expandState == 0) {
            layoutParams.height = startHeight;
        } else {
            layoutParams.height = endHeight;
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Direction 0 moves from startHeight toward endHeight; for example, 200 to 50 at time 0.5
        // gives 200 - 75 = 125. The other direction runs from endHeight toward startHeight.
        if (interpolatedTime < 1.0f) {
            if (expandState == 0)
                layoutParams.height = startHeight - (int) ((startHeight - endHeight) * interpolatedTime);
            else
                layoutParams.height = endHeight + (int) ((startHeight - endHeight) * interpolatedTime);
            target.setLayoutParams(layoutParams);
        } else {
            // The final frame sets the exact target height, so no truncation from the int casts
            // remains.
            if (expandState == 0) {
                layoutParams.height = endHeight;
                target.setLayoutParams(layoutParams);
            } else {
                layoutParams.height = startHeight;
                target.setLayoutParams(layoutParams);
            }
        }
    }
}
