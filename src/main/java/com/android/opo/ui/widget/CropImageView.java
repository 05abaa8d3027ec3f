/*
 * Lets the user choose a crop rectangle over an image drawn with FIT_CENTER. imageRect and
 * frameRect are built lazily by initFrame from the image matrix. This happens on the first draw,
 * touch or crop after anything that clears frameReady: a new bitmap, ratio, initial scale or size.
 * findTouchArea classifies a touch as a corner or a move; moveFrame then translates frameRect and
 * resizeFrame rescales it, both keeping it inside imageRect. getCroppedBitmap maps frameRect back
 * to bitmap pixels using the ratio of bitmap size to displayed size.
 */
package com.android.opo.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 裁剪图片控件：图片居中完整显示，上面有一个可拖动、可从四角缩放的裁剪框，框外变暗。
 * setCustomRatio(x, y)固定裁剪框宽高比（任一边&lt;=0为自由比例），
 * setInitialFrameScale设置初始裁剪框占图片的比例，getCroppedBitmap返回框内原图像素
 */
public class CropImageView extends ImageView {
    private static final int FRAME_COLOR = 0xffffffff;
    private static final int OVERLAY_COLOR = 0xaa000000;
    private static final int HANDLE_COLOR = 0xffffffff;
    /**
     * Sizes are in dp and are multiplied by density where they are used.
     */
    private static final float HANDLE_SIZE_DP = 8;
    private static final float TOUCH_PADDING_DP = 24;
    private static final float MIN_FRAME_SIZE_DP = 50;
    private static final float FRAME_STROKE_DP = 1;

    /**
     * Records what the current gesture grabbed. touchArea holds one of these values from
     * ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_LEFT_TOP = 2;
    private static final int TOUCH_RIGHT_TOP = 3;
    private static final int TOUCH_LEFT_BOTTOM = 4;
    private static final int TOUCH_RIGHT_BOTTOM = 5;

    private Bitmap bitmap;
    private int ratioX = 1;
    private int ratioY = 1;
    private float initialFrameScale = 0.75f;

    /** 图片在控件中显示的区域 */
    private final RectF imageRect = new RectF();
    /** 裁剪框，控件坐标 */
    private final RectF frameRect = new RectF();
    /**
     * False means imageRect and frameRect are stale, and initFrame must rebuild them before use.
     */
    private boolean frameReady;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int touchArea = TOUCH_NONE;
    /**
     * Previous touch position, so that ACTION_MOVE passes per-event deltas to moveFrame.
     */
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** 固定裁剪框的宽高比为 x:y；x或y&lt;=0时裁剪框比例自由 */
    public void setCustomRatio(int x, int y) {
        ratioX = x;
        ratioY = y;
        // Clearing frameReady discards the user's current frame; the next draw recentres it with
        // the new ratio.
        frameReady = false;
        invalidate();
    }

    /** 初始裁剪框占图片显示区域的比例（0.01~1） */
    public void setInitialFrameScale(float scale) {
        initialFrameScale = Math.max(0.01f, Math.min(1f, scale));
        frameReady = false;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Only this setter records bitmap, which getCroppedBitmap, onDraw and onTouchEvent read.
        bitmap = bm;
        frameReady = false;
        super.setImageBitmap(bm);
    }

