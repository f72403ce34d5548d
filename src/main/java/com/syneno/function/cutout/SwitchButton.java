/*
 * Draws a checkbox as a pill-shaped track with a round thumb that carries a letter, "A" when
 * checked and "M" when not. A click toggles the checked state and then starts an animation that
 * drives buttonCenterXOffset and colorGradientFactor by property name. onDraw reads the two fields
 * those setters write, sliding the thumb into place and fading the track colour from the old
 * state's colour to the new one's.
 */
package com.syneno.function.cutout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.android.absbase.utils.DensityUtils;
import com.android.absbase.utils.ResourceUtils;
import com.syneno.R;

public class SwitchButton extends AppCompatCheckBox {

    /**
     * Default size, used only for a dimension whose measure spec is not EXACTLY.
     */
    private static final int switchWidth = DensityUtils.dpToPx(52f);
    private static final int switchHeight = DensityUtils.dpToPx(30f);

    private Paint paint;

    private float buttonOffsetX;

    /**
     * Starts at 1 so views drawn before any click show the current state's colour, not a blend.
     */
    private float gradientFactor = 1;
    private long animateDuration = 300;

    private int uncheckedBackgroundColor = ResourceUtils.getColor(R.color.switch_bg_uncheck);
    private int checkedBackgroundColor = ResourceUtils.getColor(R.color.switch_bg);

    private int buttonColor = ResourceUtils.getColor(R.color.main_color_tone);

    private RectF trackRect;
    private String uncheckedText = "M";
    private String checkedText = "A";

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Removes the stock check mark and background so only the track and thumb from onDraw
        // show.
        setButtonDrawable(null);
        setBackgroundResource(0);
        setChecked(true);
        paint = new Paint();
        paint.setAntiAlias(true);
        trackRect = new RectF();
        // CompoundButton toggles the checked state before calling this listener, so the animation
        // starts from the new state.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startThumbAnimation();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = widthSize;
        int height = heightSize;

        // Any mode other than EXACTLY gets the default plus padding, whatever an AT_MOST limit
        // says.
        if (widthMode != MeasureSpec.EXACTLY) {
            width = getPaddingLeft() + switchWidth + getPaddingRight();
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            height = getPaddingTop() + switchHeight + getPaddingBottom();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stroke width scales with the view: a 156px-wide switch gives 3.9px, used as the inset
        // for track and thumb.
        paint.setStrokeWidth(getMeasuredWidth() / 40f);
        if (isChecked()) {
            // Fades from the other state's colour to the current one; at factor 0 the old colour
            // shows, at 1 the new.
            paint.setColor(blendColor(gradientFactor, uncheckedBackgroundColor, checkedBackgroundColor));
        } else {
            paint.setColor(blendColor(gradientFactor, checkedBackgroundColor, uncheckedBackgroundColor));
        }
        trackRect.set(paint.getStrokeWidth(), paint.getStrokeWidth(), getMeasuredWidth() - paint.getStrokeWidth(), getMeasuredHeight() - paint.getStrokeWidth());
        canvas.drawRoundRect(trackRect, getMeasuredHeight(), getMeasuredHeight(), paint);
        paint.setStrokeWidth(getMeasuredWidth() / 40f);
        paint.setColor(buttonColor);
        paint.setStyle(Paint.Style.FILL);
        // Leaves two strokes of gap above and below: height 90 with stroke 3.9 gives (90 - 15.6) /
        // 2 = 37.2.
        float radius = (getMeasuredHeight() - paint.getStrokeWidth() * 4) / 2;
        float thumbCenterX;
        if (isChecked()) {
            // The offset pulls the thumb back toward the opposite end, so the animation from
            // maxOffset to 0 slides it into its rest place.
            thumbCenterX = getMeasuredWidth() - radius - paint.getStrokeWidth() - paint.getStrokeWidth() - buttonOffsetX;

        } else {
            // The unchecked rest place is at the left; a positive offset pushes the thumb right,
            // toward where it came from.
            thumbCenterX = radius + paint.getStrokeWidth() + paint.getStrokeWidth() + buttonOffsetX;

        }
        final float centerY = getMeasuredHeight() / 2f;
        canvas.drawCircle(thumbCenterX, centerY, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(DensityUtils.spToPx(12f));
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Moves the baseline so the text's top-to-bottom box is centred on centerY.
        canvas.drawText(isChecked() ? checkedText : uncheckedText, thumbCenterX, centerY + ((fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom), paint);
    }

    private void startThumbAnimation() {
        float radius = (getMeasuredHeight() - paint.getStrokeWidth() * 4) / 2;
        // Distance between the two rest centres, width - 2 * (2 * stroke + radius): with 156, 3.9
        // and 37.2 that is 66.
        final float maxOffset = getMeasuredWidth() - paint.getStrokeWidth() - paint.getStrokeWidth() - radius - (paint.getStrokeWidth() + paint.getStrokeWidth() + radius);
        AnimatorSet animatorSet = new AnimatorSet();
        // The property names must match setButtonCenterXOffset and setColorGradientFactor, or
        // ObjectAnimator cannot reach the setters.
        ObjectAnimator buttonAnim = ObjectAnimator.ofFloat(this, "buttonCenterXOffset", maxOffset, 0);
        buttonAnim.setDuration(animateDuration);
        // Only this animator invalidates; the colour animator runs alongside with the same
        // duration, so its values are drawn on these same frames.
        buttonAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        ObjectAnimator gradientAnim = ObjectAnimator.ofFloat(this, "colorGradientFactor", 0, 1);
        gradientAnim.setDuration(animateDuration);
        animatorSet.play(buttonAnim).with(gradientAnim);
        animatorSet.start();
    }

    /**
     * Interpolates each ARGB channel linearly and truncates: red 0 to 255 at factor 0.5 gives 127.
     */
    private int blendColor(float gradientFactor, int startColor, int endColor) {
        int r1 = Color.red(startColor);
        int b1 = Color.blue(startColor);
        int g1 = Color.green(startColor);
        int a1 = Color.alpha(startColor);

        int r2 = Color.red(endColor);
        int b2 = Color.blue(endColor);
        int g2 = Color.green(endColor);
        int a2 = Color.alpha(endColor);
        return Color.argb((int) (a1 + gradientFactor * (a2 - a1)), (int) (r1 + (r2 - r1) * gradientFactor), (int) (g1 + (g2 - g1) * gradientFactor), (int) (b1 + (b2 - b1) * gradientFactor));
    }

    public void setButtonCenterXOffset(float offset) {
        this.buttonOffsetX = offset;
    }

    public void setColorGradientFactor(float gradientFactor) {
        this.gradientFactor = gradientFactor;
    }

    /**
     * Affects only animations started after the call.
     */
    public void setAnimateDuration(long duration) {
        this.animateDuration = duration;
    }

    /**
     * The colour setters do not invalidate; a new colour shows on the next draw.
     */
    public void setBackgroundColorUnchecked(int color){
        this.uncheckedBackgroundColor = color;
    }

    public void setBackgroundColorChecked(int color){
        this.checkedBackgroundColor = color;
    }

    public void setButtonColor(int color){
        this.buttonColor = color;
    }
}
