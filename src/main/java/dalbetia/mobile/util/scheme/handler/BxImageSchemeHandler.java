/*
 * Draws a small bitmap described by a URL path and returns it as a drawable. CreateResource checks
 * the arguments, BxUriParamsProcessor splits the path into value groups keyed by BxUriParamType,
 * and BuildBitmap reads those groups. The size group is required and fixes the canvas; background
 * color, border and centred text are then painted in that order, so each layer lies over the last.
 * String values become numbers and colors through extractors from BxDataExtractorFactory, and any
 * missing or malformed value throws IllegalArgumentException instead of giving a partial image.
 */
package dalbetia.mobile.util.scheme.handler;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import dalbetia.mobile.model.BxResourceType;
import dalbetia.mobile.util.BxCommonUtils;
import dalbetia.mobile.util.BxFontUtils;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.data.extractor.BxDataExtractor;
import dalbetia.mobile.util.data.extractor.BxDataExtractorFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

class BxImageSchemeHandler implements BxSchemeHandler {
	
	private static final String PARAM_X_OFFSET = "xOffset";

	private static final String PARAM_Y_OFFSET = "yOffset";

	private static final String PARAM_RADIUS = "radius";

	private static final String PARAM_BLUR = "blur";

	private static final String PARAM_SIZE = "size";

	private static final String PARAM_WEIGHT = "weight";

	private static final String PARAM_STYLE = "style";

	private static final String PARAM_STRING = "string";

	private static final String PARAM_COLOR = "color";

	private static final String PARAM_WIDTH = "width";

	private static final String PARAM_HEIGHT = "height";

	private static final String PARAM_NAME = "name";

	private static final String TYPE_SIZE = "size";

	private static final String TYPE_TEXT = "text";
	
	private static final String TYPE_SHADOW = "shadow";
	
	private static final String TYPE_FONT = "font";
	
	private static final String TYPE_BACKGROUND = "background";
	
	private static final String TYPE_BORDER = "border";
	
	private static final String STYLE_DASHED = "dashed";
	
	private static final String STYLE_DOTTED = "dotted";
	
	private static final String STYLE_SOLID = "solid";
	
	private static final String STYLE_HIDDEN = "hidden";
	
	private static final String STYLE_NONE = "none";

	private final static String LOG_TAG = "BxImageSchemeHandler";
	
	/**
	 * Text size used when the system default size comes back zero or negative; a font group can
	 * still replace it.
	 */
	private final static int FALLBACK_FONT_SIZE = 16;
	
	private enum BxPaintStyle{ 
		
		NONE(STYLE_NONE),
		
		HIDDED(STYLE_HIDDEN),
		
		DOTTED(STYLE_DOTTED),
		
		DASHED(STYLE_DASHED),
		
		SOLID(STYLE_SOLID);
		
		
		/**
		 * Tolerance for treating a float stroke width as zero before dash intervals are built from
		 * it.
		 */
		private final static float FLOAT_DELTA = 0.0003f;
		
		private final String name;
		
		private BxPaintStyle(final String name){
			this.name = name;
		}
		
		public String GetName(){
			return this.name;
		}
		
		/**
		 * Sets stroke mode and, for dotted and dashed, a dash pattern scaled to the current stroke
		 * width, so setStrokeWidth must be called first. NONE and HIDDED match no case and leave
		 * the paint untouched. Example: width 2 gives DOTTED intervals {2, 2} and DASHED {6, 2};
		 * width 0 is treated as 1, giving {1, 1} and {3, 1}.
		 */
		public void ApplyStyle(final Paint paint){
			if(paint == null){
				throw new IllegalArgumentException("'paint' cannot be NULL.");
			}
			switch(this){
			case SOLID:{ 
				paint.setStyle(Style.STROKE);
				break;
			}
			case DOTTED:{
				paint.setStyle(Style.STROKE);
				float dimSize = paint.getStrokeWidth();
				if(dimSize >= -FLOAT_DELTA && dimSize <= FLOAT_DELTA){
					dimSize = 1f;
				}
				paint.setPathEffect(new DashPathEffect(new float[]{dimSize, dimSize}, 0));
				break;
			}
			case DASHED: { 
				paint.setStyle(Style.STROKE);
				float dimSize = paint.getStrokeWidth();
				if(dimSize >= -FLOAT_DELTA && dimSize <= FLOAT_DELTA){
					dimSize = 1f;
				}
				paint.setPathEffect(new DashPathEffect(new float[]{3 * dimSize, dimSize}, 0));
				break;
			}
			}
		}
		
