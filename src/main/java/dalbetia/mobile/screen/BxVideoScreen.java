package dalbetia.mobile.screen;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.model.rss.BxRssFeed;
import dalbetia.mobile.model.rss.BxRssItem;
import dalbetia.mobile.service.BxLicensingService;
import dalbetia.mobile.service.BxResourceService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxGraphicsUtils;
import dalbetia.mobile.util.BxUrlUtils;

import java.util.List;

public class BxVideoScreen extends BxClassicScreen implements MediaPlayer.OnPreparedListener, View.OnClickListener
{
	//
	//Private members
	private BxRssFeed videoFeed;
	private FrameLayout screenView;
	private VideoView videoView;
	private VideoControl videoControl;
	private BxRssItem currentItem;

	//
	//Public methods
	@Override
	public void Introduce(BxDataContext interstDataContext, BxScreenListener listener)
	{	super.Introduce(interstDataContext, listener); }

	@Override
	public void Prepare(BxDataContext dataContext)
	{
		super.Prepare(dataContext);

		//Initialize video feed
		String urlDataSource = (String) dataContext.Get("URL");
		// A missing or invalid URL falls back to the feed already in the data context. Otherwise
		// the feed is fetched as "rss" from the resource service.
		if (urlDataSource == null || BxUrlUtils.IsValidURL(urlDataSource) == false)
			videoFeed = (BxRssFeed) dataContext.Get("datasourceMovies");
		else
			videoFeed = (BxRssFeed) BxServiceFactory.GetResourceService().Get(
				urlDataSource, "rss", BxResourceService.SCOPE_SCREEN);
	}

