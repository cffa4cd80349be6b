/*
 * Vertical tab indicator over a background shared by all indicators. Init fills it from
 * data-context keys of the form tab.<index>.*: a screen id, an optional image with its highlighted
 * variant, and a styled title label. Highlight then swaps the image as the tab becomes active or
 * inactive.
 */
package dalbetia.mobile.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.screen.BxScreenModel;
import dalbetia.mobile.service.BxServiceFactory;

/**
 * Custom indicator of tab.
 * This implementation reads tab background and tab title and assigns it to tab component.
 */
public class BxCustomTabIndicator extends LinearLayout {

    /**
     * Read once, when the class is first initialised, from the root data context.
     */
    static BxScreenModel model =(BxScreenModel)BxDataContext.GetRootContext().Get("screen:model");
    private Context context;

    /**
     * Static, so SetBg affects every indicator initialised afterwards. Init applies whatever value
     * it holds at that moment.
     */
    static Drawable bg=null;
    private Drawable img;
    private Drawable imgHi;
    private String scrId;
    private TextView textView;
    private ImageView imageView;
    private int fontColor;
    private int fontHiColor; 
    private int fontSize;
    
    public static void SetBg(Drawable d) {
    	bg=d;
    }
    
    public BxCustomTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    public BxCustomTabIndicator(Context context) {
        super(context);

        this.context = context;
    }

    public boolean Init(BxDataContext context, int index) {
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        this.setBackgroundDrawable(bg);

        // A screen id set earlier through SetScreenId takes precedence. Example: index 2 reads
        // tab.2.screenId, tab.2.bg, tab.2.hi.bg and tab.2.title.
        if (scrId == null)
            scrId = (String)context.Get("tab."+index+".screenId");
        // Without a screen id, Init returns false before adding any children, although
        // orientation, gravity and background are already applied.
        if (scrId==null)
            return false;

        img = (Drawable)context.Get("tab."+index+".bg");
        if (img !=null) { 


            imageView = new ImageView(this.context);
            imageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            imageView.setImageDrawable(img);

            imgHi = (Drawable)context.Get("tab."+index+".hi.bg");
            this.addView(imageView);
        }

        BxViewFactory factory = BxViewFactory.Util.CreateFromDataAndActivityContext(context, this.context, null, null, BxServiceFactory.GetScreenService());
        textView = factory.CreateStyledLabel("tab."+index+".title");


        if (textView !=null) { 
        	this.addView(textView);
        }
        return true;
    }


    public void Highlight(boolean isActive) {
    	if (isActive) {
            // Without a highlight image the active tab keeps its image.
            if (imageView != null) 
            	imageView.setImageDrawable(imgHi != null ? imgHi : img);
    	} else {
            // An inactive tab always shows its normal image. With no image view, Highlight changes
            // nothing.
            if (imageView != null) 
               imageView.setImageDrawable(img);
    	}
    }
    
    public void SetScreenId(String _scrId) {
        scrId = _scrId;
    }
}
