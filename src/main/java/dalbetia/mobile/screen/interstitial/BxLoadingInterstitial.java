/*
 * Builds a loading screen in a relative layout: an orientation-aware background, an optional
 * styled ad image pinned to the top centre, and an optional styled title. The title sits beneath
 * the image, or at the top when there is no image. Initialize must run first because it stores the
 * data context that GetInterstitialBackground reads. The ad image gets a flip animation scheduled
 * after the phase 0 time, and Exit clears it.
 */
package dalbetia.mobile.screen.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.BxConstants;
import dalbetia.mobile.R;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.screen.BxScreen;
import dalbetia.mobile.util.BxGraphicsUtils;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.view.BxViewFactory;

public class BxLoadingInterstitial extends RelativeLayout implements BxInterstitial
{
	private static final String LOG_TAG = "BxLoadingInterstitial";
	
	/**
	 * Set by Initialize; GetInterstitialBackground throws while it is still null.
	 */
	private BxDataContext dataContext;
	/**
	 * Kept so Exit can clear its animation; null when the view factory returns no image view for
	 * the style.
	 */
	private ImageView adImageView;

	public BxLoadingInterstitial(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public BxLoadingInterstitial(Context context)
	{
		super(context);
	}



	@Override
	public void Initialize(BxDataContext dataContext)
	{
		if (dataContext == null)
		{
			throw new IllegalArgumentException("'dataContext' is NULL.");
		}

		// Must be stored before GetInterstitialBackground is called, or that method throws
		// IllegalStateException.
		this.dataContext = dataContext;

		Drawable interstitialBg = GetInterstitialBackground();
		// A missing background is only logged; the null drawable is still passed on, leaving no
		// background.
		if ((interstitialBg == null) && BxLogger.IsWarn())
		{
			BxLogger.warn(LOG_TAG, "Unable to get loading interstitial background.");
		}

		setBackgroundDrawable(interstitialBg);

		// The value is in dips, with 0 passed as fallback, and is converted to device pixels
		// below.
		Integer topMarginObj = (Integer)dataContext.Get("interstitial.topmargin", 0);
		int topMargin = 0;

		if (topMarginObj != null)
		{
			topMargin = BxGraphicsUtils.ConvertDipsToDevicePixels(topMarginObj);
		}

		BxViewFactory viewFactory = BxViewFactory.Util.CreateFromDataContext(this.dataContext);

		adImageView = viewFactory.CreateStyledImageView("interstitial.ad");
		TextView loadingTextView = viewFactory.CreateStyledLabel("interstitial.title");

		if (adImageView != null)
		{
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// A negative margin is clamped to 0.
			layoutParams.topMargin = (topMargin > 0) ? topMargin : 0;
			layoutParams.addRule(ALIGN_PARENT_TOP);
			layoutParams.addRule(CENTER_HORIZONTAL);

			addView(adImageView, layoutParams);
		}

		if (loadingTextView != null)
		{
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			layoutParams.addRule(CENTER_HORIZONTAL);

			// With an image the title stacks below it; otherwise it takes the image's top slot and
			// margin.
			if (adImageView != null)
			{
				layoutParams.addRule(BELOW, adImageView.getId());
			}
			else
			{
				layoutParams.topMargin = (topMargin > 0) ? topMargin : 0;
				layoutParams.addRule(ALIGN_PARENT_TOP);
			}

			addView(loadingTextView, layoutParams);

		}

		if (adImageView != null)
		{
			Integer animationDuration = (Integer)dataContext.Get("phase.1.minDisplayTime", BxConstants.DEFAULT_INTERSTITIAL_MIN_PHASE_TIME);

			// The phase 1 value only decides whether the animation is attached; its length comes
			// from the animation resource.
			if (animationDuration > 0)
			{
				Integer animationStartDelay = (Integer)dataContext.Get("phase.0.minDisplayTime", BxConstants.DEFAULT_INTERSTITIAL_MIN_PHASE_TIME);

				Animation flipAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.initite_flip);
				// setAnimation with an explicit start time defers the flip: a phase 0 value of
				// 1000 starts it one second from now.
				flipAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + animationStartDelay);

				adImageView.setAnimation(flipAnimation);
			}
		}
	}



	/**
	 * Returns 'interstitial.bg' unless landscape is detected and 'interstitial.landscape.bg'
	 * exists. Landscape comes from a sensor LEFT or RIGHT reading when the screen allows both
	 * orientations, or else from the configuration.
	 */
	private Drawable GetInterstitialBackground()
	{
		if (dataContext == null)
		{
			throw new IllegalStateException("'dataContext' is NULL. Cannot get interstitial background before the interstitial introduce method is called.");
		}


		Drawable interstitialBg = (Drawable)dataContext.Get("interstitial.bg");
		Context context = getContext();
		
		if (context instanceof Activity)
		{
			boolean isLandscape = false;
			Activity activity = (Activity)context;

			if (activity instanceof BxScreen)
			{
				String screenId = ((BxScreen)activity).GetScreenId();
				String scrOrientationDCKey = String.format("%s.supported.interface.orientation", screenId);
				String requestedOrientation = (String)dataContext.Get(scrOrientationDCKey, "both");
							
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
					interstitialBg = landscapeFront;
				}
			}
		}

		return interstitialBg;
	}



	@Override
	public void Exit()
	{
		if (adImageView != null)
		{
			// Stops the pending or running flip on the ad image.
			adImageView.clearAnimation();
		}
	}
}
