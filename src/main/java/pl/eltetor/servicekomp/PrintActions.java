/*
 * A horizontal row of equal-width PPS, PWS and label buttons, each passing its key (pps, pws or
 * label) to the print consumer when clicked. The polish flag picks Polish or English texts, and
 * every button uses the tint background and accent text and icon colour. The label button starts
 * hidden, and only showLabel changes that.
 */
package pl.eltetor.servicekomp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.function.Consumer;

final class PrintActions extends LinearLayout {

    private final Button label;
    private final int tint, accent;
    private final Consumer<String> print;

    PrintActions(Context context, boolean polish, int tint, int accent,
            Consumer<String> print) {
        super(context);
        // The colours and consumer must be set before item runs, because item reads them.
        this.tint = tint;
        this.accent = accent;
        this.print = print;
        setOrientation(HORIZONTAL);
        item("pps", R.drawable.ic_pps, "PPS",
                polish ? "Drukuj protokół przyjęcia" : "Print intake report");
        item("pws", R.drawable.ic_pws, "PWS",
                polish ? "Drukuj protokół wydania" : "Print handover report");
        label = item("label", R.drawable.ic_equipment_label,
                polish ? "Etykieta" : "Label",
                polish ? "Drukuj etykietę przez Bluetooth" : "Print label via Bluetooth");
        showLabel(false);
    }

    void showLabel(boolean visible) {
        // GONE rather than INVISIBLE lets the weighted remaining buttons take over the freed
        // width.
        label.setVisibility(visible ? VISIBLE : GONE);
    }

    private int dp(int value) {
        // Rounds dp to pixels, so 56 dp at density 2.75 gives 154 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private Button item(String key, int icon, String value, String description) {
        Button button = new Button(getContext());
        button.setAllCaps(false);
        button.setText(value);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(13);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(accent);
        button.setIncludeFontPadding(false);
        button.setMinWidth(0);
        button.setMinHeight(dp(56));
        button.setPadding(dp(2), dp(8), dp(2), dp(8));
        button.setContentDescription(description);
        button.setTooltipText(description);
        // mutate gives this button its own drawable state, so tinting it does not recolour other
        // uses of the same icon.
        Drawable drawable = getContext().getDrawable(icon).mutate();
        drawable.setTint(accent);
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        button.setCompoundDrawablePadding(dp(3));
        GradientDrawable content = new GradientDrawable();
        content.setColor(tint);
        content.setCornerRadius(dp(14));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x337799ff), content, null));
        // Removes the default press elevation animation.
        button.setStateListAnimator(null);
        button.setOnClickListener(view -> print.accept(key));
        // Zero width with weight 1 splits the row equally between the buttons.
        LayoutParams layout = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        // Only buttons after the first get an 8 dp start gap.
        if (getChildCount() > 0) layout.setMarginStart(dp(8));
        addView(button, layout);
        return button;
    }
}
