/*
 * A text view that does its own end-ellipsizing. setEllipsize only records the mode, and when it
 * is END, setText cuts the text to the lines that fit and appends an ellipsis character. The
 * fitting line count is the smaller of the mirrored max lines and the lines the content height
 * holds. originalText and ellipsizedText cache the last result, and while either is null,
 * onPreDraw and onSizeChanged re-submit the text until truncation succeeds. A size change clears
 * the cache and re-submits the original text.
 */
package dalbetia.mobile.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView with overloaded setLineSpacing() and ellipsize feature
 */
public class BxTextView extends TextView {
    @SuppressWarnings("UnusedDeclaration")
    public BxTextView(Context context) {
        super(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public BxTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("UnusedDeclaration")
    public BxTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        String value = text != null ? text.toString() : "";
        // Repeated calls with either the full text or its ellipsized form return early, so the
        // shown text is not truncated twice.
        if (value.equals(originalText) || value.equals(ellipsizedText)) {
            return;
        }
        originalText = null;
        ellipsizedText = null;
        CharSequence internalText = getText();
        // Text is handed to TextView only when it differs from what is shown; an unchanged empty
        // value is still re-set.
        if (!value.equals(internalText)) {
            super.setText(value, type);
        } else if (TextUtils.isEmpty(value)) {
            super.setText("", type);
        }

        if (ShouldEllipsize()) {
            //Block for extra ellipsize processing
            Layout layout = getLayout();
            // Only a StaticLayout already held by TextView is used. Without one, the cache stays
            // empty, so ShouldEllipsize stays true and the next pre-draw or size change tries
            // again.
            if (layout instanceof StaticLayout) {
                StaticLayout staticLayout = (StaticLayout) layout;
                CharSequence ellipsizedText = GetEllipsizedText(value, staticLayout);
                originalText = value;
                this.ellipsizedText = ellipsizedText.toString();
                if (!ellipsizedText.equals(value)) {
                    super.setText(ellipsizedText, type);
                }
            }
            //End of block for extra ellipsize processing
        }
    }

    /**
     * Lays the text out at the content width with the mirrored spacing values; returns null while
     * the view has no positive content width yet.
     */
    private Layout CreateStaticTextLayout(CharSequence text) {
        int textWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
        if (textWidth <= 0) {
            return null;
        } else {
            return new StaticLayout(text, getPaint(), textWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineAdditionalVerticalPadding, false);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The text is re-submitted so the ellipsis is recomputed for the new size: an ellipsized
        // text is dropped from the cache and its original put back first. requestLayout is posted
        // so it runs after the current layout pass.
        if (originalText != null) {
            String text = originalText;
            originalText = null;
            ellipsizedText = null;
            setText(text);
        }
        TrySetInternalText();
        post(requestLayoutJob);
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        lineAdditionalVerticalPadding = add;
        lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    public void setMaxLines(int maxlines) {
        maxLines = maxlines;
        super.setMaxLines(maxlines);
    }

    //These fields mirror the original TextView's values
    private float lineSpacingMultiplier = 1.0f;
    private float lineAdditionalVerticalPadding = 0f;

    // No initializer: TextView's constructor may call setMaxLines before field initializers run,
    // and an initializer would then reset the limit. Null means no limit.
    private Integer maxLines;

    final Runnable requestLayoutJob = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    private static final String ELLIPSIZED_SUFFIX = "\u2026";

    private String originalText;
    private String ellipsizedText;

    /**
     * While ellipsizing is pending, this re-submits the current text through setText so truncation
     * can run once a layout exists; it returns whether it did.
     */
    private boolean TrySetInternalText() {
        boolean result = false;
        if (ShouldEllipsize()) {
            super.setText(getText());
            result = true;
        }
        return result;
    }

    @Override
    public boolean onPreDraw() {
        // Runs before every draw, but only re-submits the text until both cache fields are filled.
        boolean result = super.onPreDraw();
        TrySetInternalText();
        return result;
    }

    protected boolean ShouldEllipsize() {
        int linesToShow = GetVisibleLines();
        // True only for END mode with at least one visible line and an unfilled cache. Once both
        // strings are stored, it stays false until new text or a size change clears them.
        return linesToShow > 0 && TextUtils.TruncateAt.END == truncateAt && (originalText == null || ellipsizedText == null);
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // TextView never receives the mode, so all truncation is done by this class's setText.
        truncateAt = where;
    }

    private TextUtils.TruncateAt truncateAt;

    /**
     * Returns text cut to the visible lines and ended with an ellipsis.
     *
     * @param source
     * @param layout
     * @return
     */
    private CharSequence GetEllipsizedText(CharSequence source, StaticLayout layout) {
        // Example: 2 visible lines, 3 laid-out lines, second line spanning 20 to 40. The search
        // starts at 39 and goes backwards. A space at 33 gives source[0,33) plus the ellipsis.
        // With no space after 20, the cut falls back to 40 minus twice the suffix length, 38. If
        // that lands at or before 20, the cut is at 20.
        StringBuilder builder = new StringBuilder(source);
        int resultLines = GetVisibleLines();
        int textLines = layout.getLineCount();
        if (textLines > resultLines) {
            // resultLines is at least 1 here, because ShouldEllipsize requires a positive line
            // count before this is reached.
            int lineStart = layout.getLineStart(resultLines - 1);
            int lineEnd = layout.getLineEnd(resultLines - 1);
            int searchStart = lineEnd - ELLIPSIZED_SUFFIX.length();
            if (searchStart <= lineStart) {
                searchStart = lineStart;
            }
            int lastSpaceIndex = builder.lastIndexOf(" ", searchStart);
            if (lastSpaceIndex <= lineStart) {
                lastSpaceIndex = lineEnd - ELLIPSIZED_SUFFIX.length() * 2;
            }
            if (lastSpaceIndex <= lineStart) {
                lastSpaceIndex = lineStart;
            }
            CharSequence result = builder.subSequence(0, lastSpaceIndex) + ELLIPSIZED_SUFFIX;
            source = result;
        }
        return source;
    }

    private int GetVisibleLines() {
        final int maxLines = this.maxLines != null ? this.maxLines : Integer.MAX_VALUE;
        int resultLines = maxLines == Integer.MAX_VALUE ? -1 : maxLines;
        int viewHeight = getHeight() - (getPaddingTop() + getPaddingBottom());
        if (viewHeight > 0) {
            int viewLines = 0;
            int textLineHeight = getLineHeight();
            if (textLineHeight > 0) {
                viewLines = viewHeight / textLineHeight;
            }
            resultLines = Math.min(viewLines, maxLines);
        }        
        return resultLines;
    }
}
