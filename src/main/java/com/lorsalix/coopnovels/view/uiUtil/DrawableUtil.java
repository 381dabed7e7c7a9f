/*
 * Builds shaped backgrounds, state selectors, colour lists and tinted icons for views from
 * colours, radii and resource ids, and each call returns a new object. Most builders make
 * GradientDrawable rectangles, either through createStrokedRoundRect or inline, and then pair a
 * pressed variant with a normal one in a StateListDrawable, where the pressed entry has to come
 * first. Corner radius arrays come from createCornerRadii, which falls back to normalRoundRadius.
 * The static fields read resources from the CoopApplication instance when the class loads, so that
 * instance must exist before any member here is used. Icon selectors use TintedBitmapDrawable,
 * which recolours a bitmap when it is drawn.
 */
package com.lorsalix.coopnovels.view.uiUtil;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.view.CoopApplication;

public class DrawableUtil
{
    /**
     * Width in pixels for thin borders; if 0.4dp converts to 0 pixels on a low-density screen, the
     * max keeps the width at 1 so the line still shows.
     */
    public static int hairlineWidth = Math.max(1, AppUtils.dpToPx(CoopApplication.getInstance(), 0.4f));

    /**
     * Picks which corners createCornerRadii rounds; ALL reaches the default branch there and
     * rounds all four corners.
     */
    public enum Corner
    {
        ALL,
        TOP,
        BOTTOM,
        LEFT,
        RIGHT,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    /**
     * Read once, when the class initialises; it is the radius used by createDefaultSelector and by
     * the one-argument createCornerRadii.
     */
    public static final int normalRoundRadius = CoopApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.normal_round_radius);

