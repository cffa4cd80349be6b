/*
 * An Android view animation that flips a view about its vertical axis and swaps its background
 * from a front drawable to a back drawable halfway through. The constructor posts the optional
 * front drawable to the view, picks a pivot from the display size and sets duration, offset,
 * fill-after and an ease-in-out interpolator. On each frame, applyTransformation turns the
 * interpolated time into a Y rotation and a depth push through a shared Camera, then moves the
 * result about the pivot. setBack swaps the drawable used for the second half.
 */
package dalbetia.mobile.view.anim;

import android.app.Activity;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class BxFlipAnimation extends Animation
{
	public static final long DEF_DURATION = 600;

	private Context    mContext;
	protected View     mView;
	protected Drawable mBack;
	
	private Camera   mCamera  = new Camera();
	/**
	 * Filled by the constructor only to derive the pivot; not read after that.
	 */
	private DisplayMetrics mMetrics = new DisplayMetrics();

	private float mCenterX;
	private float mCenterY;

	public BxFlipAnimation(Context context, View view, Drawable back)
	{
		this(context, view, null, back, DEF_DURATION, 0);
	}

	public BxFlipAnimation(Context context, View view, Drawable front, Drawable back)
	{
		this(context, view, front, back, DEF_DURATION, 0);
	}
	
	public BxFlipAnimation(Context context, View view, Drawable back, long duration)
	{
		this(context, view, null, back, duration, 0);
	}

	public BxFlipAnimation(Context context, View view, Drawable front, Drawable back, long duration)
	{
		this(context, view, front, back, duration, 0);
	}
	
	public BxFlipAnimation(Context context, View view, Drawable back, long duration, long offset)
	{
		this(context, view, null, back, duration, offset);
	}

	public BxFlipAnimation(final Context context, final View view, final Drawable front, final Drawable back, long duration, long offset)
	{
		mContext = context;
		mView = view;
		mBack = back;
		
		// The front drawable is set through view.post so the change runs on the view's thread,
		// whichever thread builds the animation.
		if (front != null){ /* Applying the front drawable on the view's thread */
			view.post(new Runnable() {
				public void run() {
					mView.setBackgroundDrawable(front);
					mView.invalidate();
				}
			});
		}
 
		// The pivot is two thirds of the screen width and a third of its height; on a 720x1280
		// display that gives (480, 426.67). A non-Activity context fails the cast, and the pivot
		// falls back to (0, 0).
		try{
			((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
			mCenterX = mMetrics.widthPixels / 1.5f;
			mCenterY = mMetrics.heightPixels / 3.0f;
		} catch (ClassCastException e){
			mCenterX = 0;
			mCenterY = 0;
		}
		
		setDuration(duration);
		setStartOffset(offset);
		// Fill-after keeps the last frame's matrix once the animation ends.
		setFillAfter(true);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		final double PI = Math.PI;
		// degrees comes out as 180 * interpolatedTime, so the first half rotates from 0 to 90.
		double rad = PI * interpolatedTime;
		float degrees = (float) (180.0 * rad / PI);

		/* Second half of the flip shows the back drawable */
		if (interpolatedTime >= 0.5f) {
			// From halfway on, the angle is shifted to the range -90..0 so the back face turns
			// toward the viewer; at 0.75 it is 135 - 180 = -45. The background swap is posted
			// again on every frame of this half.
			degrees -= 180.f;
			mView.post(new Runnable() {
				public void run() {
					mView.setBackgroundDrawable(mBack);
					mView.invalidate();
				}
			});
		}
		
		final Matrix matrix = t.getMatrix();
		mCamera.save();
		// The depth push follows sin(rad): 0 at both ends and 310 at the midpoint, so the view
		// recedes while edge-on and returns flat.
		mCamera.translate(0.0f, 0.0f, (float) (310.0 * Math.sin(rad)));	
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// The pre and post translations move the pivot to the origin and back, so the rotation
		// happens about (mCenterX, mCenterY) instead of the view's top-left corner.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
	
	/**
	 * Only second-half frames read mBack, so a call made before the midpoint takes effect in this
	 * run.
	 */
	public void setBack(Drawable back){
		mBack = back;
	}
}