    /** 裁剪框内的原图像素；没有图片时返回null */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // When initFrame cannot run yet (no layout or no drawable), the initial frame is computed
        // directly in bitmap pixels.
        if (!frameReady && !initFrame()) {
            // 还没有布局：按初始裁剪框（居中、比例、初始比例）直接在原图上取
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            if (isFixedRatio()) {
                float ratio = (float) ratioX / ratioY;
                // Example: a 1000x500 bitmap at 1:1 with scale 0.75. w/h is 2, which exceeds 1, so
                // w becomes 500. Both sides then scale to 375, and the crop starts at (312, 62).
                if (w / h > ratio) {
                    w = h * ratio;
                } else {
                    h = w / ratio;
                }
            }
            // The floor of 1 keeps createBitmap from receiving a zero size.
            w = Math.max(1, w * initialFrameScale);
            h = Math.max(1, h * initialFrameScale);
            return Bitmap.createBitmap(bitmap, (int) ((bitmap.getWidth() - w) / 2),
                    (int) ((bitmap.getHeight() - h) / 2), (int) w, (int) h);
        }
        // sx and sy convert view pixels to bitmap pixels. For example, a 1000px-wide bitmap shown
        // 500px wide gives sx = 2, so a frame 100px right of imageRect.left starts at bitmap x =
        // 200.
        float sx = bitmap.getWidth() / imageRect.width();
        float sy = bitmap.getHeight() / imageRect.height();
        int x = Math.round((frameRect.left - imageRect.left) * sx);
        int y = Math.round((frameRect.top - imageRect.top) * sy);
        int w = Math.round(frameRect.width() * sx);
        int h = Math.round(frameRect.height() * sy);
        // The clamps absorb rounding so the region stays inside the bitmap and is at least 1px on
        // each side, as createBitmap needs.
        x = Math.max(0, Math.min(x, bitmap.getWidth() - 1));
        y = Math.max(0, Math.min(y, bitmap.getHeight() - 1));
        w = Math.max(1, Math.min(w, bitmap.getWidth() - x));
        h = Math.max(1, Math.min(h, bitmap.getHeight() - y));
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // FIT_CENTER's placement depends on the view size, so the frame is rebuilt on the next
        // draw.
        frameReady = false;
    }

    /** 按当前图片位置初始化裁剪框：居中，取符合比例的最大框再乘以初始比例 */
    private boolean initFrame() {
        Drawable d = getDrawable();
        // A width of zero means the view has not been laid out yet. Returning false makes callers
        // skip drawing and touch handling, or use the pre-layout crop.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() <= 0) {
            return false;
        }
        imageRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // The image matrix maps the drawable's intrinsic bounds to where they are drawn. It
        // excludes padding, hence the offset that follows.
        getImageMatrix().mapRect(imageRect);
        imageRect.offset(getPaddingLeft(), getPaddingTop());
        if (imageRect.width() <= 0 || imageRect.height() <= 0) {
            return false;
        }
        float w = imageRect.width();
        float h = imageRect.height();
        if (isFixedRatio()) {
            float ratio = (float) ratioX / ratioY;
            // Takes the largest box of the ratio that fits, limited by whichever side is short.
            // For example, a 600x300 display area at 4:3 gives 400x300, which becomes 300x225 at
            // scale 0.75.
            if (w / h > ratio) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
        }
        w *= initialFrameScale;
        h *= initialFrameScale;
        float cx = imageRect.centerX();
        float cy = imageRect.centerY();
        frameRect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        frameReady = true;
        return true;
    }

    private boolean isFixedRatio() {
        return ratioX > 0 && ratioY > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before a frame exists, only the image itself is drawn.
        if (bitmap == null || (!frameReady && !initFrame())) {
            return;
        }
        // 框外变暗
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(OVERLAY_COLOR);
        // Four strips: full width above and below the frame, then left and right beside it. No
        // area is darkened twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frameRect.top, paint);
        canvas.drawRect(imageRect.left, frameRect.bottom, imageRect.right, imageRect.bottom, paint);
        canvas.drawRect(imageRect.left, frameRect.top, frameRect.left, frameRect.bottom, paint);
        canvas.drawRect(frameRect.right, frameRect.top, imageRect.right, frameRect.bottom, paint);
        // 裁剪框
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(FRAME_STROKE_DP * density);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frameRect, paint);
        // 四角手柄
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(HANDLE_COLOR);
        float r = HANDLE_SIZE_DP * density / 2;
        canvas.drawCircle(frameRect.left, frameRect.top, r, paint);
        canvas.drawCircle(frameRect.right, frameRect.top, r, paint);
        canvas.drawCircle(frameRect.left, frameRect.bottom, r, paint);
        canvas.drawCircle(frameRect.right, frameRect.bottom, r, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN means the view receives no further events from that
        // gesture.
        if (bitmap == null || (!frameReady && !initFrame())) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchArea = findTouchArea(x, y);
                lastX = x;
                lastY = y;
                if (touchArea != TOUCH_NONE && getParent() != null) {
                    // Stops a scrolling parent from taking over the drag once a corner or the
                    // frame is grabbed. This is released on ACTION_UP or ACTION_CANCEL.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // A down outside the frame and its corners returns false, so the gesture goes to
                // other views.
                return touchArea != TOUCH_NONE;
            case MotionEvent.ACTION_MOVE:
                if (touchArea == TOUCH_MOVE) {
                    moveFrame(x - lastX, y - lastY);
                } else if (touchArea != TOUCH_NONE) {
                    resizeFrame(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return touchArea != TOUCH_NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = touchArea != TOUCH_NONE;
                touchArea = TOUCH_NONE;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
                return handled;
            default:
                return touchArea != TOUCH_NONE;
        }
    }

    private int findTouchArea(float x, float y) {
        float pad = TOUCH_PADDING_DP * density;
        // Corners are tested before the interior, so a touch within TOUCH_PADDING_DP of a corner
        // resizes even when it falls inside the frame. On a small frame, the order left-top,
        // right-top, left-bottom, right-bottom settles overlaps.
        if (near(x, y, frameRect.left, frameRect.top, pad)) {
            return TOUCH_LEFT_TOP;
        }
        if (near(x, y, frameRect.right, frameRect.top, pad)) {
            return TOUCH_RIGHT_TOP;
        }
        if (near(x, y, frameRect.left, frameRect.bottom, pad)) {
            return TOUCH_LEFT_BOTTOM;
        }
        if (near(x, y, frameRect.right, frameRect.bottom, pad)) {
            return TOUCH_RIGHT_BOTTOM;
        }
        if (frameRect.contains(x, y)) {
            return TOUCH_MOVE;
        }
        return TOUCH_NONE;
    }

    private static boolean near(float x, float y, float px, float py, float pad) {
        return Math.abs(x - px) <= pad && Math.abs(y - py) <= pad;
    }

    private void moveFrame(float dx, float dy) {
        // Each delta is clamped so the frame stops at the image edge. For example, with the frame
        // 10px from imageRect.left, a dx of -30 becomes -10.
        dx = Math.max(imageRect.left - frameRect.left, Math.min(dx, imageRect.right - frameRect.right));
        dy = Math.max(imageRect.top - frameRect.top, Math.min(dy, imageRect.bottom - frameRect.bottom));
        frameRect.offset(dx, dy);
    }

    /** 拖动一个角缩放裁剪框，对角固定；固定比例时保持比例，并限制在图片内且不小于最小尺寸 */
    private void resizeFrame(float x, float y) {
        boolean left = touchArea == TOUCH_LEFT_TOP || touchArea == TOUCH_LEFT_BOTTOM;
        boolean top = touchArea == TOUCH_LEFT_TOP || touchArea == TOUCH_RIGHT_TOP;
        // The opposite corner stays fixed. maxW and maxH are the room from that corner to the
        // image edge on the dragged side.
        float anchorX = left ? frameRect.right : frameRect.left;
        float anchorY = top ? frameRect.bottom : frameRect.top;
        float maxW = left ? anchorX - imageRect.left : imageRect.right - anchorX;
        float maxH = top ? anchorY - imageRect.top : imageRect.bottom - anchorY;
        // Uses MIN_FRAME_SIZE_DP, or the image's shorter side if that is smaller.
        float minSize = Math.min(MIN_FRAME_SIZE_DP * density, Math.min(imageRect.width(), imageRect.height()));
        // Taking the absolute distance means dragging past the anchor does not flip the frame. The
        // frame is rebuilt on the same side of the anchor with that size.
        float w = Math.max(1, Math.min(Math.abs(x - anchorX), maxW));
        float h = Math.max(1, Math.min(Math.abs(y - anchorY), maxH));
        if (isFixedRatio()) {
            float ratio = (float) ratioX / ratioY;
            // Keeps the frame's shorter side at least minSize. At 2:1, minW is 2×minSize; at 1:2,
            // minW is minSize and the height becomes 2×minSize.
            float minW = ratio >= 1 ? minSize * ratio : minSize;
            // 以变化较大的方向为准，再按比例和边界修正
            if (w / h > ratio) {
                h = w / ratio;
            } else {
                w = h * ratio;
            }
            // The width cap comes first, then the height cap. After the height cap, w = h×ratio
            // cannot exceed maxW again, because h only shrank.
            if (w > maxW) {
                w = maxW;
                h = w / ratio;
            }
            if (h > maxH) {
                h = maxH;
                w = h * ratio;
            }
            // The minimum is applied only when it fits on both axes; otherwise the smaller
            // in-bounds frame is kept.
            if (w < minW && minW <= maxW && minW / ratio <= maxH) {
                w = minW;
                h = w / ratio;
            }
        } else {
            // With a free ratio, each side is raised to minSize, but never beyond the room toward
            // the image edge.
            w = Math.max(w, Math.min(minSize, maxW));
            h = Math.max(h, Math.min(minSize, maxH));
        }
        // The frame is rebuilt from the anchor, so the fixed corner never moves.
        float l = left ? anchorX - w : anchorX;
        float t = top ? anchorY - h : anchorY;
        frameRect.set(l, t, l + w, t + h);
    }
}
