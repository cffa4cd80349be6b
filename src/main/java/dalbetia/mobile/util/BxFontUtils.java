/*
 * Turns font descriptions into Android Typeface objects and reads default text sizes from the
 * application theme. The three-argument CreateTypeFace reduces CSS-like family, style and weight
 * values to a family keyword ("serif", "sans", "mono") and a style keyword ("bold", "italic",
 * "bolditalic"). It then hands these to the two-argument form, which maps them onto the built-in
 * typefaces. The text-size getters resolve a theme text-appearance attribute and read its textSize
 * in pixels.
 */
package dalbetia.mobile.util;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;

import dalbetia.mobile.BxApplication;

import java.util.regex.Pattern;

public final class BxFontUtils {

    //region Constants

    private static final String LOG_TAG                         = "BxFontUtils";

    private static final String FONT_FAMILY_SERIF       = "serif";

    private static final String FONT_FAMILY_SAN_SERIF   = "sans-serif";
    private static final String FONT_FAMILY_SAN         = "san";

    private static final String FONT_FAMILY_MONOSPACE   = "monospace";
    private static final String FONT_FAMILY_MONO        = "mono";

    private static final String FONT_STYLE_ITALIC       = "italic";
    private static final String FONT_STYLE_OBLIQUE      = "oblique";

    private static final String FONT_WEIGHT_BOLD        = "bold";
    private static final String FONT_WEIGHT_BOLDER      = "bolder";
    private static final String FONT_WEIGHT_NORMAL      = "normal";
    private static final String FONT_WEIGHT_LIGHTER     = "lighter";

    private static final int    FONT_WEIGHT_BOLD_VALUE      = 600;
    private static final int    FONT_WEIGHT_NORMAL_VALUE    = 400;

    private static final String CSS_FONT_SEPARATOR          = ",";

    //endregion

    //region Constructor

    private BxFontUtils() {

    }

    //endregion

    //region Public methods

    public static Typeface CreateTypeFace(String bxFontName, String bxStyle) {
        // Any family other than the three keywords, including null, falls back to the default
        // typeface.
        Typeface typeface = Typeface.DEFAULT;

        if(FONT_FAMILY_SERIF.equalsIgnoreCase(bxFontName)) {
            typeface = Typeface.SERIF;
        } else if("sans".equalsIgnoreCase(bxFontName)) {
            typeface = Typeface.SANS_SERIF;
        } else if(FONT_FAMILY_MONO.equalsIgnoreCase(bxFontName)) {
            typeface = Typeface.MONOSPACE;
        }

        // Any other style value, including null, leaves the typeface unstyled.
        if("bold".equalsIgnoreCase(bxStyle)) {
            typeface = Typeface.create(typeface, Typeface.BOLD);
        } else if("italic".equalsIgnoreCase(bxStyle)) {
            typeface = Typeface.create(typeface, Typeface.ITALIC);
        } else if("bolditalic".equalsIgnoreCase(bxStyle)) {
            typeface = Typeface.create(typeface, Typeface.BOLD_ITALIC);
        }

        return typeface;
    }

