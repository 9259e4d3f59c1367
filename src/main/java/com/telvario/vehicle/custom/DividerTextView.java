/*
 * A TextView that draws a one-pixel gray line along its bottom edge after its normal content is
 * painted. The line starts to the right of the left compound drawable plus the drawable padding,
 * so it lines up with the text and not the icon.
 */
package com.telvario.vehicle.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvario.vehicle.R;

public class DividerTextView extends TextView {
    private float mDivlineLeftSpace;
    private Paint mDivlinePaint;


    public DividerTextView(Context context) {
        this(context, null, 0);
    }

    public DividerTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DividerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        // Index 0 of getCompoundDrawables is the left drawable. Its width is read once, here.
        // Without one, the offset stays 0 and the line starts at just the drawable padding.
        Drawable left = getCompoundDrawables()[0];
        if (left != null) {
            mDivlineLeftSpace = left.getIntrinsicWidth();
        }
    }

    private void init(Context context) {
        mDivlinePaint = new Paint();
          mDivlinePaint.setColor(ContextCompat.getColor(context, R.color.gray_cc));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super draws first, so the line is painted over the text and background. y = getHeight()
        // - 1 is the last pixel row inside the view.
        super.onDraw(canvas);
        // Bottom divider line, starting to the right of the left compound drawable
        canvas.drawLine(
                mDivlineLeftSpace + getCompoundDrawablePadding(),
                getHeight() - 1,
                getWidth(),
                getHeight() - 1,
                mDivlinePaint);
    }
}
