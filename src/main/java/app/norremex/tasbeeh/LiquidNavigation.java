/*
 * Draws a five-slot bottom navigation bar in which the selected icon sits inside a raised drop.
 * addTab fills the icon buttons into an evenly weighted row. select then either snaps to a slot or
 * runs a 640 ms animation that moves the shared position, lift and stretch fields. paintSelection
 * turns those fields into each icon's offset, scale and tint and requests a redraw. onDraw reads
 * the same fields to shape the drop. All five slots must be added before select is called, because
 * select and paintSelection touch every entry of icons.
 */
package app.norremex.tasbeeh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Glass navigation bar.
 *
 * Five evenly spaced monochrome symbols sit in a glass shelf. The selected
 * slot rises into a liquid drop joined to the shelf by a curved neck.
 * Picking a section glides that drop sideways to the new slot.
 */
final class LiquidNavigation extends FrameLayout {
    /**
     * The value 5 sets the size of the icons array and the slot width in onDraw. The 4.035 clamp
     * in select assumes the last slot index is 4.
     */
    private static final int SLOTS = 5;
    private static final int INK = 0xFF174332;       // resting symbol colour
    private static final int HIGHLIGHT = 0xFFF4FFF4; // selected symbol colour

    private final ImageButton[] icons = new ImageButton[SLOTS];
    private final LinearLayout row;
    private final Drawable shell;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF outline = new RectF();
    private final Path bridge = new Path();

    private final OvershootInterpolator travel = new OvershootInterpolator(0.65f);
    private final float density = getResources().getDisplayMetrics().density;
    /**
     * This is the drop's fractional slot index in child order. For example, 1.5 is halfway between
     * slots 1 and 2.
     */
    private float position;
    private float lift; // 0 at rest, 1 at the middle of a transfer.
    /**
     * This widens the drop during travel. It is 0 at both ends of a glide.
     */
    private float stretch;
    /**
     * A negative value means nothing is selected. No drop is drawn, and every icon rests in INK.
     */
    private int active;
    private ValueAnimator animator;

    LiquidNavigation(Context context) {
        super(context);
        shell = context.getDrawable(R.drawable.nav_glass).mutate();
        setWillNotDraw(false);
        setClipChildren(false); // let the liquid rise into the page above

        row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        row.setClipChildren(false);
        // The 6 dp side padding matches the dp(6) offsets in onDraw, so the drawn slot centres
        // line up with the button cells.
        int edge = px(6);
        row.setPadding(edge, 0, edge, 0);
        // The row sits 12 dp down, which matches where onDraw starts the shell drawable.
        LayoutParams content = new LayoutParams(LayoutParams.MATCH_PARENT, px(54),
                Gravity.TOP);
        content.topMargin = px(12);
        addView(row, content);
    }