		/**
		 * Case-insensitive lookup that returns null for an unknown or null name; the border code
		 * turns that null into an exception.
		 */
		public static BxPaintStyle GetTypeFromName(final String name){
			for(final BxPaintStyle type : BxPaintStyle.values()){
				if(type.GetName().equalsIgnoreCase(name)){
					return type;
				}
			}
			return null;
		}
	}
	
	/**
	 * The params array gives the order in which a group's values follow its name in the path, so
	 * border/2/dashed/red/8 reads as width 2, style dashed, color red, radius 8.
	 */
	private enum BxUriParamType { 
					
		BACKGROUND (TYPE_BACKGROUND, new String[]{PARAM_COLOR}),
		
		SIZE (TYPE_SIZE, new String[]{PARAM_WIDTH, PARAM_HEIGHT}),
		
		TEXT (TYPE_TEXT, new String[]{PARAM_STRING, PARAM_COLOR}),
		
		BORDER (TYPE_BORDER, new String[]{PARAM_WIDTH, PARAM_STYLE, PARAM_COLOR, PARAM_RADIUS}),
		
		FONT (TYPE_FONT, new String[]{PARAM_STYLE, PARAM_WEIGHT, PARAM_SIZE, PARAM_NAME}),
		
		SHADOW (TYPE_SHADOW, new String[]{PARAM_X_OFFSET, PARAM_Y_OFFSET, PARAM_BLUR, PARAM_COLOR});
		
		private final String name;
		
		private final String[] params;
		
		private BxUriParamType(final String name, final String[] params){
			this.name = name;
			this.params = params;
		}
		
		public String GetName(){
			return this.name;
		}
		
		public String[] GetParams(){
			return this.params;
		}
		
		public int GetParamsCount(){
			return this.GetParams().length;
		}
		
		/**
		 * Picks a value by position: the index of param in this type's list is the index into
		 * values. Asking for a name outside the list throws, while a values array shorter than the
		 * list yields null, which is how the optional border radius is read when only three values
		 * are given.
		 */
		public String GetValue(final String[] values, final String param){
			if(values == null || values.length == 0){
				throw new IllegalArgumentException("'values' array cannot be EMPTY.");
			}
			if(TextUtils.isEmpty(param)){
				throw new IllegalArgumentException("'param' cannot be EMPTY..");
			}
			if(!BxCommonUtils.ArrayContainsValue(this.GetParams(), param)){
				throw new IllegalArgumentException(String.format("'param' value '%s' is not a valid parameter for type '%s' -> '%s' ", param, this.GetName(), Arrays.toString(this.GetParams())));
			}
			String result = null;
			final int valueIndex = BxCommonUtils.ArrayIndexOf(this.GetParams(), param);
			assert valueIndex >= 0;
			if(valueIndex < values.length){
				result = values[valueIndex];
			}
			return result;
		}
		
		/**
		 * Matches a path segment ignoring case, so SIZE and size both start a size group; any
		 * other segment gets null and is treated as a value.
		 */
		public static BxUriParamType GetTypeFromName(final String name){
			for(final BxUriParamType type : BxUriParamType.values()){
				if(type.GetName().equalsIgnoreCase(name)){
					return type;
				}
			}
			return null;
		}
	}
	
	private class BxUriParamsProcessor {
		