	@Override
	public void Delegate(boolean isFirstTime)
	{
		if (isFirstTime)
		{
			//Init and set video playback component
			videoView = new VideoView(this);
			videoView.setOnPreparedListener(this);

			//Init and attach media controller
			videoControl = new VideoControl(this);
			videoView.setMediaController(videoControl);

			//Set current video URL (e.g. first one).
			// A feed that is missing or has no items leaves the player empty (BuildThumbs shows no thumbs).
			if (videoFeed != null && !videoFeed.isEmpty())
			{
				currentItem = videoFeed.get(0);
				videoView.setVideoPath(currentItem.GetLink());
			}

			//Init frame layout and add video view as content view
			screenView = new FrameLayout(this);
			screenView.addView(videoView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT,
				Gravity.CENTER));

			//Set screen content
			setContentView(screenView);
		}
	}

	@Override
	public boolean Exit()
	{	return false; }

	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
	 */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Thumbs are rebuilt on every prepare because each video switch installs a fresh
		// controller whose container starts empty.
		videoControl.BuildThumbs(videoFeed);

		mp.start();
	}

	@Override
	public void onClick(View v)
	{
		// Thumb clicks switch the video. Any other click shares the current item.
		if (v instanceof ThumbView)
		{
			videoView.stopPlayback();

			//Create another media controller so as to hide previous.
			videoControl = new VideoControl(this);
			videoView.setMediaController(videoControl);

			// currentItem must change before the licensing push, because GetSharingParam reads its
			// link.
			currentItem = (BxRssItem) v.getTag();

			videoView.setVideoPath(currentItem.GetLink());

			BxLicensingService licensingService = BxServiceFactory.GetLicensingService();
			licensingService.PushRequest("VIEWCONTENT", GetScreenId(),
				"content-target-in-p1", GetSharingParam(null), null, null);
		}

		else
		{
			String subject = "Headline";
			String content = "I thought you might like this,\n\n";

			// The title is optional, and the link is always appended. A title "X" gives the
			// subject "Headline: X".
			if (currentItem.GetTitle() != null)
			{
				subject += ": " + currentItem.GetTitle();
				content += ("'" + currentItem.GetTitle() + "'");
			}

			content += ("\n" + currentItem.GetLink());

			ShareIntent("text/plain", subject, content);
		}
	}

	@Override
	protected String GetSharingParam(String parameter)
	{
		// This is null while no item is selected.
		String url = null;

		if (currentItem != null)
			url = currentItem.GetLink();

		return url;
	}

	//
	//Private class ThumbView
	//
	class ThumbView extends LinearLayout
	{
		/**
		 * The item is kept in the view's tag. onClick reads it back from there to choose the next
		 * video.
		 */
		public ThumbView(Context context, BxRssItem item)
		{
			super(context);

			//Store current item in tag
			setTag(item);

			//Set layout vertical...
			setOrientation(LinearLayout.VERTICAL);

			//Set clickable
			setClickable(true);

			//Register on click listener
			setOnClickListener(BxVideoScreen.this);

			//Create thumb image view
			final ImageView thumbView = new ImageView(context);

			//Obtain thumbnail drawable from resource service
			Drawable result = null;
			BxResourceService resourceService = BxServiceFactory.GetResourceService();
			// The item must have a thumbnail. A failed copy falls back to the original drawable,
			// and a missing original leaves the image empty.
			BitmapDrawable originalDrawable = (BitmapDrawable) resourceService.Get(
				item.GetThumbnail().GetUrl(), "image", BxResourceService.SCOPE_DATA_SOURCE);

			if (originalDrawable != null)
			{
				//Draw over original drawable.
				result = BxGraphicsUtils.CopyImageDrawable(originalDrawable);
			}

			//Check for success
			if (result == null)
				result = originalDrawable;

			//Set thumb image view drawable
			thumbView.setImageDrawable(result);

			//Add image view to parent
			addView(thumbView, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			//Create thumb text view
			final TextView titleView = new TextView(context);
			titleView.setText(item.GetTitle());
			titleView.setTextSize(BxGraphicsUtils.ConvertFontSizeToDeviceFontSize(8));
			// A fixed two-line title keeps every thumb the same height.
			titleView.setLines(2);

			//Add text view to parent
			addView(titleView, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	//
	//Private class VideoControl
	//
	class VideoControl extends MediaController
	{
		/**
		 * The control bar's ID is the anchor for the ABOVE rules in AdjustControlView.
		 */
		protected static final int CONTROL_VIEW_ID = 1000;
		protected static final int CLOSE_VIEW_ID = 1001;
		private boolean isControlViewAdjusted;
		private LinearLayout thumbContainer;
		private ScrollView thumbOverlay;
		private LinearLayout actionOverlay;

		public VideoControl(Context context)
		{
			super(context);
			isControlViewAdjusted = false;
			// The overlays are built here so that BuildThumbs always has a container to fill.
			BuildOverlay();
		}

		public void stop()
		{
			isControlViewAdjusted = false;
			hide();
		}

		public void BuildThumbs(List<BxRssItem> feed)
		{
			thumbContainer.removeAllViews();
			// The container always starts with a ViewStub, even when the feed is null or empty.
			thumbContainer.addView(new ViewStub(getContext()));

			if (feed == null || feed.size() == 0)
				return;

			//Populate overlay with thumbs...
			for (int i = 0; i < feed.size(); ++i)
			{
				//Create new thumbnail
				ThumbView thumbView = new ThumbView(getContext(), feed.get(i));

				//Add to parent
				thumbContainer.addView(thumbView, new LinearLayout.LayoutParams(
					BxGraphicsUtils.ConvertDipsToDevicePixels(100), LayoutParams.WRAP_CONTENT));
			}
		}

		private void BuildOverlay()
		{
			//
			//Create overlay view at the left side...

			//Create vertical layout
			actionOverlay = new LinearLayout(getContext());

			//Set background drawable
			actionOverlay.setBackgroundDrawable((Drawable) dataContext.Get(
				"player.vertical.left.bg"));

			//Set layout vertical
			actionOverlay.setOrientation(LinearLayout.VERTICAL);

			//Set layout padding
			int padding = BxGraphicsUtils.ConvertDipsToDevicePixels(5);
			actionOverlay.setPadding(padding, padding, padding, padding);

			//Create close button
			ImageView closeView = new ImageView(getContext());
			closeView.setId(CLOSE_VIEW_ID);
			closeView.setImageDrawable((Drawable) dataContext.Get(
				"player.back.bg"));
			closeView.setAdjustViewBounds(true);
			closeView.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						//Hide controller
						hide();
					}
				});

			//Add close view to the overlay layout.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			actionOverlay.addView(closeView, params);

			//
			//Create thumbnails overlay view at the right side...

			//Create scroll view
			thumbOverlay = new ScrollView(getContext());

			//Set background drawable
			thumbOverlay.setBackgroundDrawable((Drawable) dataContext.Get(
				"player.vertical.right.bg"));

			//Register touch listener
			thumbOverlay.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						// Touching the thumb list sends a key event to the controller.
						// MediaController handles most keys by showing itself again, which
						// restarts its hide timeout. Returning false lets the ScrollView still
						// scroll.
						dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
						return false;
					}
				});

			//Create thumb container
			thumbContainer = new LinearLayout(getContext());
			thumbContainer.setOrientation(LinearLayout.VERTICAL);
			int paddingH = BxGraphicsUtils.ConvertDipsToDevicePixels(5);
			int paddingV = BxGraphicsUtils.ConvertDipsToDevicePixels(1);
			thumbContainer.setPadding(paddingH, paddingV, paddingH, paddingV);

			//Add thumb container to the overlay.
			thumbOverlay.addView(thumbContainer, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}

		//
		//Set overlay view as this base screen content
		private void AdjustControlView()
		{
			//Check if control view is already being used...
			if (isControlViewAdjusted == false)
			{
				// MediaController is expected to hold only its own control bar here.
				assert (getChildCount() == 1);

				//Preserve this view...
				View controlView = getChildAt(0);
				// The bar needs an ID so the side overlays can be placed above it.
				controlView.setId(CONTROL_VIEW_ID);

				//Remove view and add it to overlay
				removeView(controlView);

				// The bar sits at the bottom. Actions take a 100x200 dp box at the top left, and
				// thumbs fill the right side. Both side panels stay above the bar.
				RelativeLayout layout = new RelativeLayout(getContext());

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layout.addView(controlView, params);

				RelativeLayout.LayoutParams paramsLeft = new RelativeLayout.LayoutParams(
					BxGraphicsUtils.ConvertDipsToDevicePixels(100),
					BxGraphicsUtils.ConvertDipsToDevicePixels(200));
				paramsLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				paramsLeft.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				paramsLeft.addRule(RelativeLayout.ABOVE, controlView.getId());
				layout.addView(actionOverlay, paramsLeft);

				RelativeLayout.LayoutParams paramsRight = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
				paramsRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				paramsRight.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				paramsRight.addRule(RelativeLayout.ABOVE, controlView.getId());
				layout.addView(thumbOverlay, paramsRight);
				
				setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

				//Set content in overlay
				addView(layout, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

				//Mark as set
				isControlViewAdjusted = true;
			}
		}
		
		@Override
		public void show()
		{
			// The layout has to be adjusted before super.show() attaches the controller to the
			// window.
			AdjustControlView();
			super.show();
		}
	}
}
