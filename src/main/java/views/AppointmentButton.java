package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * A reservation block of the grid (and the mode samples of the settings). It paints its own
 * outline in the given size: in half-day mode (and for SLASH) an open end is slanted by the block
 * height, in entire-day mode it is rounded; an end cut by the edge of the visible days is
 * straight. The fill runs from gcolor at the top to the second colour at the bottom, the outline
 * takes borderColor, and while pressed the backgroundDrawable selector is shown inside the outline.
 */
public class AppointmentButton extends View {
    public long reservationId;

    private ReservationMode mode;
    private BlockShape shape;
    private int blockWidth;
    private int blockHeight;
    private Drawable selector;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int gcolor;
    private int lcolor;
    private final Path path = new Path();

    public AppointmentButton(Context context, long reservationId, ReservationMode mode, BlockShape shape,
                             int width, int height, float scaleDivider, int gcolor, int textColor,
                             int borderColor, int backgroundDrawable) {
        super(context);
        this.reservationId = reservationId;
        this.mode = mode;
        this.shape = shape;
        this.blockWidth = width;
        this.blockHeight = height;
        this.gcolor = gcolor;
        this.lcolor = textColor;
        this.selector = ContextCompat.getDrawable(context, backgroundDrawable);
        fillPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        // 2 dp outline, thinner when the grid is scaled down
        borderPaint.setStrokeWidth(Math.max(1f, 2 * context.getResources().getDisplayMetrics().density / scaleDivider));
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(blockWidth, widthMeasureSpec), resolveSize(blockHeight, heightMeasureSpec));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (selector.setState(getDrawableState())) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = Math.min(blockWidth, getWidth());
        float h = Math.min(blockHeight, getHeight());

        boolean leftCut = shape == BlockShape.SQUARE_LEFT_CUT || shape == BlockShape.BOOTH_LR_CUT;
        boolean rightCut = shape == BlockShape.SQUARE_RIGHT_CUT || shape == BlockShape.BOOTH_LR_CUT;
        float half = borderPaint.getStrokeWidth() / 2;

        path.reset();
        if (mode == ReservationMode.RESERV_MODE_FROM_HALF_DAY || shape == BlockShape.SLASH) {
            // "/" ends: the open left end starts one block height in at the top, the open right
            // end stops one block height short at the bottom.
            float slant = Math.min(h, w / 2);
            path.moveTo(leftCut ? half : half + slant, half);
            path.lineTo(w - half, half);
            path.lineTo(rightCut ? w - half : w - half - slant, h - half);
            path.lineTo(half, h - half);
            path.close();
        } else {
            float r = h / 4;
            float left = leftCut ? 0 : r;
            float right = rightCut ? 0 : r;
            path.addRoundRect(new RectF(half, half, w - half, h - half),
                    new float[]{left, left, right, right, right, right, left, left}, Path.Direction.CW);
        }

        fillPaint.setShader(new LinearGradient(0, 0, 0, h, gcolor, lcolor, Shader.TileMode.CLAMP));
        canvas.drawPath(path, fillPaint);
        if (isPressed()) {
            canvas.save();
            canvas.clipPath(path);
            selector.setBounds(0, 0, (int) w, (int) h);
            selector.draw(canvas);
            canvas.restore();
        }
        canvas.drawPath(path, borderPaint);
    }
}
