/*
 * Wraps a scroll view in a pull-to-refresh layout that starts disabled and runs refresh only while
 * it is enabled and ready reports true; otherwise it clears the spinner.
 */
package pl.eltetor.servicekomp;

import android.widget.ScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.function.BooleanSupplier;

final class OrderRefreshLayout extends SwipeRefreshLayout {
    OrderRefreshLayout(ScrollView scroll, BooleanSupplier ready, Runnable refresh) {
        super(scroll.getContext());
        setEnabled(false);
        addView(scroll);
        // Reporting that the child can scroll up blocks the pull, so pulling works only when ready
        // and the scroll view is at its top.
        setOnChildScrollUpCallback((ignored, child) -> !ready.getAsBoolean()
                || scroll.canScrollVertically(-1));
        setOnRefreshListener(() -> {
            if (isEnabled() && ready.getAsBoolean()) refresh.run();
            else setRefreshing(false);
        });
    }
}
