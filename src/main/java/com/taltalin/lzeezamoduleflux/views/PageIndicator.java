/*
 * Draws a horizontally centered row of dots, one per page, and highlights the dot of the pager's
 * current page. setTotalNoOfDots sets how many dots are drawn. setViewPager registers this view as
 * a page-change listener and copies the pager's current page, and after that onPageSelected moves
 * the highlight. Each of these calls invalidate, so onDraw repaints with the new count or
 * selection; the call order between the two setters does not matter.
 */
package com.taltalin.lzeezamoduleflux.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.utils.Utils;

/**
 * A centered row of dots, one per page; the dot of the pager's current page is drawn in the
 * accent color.
 */
public class PageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final float DOT_RADIUS_DP = 4;
    private static final float DOT_SPACING_DP = 12;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int selectedColor;
    private final int unselectedColor = Color.LTGRAY;
    /**
     * Pixel values computed once in the constructor from the dp constants above.
     */
    private final float dotRadius;
    private final float dotSpacing;

    /**
     * Both start at 0, so nothing is drawn until setTotalNoOfDots is called, and dot 0 is
     * highlighted until a pager is attached.
     */
    private int totalNoOfDots;
    private int selectedDot;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedColor = ContextCompat.getColor(context, R.color.colorAccent);
        dotRadius = Utils.convertDpToPixel(DOT_RADIUS_DP, context);
        dotSpacing = Utils.convertDpToPixel(DOT_SPACING_DP, context);
    }

    /**
     * Follows the pager's page changes; may be called before or after setTotalNoOfDots.
     */
    public void setViewPager(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(this);
        selectedDot = viewPager.getCurrentItem();
        invalidate();
    }

    public void setTotalNoOfDots(int totalNoOfDots) {
        this.totalNoOfDots = totalNoOfDots;
        invalidate();
    }

    /**
     * A wrap_content height is two dot spacings; the width follows the parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a 12 dp spacing, the wrap_content height is 24 dp; resolveSize uses the parent's
        // size instead under EXACTLY and caps the height under AT_MOST.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (2 * dotSpacing), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The dot centers span (n - 1) spacings. With 3 dots, a 12 px spacing and a 300 px width,
        // startX = (300 - 24) / 2 = 138, so the centers are 138, 150 and 162. With zero dots the
        // loop below draws nothing.
        float startX = (getWidth() - (totalNoOfDots - 1) * dotSpacing) / 2;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < totalNoOfDots; i++) {
            // A selectedDot outside 0..totalNoOfDots-1 leaves every dot gray.
            paint.setColor(i == selectedDot ? selectedColor : unselectedColor);
            canvas.drawCircle(startX + i * dotSpacing, centerY, dotRadius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectedDot = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
