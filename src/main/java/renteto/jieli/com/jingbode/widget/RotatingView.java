/*
 * Draws a round temperature dial: dot bitmaps along a 270-degree arc, min and max icons, and a
 * knob bitmap turned to match the value. Dragging the knob changes the value. Each move goes
 * through calcAngle, which turns the touch point into an angle around the centre. The change since
 * the last move is added to rotateAngle, clamped to 0..270, and turned into the integer
 * temperature using angleOne, the degrees per step. setTemp sets the range and value from outside
 * but is held back during a press. onDraw reads temperature for the red dots and rotateAngle for
 * the knob, and setBan dims the paints and blocks touch.
 */
package renteto.jieli.com.jingbode.widget;

import renteto.jieli.com.jingbode.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.jieli.component.Logcat;

public class RotatingView extends View {

    private String title = "最高温度设置";
    private int width;
    private int height;

    /**
     * Current value, kept within minTemp..maxTemp by setTemp and IncreaseAngle; the red dot count
     * is taken from it.
     */
    private int temperature = 0;

    private int minTemp = 0;
    private int maxTemp = 31;

    private Paint dialPaint;
    private int angleRate = 1;//角度增长的比率
    /**
     * Degrees per step; with the defaults it is 270 / 31 / 1 ≈ 8.71. setTemp computes it again
     * whenever the range changes.
     */
    private float angleOne = (float) 270 / (maxTemp - minTemp) / angleRate;
    private Paint arcPaint;
    private int arcRadius;

    private int scaleHeight;

    private Paint circlePaint;
    //圆的半径
    private int dialRadius;

    private int padding = 16;

    private Paint titlePaint;

    private PaintFlagsDrawFilter paintFlagsDrawFilter;