		private static final String PATH_DELIMITER = "/";
		
		private final URI uri;
		
		private final String path;
		
		private BxUriParamsProcessor(final URI uri){
			if(uri == null){
				throw new IllegalArgumentException("'uri' cannot be null.");
			}
			// getPath returns the decoded path, so percent-escaped characters reach ParsePath as
			// plain characters.
			if(TextUtils.isEmpty(uri.getPath())){
				throw new IllegalArgumentException("'uri' does not have a path. Unable to generate image.");
			}
			this.uri = uri;
			this.path = this.uri.getPath();
		}
		
		// Each type name in the path is followed by its values, up to the next type name.
		public Map<BxUriParamType, String[]> ParsePath(){
			// Example: /size/100/50/background/red/text/Hi/blue splits into an empty first
			// segment, then size at index 1 (values start at 2); background at 4 closes size as
			// [100, 50], text at 7 closes background as [red], and the tail after the loop gives
			// text [Hi, blue]. Segments before the first type name are dropped, and a value equal
			// to a type name, ignoring case, starts a new group instead.
			final String[] paramsAndValues = this.path.split(Pattern.quote(PATH_DELIMITER));
			final Map<BxUriParamType, String[]> result = new HashMap<BxUriParamType, String[]>(BxUriParamType.values().length);
			BxUriParamType currType = null;
			int startValuesIndex = -1;
			for(int i = 0; i < paramsAndValues.length; ++i){
				final String currValue = paramsAndValues[i];
				// Empty segments never name a type, but copyOfRange still keeps inner empty
				// segments from a doubled slash inside a group's values.
				if(!TextUtils.isEmpty(currValue)){
					final BxUriParamType imageParam = BxUriParamType.GetTypeFromName(currValue);
					if(imageParam != null){
						if(currType == null){
							currType = imageParam;
							startValuesIndex = i + 1;
						}
						else{
							// A repeated type name replaces the earlier group in the map, so its
							// last occurrence wins.
							final String[] paramValues = Arrays.copyOfRange(paramsAndValues, startValuesIndex, i);
							result.put(currType, paramValues);
							currType = imageParam;
							startValuesIndex = i + 1;
						}
					}
				}
			}
			// The last group has no following name to close it, so it runs to the end of the
			// array.
			if(currType != null){
				final String[] paramValues = Arrays.copyOfRange(paramsAndValues, startValuesIndex, paramsAndValues.length);
				result.put(currType, paramValues);
			}
			return Collections.unmodifiableMap(result);
		}
	}
	
