/*
 * Replaces an EditText inside its LinearLayout parent with a horizontal row. The row holds the
 * field, then an optional clear button that runs restore, then a scan button that runs search. The
 * row takes over the field's index and layout parameters, so the surrounding layout keeps its
 * place.
 */
package pl.eltetor.servicekomp;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

final class ScanButton {
    static void attach(EditText field, String description, int color, int iconTint,
                       Runnable search, Runnable restore, String clearDescription) {
        // The parent must be a LinearLayout, or the cast throws ClassCastException.
        LinearLayout parent = (LinearLayout) field.getParent();
        int index = parent.indexOfChild(field);
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) field.getLayoutParams();
        // The field must be detached before it joins the row, because a view can have only one
        // parent.
        parent.removeView(field);
        LinearLayout row = new LinearLayout(field.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(row, index, layout);
        // Zero width with weight 1 lets the field fill whatever space the buttons leave.
        row.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // When restore is null, no clear button is added.
        if (restore != null)
            icon(row, R.drawable.ic_clear_search, clearDescription, color, iconTint, restore);
        icon(row, R.drawable.ic_scan, description, color, iconTint, search);
    }

    private static void icon(LinearLayout row, int drawable, String description, int color,
                             int iconTint, Runnable click) {
        Resources resources = row.getResources();
        float scale = resources.getDisplayMetrics().density;
        ImageButton button = new ImageButton(row.getContext());
        button.setImageResource(drawable);
        button.setColorFilter(iconTint);
        button.setTooltipText(description);
        button.setContentDescription(description);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(14 * scale);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x337799ff), background, null));
        // Each button is 49 dp square with a 7 dp start margin, which is 147 px and 21 px at
        // density 3.
        int size = Math.round(49 * scale);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(size, size);
        layout.setMarginStart(Math.round(7 * scale));
        button.setOnClickListener(view -> click.run());
        row.addView(button, layout);
    }
}
