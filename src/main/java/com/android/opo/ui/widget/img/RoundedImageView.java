/*
 * Draws the image clipped to a rounded rectangle or an oval fitted inside the padding, then
 * strokes an optional border on top. The constructor reads the four styled attributes once into
 * fields and sets up the shared border paint. onDraw rebuilds the clip path each frame from the
 * current size, and drawBorder reuses the rect that onDraw has just filled.
 */
package com.android.opo.ui.widget.img;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.opo.R;

/**
 * 圆角/圆形图片（头像）：把图片裁剪成圆角矩形（riv_corner_radius）或椭圆（riv_oval），
 * 可选描边（riv_border_width、riv_border_color）
 */
public class RoundedImageView extends ImageView {
    private float cornerRadius;
    private float borderWidth;
    private int borderColor;
    private boolean oval;

    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
        cornerRadius = a.getDimension(R.styleable.RoundedImageView_riv_corner_radius, 0);
        borderWidth = a.getDimension(R.styleable.RoundedImageView_riv_border_width, 0);
        borderColor = a.getColor(R.styleable.RoundedImageView_riv_border_color, 0xff000000);
        oval = a.getBoolean(R.styleable.RoundedImageView_riv_oval, false);
        a.recycle();

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        // With no drawable area, or a non-oval shape whose radius is zero or less, the image is
        // drawn without clipping, and the border is still drawn.
        if (rect.width() <= 0 || rect.height() <= 0 || (!oval && cornerRadius <= 0)) {
            super.onDraw(canvas);
            drawBorder(canvas);
            return;
        }
        clipPath.reset();
        if (oval) {
            clipPath.addOval(rect, Path.Direction.CW);
        } else {
            clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        }
        // Restoring to the saved count limits the clip to the image, so the border drawn
        // afterwards is not cut by it.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        drawBorder(canvas);
    }

    private void drawBorder(Canvas canvas) {
        if (borderWidth <= 0) {
            return;
        }
        // A stroke is centered on its path, so insetting by half the stroke keeps the whole border
        // inside the clipped shape. This changes rect, which onDraw sets again on the next frame.
        // For a 4px border and a 10px radius, each side moves in 2px and the border radius becomes
        // 8px.
        float half = borderWidth / 2;
        rect.inset(half, half);
        if (oval) {
            canvas.drawOval(rect, borderPaint);
        } else {
            canvas.drawRoundRect(rect, Math.max(0, cornerRadius - half), Math.max(0, cornerRadius - half), borderPaint);
        }
    }
}
