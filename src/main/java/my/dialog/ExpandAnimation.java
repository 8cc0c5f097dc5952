/*
 * Animates a view's height between a minimum and a maximum by rewriting its margin layout params
 * on each frame. It can also set the top margin to maximum minus height, which keeps the bottom
 * edge in place. begin must run before the animation starts, because it sets the direction and
 * captures the params that applyTransformation changes. onFinished is an empty hook called once
 * the animation has ended.
 */
package my.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandAnimation extends Animation {
	private final View mAnimatedView;
	private final int mMaxHeight;
	protected int mMode; // 0 expanding, 1 collapsing
	private final int mMinHeight;
	private ViewGroup.MarginLayoutParams mLayoutParams;
	private final boolean mAdjustMargin;

	/**
	 * The view's layout params must be MarginLayoutParams, or the cast in begin fails.
	 */
	public ExpandAnimation(View view, int durationMillis, int maxHeight, int minHeight, boolean adjustMargin) {
		setDuration(durationMillis);
		mAnimatedView = view;
		mMaxHeight = maxHeight;
		mMinHeight = minHeight;
		mAdjustMargin = adjustMargin;

		setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation a) {
				if (a.hasEnded()) {
					onFinished();
				}
			}
		});
	}

	public void begin(int direction) {
		mMode = direction;
		mLayoutParams = ((ViewGroup.MarginLayoutParams) mAnimatedView.getLayoutParams());
		if (mMode == 0) {
			mLayoutParams.height = mMinHeight;
 		} else {
			mLayoutParams.height = mMaxHeight;
		}
		mAnimatedView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			if (mMode == 0) {
				// Height changes linearly but never drops below the minimum. Example: max 200 and
				// min 40 give max(40, 20) = 40 at 0.1, and 100 at 0.5 with a top margin of 100.
				int height = Math.max(mMinHeight, (int) (mMaxHeight * interpolatedTime));
				mLayoutParams.height = height;
				if (mAdjustMargin) {
					mLayoutParams.topMargin = mMaxHeight - height;
				}
			} else {
				int height = Math.max(mMinHeight, (int) (mMaxHeight * (1 - interpolatedTime)));
				mLayoutParams.height = height;
				if (mAdjustMargin) {
					mLayoutParams.topMargin = mMaxHeight - height;
				}
			}
		} else {
			if (mMode == 0) {
				mLayoutParams.height = mMaxHeight;
				if (mAdjustMargin) {
					mLayoutParams.topMargin = 0;
				}
			} else {
				// A zero minimum hides the view with GONE and skips the final layout update.
				if (mMinHeight == 0) {
					mAnimatedView.setVisibility(View.GONE);
					return;
				} else {
					mLayoutParams.height = mMinHeight;
					if (mAdjustMargin) {
						mLayoutParams.topMargin = mMaxHeight - mMinHeight;
					}
				}
			}
		}
 		mAnimatedView.setLayoutParams(mLayoutParams);
	}
	
	public int getMode() { return mMode; }
	
	public void onFinished() { }
}
