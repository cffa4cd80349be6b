/*
 * Header bar with optional left and right image components and a centre title label, each built by
 * a view factory from keys under "header". InitWithViewFactory first applies the header image as
 * this layout's background and uses its height as the bar height. Without a background of positive
 * intrinsic height, no children are added. Side images taller than the bar are scaled down with
 * their aspect ratio kept, and the title fills the space between them.
 */
package dalbetia.mobile.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dalbetia.mobile.BxConstants;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.util.BxGraphicsUtils;

/**
 * A header view class with 3 references to header's components:<br/> 
 *  - left component view<br/> 
 *  - center component view. It is a label by default.<br/>
 *  - right component view
 */
public class BxHeaderView extends RelativeLayout implements BxDataContextAwareView {

	/** Label with header's title */
    protected TextView titleLabel;
	/** The left header component */
    protected View leftView;
	/** The right header component */
    protected View rightView;
	/** The center header component */
    protected View centerView;

	/**
	 * A custom header view constructor.
	 * 
	 * @param context  The application's context object.
	 */
    public BxHeaderView(Context context) {
        super(context);

    }

    public void InitWithDataContext(BxDataContext dataContext) {
        if (dataContext != null) {
            BxViewFactory factory = BxViewFactory.Util
                    .CreateFromDataAndActivityContext(dataContext, getContext());

            InitWithViewFactory(factory);
        }
    }