	/**
	 * Returns a BitmapDrawable cast to whatever T the caller assigns it to, or null when the path
	 * holds no recognised type name. Throws IllegalArgumentException for an empty url or
	 * resourceType, a type not assignable to bitmap, an unparsable URI, a URI without a path, or
	 * any bad group value met while drawing.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T CreateResource(String url, Map<String, ?> params, final String resourceType) {
		
		T result = null;
		
		if(TextUtils.isEmpty(url)){
			throw new IllegalArgumentException("'url' cannot be EMPTY.");
		}
		if(TextUtils.isEmpty(resourceType)){
			throw new IllegalArgumentException("'resourceType' cannot be EMPTY.");
		}
		if(!BxResourceType.Util.IsAssignableFrom("bitmap", resourceType)){
			throw new IllegalArgumentException("'resourceType' must be an image type.");
		}
		
		URI uri = null;
		
		try{
			uri = new URI(url);
		}
		catch(final URISyntaxException exc){
			throw new IllegalArgumentException(String.format("'%s' is not a valid URI.", url), exc);
		}
		
		final BxUriParamsProcessor paramsProcessor = new BxUriParamsProcessor(uri);
		final Map<BxUriParamType, String[]> typesAndValues = paramsProcessor.ParsePath();
		Bitmap generatedBitmap = null;
		
		// An empty map means no segment named a group; this case only logs a warning and returns
		// null, unlike a missing size group, which throws inside BuildBitmap.
		if(typesAndValues.size() > 0){
			generatedBitmap = this.BuildBitmap(typesAndValues);
		}
		else{
			if(BxLogger.IsWarn()){
				BxLogger.warn(LOG_TAG, "Cound not extract parameters and values to generate image from url: " + url);
			}
		}
		if(generatedBitmap != null){
			// The cast is unchecked, so a T that BitmapDrawable does not fit fails with
			// ClassCastException at the caller.
			result = (T)new BitmapDrawable(generatedBitmap);
		}
		return result;
	}

	private Bitmap BuildBitmap(final Map<BxUriParamType, String[]> typesAndValues){
		if(typesAndValues == null || typesAndValues.size() == 0){
			throw new IllegalArgumentException("'typesAndValues' cannot be EMPTY.");
		}
		final int[] imageDimensions = this.ExtractImageDimensions(typesAndValues);
		final int imageWidth = imageDimensions[0];
		final int imageHeight = imageDimensions[1];
		final Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Config.ARGB_8888);
		bitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
		final Canvas canvas = new Canvas(bitmap);
		// Without a background group the color is null and the new bitmap keeps its fully
		// transparent pixels.
		final Integer bgColor = this.ExtractBackgroundColor(typesAndValues);
		if(bgColor != null){
			canvas.drawColor(bgColor);
		}
		// The border is drawn before the text so the text stays on top where they overlap.
		this.DrawImageBorder(typesAndValues, imageWidth, imageHeight, canvas);
		this.DrawTextAndRelatedProperties(typesAndValues, canvas);
		return bitmap;
	}
	
	/**
	 * Draws the text group's string once, centred on the canvas. Font and shadow groups take
	 * effect only through this method, so without a text group they are ignored. Text size starts
	 * from the system default, and a font size, if given, replaces it.
	 */
	private void DrawTextAndRelatedProperties(final Map<BxUriParamType, String[]> typesAndValues, final Canvas canvas) {
		
		final String[] textParams = typesAndValues.get(BxUriParamType.TEXT);
		
		if(textParams != null){
			// Exactly two values are required, so a string containing a slash, even a
			// percent-escaped one, is split apart by ParsePath and fails here.
			if(textParams.length != BxUriParamType.TEXT.GetParamsCount()){
				throw new IllegalArgumentException("'text' type name must have exactly 2 parameter values.");
			}
			final String text = BxUriParamType.TEXT.GetValue(textParams, PARAM_STRING);
			final String colorStr = BxCommonUtils.SafeTrimString(BxUriParamType.TEXT.GetValue(textParams, PARAM_COLOR));
			if(TextUtils.isEmpty(text) || TextUtils.isEmpty(colorStr)){
				throw new IllegalArgumentException("'text' type name has incorrect mandatory prameter values.");
			}
			final BxDataExtractor colorDataExtractor = BxDataExtractorFactory.GetDataExtractor("color");
			final Integer color = (Integer)colorDataExtractor.Extract(colorStr);
			if(color == null){
				throw new IllegalArgumentException("'text' type name 'color' parameter value has incorrect value.");
			}
			final Paint textPaint = new Paint();
			textPaint.setTypeface(Typeface.DEFAULT);
			textPaint.setTextAlign(Align.CENTER);
			textPaint.setColor(color);
			int textSize = BxFontUtils.GetDefaultSystemFontSize();
			if(textSize <= 0){
				textSize = FALLBACK_FONT_SIZE;
			}
			textPaint.setTextSize(textSize);
			// The font is applied after the default size is set so that its size can override it.
			this.ApplyTextFont(typesAndValues, textPaint);
			this.ApplyTextShadow(typesAndValues, textPaint);
			// Align.CENTER makes x the horizontal middle of the text. ascent is negative above the
			// baseline, so subtracting half of descent plus ascent lowers the baseline until the
			// glyphs are centred vertically: height 50, ascent -12 and descent 4 give 25 - (-8 /
			// 2) = 29.
			final int xPos = (canvas.getWidth() / 2);
			final int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)) ;
			canvas.drawText(text, xPos, yPos, textPaint);
		}
	}

	/**
	 * Sets the typeface from the font group's name, style and weight through BxFontUtils, and the
	 * text size only when the fontsize extractor returns an Integer; any other result keeps the
	 * size already on the paint. All four values are required.
	 */
	private void ApplyTextFont(final Map<BxUriParamType, String[]> typesAndValues, final Paint paint){
		final String[] fontParams = typesAndValues.get(BxUriParamType.FONT);
		if(fontParams != null){
			if(fontParams.length != BxUriParamType.FONT.GetParamsCount()){
				throw new IllegalArgumentException("'font' type name must have exactly 4 parameter values.");
			}
			final String style = BxCommonUtils.SafeTrimString(BxUriParamType.FONT.GetValue(fontParams, PARAM_STYLE));
			final String weight = BxCommonUtils.SafeTrimString(BxUriParamType.FONT.GetValue(fontParams, PARAM_WEIGHT));
			final String sizeStr = BxCommonUtils.SafeTrimString(BxUriParamType.FONT.GetValue(fontParams, PARAM_SIZE));
			final String name = BxCommonUtils.SafeTrimString(BxUriParamType.FONT.GetValue(fontParams, PARAM_NAME));
			if(TextUtils.isEmpty(style) || TextUtils.isEmpty(weight) || TextUtils.isEmpty(sizeStr) || 
					TextUtils.isEmpty(name)){
				throw new IllegalArgumentException("'font' type name has incorrect mandatory prameter values.");
			}
			final Typeface typeFace = BxFontUtils.CreateTypeFace(name, style, weight);
			paint.setTypeface(typeFace);
			final BxDataExtractor sizeDataExtractor = BxDataExtractorFactory.GetDataExtractor("fontsize");
			final Object sizeObj = sizeDataExtractor.Extract(sizeStr);
			if(sizeObj instanceof Integer){
				paint.setTextSize(((int)sizeObj));
			}
		}
	}
	
	/**
	 * Adds a shadow layer to the text paint from four required values; the offsets may be
	 * negative, but the blur may not.
	 */
	private void ApplyTextShadow(final Map<BxUriParamType, String[]> typesAndValues, final Paint paint) {
		
		final String[] shadowParams = typesAndValues.get(BxUriParamType.SHADOW);
		
		if(shadowParams != null){
			if(shadowParams.length != BxUriParamType.SHADOW.GetParamsCount()){
				throw new IllegalArgumentException("'shadow' type name must have exactly 4 parameter values.");
			}
			final String xOffsetStr = BxCommonUtils.SafeTrimString(BxUriParamType.SHADOW.GetValue(shadowParams, PARAM_X_OFFSET));
			final String yOffsetStr = BxCommonUtils.SafeTrimString(BxUriParamType.SHADOW.GetValue(shadowParams, PARAM_Y_OFFSET));
			final String blurStr = BxCommonUtils.SafeTrimString(BxUriParamType.SHADOW.GetValue(shadowParams, PARAM_BLUR));
			final String colorStr = BxCommonUtils.SafeTrimString(BxUriParamType.SHADOW.GetValue(shadowParams, PARAM_COLOR));
			if(TextUtils.isEmpty(xOffsetStr) || TextUtils.isEmpty(yOffsetStr) || TextUtils.isEmpty(blurStr) || 
					TextUtils.isEmpty(colorStr)){
				throw new IllegalArgumentException("'shadow' type name has incorrect mandatory prameter values.");
			}
			final BxDataExtractor colorDataExtractor = BxDataExtractorFactory.GetDataExtractor("color");
			final BxDataExtractor numberDataExtractor = BxDataExtractorFactory.GetDataExtractor("number");
			final Integer xOffset = (Integer)numberDataExtractor.Extract(xOffsetStr);
			final Integer yOffset = (Integer)numberDataExtractor.Extract(yOffsetStr);
			final Integer blurRadius = (Integer)numberDataExtractor.Extract(blurStr);
			final Integer color = (Integer)colorDataExtractor.Extract(colorStr);
			if(xOffset == null || yOffset == null || blurRadius == null || color == null){
				throw new IllegalArgumentException("'shadow' type name has incorrect mandatory prameter values.");
			}
			if(blurRadius < 0){
				throw new IllegalArgumentException("'shadow' type name has incorrect 'blur' prameter value. It should be non negative.");
			}
			// A zero radius would remove the shadow layer, so a sharp shadow takes the smallest one.
			paint.setShadowLayer(blurRadius == 0 ? Float.MIN_VALUE : blurRadius, xOffset, yOffset, color);
		}
	}
	
	/**
	 * Strokes a rounded rectangle along the bitmap's outer edge from width, style and color, with
	 * an optional fourth value for the radius. A radius that is missing, not a number or negative
	 * becomes 0, a square corner, instead of throwing like the other three values do.
	 */
	private void DrawImageBorder(
			final Map<BxUriParamType, String[]> typesAndValues, final int imageWidth, 
			final int imageHeight, final Canvas canvas){
		
		final String[] borderParams = typesAndValues.get(BxUriParamType.BORDER);
		
		if(borderParams != null){
			// Three or four values are accepted: GetParamsCount() - 1 lets the trailing radius be
			// left out.
			if(borderParams.length < BxUriParamType.BORDER.GetParamsCount() - 1 || borderParams.length > BxUriParamType.BORDER.GetParamsCount()){
				throw new IllegalArgumentException("'border' type name should have between 3 and 4 parameter values.");
			}
			final String widthStr = BxCommonUtils.SafeTrimString(BxUriParamType.BORDER.GetValue(borderParams, PARAM_WIDTH));
			final String styleStr = BxCommonUtils.SafeTrimString(BxUriParamType.BORDER.GetValue(borderParams, PARAM_STYLE));
			final String colorStr = BxCommonUtils.SafeTrimString(BxUriParamType.BORDER.GetValue(borderParams, PARAM_COLOR));
			final String radiusStr = BxCommonUtils.SafeTrimString(BxUriParamType.BORDER.GetValue(borderParams, PARAM_RADIUS));
			if(TextUtils.isEmpty(widthStr) || TextUtils.isEmpty(styleStr) || TextUtils.isEmpty(colorStr)){
				throw new IllegalArgumentException("'border' type name has incorrect mandatory prameter values.");
			}
			
			final BxDataExtractor numberDataExtractor = BxDataExtractorFactory.GetDataExtractor("number");
			final BxDataExtractor colorDataExtractor = BxDataExtractorFactory.GetDataExtractor("color");
			
			final Integer widthObj = (Integer)numberDataExtractor.Extract(widthStr);
			
			// Width 0 is accepted; dotted and dashed patterns then use 1 as their dash length.
			if(widthObj == null || widthObj < 0){
				throw new IllegalArgumentException("'border' type name 'width' parameter value has incorrect value.");
			}
			
			final int width = widthObj;
			
			final Integer color = (Integer)colorDataExtractor.Extract(colorStr);
			
			if(color == null){
				throw new IllegalArgumentException("'border' type name 'color' parameter value has incorrect value.");
			}
			
			final BxPaintStyle style = BxPaintStyle.GetTypeFromName(styleStr);
			if(style == null){
				throw new IllegalArgumentException("'border' type name 'style' parameter value has incorrect value.");
			}
			
			float radius = 0;
			
			if(!TextUtils.isEmpty(radiusStr)){
				final Integer radiusInt = (Integer)numberDataExtractor.Extract(radiusStr);
				if(radiusInt != null && radiusInt >= 0){
					radius = radiusInt;
				}
			}
			
			final Paint borderPaint = new Paint();
			borderPaint.setAntiAlias(true);
			borderPaint.setStrokeWidth(width);
			borderPaint.setColor(color);
			
			style.ApplyStyle(borderPaint);
			
			// NONE and HIDDED are parsed and checked like the other styles but draw nothing.
			if(style != BxPaintStyle.NONE && style != BxPaintStyle.HIDDED){
				// The stroke is centred on the rectangle's edge, so only the inner half of the
				// width falls inside the bitmap.
				canvas.drawRoundRect(new RectF(0, 0, imageWidth, imageHeight), radius, radius, borderPaint);
			}
		}
	}
	
	/**
	 * Returns the background color, or null when there is no background group; a group with other
	 * than one value, or with a color that cannot be parsed, throws.
	 */
	private Integer ExtractBackgroundColor(final Map<BxUriParamType, String[]> typesAndValues){
		Integer color = null;
		final String[] backgroundParams = typesAndValues.get(BxUriParamType.BACKGROUND);
		if(backgroundParams != null){
			if(backgroundParams.length != BxUriParamType.BACKGROUND.GetParamsCount()){
				throw new IllegalArgumentException("'background' type name must have exactly 1 parameter value for the color.");
			}
			String colorStr = BxUriParamType.BACKGROUND.GetValue(backgroundParams, PARAM_COLOR);
			colorStr = BxCommonUtils.SafeTrimString(colorStr);
			if(TextUtils.isEmpty(colorStr)){
				throw new IllegalArgumentException("'background' type name 'color' parameter value has incorrect value.");
			}
			final BxDataExtractor colorDataExtractor = BxDataExtractorFactory.GetDataExtractor("color");
			color = (Integer)colorDataExtractor.Extract(colorStr);
			if(color == null){
				throw new IllegalArgumentException("'background' type name 'color' parameter value has incorrect value.");
			}
		}
		return color;
	}
	
	/**
	 * Reads the mandatory size group as two positive integers and returns them as {width, height};
	 * Bitmap.createBitmap rejects zero or negative sizes, so they are refused here with a clearer
	 * message.
	 */
	private int[] ExtractImageDimensions(final Map<BxUriParamType, String[]> typesAndValues){
		
		final String[] sizeParams = typesAndValues.get(BxUriParamType.SIZE);
		
		if(sizeParams == null || sizeParams.length != BxUriParamType.SIZE.GetParamsCount()){
			throw new IllegalArgumentException("'sizes' type name is missing or it does not have 2 parameter values.");
		}
		
		final String dimWidthStr = BxCommonUtils.SafeTrimString(BxUriParamType.SIZE.GetValue(sizeParams, PARAM_WIDTH));
		final String dimHeightStr = BxCommonUtils.SafeTrimString(BxUriParamType.SIZE.GetValue(sizeParams, PARAM_HEIGHT));
		
		if(TextUtils.isEmpty(dimWidthStr) || TextUtils.isEmpty(dimHeightStr)){
			throw new IllegalArgumentException("'sizes' type name have missing parameters values for the 'width' and/or 'height'.");
		}
		
		final BxDataExtractor numberDataExtractor = BxDataExtractorFactory.GetDataExtractor("number");
		final Object dimWidthObj = numberDataExtractor.Extract(dimWidthStr);
		final Object dimHeightObj = numberDataExtractor.Extract(dimHeightStr);
		
		if(dimWidthObj == null || dimHeightObj == null){
			throw new IllegalArgumentException("'sizes' type name have missing parameters values for the 'width' and/or 'height'.");
		}
		
		final int imageWidth = (int)dimWidthObj;
		final int imageHeight = (int)dimHeightObj;
		
		if(imageWidth <= 0 || imageHeight <= 0){
			throw new IllegalArgumentException("'sizes' type name have non positive parameters values for the 'width' and/or 'height'.");
		}
		
		return new int[]{imageWidth, imageHeight};
	}
	
}