    /**
     * Builds a single GradientDrawable with a border, a fill and one radius applied to every
     * corner; the selector builders below call it once for each state. strokeWidth is in pixels,
     * as GradientDrawable.setStroke expects.
     */
    @NonNull
    public static Drawable createStrokedRoundRect(int strokeWidth, float radius, int strokeColor, int contentColor)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setColor(contentColor);
        drawable.setCornerRadius(radius);
        return drawable.mutate();
    }

    /**
     * Only the shape is set here: the fill is transparent and, when hasStroke is true, so is the
     * border, so the caller must colour the result before anything shows. cornerRadii must hold
     * eight values, as createCornerRadii produces.
     */
    @NonNull
    public static Drawable createCornerRadiiDrawable(boolean hasFill, boolean hasStroke, int strokeWidth, float[] cornerRadii)
    {
        GradientDrawable drawable = new GradientDrawable();
        if (hasStroke) drawable.setStroke(strokeWidth, Color.TRANSPARENT);
        drawable.setColor(Color.TRANSPARENT);
        drawable.setCornerRadii(cornerRadii);
        return drawable.mutate();
    }

    /**
     * Both states share the stroke colour, width and radius, and only the fill changes when the
     * view is pressed.
     */
    @NonNull
    public static Drawable createStrokedSelector(float radius,
                                                 int contentColor, int pressedContentColor,
                                                 int strokeColor,  int strokeWidth)
    {
        Drawable pressedDrawable = createStrokedRoundRect(strokeWidth, radius, strokeColor, pressedContentColor);
        Drawable normalDrawable = createStrokedRoundRect(strokeWidth, radius, strokeColor, contentColor);
        return createPressedSelector(pressedDrawable, normalDrawable);
    }

    /**
     * Same as createStrokedSelector but with a fixed 2-pixel border, so the border does not scale
     * with screen density.
     */
    @NonNull
    public static Drawable createBorderSelector(float radius,
                                                int contentColor, int pressedContentColor,
                                                int strokeColor)
    {
        Drawable pressedDrawable = createStrokedRoundRect(2, radius, strokeColor, pressedContentColor);
        Drawable normalDrawable = createStrokedRoundRect(2, radius, strokeColor, contentColor);
        return createPressedSelector(pressedDrawable, normalDrawable);
    }

    @NonNull
    public static Drawable createAsymmetricStrokeSelector(
            float radius, int contentColor, int pressedContentColor,
            int pressedStrokeColor, int normalStrokeColor, int strokeWidth)
    {
        Drawable pressedDrawable = createStrokedRoundRect(strokeWidth, radius, pressedStrokeColor, pressedContentColor);
        Drawable normalDrawable = createStrokedRoundRect(strokeWidth, radius, normalStrokeColor, contentColor);
        return createPressedSelector(pressedDrawable, normalDrawable);
    }

    /**
     * The border takes the fill colour of its own state, so the 2-pixel stroke merges into the
     * fill and the shape reads as a plain round rectangle.
     */
    @NonNull
    public static Drawable createSimpleSelector(float radius,
                                                int contentColor,
                                                int pressedContentColor)
    {
        Drawable pressedDrawable = createStrokedRoundRect(2, radius, pressedContentColor, pressedContentColor);
        Drawable normalDrawable = createStrokedRoundRect(2, radius, contentColor, contentColor);
        return createPressedSelector(pressedDrawable, normalDrawable);
    }

    /**
     * Same as createSimpleSelector with the radius fixed to normalRoundRadius.
     */
    @NonNull
    public static Drawable createDefaultSelector(
            int contentColor, int pressedContentColor)
    {
        Drawable pressedDrawable = createStrokedRoundRect(2, normalRoundRadius, pressedContentColor, pressedContentColor);
        Drawable normalDrawable = createStrokedRoundRect(2, normalRoundRadius, contentColor, contentColor);
        return createPressedSelector(pressedDrawable, normalDrawable);
    }

    /**
     * StateListDrawable uses the first entry whose states all match, so the pressed+enabled entry
     * must be added before the enabled-only one; in the other order, enabled would always match
     * first and the pressed look would never show. A disabled view matches neither entry, so
     * nothing is drawn. Each layer is mutated so that state changes in this selector are not
     * shared with other drawables built from the same constant state.
     */
    @NonNull
    public static Drawable createPressedSelector(Drawable pressed, Drawable others)
    {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled}, // state_pressed
                new int[] { android.R.attr.state_enabled}
        };

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(states[0], pressed.mutate());
        drawable.addState(states[1], others.mutate());

        return drawable.mutate();
    }

    /**
     * Same ordering rule as createPressedSelector, keyed on the checked state instead of pressed.
     */
    @NonNull
    public static Drawable createCheckedSelector(Drawable checked, Drawable unChecked)
    {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked, android.R.attr.state_enabled}, // state_checked
                new int[] { android.R.attr.state_enabled}
        };

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(states[0], checked.mutate());
        drawable.addState(states[1], unChecked.mutate());

        return drawable.mutate();
    }

    /**
     * Gray from R.color.white_line2 while pressed, white otherwise, with square corners.
     */
    @NonNull
    public static Drawable createDefaultBackground()
    {
        int gray = CoopApplication.getInstance().getResources().getColor(R.color.white_line2);
        return createColorSelector(gray, Color.WHITE);
    }

    /**
     * Same colours as createDefaultBackground, shaped by an eight-value radius array such as one
     * from createCornerRadii.
     */
    @NonNull
    public static Drawable createDefaultCornerBackground(float[] corners)
    {
        int gray = CoopApplication.getInstance().getResources().getColor(R.color.white_line2);
        return createCornerColorSelector(gray, Color.WHITE,corners);
    }

    /**
     * Builds the two GradientDrawables inline with only a colour, so both states have square
     * corners and no border.
     */
    @NonNull
    public static Drawable createColorSelector(int pressedColor, int normalColor)
    {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled}, // state_pressed
                new int[] { android.R.attr.state_enabled}
        };

        int[] colors = new int[] {
                pressedColor,
                normalColor,
        };

        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setColor(colors[0]);
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(colors[1]);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(states[0], pressedDrawable.mutate());
        drawable.addState(states[1], normalDrawable.mutate());

        return drawable.mutate();
    }

    /**
     * The same radius array is given to both states, so the shape stays the same when the view is
     * pressed.
     */
    @NonNull
    public static Drawable createCornerColorSelector(int pressedColor, int normalColor, float[] corners)
    {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled}, // state_pressed
                new int[] { android.R.attr.state_enabled}
        };

        int[] colors = new int[] {
                pressedColor,
                normalColor,
        };

        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setColor(colors[0]);
        pressedDrawable.setCornerRadii(corners);
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(colors[1]);
        normalDrawable.setCornerRadii(corners);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(states[0], pressedDrawable.mutate());
        drawable.addState(states[1], normalDrawable.mutate());

        return drawable.mutate();
    }

    @NonNull
    public static Drawable createSolidRoundRect(float round, int color)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(round);
        return drawable.mutate();
    }

    @NonNull
    public static ColorStateList createTextColorList()
    {
        int normalColor = CoopApplication.getInstance().getResources().getColor(R.color.gray_3);
        int pressedColor = CoopApplication.getInstance().getResources().getColor(R.color.gray_2);
        return createPressedColorList(pressedColor, normalColor);
    }

    /**
     * Both entries are Color.TRANSPARENT, so text coloured by this list stays invisible whether or
     * not it is pressed.
     */
    @NonNull
    public static ColorStateList createTransparentColorList(boolean createDisabledState)
    {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled}, // state_pressed
                new int[] { android.R.attr.state_enabled}
        };

        int[] colors = new int[] {
                Color.TRANSPARENT,
                Color.TRANSPARENT,
        };

        return new ColorStateList(states, colors);
    }

    /**
     * As with the drawable selectors, the pressed spec comes first because the first matching spec
     * supplies the colour.
     */
    @NonNull
    public static ColorStateList createPressedColorList(int pressedColor, int normalColor)
    {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled}, // state_pressed
                new int[] { android.R.attr.state_enabled}
        };

        int[] colors = new int[] {
                pressedColor,
                normalColor,
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Checked+enabled is listed first for the same first-match reason.
     */
    @NonNull
    public static ColorStateList createCheckedColorList(int checkedColor, int uncheckedColor)
    {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked, android.R.attr.state_enabled}, // state_checked
                new int[] { android.R.attr.state_enabled}
        };

        int[] colors = new int[] {
                checkedColor,
                uncheckedColor,
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Each state gets its own TintedBitmapDrawable, and each one decodes the icon resource
     * separately: gray_1 when pressed, white otherwise.
     */
    @NonNull
    public static Drawable createTintedIconSelector(Context context, int iconResId)
    {
        int pressedColor = CoopApplication.getInstance().getResources().getColor(R.color.gray_1);
        int normalColor = CoopApplication.getInstance().getResources().getColor(R.color.white);
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled}, // state_pressed
                new int[] { android.R.attr.state_enabled}
        };

        int[] colors = new int[] {
                pressedColor,
                normalColor,
        };

        // mutate is called here before the states are added, and the selector is then returned
        // without a second mutate.
        StateListDrawable drawable = new StateListDrawable();
        drawable.mutate();
        drawable.addState(states[0], new TintedBitmapDrawable(context.getResources(), iconResId, colors[0]).mutate());
        drawable.addState(states[1], new TintedBitmapDrawable(context.getResources(), iconResId, colors[1]).mutate());

        return drawable;
    }

    /**
     * colors is a single colour; ColorStateList.valueOf turns it into a list that gives that
     * colour for every state. The resource drawable is mutated before it is wrapped so the tint
     * does not spread to other drawables loaded from the same resource.
     */
    @NonNull
    public static Drawable createTintedDrawable(Context context, int iconResId, int colors)
    {
        Drawable drawable = context.getResources().getDrawable(iconResId);
        Drawable tintDrawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(tintDrawable, ColorStateList.valueOf(colors));
        return tintDrawable.mutate();
    }

    /**
     * Same structure as createTintedIconSelector, with the two tint colours supplied by the
     * caller.
     */
    @NonNull
    public static Drawable createPressedTintSelector(Context context, int iconResId, int pressedColor, int normalColor)
    {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled}, // state_pressed
                new int[] { android.R.attr.state_enabled}
        };

        int[] colors = new int[] {
                pressedColor,
                normalColor,
        };
        StateListDrawable drawable = new StateListDrawable();
        drawable.mutate();
        drawable.addState(states[0], new TintedBitmapDrawable(context.getResources(), iconResId, colors[0]).mutate());
        drawable.addState(states[1], new TintedBitmapDrawable(context.getResources(), iconResId, colors[1]).mutate());
        return drawable;
    }

    /**
     * Returns the eight values GradientDrawable.setCornerRadii expects: x and y radius pairs for
     * top-left, top-right, bottom-right and bottom-left, in that order. For example, TOP with a
     * radius of 8 gives {8,8,8,8,0,0,0,0}, while LEFT fills indices 0, 1, 6 and 7 because those
     * are the top-left and bottom-left pairs. A null corner throws NullPointerException at the
     * switch.
     */
    public static float[] createCornerRadii(Corner corner, float defaultRadius)
    {
        float[] radii;
        switch (corner) {
            case TOP:
                radii = new float[]{defaultRadius, defaultRadius, defaultRadius, defaultRadius, 0, 0, 0, 0};
                break;
            case BOTTOM:
                radii =  new float[]{0, 0, 0, 0, defaultRadius, defaultRadius, defaultRadius, defaultRadius};
                break;
            case LEFT:
                radii = new float[]{defaultRadius, defaultRadius, 0, 0, 0, 0, defaultRadius, defaultRadius};
                break;
            case RIGHT:
                radii = new float[]{0, 0, defaultRadius, defaultRadius, defaultRadius, defaultRadius, 0, 0};
                break;
            case TOP_LEFT:
                radii = new float[]{defaultRadius, defaultRadius, 0, 0, 0, 0, 0, 0};
                break;
            case TOP_RIGHT:
                radii = new float[]{0, 0, defaultRadius, defaultRadius, 0, 0, 0, 0};
                break;
            case BOTTOM_LEFT:
                radii = new float[]{0, 0, 0, 0, 0, 0, defaultRadius, defaultRadius};
                break;
            case BOTTOM_RIGHT:
                radii = new float[]{0, 0, 0, 0, defaultRadius, defaultRadius, 0, 0};
                break;
            // Only ALL reaches this branch, since every other constant has its own case.
            default:
                radii = new float[]{defaultRadius, defaultRadius, defaultRadius, defaultRadius,
                        defaultRadius, defaultRadius, defaultRadius, defaultRadius};
                break;
        }
        return radii;
    }

    public static float[] createCornerRadii(Corner corner)
    {
        return createCornerRadii(corner, normalRoundRadius);
    }




    /**
     * Bitmap drawable that draws its bitmap in one solid colour, keeping the bitmap's shape.
     */
    public static final class TintedBitmapDrawable extends BitmapDrawable
    {
        private int tintColor;

        /**
         * Alpha byte of tintColor, applied as the paint alpha; for a tint of 0x80FFFFFF it is 128,
         * so the icon draws at about half opacity.
         */
        private int tintAlpha;

        public TintedBitmapDrawable(Resources res, Bitmap bitmap, int tintColor) {
            super(res, bitmap);
            this.tintColor = tintColor;
            this.tintAlpha = Color.alpha(tintColor);
        }

        public TintedBitmapDrawable(Resources res, int bitmapResId, int tintColor) {
            super(res, BitmapFactory.decodeResource(res, bitmapResId));
            this.tintColor = tintColor;
            this.tintAlpha = Color.alpha(tintColor);
        }

        @Override
        public void setTint(int tintColor) {
            this.tintColor = tintColor;
            this.tintAlpha = Color.alpha(tintColor);
            // Clearing the filter makes the next draw build a new filter from the updated colour;
            // without this, draw would keep the old colour.
            getPaint().setColorFilter(null);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Paint paint = getPaint();
            // The filter is created only on the first draw after construction or after setTint,
            // and is reused after that. SRC_IN keeps the bitmap's alpha shape and replaces every
            // visible pixel's colour with tintColor.
            if (paint.getColorFilter() == null) {
                paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
                paint.setAlpha(tintAlpha);
            }
            super.draw(canvas);
        }
    }

}
