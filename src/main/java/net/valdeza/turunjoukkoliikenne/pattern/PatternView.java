package net.valdeza.turunjoukkoliikenne.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A 3 x 3 grid of dots numbered 1-9 row by row. A finger drawn across the dots gives the pattern
 * string of the dots it passed ("123" = the top row from the left); lifting the finger reports it.
 */
public class PatternView extends View {

    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    private final StringBuilder pattern = new StringBuilder();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternDetectedListener listener;
    private float touchX, touchY;
    private boolean drawing = false;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.GRAY);
        selectedPaint.setColor(Color.WHITE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(8f);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        this.listener = listener;
    }

    public String getPatternString() {
        return pattern.toString();
    }

    public void clearPattern() {
        pattern.setLength(0);
        drawing = false;
        invalidate();
    }

    private float centerX(int dot) {
        return getWidth() * (((dot - 1) % 3) * 2 + 1) / 6f;
    }

    private float centerY(int dot) {
        return getHeight() * (((dot - 1) / 3) * 2 + 1) / 6f;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 6f * 0.6f;
    }

    /** The dot under the point, or 0 when the point is between dots. */
    private int dotAt(float x, float y) {
        for (int dot = 1; dot <= 9; dot++) {
            float dx = x - centerX(dot), dy = y - centerY(dot);
            if (dx * dx + dy * dy <= radius() * radius()) {
                return dot;
            }
        }
        return 0;
    }

    private void addDot(float x, float y) {
        int dot = dotAt(x, y);
        if (dot > 0 && pattern.indexOf(String.valueOf(dot)) < 0) {
            pattern.append(dot);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                drawing = true;
                addDot(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                addDot(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                addDot(touchX, touchY);
                drawing = false;
                if (listener != null) {
                    listener.onPatternDetected();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = radius() / 3f;
        for (int dot = 1; dot <= 9; dot++) {
            boolean selected = pattern.indexOf(String.valueOf(dot)) >= 0;
            canvas.drawCircle(centerX(dot), centerY(dot), r, selected ? selectedPaint : dotPaint);
        }
        for (int i = 1; i < pattern.length(); i++) {
            int from = pattern.charAt(i - 1) - '0', to = pattern.charAt(i) - '0';
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), linePaint);
        }
        if (drawing && pattern.length() > 0) {
            int last = pattern.charAt(pattern.length() - 1) - '0';
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, linePaint);
        }
    }
}