    void addTab(int slot, String label, int icon, Runnable action) {
        boolean centre = slot == 2;
        FrameLayout cell = new FrameLayout(getContext());
        cell.setClipChildren(false);
        // Zero width with weight 1 splits the row into five equal cells.
        row.addView(cell, new LinearLayout.LayoutParams(0,
                LayoutParams.MATCH_PARENT, 1f));

        ImageButton button = new ImageButton(getContext());
        icons[slot] = button;
        button.setImageResource(icon);
        button.setContentDescription(label);
        button.setTooltipText(label);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The middle slot (2) gets a larger 52 dp button with slightly tighter padding.
        int glyph = px(centre ? 11 : 12);
        button.setPadding(glyph, glyph, glyph, glyph);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30387859),
                null, null));
        button.setOnClickListener(view -> action.run());
        FrameLayout.LayoutParams size = new FrameLayout.LayoutParams(
                px(centre ? 52 : 48), px(centre ? 52 : 48), Gravity.CENTER);
        cell.addView(button, size);
    }

    /**
     * Mid-glide, this returns the drop's current fractional place. Passing it back to select as
     * fromPosition makes a new glide start where the drop is drawn.
     */
    float selectionPosition() { return active < 0 ? -1f : position; }

    void select(int index, float fromPosition) {
        // A glide still running would go on moving the drop after this selection.
        if (animator != null) animator.cancel();
        // The final state is set first, so each early return below leaves the bar fully settled.
        active = index;
        position = index;
        lift = stretch = 0;
        for (int slot = 0; slot < icons.length; slot++) {
            icons[slot].setSelected(slot == active);
        }
        // The bar jumps without animating in these cases: nothing is selected, there is no start
        // point, the start is within 0.04 of the target, or animations are disabled system-wide.
        if (index < 0 || fromPosition < 0 || Math.abs(fromPosition - index) < .04f
                || !ValueAnimator.areAnimatorsEnabled()) {
            paintSelection();
            return;
        }
        position = fromPosition;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(640);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            float time = (Float) animation.getAnimatedValue();
            // Travel starts after a short delay and lands with a slight overshoot.
            float eased = clamp((time - 0.06f) / .85f, 0f, 1f);
            position = fromPosition + (index - fromPosition)
                    * travel.getInterpolation(eased);
            // The overshoot is allowed past the end slots 0 and 4 only by a small margin, so the
            // drop stays on the bar.
            position = clamp(position, -.035f, 4.035f);
            // A sine arc gives a soft rise and a soft settle at each end.
            lift = (float) Math.pow(Math.sin(time * Math.PI), .85);
            // Stretch is nonzero only while both lift and travel are under way. It peaks near the
            // middle of the glide.
            stretch = lift * (float) Math.sin(eased * Math.PI);
            paintSelection();
        });
        // Painting once before start shows the starting frame before the first update arrives.
        paintSelection();
        animator.start();
    }

    private void paintSelection() {
        for (int slot = 0; slot < icons.length; slot++) {
            // amount is 1 under the drop and reaches 0 at 0.625 slot away. For example, at
            // position 1.25, slot 1 gets 1 - 0.25 × 1.6 = 0.6, and slot 2 gets 0.
            float amount = active < 0 ? 0f : clamp(1f - Math.abs(position - slot) * 1.6f,
                    0f, 1f);
            // The selected icon rises 2 dp at rest and up to 12 dp at full lift, scaled by amount.
            icons[slot].setTranslationY(-dp(2f + 10f * lift) * amount);
            float scale = 1f + .14f * amount;
            icons[slot].setScaleX(scale);
            icons[slot].setScaleY(scale);
            icons[slot].setImageTintList(ColorStateList.valueOf(
                    blend(INK, HIGHLIGHT, amount)));
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops update callbacks from repainting a view that has left the window.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        // Width is 0 before the first layout, and the slot maths would then place everything at
        // the left edge.
        if (width == 0) return;
        // base is the drop's resting level. The neck and drop heights are measured from it.
        float base = dp(39);

        shell.setBounds(0, px(12), getWidth(), getHeight());
        shell.draw(canvas);

        // Glass shelf behind the symbols.
        outline.set(dp(8), dp(20), width - dp(8), dp(62));
        gradient(outline.top, outline.bottom, 0x543D9977, 0x2899C9AF, 0x2C299773);
        canvas.drawRoundRect(outline, dp(22), dp(22), paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(.85f));
        paint.setColor(0x5588B6A3);
        canvas.drawRoundRect(outline, dp(22), dp(22), paint);
        paint.setStyle(Paint.Style.FILL);

        if (active < 0) return;
        float slot = (width - dp(12)) / SLOTS;
        // In right-to-left layout the row places its children in mirrored order, so the position
        // is mirrored too. For example, position 1 is drawn at logical slot 3.
        float logical = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? SLOTS - 1 - position : position;
        // For example, if width minus 12 dp is 360 dp, each slot is 72 dp, and position 2 centres
        // at 6 + 2.5 × 72 = 186 dp.
        float centre = dp(6) + (logical + .5f) * slot;
        float level = base - dp(2f + 10f * lift);
        // The half-width is 0.427 of a slot at rest and grows to 0.637 at full stretch, capped at
        // 0.64.
        float half = Math.min(slot * .64f, slot * (.427f + .21f * stretch));
        // The drop is kept at least 3 dp inside each side of the view.
        float left = Math.max(dp(3), centre - half);
        float right = Math.min(width - dp(3), centre + half);
        // The drop's corner radius grows from 21 dp to 25 dp at peak lift. tip is the drop's lower
        // edge.
        float head = dp(21 + 4f * lift);
        float tip = level + head;

        bridge.reset();
        // Liquid neck joining the shelf to the drop above it.
        bridge.moveTo(left - dp(1), base + dp(15));
        bridge.cubicTo(centre - half * .53f, base + dp(8),
                centre - half * .55f, tip - dp(9),
                centre - half * .37f, tip - dp(13));
        bridge.lineTo(centre + half * .37f, tip - dp(13));
        bridge.cubicTo(centre + half * .55f, tip - dp(9),
                centre + half * .53f, base + dp(8),
                right + dp(1), base + dp(15));
        bridge.quadTo(centre, base + dp(23), left - dp(1), base + dp(15));
        bridge.close();
        gradient(tip - dp(14), base + dp(21), 0xA642A472, 0x9E429B75, 0x25267A4F);
        canvas.drawPath(bridge, paint);

        // Soft glow under the drop, then the drop body, its inner
        // refraction and its rim.
        outline.set(left - dp(2), tip - dp(8), right + dp(2), tip + dp(5 + 2f * lift));
        gradient(outline.top, outline.bottom, 0x00406451, 0x36365345, 0x00406451);
        canvas.drawRoundRect(outline, dp(10), dp(8), paint);
        // The box is twice head tall and its corners have radius head, so the ends are fully
        // round.
        outline.set(left, level - head, right, tip);
        gradient(outline.top, tip, 0xE495E8B6, 0xEE232032, 0xFD104839);
        canvas.drawRoundRect(outline, head, head, paint);
        outline.inset(dp(2), dp(2));
        gradient(outline.top, outline.bottom, 0x92D8FFF0, 0x008FCAA9, 0x70369F86);
        canvas.drawRoundRect(outline, head - dp(2), head - dp(2), paint);
        // This undoes the inset above, so the rim traces the body's outer edge.
        outline.inset(-dp(2), -dp(2));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.2f));
        paint.setShader(new LinearGradient(left, outline.top, right, tip,
                new int[]{0xFFEFFFF3, 0xDAB0FFC8, 0xFF55A889, 0xE585FFC9},
                new float[]{0f, .36f, .70f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(outline, head, head, paint);
        // Short horizontal highlight across the top of the drop.
        float glint = Math.min(dp(11), (right - left) * .21f);
        paint.setShader(new LinearGradient(centre - glint, 0, centre + glint, 0,
                0x00FFFFFF, 0xDDFFFFFF, Shader.TileMode.MIRROR));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dp(1.5f));
        canvas.drawLine(centre - glint, outline.top + dp(4), centre + glint,
                outline.top + dp(4), paint);
        // The shared paint is reset to an unshaded fill so the next frame starts from a known
        // state.
        paint.setShader(null);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
    }

    private void gradient(float top, float bottom, int start, int middle, int end) {
        // Alpha is reset because paint is shared between every fill in onDraw.
        paint.setAlpha(255);
        paint.setShader(new LinearGradient(0, top, 0, bottom,
                new int[]{start, middle, end}, new float[]{0f, .5f, 1f},
                Shader.TileMode.CLAMP));
    }

    /**
     * This mixes each channel linearly and always returns an opaque colour. At amount 0.5, each
     * channel lies halfway between INK and HIGHLIGHT.
     */
    private static int blend(int from, int to, float amount) {
        return Color.rgb(Math.round(Color.red(from)
                        + (Color.red(to) - Color.red(from)) * amount),
                Math.round(Color.green(from)
                        + (Color.green(to) - Color.green(from)) * amount),
                Math.round(Color.blue(from)
                        + (Color.blue(to) - Color.blue(from)) * amount));
    }

    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    private int px(float value) { return Math.round(dp(value)); }
    private float dp(float value) { return value * density; }
}
