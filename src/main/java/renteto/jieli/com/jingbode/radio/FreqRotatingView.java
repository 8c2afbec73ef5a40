/*
 * A circular dial view that turns a drag around its centre into an integer value between minTemp
 * and maxTemp, 875 to 1080 by default. calcAngle turns each touch point into an angle, and
 * IncreaseAngle adds the change since the last event to rotateAngle. That angle is clamped to
 * 0..270 degrees and converted back into the value. onDraw paints a fixed base and scale, a knob
 * image rotated by rotateAngle, and a second scale image clipped to the swept part of the dial,
 * using bitmaps that onSizeChanged scales to the square size onMeasure requests. On release the
 * angle is snapped to the chosen value and the change listener is told; a press without movement
 * goes to the click listener instead.
 */
package renteto.jieli.com.jingbode.radio;

import renteto.jieli.com.jingbode.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.jieli.component.Logcat;

/**
 * fm频率旋转
 */
public class FreqRotatingView extends View {

    /**
     * Side of the square drawing area, set in onSizeChanged to the smaller of the view's two
     * sides; both fields are always assigned together and hold the same value.
     */
    private int width, height;
    private int padding = 16;//view的内边距
    private int dialRadius;//表盘半径
    private int scaleHeight;//刻度的高度
    private int arcRadius;//刻度的圆弧半径

    private String title = "最高温度设置";//标题

    /**
     * Current dial value, written only by IncreaseAngle and setTemp; with the defaults it runs
     * from 875 at rotateAngle 0 to 1080 at rotateAngle 270.
     */
    private int temperature = 875;//当前温度
    private int minTemp = 875;//最小温度
    private int maxTemp = 1080;//最大温度
    /**
     * Steps per unit of value. angleOne is divided by it and every conversion multiplies by it
     * again, so it cancels out as long as angleOne was computed with the same rate: rotateAngle =
     * (temperature - minTemp) * 270 / (maxTemp - minTemp).
     */
    private int angleRate = 1;

    /**
     * Knob angle in degrees from the start of the range; IncreaseAngle keeps it within 0 to 2 *
     * rotateMaxAngle, that is 0 to 270.
     */
    private float rotateAngle;//旋转的角度