    @Override
	public void InitWithViewFactory(BxViewFactory factory) {

        // Must come first, because the height calculation below reads the background set here.
        factory.ApplyImageToView(this, true, "header");

        //
        // Precalculate header height to adjust header components (images and labels) 
        if (null != this.getBackground()) {
            int hiddenHeight = 0;
            // getIntrinsicHeight is -1 for drawables without a natural size, such as plain
            // colours. Such a background skips all components.
            int opaqueHeight = this.getBackground().getIntrinsicHeight();

            // hiddenHeight stays 0, so this is simply the background's own height.
            int backgroundHeight = hiddenHeight + opaqueHeight;
            
            if (backgroundHeight > 0) {
                // Converted with BxGraphicsUtils, the same conversion the side image sizes go
                // through, so the two compare in like units.
                backgroundHeight = BxGraphicsUtils.ConvertDipsToDevicePixels(backgroundHeight, true);
            }

            if (0 < backgroundHeight) {
                //
                // Add, initialize and customize header components
                //

                // Add left component
                leftView = factory.CreateStyledImageView("header.left");
                if (null != this.leftView){

                    //
                    // Recalculate dimensions to scale if it is higher than header's background
                    //
                    final ImageView imgView = this.leftView instanceof ImageView ? (ImageView)this.leftView : null;

                    // The size comes from the ImageView's drawable, or else from the view's
                    // background. With neither, the view is wrapped to its content.
                    Drawable drawable = null;
                    if (null != imgView) {
                        drawable = imgView.getDrawable();
                    }
                    if (null == drawable) {
                        drawable = leftView.getBackground();
                    }

                    int height = LayoutParams.WRAP_CONTENT;
                    int width = LayoutParams.WRAP_CONTENT;

                    if (null != drawable) {

                        height = BxGraphicsUtils.ConvertDipsToDevicePixels(drawable.getIntrinsicHeight(), true);
                        width = BxGraphicsUtils.ConvertDipsToDevicePixels(drawable.getIntrinsicWidth(), true);

                        // Non-positive converted sizes fall back to WRAP_CONTENT.
                        width = (0 < width) ? width : LayoutParams.WRAP_CONTENT;
                        height = (0 < height) ? height : LayoutParams.WRAP_CONTENT;
                        // Example: a bar height of 40 and an image of 120x80 give a scale of 0.5,
                        // so width 60 and height 40. The compound assignment truncates the scaled
                        // width to an int.
                        if (backgroundHeight < height) {
                            final double scale = (double)backgroundHeight / (double) height;
                            width *= scale;
                            height = backgroundHeight;
                        }
                    }

                    final LayoutParams leftViewParams = new LayoutParams(width, height);
                    leftViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    leftViewParams.addRule(RelativeLayout.CENTER_VERTICAL);

                    // Pinned to the left edge and centred vertically.
                    this.addView(this.leftView, leftViewParams);
                }

                // Add right component
                rightView = factory.CreateStyledImageView("header.right");
                if (null != this.rightView) {

                    //
                    // Recalculate dimensions to scale if it is higher than header's background
                    //
                    final ImageView imgView = (rightView instanceof ImageView) ? (ImageView)rightView : null;

                    Drawable drawable = null;
                    if (null != imgView) {
                        drawable = imgView.getDrawable();
                    }
                    if (null == drawable) {
                        drawable = this.rightView.getBackground();
                    }

                    int height = LayoutParams.WRAP_CONTENT;
                    int width = LayoutParams.WRAP_CONTENT;
                    if (null != drawable) {

                        height = BxGraphicsUtils.ConvertDipsToDevicePixels(drawable.getIntrinsicHeight(), true);
                        width = BxGraphicsUtils.ConvertDipsToDevicePixels(drawable.getIntrinsicWidth(), true);

                        width = (0 < width) ? width : LayoutParams.WRAP_CONTENT;
                        height = (0 < height) ? height : LayoutParams.WRAP_CONTENT;
                        // Same scaling as the left view, against the same bar height.
                        if (backgroundHeight < height) {
                            final double scale = (double)backgroundHeight / (double) height;
                            width *= scale;
                            height = backgroundHeight;
                        }
                    }

                    final LayoutParams rightViewParams = new LayoutParams(width, height);
                    rightViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    rightViewParams.addRule(RelativeLayout.CENTER_VERTICAL);

                    this.addView(this.rightView, rightViewParams);

                }

                // Add center component
                titleLabel = factory.CreateStyledLabel("header.title");
                // Without a title label, centerView stays null.
                if (titleLabel != null) {
                    this.centerView = this.titleLabel;

                    final LayoutParams centerRalativeParams = new LayoutParams(
                            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

                    // Center
                    centerRalativeParams.addRule(ALIGN_PARENT_TOP);
                    centerRalativeParams.addRule(ALIGN_PARENT_BOTTOM);

                    // DEFAULT_OFFSET insets the title on all four sides within the full-height
                    // span.
                    centerRalativeParams.setMargins(BxConstants.DEFAULT_OFFSET,
                            BxConstants.DEFAULT_OFFSET, BxConstants.DEFAULT_OFFSET,
                            BxConstants.DEFAULT_OFFSET);

                    // Horizontal positioning of the header center view
                    if (null != this.leftView) {
                        // The title sits right of the left view and left of the right view by
                        // their ids, so it takes the gap between them. A missing side view lets
                        // the title reach that edge of the bar.
                        centerRalativeParams.addRule(RelativeLayout.RIGHT_OF, this.leftView.getId());
                    } else {
                        centerRalativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    }
                    if (null != this.rightView) {
                        centerRalativeParams.addRule(RelativeLayout.LEFT_OF, this.rightView.getId());
                    } else {
                        centerRalativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    }
                    this.addView(this.centerView, centerRalativeParams);
                }

            }

        }
    }

    /**
     * Returns left header's view component
     * @return  A reference to Android's {@link View} related to the left header's component. 
     */
    public View GetLeftView() {
    	// Null before init, when the factory made no left view, or when the header has no usable
    	// background.
    	return this.leftView;
    }


    /**
     * Returns center header's view component. It is a label by default.
     * @return  A reference to Android's {@link View} related to the center header's component. 
     */
    public View GetCenterView() {
    	// Null in the same cases, and whenever no title label was created.
    	return this.centerView;
    }

    /**
     * Returns right header's view component
     * @return  A reference to Android's {@link View} related to the right header's component.
     */
    public View GetRightView() {
    	return this.rightView;
    }

    /**
     * Has no effect until a title label exists.
     */
    public void SetTitle(String title){
        if (titleLabel != null) {
            titleLabel.setText(title);
        }
    }
}
