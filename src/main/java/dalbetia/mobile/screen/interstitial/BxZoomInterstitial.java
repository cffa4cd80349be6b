/*
 * Shows an orientation-aware background and, when an ad image exists, adds it as a fit-centred
 * image view. That view plays a zoom animation and is hidden once the animation ends.
 * GetBackground picks the landscape image when the sensor, for screens allowing both orientations,
 * or the configuration reports landscape. Exit has nothing to undo.
 */
package dalbetia.mobile.screen.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.R;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.screen.BxScreen;

public class BxZoomInterstitial extends RelativeLayout implements BxInterstitial
{
	public BxZoomInterstitial(Context context)
	{
		super(context);
	}



	@Override
	public void Initialize(BxDataContext dataContext)
	{
		Drawable background = GetBackground(dataContext);
		// Without this image only the background is shown.
		Drawable zoomImage = (Drawable)dataContext.Get("interstitial.ad.bg");

		setBackgroundDrawable(background);

		ViewStub stub = new ViewStub(getContext());

		addView(stub);

		if (zoomImage != null)
		{
			Animation zoomAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_interstitial);
			ImageView zoomImageView = new ImageView(getContext());

			// Adjusting bounds together with FIT_CENTER keeps the image's aspect ratio while the
			// view wraps its content.
			zoomImageView.setAdjustViewBounds(true);
			zoomImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			zoomImageView.setImageDrawable(zoomImage);
			// The animation starts here; the listener attached below is still in place before the
			// first frame is drawn.
			zoomImageView.startAnimation(zoomAnimation);

			LayoutParams imageLayourParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			imageLayourParams.addRule(CENTER_IN_PARENT);
			imageLayourParams.addRule(ALIGN_PARENT_BOTTOM);

			addView(zoomImageView, imageLayourParams);

			// Hide the zoomed image once its animation has finished
			zoomAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}



				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}



				@Override
				public void onAnimationEnd(Animation animation)
				{
					// GONE removes the image from layout as well as from view, leaving only the
					// background.
					zoomImageView.setVisibility(View.GONE);
				}
			});
		}
	}



	/**
	 * Returns 'interstitial.bg' unless landscape is detected and 'interstitial.landscape.bg'
	 * exists.
	 */
	private Drawable GetBackground(BxDataContext dataContext)
	{
		Drawable background = (Drawable)dataContext.Get("interstitial.bg");
		Context context = getContext();
		
		// Only an Activity context is checked for orientation.
		if (context instanceof Activity)
		{
			boolean isLandscape = false;
			Activity activity = (Activity)context;

			if (activity instanceof BxScreen)
			{
				String screenId = ((BxScreen)activity).GetScreenId();
				String scrOrientationDCKey = String.format("%s.supported.interface.orientation", screenId);
				String requestedOrientation = (String)dataContext.Get(scrOrientationDCKey, "both");
							
				// For screen id 'home' the key read is 'home.supported.interface.orientation';
				// only 'both', in any case, lets the sensor decide.
				if ("both".equalsIgnoreCase(requestedOrientation))
				{
					BxApplication.BxScreenOrientation sensorOrientation = BxApplication.GetInstance().GetCurrentSensorOrientation();
					if (sensorOrientation == BxApplication.BxScreenOrientation.LEFT || sensorOrientation == BxApplication.BxScreenOrientation.RIGHT)
					{
						isLandscape = true;
					}	
				}
			}
			
			if (!isLandscape)
			{
				Configuration configuration = activity.getResources().getConfiguration();
				if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					isLandscape = true;
				}
			}			
		
			if (isLandscape)
			{
				Drawable landscapeFront = (Drawable)dataContext.Get("interstitial.landscape.bg");
				if (landscapeFront != null)
				{
					background = landscapeFront;
				}
			}
		}
		
		return background;
	}



	@Override
	public void Exit()
	{
	}
}