    private int rotateMaxAngle = 135;//按钮旋转范围角度,也是开始到中间旋转的角度
    /**
     * With the defaults this is 270 / 205 / 1, about 1.317 degrees per unit; setTemp recomputes it
     * whenever the range changes.
     */
    private float angleOne = rotateMaxAngle * 2.0f / (maxTemp - minTemp) / angleRate;//每个刻度的角度
    /**
     * Decoded at the resource's own size when the view is built. onSizeChanged replaces the dial,
     * knob and both scale bitmaps with copies scaled to the view, while the two end icons keep
     * this size.
     */
    private Bitmap leftBp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_fm_min);
    private Bitmap rightBp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_fm_max);
    private Bitmap buttonImage = BitmapFactory.decodeResource(getResources(), R.mipmap.bg_fm_freq_rotate);
    private Bitmap circleImage = BitmapFactory.decodeResource(getResources(), R.mipmap.bg_thumb);
    private Bitmap scaleImage = BitmapFactory.decodeResource(getResources(), R.mipmap.bg_fm_scale);
    private Bitmap scaleImage2 = BitmapFactory.decodeResource(getResources(), R.mipmap.bg_fm_scale2);
    private Bitmap redDotImage = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_ren_dot);
    private Bitmap blackDotImage = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_black_dot);
    private Paint dialPaint;
    private Paint circlePaint;
    private Paint arcPaint;
    private Paint buttonPaint;
    private Paint titlePaint;
    private Paint tempPaint;
    private Paint tempFlagPaint;
    /**
     * Draw filter that clears no flags and adds anti-aliasing and bitmap filtering; drawButton
     * installs it on the canvas so that the scaled and rotated bitmaps are drawn smoothly.
     */
    private PaintFlagsDrawFilter paintFlagsDrawFilter;

    /**
     * Angle of the previous touch point as returned by calcAngle; each move event measures how far
     * the finger turned from it.
     */
    private float currentAngle;
    /**
     * isDown marks a gesture that began on this view. isMove is set by any move event and decides,
     * on release, between reporting a drag result and a click.
     */
    private boolean isDown, isMove;

    private OnTempChangeListener onTempChangeListener;
    private OnClickListener onClickListener;

    private boolean showText = true;

    public FreqRotatingView(Context context) {
        this(context, null);
    }

    public FreqRotatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor path ends here, so the paints and draw filter exist before the first
     * measure or draw.
     */
    public FreqRotatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        dialPaint = new Paint();
        dialPaint.setAntiAlias(true);
        dialPaint.setStrokeWidth(dp2px(2));

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(1);
        circlePaint.setColor(Color.BLACK);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(Color.parseColor("#3CB7EA"));
        arcPaint.setStrokeWidth(dp2px(2));

        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(sp2px(15));
        titlePaint.setColor(Color.parseColor("#3B434E"));

        tempFlagPaint = new Paint();
        tempFlagPaint.setAntiAlias(true);
        tempFlagPaint.setTextSize(sp2px(6));
        tempFlagPaint.setColor(Color.WHITE);
        tempFlagPaint.setTextAlign(Paint.Align.CENTER);

        buttonPaint = new Paint();
        tempFlagPaint.setAntiAlias(true);

        paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        tempPaint = new Paint();
        tempPaint.setAntiAlias(true);
        tempPaint.setTextSize(sp2px(60));
        tempPaint.setColor(Color.parseColor("#E27A3F"));


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The view is treated as a square of the smaller side; onMeasure already requests a
        // square, so w and h normally match.
        height = width = Math.min(h, w);
        scaleHeight = 12;
        dialRadius = (int) (width / 2 - padding * 0.1f);
        int diffPadding = dp2px(padding);
        // The base image is scaled to the view minus padding dp on each side. It and the other
        // bitmaps are scaled from their resources on each size change.
        this.circleImage = zoomImg(BitmapFactory.decodeResource(getResources(), R.mipmap.bg_thumb), this.getWidth() - 2 * diffPadding, getHeight() - 2 * diffPadding);
        // 按钮图片约为底盘图片的 120/143
        float btnViewWidthMaxValue = this.circleImage.getWidth() * 0.83916086f;
        float btnViewHeightMaxValue = this.circleImage.getHeight() * 0.83916086f;
        buttonImage = zoomImg(BitmapFactory.decodeResource(getResources(), R.mipmap.bg_fm_freq_rotate), btnViewWidthMaxValue, btnViewHeightMaxValue);
        // Both scale images fill the full view width as a square, so they line up with the clip in
        // drawScale, whose points lie on a circle of radius width / 2 around the centre.
        this.scaleImage = zoomImg(BitmapFactory.decodeResource(getResources(), R.mipmap.bg_fm_scale), this.getWidth(), this.getWidth());
        this.scaleImage2 = zoomImg(BitmapFactory.decodeResource(getResources(), R.mipmap.bg_fm_scale2), this.getWidth(), this.getWidth());
        Logcat.e("sen", "--------onSizeChanged-----");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw order matters: first the end icons, then the base, plain scale and knob, and last
        // the highlighted scale, so its swept part covers the plain one.
        if (showText) drawText(canvas);
        drawButton(canvas);
        drawScale(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs pass through measureWidth, and the smaller result becomes both sides; for
        // example 600 by 400 is measured as 400 by 400.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = measureWidth(widthMeasureSpec);
        int height = measureWidth(heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    /**
     * Returns the spec's size for EXACTLY, AT_MOST and UNSPECIFIED alike, and 0 for any other
     * mode.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST:
                result = size;
                break;
            default:
                break;
        }
        return result;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    public boolean isShowText() {
        return showText;
    }

    //绘制刻度的背景图片
    private void drawScale(Canvas canvas) {
        canvas.save();
        int temp = width / 2;
        int dp = dp2px(3);
        // The range starts 45 degrees from straight down, and sweepAngle is the current end of the
        // range, running from 45 at rotateAngle 0 to 315 at rotateAngle 270.
        int startAngle = 180 - rotateMaxAngle;
        float sweepAngle = startAngle + rotateAngle;
        Logcat.e("sen", "sweepAngle-->" + sweepAngle + "\twidth=" + width + "\theight=" + height);
        // Each branch handles one quadrant, counted clockwise on screen from straight down through
        // the left. It builds a polygon from the bottom centre around the view's corners to the
        // point at sweepAngle on a circle of radius width / 2, and only pixels inside that polygon
        // are drawn next.
        if (sweepAngle < 90) {
            float x, y;

            double sin = Math.sin(Math.toRadians(sweepAngle)), cos = Math.cos(Math.toRadians(sweepAngle));

            // Example with width 400 and rotateAngle 0: sweepAngle 45 gives x = 200 - 200 * 0.707,
            // about 58.6, and y = 400 - 58.6, about 341.4, the lower-left start of the scale.
            x = (float) (temp - temp * sin);
            y = (float) (height - (temp - temp * cos));

            Path p = new Path();
            p.moveTo(temp, height);
            p.lineTo(0, height);
            p.lineTo(x, height);
            p.lineTo(x, y);
            p.lineTo(temp, temp);
            p.lineTo(temp, height);
            p.close();
            canvas.clipPath(p);

        } else if (sweepAngle < 180) {
            float x, y;

            double sin = Math.sin(Math.toRadians(sweepAngle - 90)), cos = Math.cos(Math.toRadians(sweepAngle - 90));
            x = (float) (temp - temp * cos);
            y = (float) (temp - temp * sin);

            Path p = new Path();
            p.moveTo(temp, height);
            p.lineTo(0, height);
            p.lineTo(0, 0);
            // The end point is moved dp2px(3) upward in this branch and the next one, and downward
            // in the last branch.
            p.lineTo(x, y - dp);
            p.lineTo(temp, height);
            p.close();
            canvas.clipPath(p);

        } else if (sweepAngle < 270) {
            float x, y;

            double sin = Math.sin(Math.toRadians(sweepAngle - 180)), cos = Math.cos(Math.toRadians(sweepAngle - 180));
            x = (float) (temp + temp * sin);
            y = (float) (temp - temp * cos);

            Path p = new Path();
            p.moveTo(temp, height);
            p.lineTo(0, height);
            p.lineTo(0, 0);
            p.lineTo(temp, 0);
            p.lineTo(width, 0);
            p.lineTo(x, y - dp);
            p.lineTo(temp, height);
            p.close();
            canvas.clipPath(p);

        } else {
            float x, y;

            double sin = Math.sin(Math.toRadians(sweepAngle - 270)), cos = Math.cos(Math.toRadians(sweepAngle - 270));
            x = (float) (temp + temp * cos);
            y = (float) (temp + temp * sin) + dp;

            Path p = new Path();
            p.moveTo(temp, height);
            p.lineTo(0, height);
            p.lineTo(0, 0);
            p.lineTo(temp, 0);
            p.lineTo(width, 0);
            p.lineTo(width, y);
            p.lineTo(x, y);
            p.lineTo(temp, temp);
            p.lineTo(temp, height);
            p.close();
            canvas.clipPath(p);
        }

        // The clipped scale is centred the same way as the plain one, so only its swept part shows
        // over it; restore then drops the clip.
        int w2 = scaleImage2.getWidth(), h2 = scaleImage2.getHeight();
        Matrix matrix1 = new Matrix();
        matrix1.setTranslate((width - w2) / 2, (height - h2) / 2);
        canvas.drawBitmap(scaleImage2, matrix1, buttonPaint);
        canvas.restore();
    }

    private void drawText(Canvas canvas) {
        canvas.save();
        // sqrt(0.5) is cos 45 degrees, so xPos is the x of the lower-right point where the range
        // ends on a circle of half the width; for example, width 400 gives 341.4.
        float xPos = (float) ((getWidth() / 2.0f) * (1 + Math.sqrt(0.5)));
        float yPos = xPos + rightBp.getHeight();
        // The icons sit one icon height below that point, unless their bottom would pass the
        // view's edge; in that case they are pinned to the bottom.
        if ((yPos + rightBp.getHeight()) > height) {
            yPos = height - rightBp.getHeight();
        }
        // The min icon is centred on the mirrored x, width - xPos, where the range starts, and the
        // max icon on xPos, where it ends.
        canvas.drawBitmap(leftBp, width - xPos - leftBp.getWidth() / 2, yPos, null);
        canvas.drawBitmap(rightBp, xPos - rightBp.getWidth() / 2, yPos, null);
        canvas.restore();
    }

    //绘制旋转的按钮
    private void drawButton(Canvas canvas) {
        int w1 = circleImage.getWidth(), h1 = circleImage.getHeight();
        Matrix matrix = new Matrix();
        matrix.setTranslate((width - w1) / 2, (height - h1) / 2);
        //防锯齿
        canvas.setDrawFilter(paintFlagsDrawFilter);
        canvas.drawBitmap(circleImage, matrix, buttonPaint);

        canvas.save();
        int w2 = scaleImage.getWidth(), h2 = scaleImage.getHeight();
        Matrix matrix2 = new Matrix();
        matrix2.setTranslate((width - w2) / 2, (height - h2) / 2);
        canvas.drawBitmap(scaleImage, matrix2, buttonPaint);
        canvas.restore();

        int w = buttonImage.getWidth(), h = buttonImage.getHeight();

        Matrix matrix1 = new Matrix();
        matrix1.setTranslate((width - w) / 2, (height - h) / 2);
        // The knob is centred and then turned around the view centre: -135 degrees at rotateAngle
        // 0 and +135 at 270, so its unrotated position marks the middle of the range.
        matrix1.postRotate(-rotateMaxAngle + rotateAngle, width / 2, height / 2);
        canvas.drawBitmap(buttonImage, matrix1, buttonPaint);
    }

    /**
     * Returns a new filtered bitmap stretched to exactly newWidth by newHeight. The axes scale
     * independently, so a target with another aspect ratio distorts it. Example: 286 by 286 into
     * 240 by 240 scales both axes by 0.839.
     */
    public static Bitmap zoomImg(Bitmap bm, float newWidth, float newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        Matrix matrix = new Matrix();

        float scaleWidth = (newWidth / width);
        float scaleHeight = (newHeight / height);
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Asks the parent chain not to intercept every event, so a scrolling parent cannot take
        // over a drag around the dial.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every action so that the view receives the whole gesture, including
        // moves and the release.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDown) {
                    if (isMove) {
                        // During a drag rotateAngle falls between steps, so this snaps it to the
                        // exact angle of the rounded value. For example, 900 with the defaults
                        // gives 25 * 1.317, about 32.9 degrees. The listener then gets that value
                        // once per drag.
                        rotateAngle = (temperature - minTemp) * angleRate * angleOne;
                        Logcat.e("sen", "rotateAngle=" + rotateAngle + "\tangleOne=" + angleOne + "\tangleRate=" + angleRate);
                        invalidate();
                        if (onTempChangeListener != null)
                            onTempChangeListener.change(this, temperature);
                        isMove = false;
                    } else if (onClickListener != null) {
                        onClickListener.onClick(temperature);
                    }
                    isDown = false;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                isDown = true;
                currentAngle = calcAngle(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                isMove = true;
                float angle = calcAngle(event.getX(), event.getY());
                float diffAngle = angle - currentAngle;
                // Crossing the 0/360 seam makes the raw difference close to ±360. For example,
                // going from 355 to 5 degrees gives -350, which becomes +10. The ±270 limit equals
                // the knob's full range.
                if (diffAngle < -rotateMaxAngle * 2) {
                    diffAngle = 360 + diffAngle;
                } else if (diffAngle > rotateMaxAngle * 2) {
                    diffAngle = -360 + diffAngle;
                }
                // Only steps under 30 degrees either way are applied. A larger jump is skipped, but
                // currentAngle still follows the finger.
                if (Math.abs(diffAngle) < 30) {
                    IncreaseAngle(diffAngle);
                    invalidate();
                }
                currentAngle = angle;
                break;
        }

        return true;
    }

    /**
     * 计算触摸的点相当于view的旋转的角度
     */
    private float calcAngle(float xTouch, float yTouch) {
        // Offsets from the view centre. Screen y grows downward, so the result increases clockwise
        // from the positive x axis.
        float x = xTouch - width / 2;
        float y = yTouch - height / 2;

        double angle;
        // Each quadrant maps atan of |y / x| into 0..360 degrees: right-below 0..90, left-below
        // 90..180, left-above 180..270, right-above 270..360.
        if (x != 0) {
            float t = Math.abs(y / x);
            if (x > 0) {
                if (y >= 0) {
                    angle = Math.atan(t);
                } else {
                    angle = 2 * Math.PI - Math.atan(t);
                }
            } else {
                if (y >= 0) {
                    angle = Math.PI - Math.atan(t);
                } else {
                    angle = Math.PI + Math.atan(t);
                }
            }
        } else {
            // On the vertical axis the result is 90 below the centre and -90 above it or at the
            // centre itself. The wrap in onTouchEvent turns the 360-degree jump between -90 and a
            // nearby 270 into 0.
            if (y > 0) {
                angle = Math.PI / 2;
            } else {
                angle = -Math.PI / 2;
            }
        }
        angle = angle * 180 / Math.PI;
        return (float) angle;
    }

    private void IncreaseAngle(float increaseAngle) {
        rotateAngle += increaseAngle;
        if (rotateAngle < 0) {
            rotateAngle = 0;
        } else if (rotateAngle > rotateMaxAngle * 2) {
            rotateAngle = rotateMaxAngle * 2;
        }
        // Adding 0.5 before the cast rounds to the nearest value because the quotient is never
        // negative. For example, 32.0 / 1.317 is about 24.3, which gives 24 and so 899 with the
        // defaults; 270 gives 205 and so 1080.
        temperature = (int) (rotateAngle / angleOne / angleRate + 0.5) + minTemp;
        Logcat.e("sen", "rotateAngle=" + rotateAngle + "\tangleOne=" + angleOne + "\tangleRate=" + angleRate + "\ttemperature=" + temperature);
    }

    public void setAngleRate(int angleRate) {
        // angleOne is recomputed only in setTemp, so a new rate is folded into it at the next
        // setTemp call.
        this.angleRate = angleRate;
    }

    public void setTemp(int temp) {
        // Keeps the current range and only moves the knob to temp.
        setTemp(minTemp, maxTemp, temp);
    }

    public void setTemp(int minTemp, int maxTemp, int temp) {
        this.minTemp = minTemp;
        this.maxTemp = maxTemp;

        // Values below minTemp are raised to minTemp. The angle below then equals (temperature -
        // minTemp) * 270 / (maxTemp - minTemp); for example, 980 in 875..1080 gives about 138.3
        // degrees.
        if (temp < minTemp) {
            this.temperature = minTemp;
        } else {
            this.temperature = temp;
        }

        this.angleOne = rotateMaxAngle * 2f / (maxTemp - minTemp) / angleRate;
        rotateAngle = (this.temperature - minTemp) * angleRate * angleOne;
        // No listener is called here; only a finished drag notifies onTempChangeListener.
        invalidate();
    }

    public void setOnTempChangeListener(OnTempChangeListener onTempChangeListener) {
        this.onTempChangeListener = onTempChangeListener;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public int dp2px(float dpValue) {
        // Converts using the display density and truncates to int; for example, 16 dp at density
        // 2.0 gives 32 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }

    private int sp2px(float spValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, getResources().getDisplayMetrics());
    }

    /**
     * Receives the value once per finished drag, after the knob has been snapped to it.
     */
    public interface OnTempChangeListener {
        void change(FreqRotatingView view, int temp);
    }

    /**
     * Declared inside this class, this name hides View.OnClickListener here. setOnClickListener
     * below therefore takes this type as an overload beside View's own method, and a tap passes
     * the current value instead of the view.
     */
    public interface OnClickListener {
        void onClick(int temp);
    }

}