    /**
     * Field initializers run after the super constructor, so getResources() already has the
     * context here.
     */
    private Bitmap leftBp = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_min);
    private Bitmap rightBp = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_max);
    /**
     * Knob angle in degrees past the start of the arc, 0..270 once IncreaseAngle has clamped it; 0
     * matches minTemp.
     */
    private float rotateAngle;

    private OnTempChangeListener onTempChangeListener;

    private Paint tempFlagPaint;
    private Paint tempPaint;

    /**
     * True from ACTION_DOWN until UP or CANCEL, or until a banned touch clears it; while true,
     * setTemp changes only the range.
     */
    private boolean isDown;

    /**
     * Whether any MOVE came since DOWN, which decides between a value report and a click on
     * release.
     */
    private boolean isMove;
    private Paint buttonPaint;
    private Bitmap buttonImage = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_thumb);
    private Bitmap circleImage = BitmapFactory.decodeResource(this.getResources(), R.mipmap.bg_thumb);
    private Bitmap redDotImage = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_ren_dot);
    private Bitmap blackDotImage = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_black_dot);
    /**
     * Touch angle of the previous event, the base for the next delta.
     */
    private float currentAngle;
    private boolean ban;
    private boolean showText = true;

    public boolean isBan() {
        return ban;
    }

    public void setBan(boolean ban) {
        // Skips repeat calls so no needless redraw happens. Alpha 102 is 40% of 255. Dots are
        // drawn with no paint, so they keep full alpha; the red ones are skipped while banned.
        if ( this.ban == ban ) {
            return;
        }
        this.ban = ban;
        // 不可用的时候半透明，可用时恢复不透明
        int alpha = ban ? 102 : 255;
        dialPaint.setAlpha(alpha);
        arcPaint.setAlpha(alpha);
        titlePaint.setAlpha(alpha);
        circlePaint.setAlpha(alpha);
        tempFlagPaint.setAlpha(alpha);
        buttonPaint.setAlpha(alpha);
        invalidate();
    }

    public RotatingView(Context context) {
        this(context, null);
    }

    public RotatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from the constructor, so every paint exists before setBan can touch its alpha.
     */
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
        // Filter that adds anti-aliasing and bitmap filtering; drawButton sets it so the rotated
        // knob is smoothed.
        paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        tempPaint = new Paint();
        tempPaint.setAntiAlias(true);
        tempPaint.setTextSize(sp2px(60));
        tempPaint.setColor(Color.parseColor("#E27A3F"));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        // The largest square that fits; all drawing uses this side for both axes.
        width = Math.min(h, w);

        height = width;

        scaleHeight = 12;

        //圆的半径
        dialRadius = (int) (width / 2 - padding * 0.1f);

        int pd = dp2px(padding);

        // Scales from the resources each time, so repeated size changes do not resample earlier results.
        circleImage = zoomImg(BitmapFactory.decodeResource(getResources(), R.mipmap.bg_thumb), getWidth() - pd * 2, getHeight() - pd * 2);
        // Knob is scaled to 0.83916086 of the ring so it sits inside it.
        buttonImage = zoomImg(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_thumb), circleImage.getWidth() * 0.83916086f, circleImage.getHeight() * 0.83916086f);

        Logcat.e("sen","--------onSizeChanged-----");

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制底部刻度
        drawScale(canvas);

        // title
        if (showText) drawText(canvas);

        // 绘制按钮
        drawButton(canvas);

        if (isBan()) {

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both specs go through measureWidth, which returns the spec size in every mode; the
        // smaller one makes the view square.
        int width = measureWidth(widthMeasureSpec);
        int height = measureWidth(heightMeasureSpec);

        int size = Math.min(width, height);

        setMeasuredDimension(size, size);
    }

    private int measureWidth(int pWidthMeasureSpec) {
        int result;
        int mode = MeasureSpec.getMode(pWidthMeasureSpec);//得到模式
        int size = MeasureSpec.getSize(pWidthMeasureSpec);//得到尺寸

        switch (mode) {
            /**
             * mode共有三种情况，取值分别为MeasureSpec.UNSPECIFIED, MeasureSpec.EXACTLY,MeasureSpec.AT_MOST。
             *
             *
             * MeasureSpec.EXACTLY是精确尺寸，
             * 当我们将控件的layout_width或layout_height指定为具体数值时如andorid:layout_width="50dip"，
             * 或者为FILL_PARENT是，都是控件大小已经确定的情况，都是精确尺寸。
             */
            case MeasureSpec.EXACTLY:
                result = size;
                break;

            /**
             * MeasureSpec.AT_MOST是最大尺寸，当控件的layout_width或layout_height指定为WRAP_CONTENT时
             * 控件大小一般随着控件的子空间或内容进行变化，此时控件尺寸只要不超过父控件允许的最大尺寸即可。
             * 因此，此时的mode是AT_MOST，size给出了父控件允许的最大尺寸。
             */
            case MeasureSpec.AT_MOST:
                result = size;
                break;

            /**
             * MeasureSpec.UNSPECIFIED是未指定尺寸，这种情况不多，一般都是父控件是AdapterView，
             * 通过measure方法传入的模式。
             */
            case MeasureSpec.UNSPECIFIED:
            default:
                result = size;
        }
        return result;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    public boolean isShowText() {
        return showText;
    }

    /**
     * 绘制表盘刻度
     * @param canvas
     */
    private void drawScale(Canvas canvas) {

        canvas.save();
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        canvas.translate(centerX, centerY);
        // Origin at the centre, turned -135 so a dot drawn straight up lands at the lower-left
        // start of the arc.
        canvas.rotate(-135);
        dialPaint.setColor(Color.BLUE);

        //灰刻度

        for (int i = 0; i <= (maxTemp - minTemp) * angleRate; i++) {

            canvas.drawBitmap(blackDotImage, -blackDotImage.getWidth() / 2, -dialRadius, null);
            canvas.rotate(angleOne);
        }

        //红刻度

        if (!isBan()) {
            // The gray loop left the canvas one step past the end, at 270 + angleOne. Undoing that
            // step and adding 90 makes a full turn back to the start.
            canvas.rotate(-angleOne);
            canvas.rotate(90);
            dialPaint.setColor(Color.YELLOW);

            // Draws temperature - minTemp + 1 red dots over the gray ones. Example: value 10, min
            // 0 gives 11 dots up to 87.1 degrees; at minTemp one red dot shows.
            for (int i = 0; i <= (temperature - minTemp) * angleRate; i++) {

                canvas.drawBitmap(redDotImage, -blackDotImage.getWidth() / 2, -dialRadius, null);
                canvas.rotate(angleOne);
            }
        }
        canvas.restore();
        canvas.save();
    }

    private void drawText(Canvas canvas) {
        canvas.save();
        // Centre plus radius times cos 45: about 0.854 of the width, the x of the arc's
        // lower-right end.
        float xPos = (float) (getWidth() / 2.0F * (1 + Math.sqrt(0.50f)));

        // One icon height below that point, but pulled up so the icon stays within height.
        float yPos = xPos + rightBp.getHeight();
        if (yPos + rightBp.getHeight() > height) {
            yPos = height - rightBp.getHeight();
        }

        // Left icon mirrors the right one across the centre line.
        canvas.drawBitmap(leftBp, width - xPos - leftBp.getWidth() / 2, yPos, null);
        canvas.drawBitmap(rightBp, xPos - rightBp.getWidth() / 2, yPos, null);
        canvas.restore();
    }

    /**
     * 绘制中心旋转按钮
     * @param canvas
     */
    private void drawButton(Canvas canvas) {


        int imgWidth = circleImage.getWidth();
        int imgHeight = circleImage.getHeight();

        Matrix matrix2 = new Matrix();
        // Ring image centred in the square.
        matrix2.setTranslate((width - imgWidth) / 2, (height - imgHeight) / 2);

        canvas.setDrawFilter(paintFlagsDrawFilter);
        canvas.drawBitmap(circleImage, matrix2, buttonPaint);

        imgWidth = buttonImage.getWidth();
        imgHeight = buttonImage.getHeight();
        matrix2 = new Matrix();
        matrix2.setTranslate((width - imgWidth) / 2, (height - imgHeight) / 2);

        float r = isBan() ? 0 : rotateAngle;
        // Knob turned about the centre by -135 + rotateAngle, so 0 lines up with the first dot and
        // 270 with the last. A banned view shows it at the start.
        matrix2.postRotate(-135 + r, width / 2, height / 2);

        canvas.setDrawFilter(paintFlagsDrawFilter);
        canvas.drawBitmap(buttonImage, matrix2, buttonPaint);
    }

    /**
     * 图片缩放
     * <p>
     * bgimage   源图片资源
     * <p>
     * newWidth  缩放后宽度
     * <p>
     * newHeight 缩放后高度
     */
    public static Bitmap zoomImg(Bitmap bgimage, float newWidth, float newHeight) {
        // 获取这个图片的宽和高
        float width = bgimage.getWidth();
        // Scale factors are target size over source size; a 200x200 source to 150x150 uses 0.75 on
        // each axis.
        float height = bgimage.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bgimage, 0, 0, (int) width, (int) height, matrix, true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (getParent() != null) {
            // Runs for every event, so scroll parents never take over a drag on the dial.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isBan()) {
            // Returning false on DOWN means no further events of the gesture reach this view while
            // banned. A press under way when the ban came ends here, so setTemp is not held back.
            isDown = isMove = false;
            return false;
        }
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDown = true;
                currentAngle = calcAngle(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                isMove = true;
                float a = calcAngle(x, y);
                float deltaValue = a - currentAngle; //计算旋转角度变化值

                //修正跨越0度时的跳变
                if (deltaValue < -270) {
                    deltaValue += 360;
                } else if (deltaValue > 270) {
                    deltaValue -= 360;
                }

                IncreaseAngle(deltaValue);
                currentAngle = a;
                invalidate();

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (isDown) {
                    if (isMove) {
                        // Snaps the knob to the exact angle of the rounded value, then reports the
                        // value again, although IncreaseAngle may already have sent it.
                        rotateAngle = (temperature - minTemp) * angleRate * angleOne;
                        invalidate();

                        if (onTempChangeListener != null) {
                            onTempChangeListener.change(this, temperature);
                        }
                        isMove = false;
                    } else {
                        // A press with no MOVE counts as a tap and reports the current value.
                        if (onClickListener != null) {
                            onClickListener.onClick(temperature);
                        }
                    }
                    isDown = false;
                }
                break;
        }

        // Returning true keeps the later events of this gesture coming here. super.onTouchEvent is
        // not called, so View's own click handling never runs.
        return true;
    }

    /**
     * 计算触点对应的角度值
     */
    private float calcAngle(float xc, float yc) {
        double r;
        float xo = width / 2.0F;
        float yo = height / 2.0F;

        float dx = xc - xo;
        float dy = yc - yo;

        // Ratio of the offsets. The dx == 0 case takes the other branch below, so a division by
        // zero there is never used.
        float Ax = Math.abs(dy / dx);

        // Screen y grows downward, so angles grow clockwise: 0 right, 90 below, 180 left, 270
        // above. Example: offset (+10, -10) gives atan(1) = 45 and r = 360 - 45 = 315.
        if (dx != 0.0F) {
            if (dx > 0.0F) {
                if (dy >= 0.0F) {
                    r = Math.atan(Ax);
                } else {
                    r = 2 * Math.PI - Math.atan(Ax);
                }
            } else {
                if (dy >= 0.0F) {
                    r = Math.PI - Math.atan(Ax);
                } else {
                    r = Math.PI + Math.atan(Ax);
                }
            }
        } else {
            // Straight above or below the centre gives 90 or -90 here, not a value in 0..360.
            if (dy > 0.0F) {
                r = Math.PI / 2;
            } else {
                r = -Math.PI / 2;
            }
        }

        return (float) (r * 180 / Math.PI);
    }

    /**
     * 增加角度并且check边界
     */
    private void IncreaseAngle(float angleAdd) {
        int oldValue = temperature;

        rotateAngle += angleAdd;

        if (rotateAngle < 0) {
            rotateAngle = 0;
        } else if (rotateAngle > 270) {
            rotateAngle = 270;
        }

        // Adding 0.5 before the int cast rounds to the nearest step. Defaults: rotateAngle 100
        // gives 100 / 8.71 = 11.48, then 11.98, cast to 11.
        temperature = (int) (rotateAngle / angleOne / angleRate + 0.5) + minTemp;

        // Fires only when the integer changes, so the listener follows the drag step by step.
        if (oldValue != temperature && onTempChangeListener != null) {
            onTempChangeListener.change(this, temperature);
        }
    }

    public void setAngleRate(int rate) {
        // Only stores the rate; angleOne picks it up the next time setTemp runs.
        angleRate = rate;
    }

    public void setTemp(int temp) {
        // Keeps the current range.
        setTemp(minTemp, maxTemp, temp);
    }

    public void setTemp(int min, int max, int temp) {
        minTemp = min;
        maxTemp = max;
        // During a press the range still changes, but the value and knob stay put so they don't
        // jump under the finger.
        if (isDown) {
            return;
        }
        // The value is kept within minTemp..maxTemp.
        if (temp < minTemp) {
            temperature = minTemp;
        } else if (temp > maxTemp) {
            temperature = maxTemp;
        } else {
            temperature = temp;
        }
        angleOne = (float) 270 / (maxTemp - minTemp) / angleRate;
        // Example: range 16..30 and value 20 give angleOne 270 / 14 = 19.29 and rotateAngle 4 *
        // 19.29 = 77.1.
        rotateAngle = (temperature - minTemp) * angleRate * angleOne;
        invalidate();
    }

    public void setOnTempChangeListener(OnTempChangeListener onTempChangeListener) {
        this.onTempChangeListener = onTempChangeListener;
    }

    /**
     * Called on each integer change during a drag and again on release after a drag.
     */
    public interface OnTempChangeListener {
        void change(RotatingView view, int temp);
    }

    private RotatingView.OnClickListener onClickListener;

    /**
     * Overloads View.setOnClickListener with this view's own type, which also receives the value.
     */
    public void setOnClickListener(RotatingView.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener {
        void onClick(int temp);
    }

    /**
     * 用来将dp转换成px
     */
    public int dp2px(float dpVal) {
        // Truncates to int; 16 dp at density 2 gives 32 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal, getResources().getDisplayMetrics());
    }

    private int sp2px(float spVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spVal, getResources().getDisplayMetrics());
    }

}
