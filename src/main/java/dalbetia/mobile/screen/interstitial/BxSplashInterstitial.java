/*
 * Inflates a splash layout into this frame and fills its background, a top logo and a bottom ad
 * image from the data context. The background switches to a landscape image under the same sensor
 * and configuration rules as the other interstitials. The logo fades in over the phase 0 time,
 * starting at once. The ad then scales in over the phase 1 time, starting when the fade ends, so
 * the two play in sequence.
 */
package dalbetia.mobile.screen.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.BxConstants;
import dalbetia.mobile.R;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.screen.BxScreen;

public class BxSplashInterstitial extends FrameLayout implements BxInterstitial
{
	public BxSplashInterstitial(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public BxSplashInterstitial(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public BxSplashInterstitial(Context context)
	{
		super(context);
	}



	@Override
	public void Initialize(BxDataContext dataContext)
	{
		// Both values are unboxed to int, with a default phase time passed as fallback.
		int logoAnimationDurration = (Integer)dataContext.Get("phase.0.minDisplayTime", BxConstants.DEFAULT_INTERSTITIAL_MIN_PHASE_TIME);
		int adAnimationDurration = (Integer)dataContext.Get("phase.1.minDisplayTime", BxConstants.DEFAULT_INTERSTITIAL_MIN_PHASE_TIME);

		Drawable background = (Drawable)dataContext.Get("interstitial.bg");

		Context context = getContext();
		
		// A non-Activity context keeps the default background.
		if (context instanceof Activity)
		{
			boolean isLandscape = false;
			Activity activity = (Activity)context;

			if (activity instanceof BxScreen)
			{
				String screenId = ((BxScreen)activity).GetScreenId();
				String scrOrientationDCKey = String.format("%s.supported.interface.orientation", screenId);
				String requestedOrientation = (String)dataContext.Get(scrOrientationDCKey, "both");

				// Sensor LEFT or RIGHT counts as landscape only when the screen allows both
				// orientations; otherwise the configuration decides.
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

		Drawable topImageLogo = (Drawable)dataContext.Get("interstitial.logo.bg");
		Drawable bottomImageAd = (Drawable)dataContext.Get("interstitial.ad.bg");

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Attaches the inflated views to this frame, so the lookups below find them.
		inflater.inflate(R.layout.splash_interstitial, this);

		RelativeLayout interstitialView = (RelativeLayout)findViewById(R.id.splashInterstitial_RelativeLayout01);
		ImageView topViewLogo = (ImageView)findViewById(R.id.splashInterstitial_ImageView01);
		ImageView bottomViewAd = (ImageView)findViewById(R.id.splashInterstitial_ImageView02);

		// The background goes on the inflated layout rather than on this frame; a null image
		// simply leaves its view without a background.
		interstitialView.setBackgroundDrawable(background);
		topViewLogo.setBackgroundDrawable(topImageLogo);
		bottomViewAd.setBackgroundDrawable(bottomImageAd);

		if (topImageLogo != null)
		{

			Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_dec);
			fadeIn.setDuration(logoAnimationDurration);
			fadeIn.setStartTime(AnimationUtils.currentAnimationTimeMillis());
			topViewLogo.setAnimation(fadeIn);
		}

		if (bottomImageAd != null)
		{

			Animation flipAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_in);
			flipAnimation.setDuration(adAnimationDurration);
			// Starts after the logo fade. With phase 0 of 1500 and phase 1 of 2000, the logo runs
			// from 0 to 1500 ms and the ad from 1500 to 3500 ms.
			flipAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + logoAnimationDurration);

			bottomViewAd.setAnimation(flipAnimation);
		}
	}



	@Override
	public void Exit()
	{
	}
}