    public static Typeface CreateTypeFace(String fontName, String style, String weight) {
        // Starts as the raw input, so when no listed family is recognised the whole string is
        // passed on and usually ends as the default typeface.
        String bxFontName   = fontName;
        // Starts as the raw style and is replaced below only when italic or bold is detected. With
        // neither flag set it passes through unchanged, so style "bold" with weight "normal" still
        // yields a bold typeface.
        String bxStyle      = style;
        boolean isItalic    = false;
        boolean isBold      = false;

        if( !TextUtils.isEmpty(fontName) ) {
            String inputFonts[] = fontName.split(Pattern.quote(CSS_FONT_SEPARATOR));

            // The first recognised family in the list wins. Example: "Arial, sans-serif" skips
            // Arial and sets "sans".
            for (String currFont : inputFonts) {
                currFont = BxCommonUtils.SafeTrimString(currFont);

                if( FONT_FAMILY_SERIF.equalsIgnoreCase(currFont) ) {
                    bxFontName = "serif";
                    break;
                } else if( FONT_FAMILY_SAN.equalsIgnoreCase(currFont) ||
                           FONT_FAMILY_SAN_SERIF.equalsIgnoreCase(currFont) ) {
                    bxFontName = "sans";
                    break;
                } else if( FONT_FAMILY_MONO.equalsIgnoreCase(currFont) ||
                           FONT_FAMILY_MONOSPACE.equalsIgnoreCase(currFont) ) {
                    bxFontName = "mono";
                    break;
                }
            }
        }

        //region Style

        if( FONT_STYLE_ITALIC.equalsIgnoreCase(style) ||
            FONT_STYLE_OBLIQUE.equalsIgnoreCase(style) ) {
            isItalic = true;
        }

        //endregion

        //region Weight

        if( FONT_WEIGHT_BOLD.equalsIgnoreCase(weight) ||
            FONT_WEIGHT_BOLDER.equalsIgnoreCase(weight) ) {
            isBold = true;
        } else if( FONT_WEIGHT_NORMAL.equalsIgnoreCase(weight) ||
                   FONT_WEIGHT_LIGHTER.equalsIgnoreCase(weight) ) {
            isBold = false;
        } else {
            // Numeric and unparseable weights land here. A null weight also fails parseInt with
            // NumberFormatException and falls back to 400.
            int wieghtNum = FONT_WEIGHT_NORMAL_VALUE;

            try {
                wieghtNum = Integer.parseInt(weight);
            } catch( NumberFormatException e ) {
                if( BxLogger.IsWarn() ) {
                    BxLogger.warn(LOG_TAG, "Could not get font weight from value: "
                                        + weight);
                }
            }

            // Strictly greater than 600, so "700" is bold and "600" is not.
            isBold = wieghtNum > FONT_WEIGHT_BOLD_VALUE;
        }

        //endregion

        //region Create combined style

        if( isBold && isItalic ) {
            bxStyle = "bolditalic";
        } else if( isBold ) {
            bxStyle = "bold";
        } else if( isItalic ) {
            bxStyle = "italic";
        }

        //endregion

        return BxFontUtils.CreateTypeFace(bxFontName, bxStyle);
    }

    public static int GetDefaultSystemFontSize() {
        // Gives the same size as the small text appearance.
        return GetDefaultSmallFontSize();
    }

    public static int GetDefaultSmallFontSize() {
        return GetThemeTextSizeValue(android.R.attr.textAppearanceSmall);
    }

    public static int GetDefaultMediumFontSize() {
        return GetThemeTextSizeValue(android.R.attr.textAppearanceMedium);
    }

    public static int GetDefaultLargeFontSize() {
        return GetThemeTextSizeValue(android.R.attr.textAppearanceLarge);
    }

    /**
     * Returns -1 when the attribute cannot be resolved or read; any exception is logged and
     * swallowed.
     */
    public static int GetThemeTextSizeValue(int resourseId) {
        int textSize = -1;

        TypedArray typedArray = null;
        try {
            BxApplication application = BxApplication.GetInstance();
            Resources.Theme theme = application.getTheme();
            TypedValue typedValue = new TypedValue();

            // Resolves the theme attribute to the style resource it points at; that style's
            // textSize is read next.
            theme.resolveAttribute(resourseId, typedValue, true);

            typedArray = application.obtainStyledAttributes(typedValue.resourceId,
                    new int[] { android.R.attr.textSize });

            textSize = typedArray.getDimensionPixelSize(0, -1);
        } catch( Exception e ) {
            if( BxLogger.IsWarn() ) {
                BxLogger.warn(LOG_TAG, "Error while trying to get default text " +
                                       "size from theme. Using fallback value.", e);
            }
        } finally {
            if( null != typedArray ) {
                // Recycled in finally, so the TypedArray is returned even when reading fails.
                typedArray.recycle();
            }
        }

        return textSize;
    }

    //endregion
}
