/*
 * Draws four rounded squares, each in its own colour, placed horizontally around half the screen
 * width rather than half the view's own width. initView lays them out as a plus sign with an empty
 * centre. setPull repositions them according to a pull fraction. setRect moves each one pixel
 * along a loop through getRect. Every change replaces or mutates the shared RectF fields and then
 * requests a redraw.
 */
package com.android.opo.ui.widget.lst;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.android.opo.R;

/**
 * 加载动画效果的view
 */
public class LoadView extends View {
    private Context mContext;
    private int mMaxlength;
    DisplayMetrics dm;
    private int baseWidth;//长方形的长度
    RectF rectTop;
    RectF rectLeft;
    RectF rectRight;
    RectF rectBottom;
    float blockSpacing;//四个块状物之间的间距
    int cornerRadius;//圆角矩形的弧度
    int screenWidth;//手机屏幕的宽度
    float halfWidth;
    private Paint mPaint;

    public LoadView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public LoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    // 初始化画笔
    private void initView() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        dm = new DisplayMetrics();
        dm = mContext.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        // Sizes come from dip2px. At density 3 a block is 36px wide, the spacing is 15px and the
        // corner radius is 9px.
        baseWidth = dip2px(mContext, 12);
        blockSpacing = dip2px(mContext, 5);
        cornerRadius = dip2px(mContext, 3);

        // The division is done on integers before the result becomes a float, so a baseWidth of 37
        // gives 18 rather than 18.5.
        halfWidth = baseWidth / 2;

        mMaxlength = baseWidth * 3;
        // The starting layout puts the top block in row 0, the left and right blocks in row 1 on
        // either side, and the bottom block in row 2, for a total height of 3 × baseWidth.
        rectTop = new RectF(screenWidth/2 - halfWidth, 0, screenWidth/2 + halfWidth,
                baseWidth);
        rectLeft = new RectF(screenWidth/2 - halfWidth - baseWidth,
                baseWidth, screenWidth/2 - halfWidth, baseWidth * 2);
        rectRight = new RectF(screenWidth/2 + halfWidth, baseWidth,
                screenWidth/2 + halfWidth + baseWidth, baseWidth * 2);
        rectBottom = new RectF(screenWidth/2 - halfWidth, baseWidth * 2,
                screenWidth/2 + halfWidth, baseWidth * 3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Colours are looked up from resources on every draw, so the squares always use the
        // current colour values.
        mPaint.setColor(mContext.getResources().getColor(
                R.color.loading_one));
        canvas.drawRoundRect(rectTop, cornerRadius, cornerRadius, mPaint);

        mPaint.setColor(mContext.getResources().getColor(
                R.color.loading_two));
        canvas.drawRoundRect(rectLeft, cornerRadius, cornerRadius, mPaint);

        mPaint.setColor(mContext.getResources().getColor(
                R.color.loading_three));
        canvas.drawRoundRect(rectRight, cornerRadius, cornerRadius, mPaint);

        mPaint.setColor(mContext.getResources().getColor(
                R.color.loading_four));
        canvas.drawRoundRect(rectBottom, cornerRadius, cornerRadius, mPaint);
    }

    /**
     * 下拉进入到刷新状态，动画继续
     */
    public void setPull(float scaleOfLayout) {

        // Fractions above 1 leave the blocks where they are but still invalidate. With baseWidth
        // 36 and spacing 15, scale 0 puts the tops at 0 (top), 51 (right), 102 (left) and 153
        // (bottom). Scale 1 moves the top block to 81, brings the left and right blocks together
        // at 117 and keeps the bottom block at 153.
        if (scaleOfLayout <= 1) {
            rectTop = new RectF(screenWidth/2 - halfWidth, (int) ((blockSpacing * 3 + baseWidth) * scaleOfLayout),
                    screenWidth/2 + halfWidth, baseWidth + (int) ((blockSpacing * 3 + baseWidth) * scaleOfLayout));
            rectLeft = new RectF(screenWidth/2 - halfWidth - baseWidth,
                    baseWidth * 2 + blockSpacing * 2 + (int) (blockSpacing * scaleOfLayout), screenWidth/2 - halfWidth, baseWidth * 3
                    + blockSpacing * 2 + (int) (blockSpacing * scaleOfLayout));

            rectRight = new RectF(screenWidth/2 + halfWidth,
                    baseWidth + blockSpacing + (int) ((baseWidth + blockSpacing * 2) * scaleOfLayout),
                    screenWidth/2 + halfWidth + baseWidth, baseWidth * 2 + blockSpacing
                    + (int) ((baseWidth + blockSpacing * 2) * scaleOfLayout));
            rectBottom = new RectF(screenWidth/2 - halfWidth, baseWidth * 3 + blockSpacing * 3, screenWidth/2
                    + halfWidth, baseWidth * 4 + blockSpacing * 3);
        }

        invalidate();
    }

    /**
     * 加载动画进入到刷新状态，动画继续
     */
    public void setRect() {
        // Each rect is changed in place and reassigned. postInvalidate lets this step be driven
        // from a non-UI thread.
        rectBottom = getRect(rectBottom);
        rectLeft = getRect(rectLeft);
        rectRight = getRect(rectRight);
        rectTop = getRect(rectTop);
        postInvalidate();
    }

    /**
     * 按顺序播放动画的位置坐标
     */
    public RectF getRect(RectF rect) {
        // Each check moves the rect one pixel along one side of a loop. On the top row it moves
        // right. Against the left column it moves up. Against the right column it moves down. On
        // the row at 2 × baseWidth it moves left. The checks use exact float equality and run in
        // sequence, so a rect whose edges lie on none of these lines comes back unchanged.
        if (rect.bottom == baseWidth && rect.right < screenWidth/2 + halfWidth + baseWidth) {
            rect.right += 1;
            rect.left += 1;
        }
        if (rect.right == screenWidth/2 - halfWidth && rect.bottom <= baseWidth * 3) {
            rect.bottom -= 1;
            rect.top -= 1;
        }
        if (rect.left == screenWidth/2 + halfWidth && rect.bottom < baseWidth * 3) {
            rect.top += 1;
            rect.bottom += 1;
        }
        if (rect.top == baseWidth * 2 && rect.right <= screenWidth/2 + halfWidth + baseWidth) {
            rect.right -= 1;
            rect.left -= 1;
        }
        return rect;
    }

    /**
     * 根据手机分辨率从 dip 的单位 转成为 px像素
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 5dp at density
        // 2.625 gives 13.625, which becomes 13.
        return (int) (dpValue * scale + 0.5f);
    }
}
