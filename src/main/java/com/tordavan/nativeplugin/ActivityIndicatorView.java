/*
 * Shows and hides an indeterminate native spinner over the hosting Activity's content frame. The
 * constructor stores the context, Activity and content FrameLayout in the instance, so the host
 * lives no longer than the instance. startActivityIndicator records style, scale and
 * position, then on the UI thread builds the ProgressBar if needed, places it and shows it.
 * stopActivityIndicator hides and removes it on the UI thread and drops the reference.
 */
package com.tordavan.nativeplugin;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ActivityIndicatorView {

	private Context mContext;
	private Activity mActivity;
	private FrameLayout mFrameLayout;
	
	private int nativeActivityIndicatorStyle;
	private float nativeActivityIndicatorScale;
	private float nativeActivityScreenX;
	private float nativeActivityScreenY;
	private ProgressBar mProgress; 
	
	public ActivityIndicatorView(ContextWrapper wrapper) {
		mContext = wrapper;
		
		if(mContext != null && mContext instanceof Activity) {
			mActivity = (Activity) mContext;
			
			// The content view is kept only if it is a FrameLayout; otherwise mFrameLayout stays
			// null and start does nothing.
			View v = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			if(v != null && v instanceof FrameLayout) {
				mFrameLayout = (FrameLayout)v;
			}
		}
		else {
			mActivity = null;
			mFrameLayout = null;
		}
		
		// Defaults: first style, unscaled, centred, since positions are fractions of the container
		// size.
		nativeActivityIndicatorStyle = 0;
		nativeActivityIndicatorScale = 1.f;
		nativeActivityScreenX = 0.5f;
		nativeActivityScreenY = 0.5f;
	}
	
	public Object assetsActivityIndicator() {
		return mContext.getAssets();
	}
	
	/**
	 * Without an Activity the runnable is silently dropped.
	 */
	private void runOnUiThread(Runnable runnable) {
        if(mActivity != null) {
        	mActivity.runOnUiThread(runnable);
        }
    }
	
	public void startActivityIndicator(float screenX, float screenY, int style, float scale){
		nativeActivityIndicatorStyle = style;
		nativeActivityIndicatorScale = scale;
		nativeActivityScreenX = screenX;
		nativeActivityScreenY = screenY;
		
		if(mFrameLayout != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An existing bar is reused as is, so a new position, style or scale takes
					// effect only after a stop.
					if(mProgress == null) {
						int [] progressBarStyles = new int []
						{
							android.R.attr.progressBarStyleLarge,
							android.R.attr.progressBarStyleSmall,
							android.R.attr.progressBarStyleLargeInverse,
							android.R.attr.progressBarStyleSmallInverse
						};
						
						// The style must be 0 to 3, or indexing throws on the UI thread.
						mProgress = new ProgressBar(mContext, null, progressBarStyles[nativeActivityIndicatorStyle]);
						mProgress.setIndeterminate(true);
						
						int containerWidth = mFrameLayout.getWidth();
						int containerHeight = mFrameLayout.getHeight();
						
						// Indicator size is 7% of the container, scaled
						int layoutWidth = (int) (containerWidth * 0.07f * nativeActivityIndicatorScale);
						int layoutHeight = (int) (containerHeight * 0.07f * nativeActivityIndicatorScale);
						
						// Margins are inside the frame. For a 1000-pixel-wide container, x 0.5 and
						// scale 1, the width is 70, so left is 500 - 35 = 465.
						int left = (int) (containerWidth * nativeActivityScreenX) - layoutWidth / 2;
						int top = (int) (containerHeight * nativeActivityScreenY) - layoutHeight / 2;
						
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
						layoutParams.setMargins(left, top, left + layoutWidth, top + layoutHeight);
						
						mFrameLayout.addView(mProgress, layoutParams);
					}
					mProgress.setVisibility(View.VISIBLE);
					mFrameLayout.bringChildToFront(mProgress);
				}});
		}
	}
	
	public void stopActivityIndicator(){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(mProgress != null) {
					mProgress.setVisibility(View.GONE);
					mFrameLayout.removeView(mProgress);
					// Clearing the reference makes the next start build a fresh bar.
					mProgress = null;
				}
			}});
	}
}
