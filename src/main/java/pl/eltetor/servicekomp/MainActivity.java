/*
 * Runs a field client for a repair-shop panel, built entirely in code. It gates use behind the
 * phone's screen lock, pairs or signs the phone in to a panel address, and then shows the orders,
 * order detail, repair timer, photos, costs, stock and intake screens. Each screen is rebuilt by
 * reset, which bumps epoch and clears the shared column; builder helpers then append views to
 * whatever LinearLayout body currently points at. Server calls go through request, which runs
 * Device.send on one background queue, allows one call at a time through busy, and ignores replies
 * whose epoch is stale. While the app is unlocked, checkAccess pings the panel every 45 seconds to
 * pick up label settings and assignments.
 */
package pl.eltetor.servicekomp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
	/**
	 * Fill colour for primary buttons, also used as the accent colour in light mode.
	 */
	private static final int BLUE = 0xff2453df;
	/**
	 * Chosen language, read from AppLanguage; tr picks the Polish or English string from it, and
	 * chooseLanguage refreshes it.
	 */
	private boolean polish;

	/**
	 * root stacks the pull-to-refresh layout, the centred spinner and the bottom dock; pull wraps
	 * scroll, which holds home.
	 */
	private FrameLayout root;
	private ScrollView scroll;
	private OrderRefreshLayout pull;
	/**
	 * The column the builder helpers append to. split, pane, stock and orders point it at inner
	 * layouts for a while, and reset always points it back at home.
	 */
	private LinearLayout body;
	private LinearLayout home;
	/**
	 * Present only while photo controls are on screen; received and renderShots depend on them
	 * being non-null.
	 */
	private LinearLayout thumbnails;
	private TextView counter;
	private ProgressBar progress;

	/**
	 * device stores and reads the session, and photos launches the camera and gallery pickers that
	 * call back into takingPhoto and received.
	 */
	private Device device;
	private Images photos;
	/**
	 * panel is the base address of the server and token is the device session; request and the
	 * photo loaders take a copy of both before going off the main thread.
	 */
	private String panel;
	private String token;
	/**
	 * The last page of orders. split uses it for the wide-screen sidebar, and gallery updates its
	 * photo counts in place.
	 */
	private JSONArray recent = new JSONArray();
	private JSONArray services;
	/**
	 * The order currently open, set by showDetail; jid and the workshop screens read its id and
	 * public number.
	 */
	private JSONObject job;
	/**
	 * The last workshop response. The timer ticker compares against it, and the add-part dialog
	 * sends its stamp.
	 */
	private JSONObject session;
	private JSONObject dashboard;
	/**
	 * Order-list query state sent with each orders request. choose and the search box reset page
	 * to 0 whenever the other fields change.
	 */
	private String filter = "";
	/**
	 * Panel address from a connect link that is kept until the app is unlocked and has no session.
	 */
	private String pendingAddress;
	/**
	 * Title and subtitle for the screen header; reset shows DEFAULT whenever there is no token.
	 */
	private WorkshopHeader workshop = WorkshopHeader.DEFAULT;
	private String query = "";
	private String scanKind = "";
	private int page;
	/**
	 * Key-to-label maps from the latest orders or order response; statusKeys keeps the display
	 * order of the status keys.
	 */
	private JSONObject types = new JSONObject();
	private JSONObject statuses = new JSONObject();
	private List<String> statusKeys = Collections.emptyList();
	/**
	 * Main-thread handler for the access loop, the timer ticks and the pairing poll; onDestroy
	 * removes everything posted to it.
	 */
	private final Handler timer = new Handler(Looper.getMainLooper());
	/**
	 * True between onResume and onStop; canPrint and available both require it.
	 */
	private boolean started;
	/**
	 * True while a lock prompt or the lock-setup dialog is pending, so onResume and onStop do not
	 * start or cancel another check.
	 */
	private boolean checking;
	/**
	 * Decides whether the lookup scan result fills the serial field or searches orders and stock.
	 */
	private boolean scanningSerial;

	/**
	 * True while the scanner, camera or gallery is in front, so onStop keeps the unlocked state
	 * for that trip.
	 */
	private boolean external;
	/**
	 * unlocked is set only by a successful lock check. busy is true while request or received is
	 * working and blocks most taps and new requests.
	 */
	private boolean unlocked;
	private boolean busy;
	private String screen = "";
	/**
	 * Incremented by every reset. Async callbacks capture it and drop their result if the screen
	 * has been rebuilt since.
	 */
	private int epoch;
	private Dialog viewer;
	/**
	 * Per-gallery executors: two threads for thumbnails and one for the full-size viewer.
	 * closePhotos shuts both down.
	 */
	private ExecutorService thumbs;
	private ExecutorService fullPhoto;
	/**
	 * The single full-size load in flight; starting another one or closing the viewer cancels it.
	 */
	private Future<?> currentPhoto;

	private EditText orderSearch;
	private EditText serialInput;
	private AlertDialog assignmentAlert;
	/**
	 * Event id from a tapped assignment notification. receiveAssignments uses it once and then
	 * sets it back to 0.
	 */
	private long assignmentTap;
	private String tappedChannel;
	/**
	 * elapsedRealtime of the last onStop; onResume relocks when more than 90 seconds have passed
	 * since then.
	 */
	private long stopped;

	/**
	 * Compressed photos waiting to be uploaded with an intake or gallery request, capped at 10 by
	 * remaining.
	 */
	private final List<byte[]> shots = new ArrayList<>();
	private LinearLayout dock;
	/**
	 * True when the stock list is used to add a part to the open order rather than for
	 * stocktaking.
	 */
	private boolean picking;
	private String stockQuery = "";
	private int stockPage;
	/**
	 * Limits the stock list to low-stock items when set.
	 */
	private boolean low;

	private PrintActions printActions;
	private LabelPicker labelPicker;

	private boolean dark;
	/**
	 * Theme colours recomputed by applyPalette on every reset.
	 */
	private int inkColor, muted, surface, tint, accent;

	/**
	 * A single thread, so requests, access pings and photo compression run one at a time in the
	 * order they were submitted.
	 */
	private final ExecutorService queue = Executors.newSingleThreadExecutor();
	/**
	 * Update checker, paused in onStop and resumed on unlock and resume.
	 */
	private final Updates updates = new Updates();

	/**
	 * Handles scans started by scanIdentifier. Cancelled scans, a lost session or a locked app are
	 * ignored.
	 */
	private final ActivityResultLauncher<ScanOptions> lookup = registerForActivityResult(new ScanContract(), r -> {
		external = false;
		if (r.getContents() == null || token == null || !unlocked) return;
		ScanValue value = ScanValue.parse(r.getContents());
		// && binds tighter than ||, so an unparsed value is always rejected, and an order code is
		// rejected only while a serial is being scanned.
		if (value == null || scanningSerial && value.type.equals("order")) {
			toast(tr("Nie rozpoznano numeru. Spróbuj ponownie.", "Number not recognized. Try again."));
			return;
		}
		if (scanningSerial) {
			// The screen may have changed while the camera was open, so the serial is used only if
			// intake and its field are still there.
			if (!screen.equals("intake") || serialInput == null) return;
			EditText target = serialInput;
			Runnable set = () -> { target.setText(value.value); target.setSelection(target.length()); };
			// An empty field, or one that already holds the same value, is filled at once; other
			// typed text is replaced only after the user confirms.
			if (val(target).isEmpty() || val(target).equals(value.value)) set.run();
			else secure(new AlertDialog.Builder(this).setTitle(tr("Zastąpić numer seryjny?", "Replace serial number?"))
				.setMessage(value.value).setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, (d, w) -> set.run()));
			return;
		}
		// On the stock screen a scan becomes a fresh stock search from the first page, with the
		// low-stock filter off.
		if (screen.equals("stock")) { stockQuery = value.value; low = false; stockPage = 0; stock(); return; }
		if (screen.equals("detail") || screen.equals("orders")) {
			// On the order screens the scan replaces any filter. Its type is sent as scanKind, and
			// orders(true) opens the order directly when there is exactly one exact match.
			filter = "";
			if (orderSearch != null) orderSearch.setText(value.value);
			query = value.value; scanKind = value.type; page = 0;
			orders(true);
		}
	});

	/**
	 * Handles the sign-in QR scan started from welcome and passes the raw text to scanResult.
	 */
	private final ActivityResultLauncher<ScanOptions> scanner = registerForActivityResult(new ScanContract(), r -> {
		external = false;
		if (r.getContents() != null && unlocked) scanResult(r.getContents());
	});

	/**
	 * Device-credential result for systems older than Android 11; any result other than OK closes
	 * the activity.
	 */
	private final ActivityResultLauncher<Intent> pin = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
		checking = false;
		if (r.getResultCode() == RESULT_OK) unlock(); else finish();
	});

	// Periodically checks that this device is still authorised and picks up new assignments.
	private final Runnable checkAccess = new Runnable() { @Override public void run() {
		// When the app is not available the method returns without reposting itself; unlock and
		// onResume schedule it again.
		if (!available()) return;
		// Skipped while a request is running. The ping goes to the queue directly rather than
		// through request, so it neither sets busy nor shows the spinner.
		if (token != null && !busy) {
			String p = panel, t = token;
			queue.execute(() -> {
				try {
					JSONObject response = Device.send(p, "ping", t, Collections.singletonMap("watch", "1"), Collections.emptyList(), polish);
					runOnUiThread(() -> {
						// The reply is applied only if the same session is still active, so a ping
						// sent before a logout cannot act on the new state.
						if (available() && t.equals(token)) {
							updateLabels(response);
							receiveAssignments(response);
						}
					});
				} catch (Device.Failure e) {
					// Only 401 and 403 end the session. Other failures are ignored and the next
					// tick tries again.
					if (e.code == 401 || e.code == 403) runOnUiThread(() -> {
						if (isDestroyed() || !t.equals(token)) return;
						// 401 also clears the stored device and its assignments, while 403 only
						// drops the in-memory token; both then close the task.
						if (e.code == 401) { device.logout(); Assignments.clear(MainActivity.this); }
						token = null; finishAndRemoveTask();
					});
				} catch (Exception ignored) {}
			});
		}
		// Reschedules itself every 45 seconds, whether or not a ping was sent.
		timer.postDelayed(this, 45000);
	}};

	/**
	 * At 760dp or wider, lists show two cards per row and the order detail gets the recent-orders
	 * sidebar.
	 */
	private boolean wide() { return getResources().getConfiguration().screenWidthDp >= 760; }

	/**
	 * Adds an equal-weight column to row and returns it so the caller can point body at it; every
	 * column after the first gets an 18dp left gap.
	 */
	private LinearLayout pane(LinearLayout row) {
		LinearLayout pane = new LinearLayout(this);
		pane.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		if (row.getChildCount() > 0) params.leftMargin = dp(18);
		row.addView(pane, params);
		return pane;
	}

	/**
	 * Takes the last count views in body and moves them into one horizontal row of equal weights.
	 * For example, three action calls followed by join(3) give one row of three buttons. It must
	 * be called right after those views are added, because it counts back from the end of body.
	 */
	private void join(int count) {
		LinearLayout row = new LinearLayout(this);
		// Removing at start each time works because the next view slides down into that index.
		int start = body.getChildCount() - count;
		for (int i = 0; i < count; i++) {
			View child = body.getChildAt(start); body.removeViewAt(start);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			if (i > 0) params.leftMargin = dp(6);
			if (child instanceof Button) {
				((Button) child).setTextSize(14);
				((Button) child).setPadding(dp(3), dp(8), dp(3), dp(8));
			}
			row.addView(child, params);
		}
		// The row takes the old views' place at the end of body with a 10dp top margin.
		add(row, ViewGroup.LayoutParams.WRAP_CONTENT, 10);
	}

	/**
	 * Adds one equal-width dock button with its icon above the text; the active tab uses the
	 * accent colour on a tinted background.
	 */
	private void nav(String text, int icon, boolean active, Runnable action) {
		Button button = new Button(this);
		button.setAllCaps(false); button.setText(text); button.setTextSize(12);
		button.setTextColor(active ? accent : muted);
		// mutate gives this button its own drawable state, so tinting it does not recolour other
		// users of the same icon.
		Drawable image = getDrawable(icon).mutate();
		image.setTint(active ? accent : muted); image.setBounds(0, 0, dp(22), dp(22));
		button.setCompoundDrawables(null, image, null, null); button.setCompoundDrawablePadding(dp(4));
		button.setStateListAnimator(null); button.setBackground(shape(active ? tint : surface, 14));
		button.setPadding(0, dp(7), 0, dp(7));
		// Dock actions require an unlocked, live session and no running request.
		button.setOnClickListener(v -> { if (canPrint() && !busy) action.run(); });
		dock.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	/**
	 * Rebuilds the bottom dock for the given screen name and replaces any previous dock.
	 */
	private void navigation(String current) {
		if (dock != null) root.removeView(dock);
		// && binds tighter than ||, so the dock shows on orders and detail, and on stock only
		// outside part picking.
		boolean jobMode = current.equals("orders") || current.equals("detail") || current.equals("stock") && !picking;
		((FrameLayout.LayoutParams) pull.getLayoutParams()).bottomMargin = jobMode ? dp(76) : 0;
		// Pull-to-refresh is enabled only on the orders list; the bottom margin keeps list content
		// clear of the 76dp dock.
		boolean orders = current.equals("orders");
		pull.setEnabled(orders); pull.setColorSchemeColors(accent); pull.setProgressBackgroundColorSchemeColor(surface);
		pull.requestLayout();
		// Other screens get no dock, but still have the margin and refresh state reset above.
		if (!jobMode) return;
		dock = new LinearLayout(this); dock.setBackgroundColor(surface); dock.setPadding(dp(6), dp(6), dp(6), dp(6));
		root.addView(dock, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(76), Gravity.BOTTOM));
		nav(tr("Zlecenia", "Orders"), R.drawable.ic_jobs, !current.equals("stock"), () -> choose(""));
		nav(tr("Skanuj", "Scan"), R.drawable.ic_scan, false, () -> scanIdentifier(false));
		nav(tr("Przyjęcie", "Intake"), R.drawable.ic_intake, false, this::intake);
		// The Stock tab appears only when the last dashboard reports inventory.
		if (dashboard != null && dashboard.optBoolean("inventory"))
			nav(tr("Magazyn", "Stock"), R.drawable.ic_box, current.equals("stock"), () -> openStock(false));
	}

	/**
	 * Switches the list filter and starts again from the first page with no text or scan search.
	 */
	private void choose(String value) { query = ""; scanKind = ""; filter = value; page = 0; orders(); }

	private void missingPanelData() {
		label(tr("Panel nie zwrócił pełnych danych. Wróć i spróbuj ponownie.", "Incomplete response from the workshop. Go back and try again."), 15, muted, 14, true);
	}

	/**
	 * Adds the filter bar: Mine and Express toggles with counts, and a Status picker. Tapping an
	 * active toggle clears it. The bar is skipped when counts or groups are missing.
	 */
	private void summaryBar() {
		JSONObject summary = dashboard.optJSONObject("counts");
		JSONObject groups = dashboard.optJSONObject("groups");
		if (summary == null || groups == null) return;
		action(tr("Moje", "Mine") + " · " + summary.optInt("mine"), filter.equals("mine"), () -> choose(filter.equals("mine") ? "" : "mine"));
		action("Express · " + summary.optInt("express"), filter.equals("express"), () -> choose(filter.equals("express") ? "" : "express"));
		// The picker lists statuses in statusKeys order with their group counts, after an "All"
		// entry whose key is the empty string.
		action(tr("Status ▾", "Status ▾"), statuses.has(filter), () -> {
			ArrayList<String> keys = new ArrayList<>(), labels = new ArrayList<>();
			keys.add(""); labels.add(tr("Wszystkie", "All"));
			for (String key : statusKeys) {
				keys.add(key); labels.add(get(statuses, key) + "   ·   " + groups.optInt(key));
			}
			secure(new AlertDialog.Builder(this).setItems(labels.toArray(new String[0]), (d, i) -> choose(keys.get(i))));
		});
		// Puts the three filter buttons in one row.
		join(3);
		// When a status filter is active, an extra chip shows it and clears it when tapped.
		if (statuses.has(filter)) action(get(statuses, filter) + "   ×", false, () -> choose(""));
	}

	/**
	 * On wide screens with recent orders, builds a row split 38/62. The left column lists the
	 * recent orders with the selected one highlighted, and body is left pointing at the right
	 * column so the detail content added after this call lands there. On narrow screens or with no
	 * recent orders nothing changes.
	 */
	private void split(String selected) {
		if (!wide() || recent.length() == 0) return;
		LinearLayout row = add(new LinearLayout(this), ViewGroup.LayoutParams.WRAP_CONTENT, 8);
		// body is pointed at the left column so label and card build the sidebar entries inside
		// it.
		body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
		row.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .38f));
		for (int i = 0; i < recent.length(); i++) {
			JSONObject order = recent.optJSONObject(i);
			if (order == null) continue;
			String id = get(order, "id");
			TextView item = label(deviceName(order) + "\n" + get(order, "public_number")
				+ (order.has("photo_count") ? "   📷 " + order.optInt("photo_count") : "")
				+ "\n" + statuses.optString(get(order, "status")), 15, id.equals(selected) ? accent : inkColor, 8, true);
			card(item, id.equals(selected) ? tint : surface);
			item.setOnClickListener(v -> { if (!busy && unlocked) detail(id); });
		}
		// From here on body is the right column.
		body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(18), 0, 0, 0);
		row.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .62f));
	}

	/**
	 * Builds statusKeys from the panel's status_order array; a missing array passes an empty list
	 * to PanelOrder.keys along with the keys of statuses.
	 */
	private void readStatusOrder(JSONObject response) {
		JSONArray source = response.optJSONArray("status_order");
		ArrayList<String> keys = new ArrayList<>();
		if (source != null) for (int i = 0; i < source.length(); i++) keys.add(source.optString(i));
		// statuses must already hold the new response's map, because its keys are read here.
		statusKeys = PanelOrder.keys(keys, statuses.keys());
	}

	/**
	 * Reads the id through get, so a JSON null or a missing id becomes an empty string.
	 */
	private String jid() { return get(job, "id"); }

	/**
	 * Three buttons in one row that open the repair, photos and costs sections of the open order.
	 */
	private void tools() {
		action(tr("Serwis", "Repair"), false, () -> work("repair"));
		action(tr("Zdjęcia", "Photos") + " " + get(job, "photo_count"), false, () -> work("photos"));
		action(tr("Koszty", "Costs"), false, () -> work("parts"));
		join(3);
	}

	/**
	 * Two decimals in the Polish or UK locale plus a currency suffix, so 12.5 shows as "12,50 zł"
	 * in Polish and "12.50 PLN" in English; a missing key shows 0.
	 */
	private String money(JSONObject source, String key) {
		return String.format(polish ? Locale.forLanguageTag("pl") : Locale.UK, "%.2f", source.optDouble(key, 0)) + tr(" zł", " PLN");
	}

	/**
	 * A text link with a 48dp touch height that runs the same back() as the system back gesture.
	 */
	private void returnLink(String text) {
		TextView button = label("‹  " + text, 16, accent, 6, true);
		button.setGravity(Gravity.CENTER_VERTICAL); button.setMinHeight(dp(48));
		button.setOnClickListener(v -> back());
	}

	/**
	 * Loads workshop data for the open order, keeps it as session and rebuilds the screen under
	 * the section name, which back() uses to choose where to return.
	 */
	private void work(String section) {
		request("workshop", map("id", jid()), response -> {
			session = response; reset(section, deviceName(job)); returnLink(get(job, "public_number"));
			if (section.equals("repair")) repair(response);
			if (section.equals("photos")) gallery(response);
			if (section.equals("parts")) costs(response);
		});
	}

	/**
	 * Shows the work time, counting from the server's elapsed value plus the time since this call
	 * while running; for example, elapsed 3661 with 5 seconds passed shows 01:01:06. The ticker
	 * stops when the screen is rebuilt or when session is replaced, so calling tick with a new
	 * response retires the old ticker.
	 */
	private void tick(TextView timerView, JSONObject source) {
		long base = SystemClock.elapsedRealtime(); int current = epoch;
		timer.post(new Runnable() { @Override public void run() {
			if (epoch != current || session != source) return;
			// base is taken before the first tick, so the elapsed offset starts at zero for this
			// response.
			long seconds = source.optLong("elapsed") + (source.optBoolean("running") ? (SystemClock.elapsedRealtime() - base) / 1000 : 0);
			timerView.setText(String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
			// A paused timer is drawn once and not rescheduled.
			if (source.optBoolean("running")) timer.postDelayed(this, 1000);
		}});
	}

	private EditText note(String hint, String value) {
		EditText field = field(hint); field.setSingleLine(false); field.setMinLines(2); field.setGravity(Gravity.TOP);
		field.setText(value); return field;
	}

	/**
	 * Builds the repair section: the work timer with start and pause, three note fields saved
	 * together, technical details and status history.
	 */
	private void repair(JSONObject source) {
		label(tr("Mój czas pracy", "My work time"), 15, muted, 6, true);
		TextView timerView = label("", 22, accent, 0, true); card(timerView, tint); tick(timerView, source);
		// Created with an empty action so the listener set below can refer to the button itself.
		Button play = action(source.optBoolean("running") ? tr("Pauza", "Pause") : tr("Start", "Start"), true, () -> {});
		play.setOnClickListener(v -> {
			if (busy || !unlocked) return;
			// The operation is chosen from the latest session state rather than the button text.
			request("timer", map("id", jid(), "op", session.optBoolean("running") ? "pause" : "start"), response -> {
				session = response; play.setText(response.optBoolean("running") ? tr("Pauza", "Pause") : "Start"); tick(timerView, response);
			});
		});
		// Puts the timer card and the start/pause button side by side.
		join(2); label(tr("Start wstrzyma pomiar na innym zleceniu.", "Start pauses your other timer."), 13, muted, 5, false);

		EditText privateNote = note(tr("Prywatna notatka serwisu", "Private service note"), get(source, "service_notes"));
		EditText work = note(tr("Wykonane prace", "Work performed"), get(source, "work_done"));
		EditText delivery = note(tr("Uwagi do wydania", "Handover notes"), get(source, "delivery_notes"));
		// Sends the stamp from the loaded data together with all three notes, then reloads the
		// order detail.
		action(tr("Zapisz", "Save"), true, () -> request("repair", map("id", jid(), "stamp", get(source, "stamp"),
			"work_done", val(work), "service_notes", val(privateNote), "delivery_notes", val(delivery)), response -> detail(jid())));

		// tech_details holds a JSON string. Each key is shown with underscores turned into spaces,
		// and an empty or invalid string skips the block.
		try {
			JSONObject details = new JSONObject(get(source, "tech_details"));
			Iterator<String> keys = details.keys();
			while (keys.hasNext()) { String key = keys.next(); fact(key.replace('_', ' '), get(details, key)); }
		} catch (JSONException ignored) {}
		label(tr("Historia", "History"), 19, inkColor, 20, true);
		JSONArray history = source.optJSONArray("history");
		// Without a history array the screen ends with the incomplete-data message.
		if (history == null) { missingPanelData(); return; }
		for (int i = 0; i < history.length(); i++) {
			JSONObject event = history.optJSONObject(i);
			if (event == null) continue;
			// Falls back to the raw status key when statuses has no label for it.
			label(get(event, "created_at") + "  ·  " + statuses.optString(get(event, "status"), get(event, "status")), 14, accent, 12, true);
			if (!get(event, "note").isEmpty()) label(get(event, "note"), 15, inkColor, 4, false);
		}
	}

	/**
	 * Builds the photos section: upload controls for the pending shots, then a grid of the order's
	 * saved photos.
	 */
	private void gallery(JSONObject source) {
		photoControls();
		EditText description = field(tr("Opis zdjęć", "Caption"));
		CheckBox shared = option(tr("Udostępnij klientowi", "Share with customer"));
		action(tr("Dodaj zdjęcia", "Upload photos"), true, () -> {
			if (shots.isEmpty()) { toast(tr("Wybierz zdjęcia.", "Select photos.")); return; }
			request("photos", map("id", jid(), "caption", val(description), "visible", shared.isChecked() ? "1" : "0"), response -> {
				toast(tr("Zapisano zdjęć: ", "Saved photos: ") + response.optInt("saved") + " / " + shots.size());
				// On any saved photo the pending shots are cleared and the section reloads; if
				// none were saved they stay so the user can retry.
				if (response.optInt("saved") > 0) { shots.clear(); renderShots(); work("photos"); }
			});
		});
		JSONArray items = source.optJSONArray("photos");
		if (items == null) { missingPanelData(); return; }
		label(tr("W zleceniu", "On file") + " · " + items.length(), 19, inkColor, 20, true);
		// Updates the photo count in job and in the matching recent entry, so the detail and
		// sidebar show it without another fetch.
		try { job.put("photo_count", items.length());
			for (int i = 0; i < recent.length(); i++) {
				JSONObject candidate = recent.optJSONObject(i);
				if (candidate != null && get(candidate, "id").equals(jid())) candidate.put("photo_count", items.length());
			}
		} catch (JSONException ignored) {}
		// With no photos, no executors are created and loadPhoto stays idle.
		if (items.length() == 0) return;
		// New pools for each render; closePhotos, called by reset, shuts down the previous ones.
		thumbs = Executors.newFixedThreadPool(2); fullPhoto = Executors.newSingleThreadExecutor();
		// Columns are (width − 32) / 100 clamped to 2..6; for example, 412dp gives 3 and 900dp
		// gives 8, which is clamped to 6.
		int columns = Math.max(2, Math.min(6, (getResources().getConfiguration().screenWidthDp - 32) / 100));
		LinearLayout row = null;
		for (int i = 0; i < items.length(); i++) {
			// Starts a new 106dp row every columns items.
			if (i % columns == 0) row = add(new LinearLayout(this), 106, 6);
			JSONObject item = items.optJSONObject(i); if (item == null) continue;
			FrameLayout frame = new FrameLayout(this);
			LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			frameParams.setMargins(dp(3), 0, dp(3), 0); row.addView(frame, frameParams);
			frame.setBackground(shape(tint, 12)); frame.setClipToOutline(true);
			ImageView preview = new ImageView(this);
			preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			preview.setContentDescription(tr("Zdjęcie ", "Photo ") + (i + 1) + " " + get(item, "description"));
			frame.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			overlay(frame, tr(item.optInt("visible_to_client") == 1 ? "Klient" : "Serwis",
				item.optInt("visible_to_client") == 1 ? "Customer" : "Private"), Gravity.BOTTOM | Gravity.END, 12, null);
			int index = i; preview.setOnClickListener(v -> { if (canPrint() && !busy) openPhotos(items, index); });
			loadPhoto(preview, get(item, "id"), true);
		}
		// Fills the last row with spaces so its tiles keep the same width; for example, 7 photos
		// in 3 columns add 2 spaces.
		for (int i = items.length(); i % columns != 0; i++)
			row.addView(new Space(this), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	/**
	 * Closes the viewer and interrupts every photo load; loadPhoto returns early on a shut-down
	 * executor.
	 */
	private void closePhotos() {
		if (viewer != null) viewer.dismiss();
		if (thumbs != null) thumbs.shutdownNow();
		if (fullPhoto != null) fullPhoto.shutdownNow();
		thumbs = null; fullPhoto = null;
	}

	/**
	 * Adds a translucent rounded caption or button over a frame. Buttons get a 48dp minimum touch
	 * target and a 12dp margin; size-12 captions without an action get 5dp.
	 */
	private TextView overlay(FrameLayout frame, String value, int gravity, int size, Runnable action) {
		TextView item = new TextView(this); item.setText(value); item.setTextSize(size); item.setTextColor(0xeeffffff);
		item.setGravity(Gravity.CENTER); item.setBackground(shape(0x74000000, 24)); item.setPadding(dp(10), dp(5), dp(10), dp(5));
		if (action != null) {
			item.setMinWidth(dp(48)); item.setMinHeight(dp(48));
			item.setOnClickListener(v -> action.run());
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
		// The margin is 12dp for buttons or any size other than 12.
		int margin = dp(action != null || size != 12 ? 12 : 5); params.setMargins(margin, margin, margin, margin);
		frame.addView(item, params); return item;
	}

	/**
	 * Fetches one photo off the main thread and shows it in target. A fresh owner object is set as
	 * the tag, so a result is dropped if the view was retargeted, the screen was rebuilt, the
	 * session changed or the activity is gone.
	 */
	private void loadPhoto(ImageView target, String photo, boolean small) {
		ExecutorService executor = small ? thumbs : fullPhoto;
		if (executor == null || executor.isShutdown()) return;
		// panel, token and the order id are copied now, because the task runs on another thread
		// after they may change.
		int current = epoch; String p = panel, t = token, id = jid(); Object owner = new Object();
		target.setTag(owner); target.setImageResource(android.R.drawable.ic_menu_gallery);
		Runnable task = () -> {
			try {
				JSONObject data = Device.send(p, "image", t, map("id", id, "photo", photo, "preview", small ? "1" : "0"), Collections.emptyList(), polish);
				if (Thread.currentThread().isInterrupted()) return;
				byte[] raw = Base64.decode(get(data, "jpg"), Base64.DEFAULT);
				// The first decode reads only the size; inSampleSize then doubles until the
				// longest side fits 384px for thumbnails or 1600px for the full view. For example,
				// 4000px gives 4000 → 2000 → 1000, so the sample is 4.
				BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds); bounds.inJustDecodeBounds = false;
				// A size that could not be read leaves max at 0 or less, and the sample stays 1.
				int max = Math.max(bounds.outWidth, bounds.outHeight); bounds.inSampleSize = 1;
				while (max / bounds.inSampleSize > (small ? 384 : 1600)) bounds.inSampleSize *= 2;
				Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
				// An undecodable image goes to the error branch like a network failure.
				if (bitmap == null) throw new IOException();
				runOnUiThread(() -> { if (current != epoch || target.getTag() != owner || !Objects.equals(t, token) || isDestroyed()) return;
					// A full-size success removes any tap-to-retry listener left by an earlier
					// failure.
					target.setImageBitmap(bitmap); if (!small) target.setOnClickListener(null); });
			} catch (Exception error) { runOnUiThread(() -> {
				if (current != epoch || target.getTag() != owner || isDestroyed()) return;
				// A 401 ends the session rather than showing a placeholder.
				if (error instanceof Device.Failure && ((Device.Failure) error).code == 401) { forget(); return; }
				target.setImageResource(android.R.drawable.ic_popup_sync);
				// Full-size failures can be retried by tapping; thumbnails just keep the sync
				// icon.
				if (!small) { toast(tr("Dotknij, aby ponowić pobieranie.", "Tap to retry.")); target.setOnClickListener(v -> { if (canPrint()) loadPhoto(target, photo, false); }); }
			}); }
		};
		// Thumbnails queue freely on the two-thread pool, while a full-size load cancels the
		// previous one so only the latest photo is fetched.
		if (small) executor.execute(task);
		else { if (currentPhoto != null) currentPhoto.cancel(true); currentPhoto = executor.submit(task); }
	}

	/**
	 * Shows the photos full screen, starting at initial, with a counter, caption, close button
	 * and, for more than one photo, previous and next buttons and swipes.
	 */
	private void openPhotos(JSONArray items, int initial) {
		Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar); viewer = dialog;
		// FLAG_SECURE keeps the photos out of screenshots and the recent-apps preview, as secure
		// does for other dialogs.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		FrameLayout content = new FrameLayout(this); content.setBackgroundColor(0xff000000);
		ViewCompat.setOnApplyWindowInsetsListener(content, (view, inset) -> {
			Insets bars = inset.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			view.setPadding(bars.left, bars.top, bars.right, bars.bottom); return inset;
		});
		ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		content.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		TextView count = overlay(content, "", Gravity.TOP | Gravity.CENTER_HORIZONTAL, 15, null);
		TextView caption = overlay(content, "", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 14, null); caption.setMaxLines(3);
		overlay(content, "×", Gravity.TOP | Gravity.END, 27, dialog::dismiss).setContentDescription(tr("Zamknij", "Close"));
		// A one-element array so the move lambda can change the current index.
		int[] index = {initial};
		Consumer<Integer> move = step -> {
			if (!canPrint() || !dialog.isShowing()) return;
			// PanelOrder.move works out the new index from the step and the photo count; a step of
			// 0 shows the current photo.
			index[0] = PanelOrder.move(index[0], step, items.length());
			JSONObject item = items.optJSONObject(index[0]); if (item == null) return;
			count.setText((index[0] + 1) + " / " + items.length());
			caption.setText(get(item, "description")); caption.setVisibility(caption.length() == 0 ? View.GONE : View.VISIBLE);
			image.setContentDescription(count.getText() + " " + caption.getText()); image.setOnClickListener(null);
			loadPhoto(image, get(item, "id"), false);
		};
		// Navigation buttons appear only when there is somewhere to move.
		if (items.length() > 1) {
			overlay(content, "‹", Gravity.CENTER_VERTICAL | Gravity.START, 29, () -> move.accept(-1)).setContentDescription(tr("Poprzednie", "Previous"));
			overlay(content, "›", Gravity.CENTER_VERTICAL | Gravity.END, 29, () -> move.accept(1)).setContentDescription(tr("Następne", "Next"));
		}
		// Horizontal swipes switch photos, short taps are forwarded as clicks.
		image.setOnTouchListener(new View.OnTouchListener() { float x, y; @Override public boolean onTouch(View view, MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { x = event.getX(); y = event.getY(); }
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				float dx = event.getX() - x, dy = event.getY() - y;
				// A swipe must move more than 42dp sideways and more sideways than up or down; a
				// swipe to the left shows the next photo. A movement under 12dp in total counts as
				// a tap, and every touch is consumed.
				if (items.length() > 1 && Math.abs(dx) > dp(42) && Math.abs(dx) > Math.abs(dy)) move.accept(dx < 0 ? 1 : -1);
				else if (Math.abs(dx) + Math.abs(dy) < dp(12)) view.performClick();
			} return true;
		}});
		dialog.setContentView(content);
		// Clearing the tag makes any pending load for this view drop its result; viewer is cleared
		// and the full load cancelled only if this dialog is still the current viewer.
		dialog.setOnDismissListener(d -> { image.setTag(null); image.setImageDrawable(null); if (viewer == dialog) { viewer = null; if (currentPhoto != null) currentPhoto.cancel(true); } });
		// The dialog is shown first because move does nothing unless it is showing.
		dialog.show(); move.accept(0);
	}

	/**
	 * OK runs the action, Cancel only closes, and the dialog is secured like the others.
	 */
	private void confirm(String title, String message, Runnable ok) {
		secure(new AlertDialog.Builder(this).setTitle(title).setMessage(message)
			.setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, (d, w) -> ok.run()));
	}

	/**
	 * Builds the costs section: totals, parts with return-to-stock buttons and the labour editor.
	 * It stops with the incomplete-data message when costs or parts are missing.
	 */
	private void costs(JSONObject source) {
		JSONObject money = source.optJSONObject("costs");
		String stamp = get(source, "stamp");
		JSONArray parts = source.optJSONArray("parts");
		if (money == null || parts == null) { missingPanelData(); return; }
		// The amount due is highlighted in a tinted card; the lines below break down the total.
		TextView total = label(tr("Do zapłaty  ", "Due  ") + money(money, "due"), 22, accent, 10, true); card(total, tint);
		label(tr("Razem ", "Total ") + money(money, "total") + "   ·   " + tr("Części ", "Parts ") + money(money, "parts"), 16, inkColor, 14, true);
		label(tr("Robocizna ", "Labour ") + money(money, "labor") + "   ·   " + tr("Wysyłka ", "Shipping ") + money(money, "shipping")
			+ "   ·   " + tr("Pobranie ", "COD ") + money(money, "cod"), 14, muted, 6, false);
		// Adding from inventory opens the stock list in picking mode.
		if (source.optBoolean("inventory")) action(tr("＋  Dodaj z magazynu", "＋  Add from inventory"), true, () -> openStock(true));
		for (int i = 0; i < parts.length(); i++) {
			JSONObject item = parts.optJSONObject(i); if (item == null) continue;
			String line = get(item, "name") + " · " + get(item, "quantity") + " × "
				+ (item.optInt("is_warranty") == 1 ? tr("gwarancja", "warranty") : money(item, "sell_price"));
			// Only parts linked to a stock item, while inventory is on, can be returned; other
			// parts are plain cards.
			if (item.optInt("magazine_item_id") > 0 && source.optBoolean("inventory"))
				action(line + "   ↩", false, () -> confirm(tr("Zwrócić do magazynu?", "Return to stock?"), line,
					() -> request("return", map("id", jid(), "part", get(item, "id"), "stamp", stamp), response -> work("parts"))));
			else card(label(line, 15, inkColor, 10, true), surface);
		}
		// When labour is under warranty only a note is shown and no price editor is built.
		if (source.optInt("is_warranty_labor") == 1) { label(tr("Praca gwarancyjna", "Warranty labour"), 16, muted, 14, true); return; }
		EditText labour = field(tr("Robocizna (zł)", "Labour (PLN)"), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		labour.setText(get(source, "labor_cost"));
		// The new labour amount is confirmed first and sent with the stamp from the loaded data,
		// then the costs are reloaded.
		action(tr("Zapisz cenę", "Save price"), false, () -> confirm(tr("Zmienić robociznę?", "Change labour?"), val(labour) + " PLN",
			() -> request("labor", map("id", jid(), "stamp", stamp, "amount", val(labour)), response -> work("parts"))));
	}

	/**
	 * Opens stock from the first page with no search and no low-stock filter; select decides
	 * between part picking and stocktaking.
	 */
	private void openStock(boolean select) { picking = select; stockQuery = ""; stockPage = 0; low = false; stock(); }

	/**
	 * Fetches one page of stock with the current search, page and low-stock flag, and rebuilds the
	 * whole stock screen from the reply.
	 */
	private void stock() {
		request("inventory", map("search", stockQuery, "page", stockPage + "", "low", low ? "1" : "0"), response -> {
			reset("stock", tr(picking ? "Dodaj część" : "Magazyn", picking ? "Add part" : "Stock"));
			if (picking) returnLink(get(job, "public_number"));
			EditText search = field(""); search.setHint(tr("Nazwa, kod, półka…", "Name, code, location…")); search.setText(stockQuery);
			// The clear action is offered only when there is a search to clear.
			ScanButton.attach(search, tr("Skanuj część", "Scan item"), tint, accent, () -> scanIdentifier(false),
				stockQuery.isEmpty() ? null : () -> { stockQuery = ""; stockPage = 0; stock(); }, tr("Wyczyść", "Clear"));
			Runnable searchAction = () -> { if (!busy) { stockPage = 0; stockQuery = val(search); stock(); } };
			search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			search.setOnEditorActionListener((v, actionId, event) -> {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) { searchAction.run(); return true; }
				return false;
			});
			action(tr("Szukaj", "Search"), false, searchAction); action(tr("Niski stan", "Low stock"), low, () -> { low = !low; searchAction.run(); }); join(2);
			JSONArray items = response.optJSONArray("items"); if (items == null) { missingPanelData(); return; }
			if (items.length() == 0) label(tr("Brak wyników", "No results"), 16, muted, 18, true);
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i); if (item == null) continue;
				LinearLayout cell = add(new LinearLayout(this), ViewGroup.LayoutParams.WRAP_CONTENT, 10);
				cell.setOrientation(LinearLayout.VERTICAL); card(cell, surface);
				// body points at the card for a while so the labels below land inside it, and is
				// restored after.
				LinearLayout old = body; body = cell;
				label(get(item, "name"), 17, inkColor, 0, true);
				label(get(item, "index_number") + "  " + get(item, "location") + "  " + get(item, "ean"), 14, muted, 3, false);
				label(get(item, "quantity") + tr(" szt.  ·  ", " pcs  ·  ") + money(item, "sell_price"), 16, accent, 6, true);
				// && binds tighter than ||. When picking, only items with stock above 0 can be
				// tapped; when stocktaking, every item can be tapped only if the server reports
				// adjust.
				if (picking && item.optInt("quantity") > 0 || !picking && response.optBoolean("adjust")) {
					label(tr(picking ? "Dodaj do zlecenia  ›" : "Spis · skoryguj stan  ›", picking ? "Add to order  ›" : "Stocktake · adjust  ›"), 14, accent, 6, true);
					cell.setOnClickListener(v -> { if (!busy && unlocked) quantity(item); });
				}
				body = old;
				// On wide screens every second card is joined with the one before it; an odd last
				// card stays full width.
				if (wide() && i % 2 == 1) join(2);
			}
			// Next appears only when the server reports more, and Previous only after the first
			// page.
			if (response.optBoolean("more")) action(tr("Następna →", "Next →"), false, () -> { stockPage++; stock(); });
			if (stockPage > 0) action(tr("← Poprzednia", "← Previous"), false, () -> { stockPage--; stock(); });
		});
	}

	/**
	 * Asks for a quantity: 1 by default when adding to the order, or the current stock count when
	 * stocktaking.
	 */
	private void quantity(JSONObject item) {
		EditText quantity = new EditText(this); quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
		quantity.setText(picking ? "1" : get(item, "quantity")); quantity.selectAll();
		AlertDialog.Builder question = new AlertDialog.Builder(this).setTitle(get(item, "name"))
			.setMessage(picking ? get(job, "public_number") + "  ·  " + money(item, "sell_price") + tr(" / szt.", " / pc") : tr("Nowy stan magazynowy", "New quantity on hand"))
			.setView(quantity).setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(tr(picking ? "Dodaj" : "Zapisz", picking ? "Add" : "Save"), (d, w) -> {
				// expected carries the count the user saw, sent along with the new quantity.
				HashMap<String, String> data = map("item", get(item, "id"), "expected", get(item, "quantity"), "quantity", val(quantity));
				// Adding a part also sends the order id, the stamp of the current session and the
				// item's price. A stock correction shows old → new and asks for confirmation
				// first.
				if (picking) { data.put("id", jid()); data.put("stamp", get(session, "stamp")); data.put("price", get(item, "sell_price"));
					request("part", data, response -> work("parts")); } else confirm(tr("Skorygować stan?", "Adjust stock?"), get(item, "quantity") + " → " + val(quantity), () -> request("adjust", data, response -> stock()));
			});
		secure(question);
	}

	/**
	 * True only while the activity is started, unlocked, signed in and not finishing; also used as
	 * the general guard before acting on replies.
	 */
	boolean canPrint() { return started && unlocked && token != null && !isFinishing() && !isDestroyed(); }

	/**
	 * A missing labels_enabled counts as false, which hides the label action and closes any open
	 * label picker.
	 */
	private void updateLabels(JSONObject response) {
		boolean labels = response.optBoolean("labels_enabled", false);
		if (printActions != null) printActions.showLabel(labels);
		// labelPicker is created in onCreate, so it exists by the time any reply arrives here.
		if (!labels) labelPicker.dismiss();
	}

	/**
	 * Requests a printable document. A label comes back as a PNG for the label picker preview with
	 * its size and printer settings; any other kind comes back as a PDF handed to ProtocolPrint
	 * under a title like "RECEIPT 42".
	 */
	private void printDocument(String id, String type) {
		if (!canPrint() || busy) return;
		request("print", map("id", id, "kind", type), response -> {
			if (!canPrint()) return;
			try {
				// A missing field or a bad decode falls into the catch and shows a toast.
				boolean label = type.equals("label");
				byte[] data = Base64.decode(response.getString(label ? "png" : "pdf"), Base64.DEFAULT);
				if (label) labelPicker.preview(BitmapFactory.decodeByteArray(data, 0, data.length), response.getInt("width"),
					response.getInt("height"), response.optString("printer_model", "b3s"), response.optInt("density", 3), panel);
				else ProtocolPrint.send(this, type.toUpperCase(Locale.ROOT) + " " + id, data);
			} catch (Exception ignored) { toast(tr("Nie udało się otworzyć wydruku.", "Unable to open print job.")); }
		});
	}

	/**
	 * Adds the print actions row for an order and applies the label permission from the same
	 * reply.
	 */
	private void printButton(String id, JSONObject permissions) {
		printActions = add(new PrintActions(this, polish, tint, accent,
			type -> printDocument(id, type)), ViewGroup.LayoutParams.WRAP_CONTENT, 10);
		updateLabels(permissions);
	}

	/**
	 * Opens the barcode scanner for an order code or a serial number; the result goes to lookup.
	 */
	private void scanIdentifier(boolean serial) {
		if (busy || !unlocked || token == null) return;
		hideKeyboard();
		scanningSerial = serial;
		ScanOptions options = new ScanOptions();
		options.setCaptureActivity(ProtectedScan.class);
		options.setOrientationLocked(false);
		options.setBeepEnabled(false);
		options.setBarcodeImageEnabled(false);
		options.setDesiredBarcodeFormats("QR_CODE", "CODE_128", "CODE_39", "CODE_93", "DATA_MATRIX", "EAN_13", "EAN_8", "ITF", "UPC_A", "UPC_E", "PDF_417", "CODABAR", "AZTEC");
		options.setPrompt(serial ? tr("Zeskanuj kod obok S/N", "Scan the code next to S/N") : tr("Zeskanuj kod zlecenia lub S/N urządzenia", "Scan order code or device S/N"));
		// external is set before launch so the onStop caused by the scanner does not lock the app.
		external = true;
		// If the scanner cannot start, external is reset and only a toast is shown.
		try { lookup.launch(options); } catch (RuntimeException ignored) {
			external = false;
			toast(tr("Nie można otworzyć aparatu.", "Unable to open camera."));
		}
	}

	/**
	 * Returns the Polish or English text according to the current language.
	 */
	String tr(String pl, String en) { return polish ? pl : en; }

	void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

	/**
	 * True while a request is running or the pairing screen is open.
	 */
	boolean saving() { return busy || screen.equals("pair"); }

	/**
	 * Like canPrint but without requiring a session, so it also works on the pairing and sign-in
	 * screens.
	 */
	boolean available() { return unlocked && started && !isFinishing() && !isDestroyed(); }

	/**
	 * Converts dp to pixels and rounds; for example, 16 at density 2.75 gives 44.
	 */
	private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

	private GradientDrawable shape(int color, int radius) {
		GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable;
	}

	/**
	 * Appends view to body at full width. A height of 0 or more is taken as dp; negative values
	 * such as WRAP_CONTENT (−2) pass through unchanged.
	 */
	private <T extends View> T add(T view, int height, int margin) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height >= 0 ? dp(height) : height);
		params.topMargin = dp(margin); body.addView(view, params); return view;
	}

	/**
	 * Adds a text view with slightly wider line spacing and returns it so callers can style it
	 * further.
	 */
	private TextView label(String text, int sp, int color, int margin, boolean bold) {
		TextView view = new TextView(this); view.setText(text); view.setTextColor(color); view.setTextSize(sp);
		view.setLineSpacing(0, 1.08f); if (bold) view.setTypeface(Typeface.DEFAULT_BOLD); return add(view, ViewGroup.LayoutParams.WRAP_CONTENT, margin);
	}

	/**
	 * Gives a view standard padding and a rounded background in the given colour.
	 */
	private void card(View view, int color) {
		view.setPadding(dp(16), dp(13), dp(16), dp(13)); view.setBackground(shape(color, 15));
	}

	/**
	 * Adds a full-width button. Primary buttons are blue with white text; secondary ones use the
	 * surface colour with a thin border and accent text.
	 */
	private Button action(String text, boolean primary, Runnable action) {
		Button button = new Button(this); button.setAllCaps(false); button.setText(text); button.setTextSize(16);
		button.setMinHeight(dp(50)); button.setPadding(dp(12), dp(9), dp(12), dp(9));
		button.setTypeface(Typeface.DEFAULT_BOLD); button.setTextColor(primary ? 0xffffffff : accent);
		GradientDrawable shape = shape(primary ? BLUE : surface, 14);
		// The border colour follows the current theme.
		if (!primary) shape.setStroke(dp(1), dark ? 0xff394b68 : 0xffd9e1ef);
		button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x337799ff), shape, null));
		button.setStateListAnimator(null);
		// The default click handler runs only when idle and unlocked; some callers replace it.
		button.setOnClickListener(v -> { if (!busy && unlocked) action.run(); });
		return add(button, ViewGroup.LayoutParams.WRAP_CONTENT, 10);
	}

	/**
	 * Adds a bold caption when hint is not empty, then a single-line input styled as a card.
	 */
	private EditText field(String hint, int type) {
		if (!hint.isEmpty()) label(hint, 14, muted, 14, true);
		EditText view = new EditText(this); view.setSingleLine(true); view.setInputType(type); view.setTextSize(16);
		view.setTextColor(inkColor); view.setHintTextColor(muted); card(view, surface); view.setMinHeight(dp(49));
		return add(view, ViewGroup.LayoutParams.WRAP_CONTENT, 5);
	}

	private EditText field(String hint) { return field(hint, InputType.TYPE_CLASS_TEXT); }

	/**
	 * Returns the text with surrounding whitespace removed; password fields are read directly
	 * elsewhere so that spaces are kept.
	 */
	private String val(EditText field) { return field.getText().toString().trim(); }

	private CheckBox option(String text) {
		CheckBox view = new CheckBox(this); view.setText(text); view.setTextSize(15); view.setTextColor(inkColor);
		return add(view, ViewGroup.LayoutParams.WRAP_CONTENT, 6);
	}

	/**
	 * Hides the keyboard using the root window's token, whichever field has focus.
	 */
	private void hideKeyboard() {
		getSystemService(InputMethodManager.class)
			.hideSoftInputFromWindow(root.getWindowToken(), 0);
	}

	/**
	 * Reads night mode again so a theme change applies to the next screen built, and sets status
	 * bar icon contrast to match.
	 */
	private void applyPalette() {
		dark = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
			== android.content.res.Configuration.UI_MODE_NIGHT_YES;
		inkColor = dark ? 0xfff3f6ff : 0xff14213f;
		muted = dark ? 0xffb9c9e6 : 0xff536482;
		surface = dark ? 0xff172135 : 0xffffffff;
		tint = dark ? 0xff24365e : 0xffe6edff;
		accent = dark ? 0xff9fbcff : BLUE;
		root.setBackgroundColor(dark ? 0xff0e1422 : 0xfff4f6fb);
		WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(!dark);
	}

	/**
	 * Starts a new screen: closes photos, points body back at home, rebuilds the dock, drops
	 * references to views of the old screen, bumps epoch and clears the column, then draws the
	 * header and title.
	 */
	private void reset(String name, String title) {
		// The palette is refreshed before any view is built so the new screen uses the current
		// theme.
		applyPalette(); closePhotos();
		body = home; navigation(name); printActions = null; orderSearch = null; serialInput = null;
		// Bumping epoch here makes every pending request, photo load, ticker and poll from the old
		// screen drop its result.
		epoch++; screen = name; hideKeyboard();
		body.removeAllViews(); scroll.scrollTo(0, 0);
		// Pending shots survive only a reset into intake; every other screen discards them and the
		// photo strip references.
		if (!name.equals("intake")) { shots.clear(); thumbnails = null; counter = null; }
		LinearLayout header = add(new LinearLayout(this), ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		header.setGravity(Gravity.CENTER_VERTICAL);
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.brand); logo.setBackground(shape(0xff204edb, 13));
		header.addView(logo, new LinearLayout.LayoutParams(dp(42), dp(42)));

		// Signed-out screens show the default header.
		WorkshopHeader info = token == null ? WorkshopHeader.DEFAULT : workshop;
		LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); titles.setPadding(dp(10), 0, dp(8), 0);
		header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView shop = new TextView(this); shop.setText(info.title); shop.setTextSize(21); shop.setTypeface(Typeface.DEFAULT_BOLD);
		shop.setTextColor(inkColor); shop.setMaxLines(2); shop.setEllipsize(TextUtils.TruncateAt.END); titles.addView(shop, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The subtitle is shown only on the orders list.
		if (name.equals("orders") && !info.subtitle.isEmpty()) {
			TextView host = new TextView(this); host.setText(info.subtitle); host.setTextColor(muted); host.setTextSize(13);
			host.setMaxLines(1); host.setEllipsize(TextUtils.TruncateAt.MIDDLE); titles.addView(host, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		Button menu = new Button(this); menu.setText("⋮"); menu.setContentDescription("Menu"); menu.setTextSize(24);
		menu.setTextColor(accent); menu.setPadding(0, 0, 0, 0); menu.setBackground(shape(tint, 13));
		header.addView(menu, dp(46), dp(46)); menu.setOnClickListener(v -> { if (!busy) menu(); });

		// Detail and intake get a link back to the orders list under the header.
		if (name.equals("detail") || name.equals("intake")) returnLink(tr("Zlecenia", "Orders"));
		label(title, 26, inkColor, 16, true);
	}

	/**
	 * Offers system, Polish or English; choosing a different option saves it, reloads the language
	 * and redraws welcome or the orders list.
	 */
	private void chooseLanguage() {
		String[] languages = {tr("Systemowy", "System default"), "Polski", "English"};
		secure(new AlertDialog.Builder(this).setTitle("Język / Language")
			.setSingleChoiceItems(languages, AppLanguage.selected(this), (d, which) -> {
				// Choosing the option that is already selected only closes the dialog.
				d.dismiss(); if (which == AppLanguage.selected(this)) return;
				AppLanguage.set(this, which); polish = AppLanguage.polish(this);
				if (token == null) welcome(); else orders();
			}).setNegativeButton(android.R.string.cancel, null));
	}

	/**
	 * Opens the privacy page in a browser, adding an English parameter when the app is not in
	 * Polish; if no app can open it, the address is shown in a toast.
	 */
	private void privacyPolicy() {
		String url = "https://servicedesk.example/privacy.html" + (polish ? "" : "?lang=en");
		try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
		catch (ActivityNotFoundException exception) { toast(url); }
	}

	/**
	 * Builds the overflow menu. Refresh and Sign out exist only with a session, so the language
	 * and privacy positions are computed from the list as it is built.
	 */
	private void menu() {
		ArrayList<String> items = new ArrayList<>();
		items.add(tr("Sprawdź aktualizacje", "Check for updates"));
		if (token != null) { items.add(tr("Odśwież listę", "Refresh orders")); items.add(tr("Wyloguj", "Sign out")); }
		boolean languagePicker = screen.equals("home") || screen.equals("orders");
		// The language entry is offered only on the home and orders screens.
		int language = items.size();
		if (languagePicker) items.add("Język / Language · " + (polish ? "PL" : "EN"));
		int privacy = items.size(); items.add(tr("Polityka prywatności", "Privacy policy"));
		secure(new AlertDialog.Builder(this).setTitle("ServiceKomp 2.5.2")
			.setItems(items.toArray(new String[0]), (d, w) -> {
				// Privacy and language are checked first. Without a session they take positions 1
				// and 2, so the fixed checks below can match only when a session exists.
				if (w == privacy) { privacyPolicy(); return; }
				if (languagePicker && w == language) { chooseLanguage(); return; }
				if (w == 0) updates.check(this, true);
				// Refresh on intake, repair or photos goes through back(), so the unsaved-changes
				// prompts still apply.
				if (w == 1) { if (screen.equals("intake") || screen.equals("repair") || screen.equals("photos")) back(); else orders(); }
				// Sign out asks first, then calls logout on the server and forgets locally on
				// success; a network failure is handled in request.
				if (w == 2) secure(new AlertDialog.Builder(this).setTitle(tr("Wylogować ten telefon?", "Sign out on this phone?"))
					.setMessage(tr("Niezapisane dane zostaną usunięte. Do ponownego połączenia potrzebny będzie nowy QR lub login.", "Unsaved changes will be lost. Pair again with a new QR code or sign in."))
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(tr("Wyloguj", "Sign out"), (logout, ignored) ->
						request("logout", new HashMap<>(), response -> forget())));
			}));
	}

	/**
	 * Every dialog shown this way gets FLAG_SECURE, so its content is kept out of screenshots and
	 * the recent-apps preview.
	 */
	private void secure(AlertDialog.Builder builder) {
		AlertDialog dialog = builder.create(); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); dialog.show();
	}

	/**
	 * Drops the session and every cached order, filter and map, clears stored assignments and the
	 * stored device, and returns to the welcome screen.
	 */
	private void forget() {
		services = null; assignmentTap = 0; Assignments.clear(this); labelPicker.dismiss(); device.logout(); workshop = WorkshopHeader.DEFAULT;
		job = null; session = null; recent = new JSONArray(); dashboard = null; filter = "";
		pendingAddress = null; token = null;
		query = ""; scanKind = ""; page = 0; types = new JSONObject(); statuses = new JSONObject(); welcome();
	}

	/**
	 * Builds the fixed frame: secure window, edge-to-edge layout, pull-to-refresh around the
	 * scrolling column, and a central spinner. Access is gated later, in onResume.
	 */
	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		// The main window is secured the same way as the dialogs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		polish = AppLanguage.polish(this);
		labelPicker = new LabelPicker(this);
		device = new Device(this);
		photos = new Images(this);
		// panel starts from the stored address, if device has one.
		panel = device.url();

		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		insets.setAppearanceLightNavigationBars(false);

		root = new FrameLayout(this);
		root.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		applyPalette();
		// Keeps content clear of system bars and centres it on very wide screens.
		ViewCompat.setOnApplyWindowInsetsListener(root, (view, system) -> {
			Insets bars = system.getInsets(WindowInsetsCompat.Type.systemBars()
				| WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
			// On very wide screens, equal side gutters limit the content to 1260dp; for example,
			// 1600 pixels wide at density 1 gives 170 pixels on each side.
			int gutter = Math.max(0, (getResources().getDisplayMetrics().widthPixels - dp(1260)) / 2);
			view.setPadding(bars.left + gutter, bars.top, bars.right + gutter, bars.bottom);
			return system;
		});

		scroll = new ScrollView(this);
		// Pull-to-refresh runs orders only on the orders list while the app is idle, available and
		// signed in.
		pull = new OrderRefreshLayout(scroll,
			() -> screen.equals("orders") && available() && token != null && !busy, this::orders);
		// Content stays hidden until the lock check succeeds.
		pull.setVisibility(View.INVISIBLE);
		body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dp(19), dp(16), dp(19), dp(28));
		// home keeps the top-level column so reset can always return body to it.
		home = body;
		scroll.addView(home, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(pull);

		progress = new ProgressBar(this);
		progress.setVisibility(View.GONE);
		root.addView(progress, new FrameLayout.LayoutParams(dp(50), dp(50), Gravity.CENTER));
		// System back goes through back(), which ignores it while busy or locked; the launch
		// intent is processed last, once the views exist.
		setContentView(root); getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override public void handleOnBackPressed() { back(); }
		}); receive(getIntent());
	}

	/**
	 * Moves one level up from the current screen, asking first where unsaved input could be lost;
	 * screens not listed send the task to the background.
	 */
	private void back() {
		if (busy || !unlocked) return;
		switch (screen) {
			case "pair": case "login": welcome(); break;
			case "detail": case "done": orders(); break;
			case "repair": case "photos":
				// Photos with no pending shots return to the order at once; otherwise the user
				// confirms losing their changes.
				if (screen.equals("photos") && shots.isEmpty()) detail(jid());
				else {
					confirm(tr("Wrócić do zlecenia?", "Return to order?"),
						tr("Niezapisane zmiany zostaną utracone.", "Unsaved changes will be lost."),
						() -> detail(jid()));
				}
				break;
			case "stock":
				// Stock opened for part picking returns to the costs section; normal stock returns
				// to the list.
				if (picking) work("parts"); else orders();
				break;
			case "intake":
				secure(new AlertDialog.Builder(this)
					.setTitle(tr("Porzucić przyjęcie?", "Discard intake?"))
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(tr("Porzuć", "Discard"), (d, w) -> orders())); break;
			case "parts": detail(jid()); break;
			// Reached for home, orders, loading and any other screen name.
			default: moveTaskToBack(true);
		}
	}

	/**
	 * Links and notification taps that arrive while running go through the same receive as the
	 * launch intent.
	 */
	@Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); receive(intent); }

	/**
	 * Syncs assignments from a ping or orders reply, then either opens an assignment the user
	 * tapped in a notification or raises an alert for the first unread one.
	 */
	private void receiveAssignments(JSONObject response) {
		if (!canPrint()) return;
		AssignmentFeed feed = Assignments.sync(this, response, false);
		// A null feed, or an alert already on screen, ends processing.
		if (feed == null || assignmentAlert != null && assignmentAlert.isShowing()) return;
		// A tapped assignment is used only once. If its channel no longer matches or the event has
		// left the feed, the user is told it is gone.
		if (assignmentTap > 0) {
			long open = assignmentTap; assignmentTap = 0;
			if (feed.channel.equals(tappedChannel) && feed.available.containsKey(open)) {
				openAssignment(feed, open); return;
			}
			toast(tr("Przydział nie jest już aktualny.", "Assignment is no longer available."));
		}
		// No alert is raised while a request is running, so the next ping tries again.
		if (feed.unread.isEmpty() || busy) return;
		// Unread entries are event ids kept as strings; the first one is offered, and the title
		// shows how many are waiting.
		long event = Long.parseLong(feed.unread.iterator().next());
		String title = tr("Przypisano Ci zlecenie", "New assignment");
		if (feed.unread.size() > 1) title += " (" + feed.unread.size() + ")";
		assignmentAlert = new AlertDialog.Builder(this).setTitle(title)
			.setMessage(tr("Możesz od razu sprawdzić szczegóły naprawy.", "View the repair details now."))
			.setPositiveButton(tr("Otwórz", "Open"), (d, w) -> openAssignment(feed, event))
			.setNegativeButton(tr("Pomiń", "Dismiss"), (d, w) -> Assignments.seen(this, feed, event)).create();
		assignmentAlert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		assignmentAlert.show();
	}

	/**
	 * Loads an assigned order and marks its event as seen.
	 */
	private void openAssignment(AssignmentFeed feed, long event) {
		if (!canPrint() || busy) return;
		// assigned_only is sent with the order id taken from the feed for this event.
		request("order", map("id", feed.available.get(event), "assigned_only", "1"), response -> {
			if (!canPrint()) return;
			Assignments.seen(this, feed, event);
			// On list-like screens the order opens directly; elsewhere a summary dialog comes
			// first, so work in progress is replaced only after two confirmations.
			if (screen.equals("orders") || screen.equals("loading") || screen.equals("done")) {
				showDetail(response); return;
			}
			JSONObject order = response.optJSONObject("order"); if (order == null) return;
			secure(new AlertDialog.Builder(this).setTitle(get(order, "public_number"))
				.setMessage(deviceName(order) + "\n" + statuses.optString(get(order, "status")) + "\n\n" + get(order, "issue_description"))
				.setNegativeButton(tr("Wróć", "Back"), null)
				.setPositiveButton(tr("Pełne zlecenie", "Full order"), (d, w) -> {
					if (canPrint()) confirm(tr("Przejść do zlecenia?", "Open this order?"),
						tr("Niezapisane zmiany zostaną utracone.", "Unsaved changes will be lost."), () -> detail(get(order, "id")));
				}));
		});
	}

	/**
	 * Processes an incoming intent: an assignment tap or a connect link with a panel address.
	 */
	private void receive(Intent intent) {
		if (Assignments.ACTION.equals(intent.getAction())) {
			assignmentTap = intent.getLongExtra("event", 0);
			tappedChannel = intent.getStringExtra("channel");
			// Clearing the action stops the same tap from being processed again if the intent is
			// delivered again.
			intent.setAction(null);
			if (canPrint() && !busy) request("ping", new HashMap<>(), this::updateLabels);
			return;
		}
		// Only hierarchical links with the app's custom scheme and the connect host are accepted,
		// and the url parameter must pass Panel.parse.
		Uri data = intent.getData(); if (data == null || !"servicekomp".equals(data.getScheme())
			|| !"connect".equals(data.getHost()) || !data.isHierarchical()) return;
		pendingAddress = Panel.parse(data.getQueryParameter("url")); intent.setData(null);
		// Sign-in opens now only if the app is unlocked, signed out and idle; otherwise the
		// address waits in pendingAddress for unlock.
		if (unlocked && token == null && !busy && pendingAddress != null) {
			login(pendingAddress); pendingAddress = null;
		}
	}

	/**
	 * Closes dialogs that show customer data and pauses update checks. The app relocks unless a
	 * lock check or an external scanner or picker is in progress.
	 */
	@Override protected void onStop() {
		if (viewer != null) viewer.dismiss();
		if (assignmentAlert != null) assignmentAlert.dismiss();
		labelPicker.dismiss(); updates.pause();
		super.onStop(); started = false; stopped = SystemClock.elapsedRealtime();
		// Hiding the content as well keeps it off screen until the next unlock.
		if (!checking && !external) { unlocked = false; pull.setVisibility(View.INVISIBLE); }
	}

	/**
	 * Requires a new unlock when the app is locked or has been stopped for more than 90 seconds,
	 * then restarts the access loop.
	 */
	@Override protected void onResume() {
		super.onResume(); started = true;
		// While a lock check is open its own pause and resume must not start another one.
		if (checking) return;
		// This applies even after camera or scanner trips, so staying away longer than 90 seconds
		// always asks for a new unlock.
		if (stopped != 0 && SystemClock.elapsedRealtime() - stopped > 90000) {
			unlocked = false; pull.setVisibility(View.INVISIBLE);
		}
		if (!unlocked) { gate(); return; }
		// The access loop is replaced rather than added to, so only one chain is scheduled.
		timer.removeCallbacks(checkAccess); timer.postDelayed(checkAccess, 45000); updates.resume(this);
	}

	/**
	 * Unlocks through the phone's lock. Without a secure lock the user must set one or the
	 * activity closes; on Android 11 and later a BiometricPrompt accepts strong biometrics or the
	 * device credential, and older versions use the confirm-credential screen.
	 */
	private void gate() {
		KeyguardManager keyguard = getSystemService(KeyguardManager.class);
		// Choosing Settings clears checking, so returning from Settings runs onResume and this
		// check again.
		if (!keyguard.isDeviceSecure()) {
			checking = true;
			secure(new AlertDialog.Builder(this)
				.setTitle(tr("Ustaw blokadę telefonu", "Set a screen lock"))
				.setMessage(tr("Do ochrony danych klientów potrzebna jest blokada ekranu Androida.",
					"Android screen lock is required to protect customer data."))
				.setCancelable(false)
				.setPositiveButton(tr("Ustawienia", "Settings"), (d, w) -> {
					// Settings is opened here; cancelling instead closes the activity.
					checking = false; startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
				})
				.setNegativeButton(android.R.string.cancel, (d, w) -> finish()));
			return;
		}
		checking = true;
		// Authentication errors, including the user cancelling, close the activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			new BiometricPrompt.Builder(this)
				.setTitle(tr("Odblokuj ServiceKomp", "Unlock ServiceKomp"))
				.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
					| BiometricManager.Authenticators.DEVICE_CREDENTIAL)
				.build().authenticate(new CancellationSignal(), getMainExecutor(),
				new BiometricPrompt.AuthenticationCallback() {
					@Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
						checking = false;
						unlock();
					}
					@Override public void onAuthenticationError(int code, CharSequence message) { checking = false; finish(); }
				});
		} else pin.launch(keyguard.createConfirmDeviceCredentialIntent("ServiceKomp", null));
	}

	/**
	 * Marks the app unlocked, shows the content, restarts the access loop and hides the system
	 * bars until swiped in. It then chooses what to show.
	 */
	private void unlock() {
		unlocked = true;
		pull.setVisibility(View.VISIBLE);
		timer.removeCallbacks(checkAccess);
		timer.postDelayed(checkAccess, 45000);
		WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		// System bars come back only briefly with a swipe.
		bars.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		bars.hide(WindowInsetsCompat.Type.systemBars());
		// An empty screen name means first unlock: a stored session opens the orders list, a
		// pending connect link opens sign-in, and otherwise welcome is shown.
		if (screen.isEmpty()) {
			// A stored session that cannot be read is cleared, and the user lands on welcome.
			try { if (panel != null) token = device.read(panel); } catch (Exception ignored) { device.logout(); }
			if (token != null) orders();
			else if (pendingAddress != null) { login(pendingAddress); pendingAddress = null; }
			else welcome();
		} else if (token != null && !busy && !screen.equals("orders")) {
			request("ping", new HashMap<>(), this::updateLabels);
		} else if (token != null && !busy) {
			orders();
		}
		updates.resume(this);
	}

	/**
	 * Stops photo loads, every scheduled tick and poll, and the request queue before the activity
	 * is destroyed.
	 */
	@Override protected void onDestroy() {
		closePhotos();
		timer.removeCallbacksAndMessages(null); queue.shutdownNow(); super.onDestroy();
	}

	/**
	 * Sends one action to the panel in the background and, on the main thread, passes the reply to
	 * success. A call made while another is running is dropped without notice.
	 */
	private void request(String action, HashMap<String, String> params, Consumer<JSONObject> success) {
		// Callers cannot assume their request was sent; many only get as far as this guard.
		if (busy) return;
		busy = true;
		if (!pull.isRefreshing()) progress.setVisibility(View.VISIBLE);
		// epoch, panel and token are copied now, so the request targets the state that existed
		// when it was made.
		int current = epoch;
		String currentPanel = panel;
		String currentToken = token;
		// watch is added to pings and order lists so their replies carry assignment data for
		// receiveAssignments.
		if (action.equals("ping") || action.equals("orders")) params.put("watch", "1");
		if (action.equals("pair") || action.equals("claim") || action.equals("login"))
			params.put("model", Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE);
		// Only intake and photo uploads carry files, as a copy of shots taken when the request is
		// made.
		List<byte[]> files = action.equals("intake") || action.equals("photos")
			? new ArrayList<>(shots) : Collections.emptyList();
		queue.execute(() -> {
			try {
				JSONObject response = Device.send(currentPanel, action, currentToken, params, files, polish);
				runOnUiThread(() -> {
					// busy is cleared even for stale replies so the next request can start.
					busy = false; progress.setVisibility(View.GONE); pull.setRefreshing(false);
					// success runs only if the screen has not been rebuilt since the request was
					// made.
					if (current == epoch && !isDestroyed()) {
						success.accept(response);
						if (action.equals("ping") || action.equals("orders"))
							receiveAssignments(response);
					}
				});
			} catch (Exception error) {
				runOnUiThread(() -> {
					busy = false; progress.setVisibility(View.GONE); pull.setRefreshing(false);
					if (isDestroyed() || current != epoch) return;
					// Server-reported failures show their own message; 401 also forgets the
					// session.
					if (error instanceof Device.Failure) {
						Device.Failure failure = (Device.Failure) error;
						if (failure.code == 401) forget();
						// A 409 on a label print hides the label action as though labels were
						// disabled.
						if (failure.code == 409 && action.equals("print") && "label".equals(params.get("kind"))) updateLabels(new JSONObject());
						toast(failure.getMessage());
					} else if (action.equals("logout")) {
						secure(new AlertDialog.Builder(this)
							.setTitle(tr("Serwer nie odpowiada", "Server unavailable"))
							.setMessage(tr("Możesz usunąć dostęp lokalnie. Odłącz też ten telefon w panelu.",
								"You can sign out locally. Revoke this phone in the panel too."))
							.setPositiveButton(tr("Usuń dostęp", "Sign out locally"), (d, w) -> forget())
							.setNegativeButton(android.R.string.cancel, null));
					} else toast(tr("Brak odpowiedzi serwisu. Sprawdź połączenie.",
						"Service unavailable. Check your connection."));
					// Any failure on the pairing screen returns to welcome, and the rebuild stops
					// the poll through epoch.
					if (screen.equals("pair")) welcome();
				});
			}
		});
	}

	/**
	 * Signed-out start screen: pairing instructions, a QR scanner that accepts only QR codes,
	 * password sign-in and the privacy link.
	 */
	private void welcome() {
		reset("home", tr("Połącz swój serwis", "Connect your service desk"));
		card(label(tr("Na komputerze wybierz Ustawienia → Aplikacja mobilna → Pokaż QR do logowania. Zeskanuj kod i potwierdź telefon na komputerze.",
			"On your computer open Settings → Mobile app → Show sign-in QR. Scan and approve this phone."), 16, inkColor, 14, false), tint);
		action(tr("Skanuj kod QR", "Scan QR code"), true, () -> {
			ScanOptions options = new ScanOptions();
			options.setCaptureActivity(ProtectedScan.class);
			options.setDesiredBarcodeFormats("QR_CODE");
			options.setOrientationLocked(false); options.setBeepEnabled(false);
			options.setPrompt(tr("Zeskanuj osobisty QR z panelu", "Scan your personal sign-in QR"));
			external = true; scanner.launch(options);
		});
		action(tr("Zaloguj się hasłem", "Sign in with password"), false, () -> login(panel));
		action(tr("Polityka prywatności", "Privacy policy"), false, this::privacyPolicy);
		label("ServiceKomp 2.5.2    ·    © 2026 Example Workshop", 13, muted, 24, false);
	}

	/**
	 * Takes the sign-in QR text. A bare panel address opens the sign-in form, while an address
	 * with a pairing part starts pairing after the user confirms.
	 */
	private void scanResult(String value) {
		// Empty text, or text longer than 1500 characters, is ignored without a message.
		if (value == null || value.isEmpty() || value.length() > 1500) return;
		// The limit of −1 keeps empty trailing parts, so text ending in the marker still gives 2
		// parts and then fails the hex check below.
		String[] split = value.split("#pair=", -1);
		String url = Panel.parse(split[0]);
		if (url == null || split.length > 2) { toast(tr("Błędny kod", "Invalid code")); return; }
		// Without a pairing part the text is taken as a panel address for the password form.
		if (split.length == 1) { login(url); return; }
		// The pairing part must be exactly 48 lowercase hex characters.
		if (!split[1].matches("[0-9a-f]{48}")) { toast(tr("Błędny kod", "Invalid code")); return; }
		secure(new AlertDialog.Builder(this).setTitle(tr("Połączyć z serwisem?", "Connect to service?"))
			.setMessage(url).setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(tr("Połącz", "Connect"), (d, w) -> {
				// panel switches to the scanned address before claim, so that request and the
				// following pair requests go to it.
				panel = url;
				request("claim", map("key", split[1]), response -> {
					reset("pair", tr("Potwierdź telefon", "Approve phone"));
					label(tr("Wpisz na komputerze poniższe cyfry", "Enter these digits on your computer"), 16, muted, 16, false);
					TextView code = label(response.optString("pin"), 36, accent, 14, true);
					code.setGravity(Gravity.CENTER); code.setLetterSpacing(.18f); card(code, tint);
					label(panel, 14, muted, 14, false);
					action(tr("Anuluj", "Cancel"), false, this::welcome);
					// The reply's claim value is polled under the epoch of the new pairing screen,
					// so leaving that screen stops the poll.
					poll(response.optString("claim"), epoch);
				});
			}));
	}

	/**
	 * Every 2 seconds asks whether the pairing was approved, until the screen changes or an answer
	 * other than pending arrives; while the app is not available it only waits.
	 */
	private void poll(String claim, int current) {
		timer.postDelayed(() -> {
			if (current != epoch) return;
			// Waiting does not call request, so nothing is sent while the app is locked or
			// stopped.
			if (!available()) { poll(claim, current); return; }
			request("pair", map("claim", claim), response -> {
				if (response.optBoolean("pending")) poll(claim, current);
				else connected(response);
			});
		}, 2000);
	}

	/**
	 * Builds a map from alternating keys and values, for example map("id", "7", "op", "start")
	 * gives {id=7, op=start}; callers must pass an even number of arguments.
	 */
	private HashMap<String, String> map(String... values) {
		HashMap<String, String> map = new HashMap<>();
		for (int i = 0; i < values.length; i += 2) map.put(values[i], values[i + 1]);
		return map;
	}

	/**
	 * Stores the device session from a pair or login reply and opens the orders list; a bad reply
	 * or a storage failure returns to welcome.
	 */
	private void connected(JSONObject response) {
		try {
			String session = response.getString("device");
			// Only a 64-character lowercase hex value is stored as the session.
			if (!session.matches("[0-9a-f]{64}")) throw new IllegalArgumentException();
			device.save(panel, session);
			token = session; orders();
		} catch (Exception error) {
			toast(tr("Błąd zapisu urządzenia.", "Device storage error.")); welcome();
		}
	}

	/**
	 * Password sign-in form, with the panel address filled in when one is known.
	 */
	private void login(String initialPanel) {
		reset("login", tr("Logowanie", "Sign in"));
		EditText address = field(tr("Adres panelu", "Service URL"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		address.setText(initialPanel == null ? "" : initialPanel);
		address.setHint("https://…/as_panel");
		EditText username = field("Login");
		EditText password = field(tr("Hasło", "Password"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		EditText otp = field(tr("Kod 2FA, jeśli włączony", "2FA if enabled"), InputType.TYPE_CLASS_NUMBER);
		action(tr("Zaloguj", "Sign in"), true, () -> {
			// The address is checked when Sign in is pressed; panel becomes null when it fails,
			// and the form stays open with a toast.
			panel = Panel.parse(val(address));
			if (panel == null || val(username).isEmpty() || password.length() == 0) {
				toast(tr("Sprawdź adres, login i hasło.", "Check address and credentials.")); return;
			}
			hideKeyboard();
			// The password is sent untrimmed and cleared from the field after a successful
			// sign-in.
			request("login", map("username", val(username), "password", password.getText().toString(),
				"otp", val(otp)), response -> { password.setText(""); connected(response); });
		});
		action(tr("Wróć do parowania", "Back to pairing"), false, this::welcome);
	}

	/**
	 * A missing key or a JSON null gives an empty string; plain optString would give the text
	 * "null" for a JSON null.
	 */
	private static String get(JSONObject object, String key) {
		if (object.isNull(key)) return "";
		return object.optString(key, "");
	}

	/**
	 * The device type key is lowercased to look up its label in types, falling back to the raw
	 * value; trim removes spaces left by an empty brand or model.
	 */
	private String deviceName(JSONObject order) {
		String type = get(order, "device_type");
		return (types.optString(type.toLowerCase(Locale.ROOT), type) + " "
			+ get(order, "device_brand") + " " + get(order, "device_model")).trim();
	}

	/**
	 * Normal listing, without jumping to a single match.
	 */
	private void orders() {
		orders(false);
	}

	/**
	 * Loads and rebuilds the orders list for the current page, search, scan type and filter. When
	 * singleExactMatch is set and the reply has exactly one exact match and no more pages, the
	 * order opens directly.
	 */
	private void orders(boolean singleExactMatch) {
		if (busy) return;
		// Coming from another screen, a loading screen with a Refresh button is shown so a failed
		// load can be retried.
		if (!screen.equals("orders")) {
			reset("loading", tr("Zlecenia", "Orders"));
			action(tr("Odśwież", "Refresh"), false, this::orders);
		}
		// During pull-to-refresh the search box keeps the text the user typed, even if it was not
		// submitted.
		boolean preserveSearch = pull.isRefreshing();
		request("orders", map("page", page + "", "search", query, "scan", scanKind, "filter", filter, "workshop", "1"), response -> {
			workshop = new WorkshopHeader(get(response, "company"), get(response, "name"), Uri.parse(panel).getHost());
			services = response.optJSONArray("services"); dashboard = response.optJSONObject("dashboard");
			String searchText = preserveSearch && orderSearch != null ? orderSearch.getText().toString() : query;
			reset("orders", tr("Zlecenia", "Orders"));
			// On Android 13 and later, notification permission is requested at most once; the
			// asked flag is saved before the prompt appears.
			if (Build.VERSION.SDK_INT >= 33 && available() &&
				checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
				!Updates.prefs(this).getBoolean("asked", false)) {
				Updates.prefs(this).edit().putBoolean("asked", true).apply();
				requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 72);
			}
			// Without types or statuses the list cannot be labelled, so only the incomplete-data
			// message is shown.
			if (response.optJSONObject("types") == null || response.optJSONObject("statuses") == null) {
				missingPanelData(); return;
			}
			// statuses must be set before readStatusOrder, which reads its keys.
			types = response.optJSONObject("types"); statuses = response.optJSONObject("statuses"); readStatusOrder(response);
			if (dashboard != null) summaryBar();
			EditText search = field(""); search.setHint(tr("Numer, klient, sprzęt…", "Number, customer, device…"));
			search.setText(searchText); orderSearch = search;
			ScanButton.attach(search, tr("Skanuj kod zlecenia lub S/N", "Scan order code or S/N"), tint, accent,
				() -> scanIdentifier(false), query.isEmpty() ? null : () -> { if (!busy) { query = ""; scanKind = ""; page = 0; orders(); } },
				tr("Wyczyść wyszukiwanie", "Clear search"));
			search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			Runnable searchAction = () -> {
				if (busy) return;
				filter = ""; query = val(search); scanKind = ""; page = 0; hideKeyboard(); orders();
			};
			search.setOnEditorActionListener((v, actionId, event) -> {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) { searchAction.run(); return true; }
				return false;
			});
			action(tr("Szukaj", "Search"), false, searchAction);

			// recent always becomes the new page, or an empty array, for the sidebar.
			JSONArray items = response.optJSONArray("orders"); recent = items == null ? new JSONArray() : items;
			boolean exact = response.optBoolean("exact");
			// For example, scanning a code that matches exactly one order skips the list; two
			// matches, or a further page, show the list instead.
			if (singleExactMatch && exact && items != null && items.length() == 1 && !response.optBoolean("more")) {
				detail(get(items.optJSONObject(0), "id")); return;
			}
			if (items == null || items.length() == 0)
				label(exact ? tr("Brak zleceń z tym numerem. Na sprzęcie szukaj kodu przy S/N.", "No matching orders. Look for the code next to S/N.") : tr("Brak zleceń", "No orders"), 16, muted, 20, false);
			if (items != null) for (int i = 0; i < items.length(); i++) {
				JSONObject order = items.optJSONObject(i); if (order == null) continue;
				LinearLayout card = add(new LinearLayout(this), ViewGroup.LayoutParams.WRAP_CONTENT, 12);
				card(card, surface); card.setOrientation(LinearLayout.VERTICAL); LinearLayout old = body; body = card;
				label(get(order, "public_number") + (order.has("photo_count") ? "     📷 " + order.optInt("photo_count") : "") + "   ›", 14, accent, 0, true);
				label(deviceName(order), 18, inkColor, 5, true);
				label(get(order, "customer_name"), 15, muted, 2, false);
				label(get(order, "issue_description"), 14, muted, 2, false).setMaxLines(2);
				label((order.optInt("is_express") == 1 ? "EXPRESS · " : "") + statuses.optString(get(order, "status"), get(order, "status")), 14, accent, 8, true);
				card.setOnClickListener(v -> { if (!busy) detail(get(order, "id")); }); body = old;
				// On wide screens every second card is joined with the one before it.
				if (wide() && i % 2 == 1) join(2);
			}
			// The page number is shown from 1, while page itself counts from 0.
			label(tr("Strona ", "Page ") + (page + 1), 14, muted, 12, true);
			if (response.optBoolean("more")) action(tr("Następna  →", "Next  →"), false, () -> { page++; orders(); });
			if (page > 0) action(tr("←  Poprzednia", "←  Previous"), false, () -> { page--; orders(); });
		});
	}

	/**
	 * Loads one order by id and shows it through showDetail.
	 */
	private void detail(String id) { request("order", map("id", id), this::showDetail); }

	/**
	 * Shows a caption and value pair, skipping empty values.
	 */
	private void fact(String label, String value) {
		if (value.isEmpty()) return;
		label(label, 13, muted, 13, true); label(value, 16, inkColor, 1, false);
	}

	/**
	 * Adds a dropdown button for a key-to-label map and stores the chosen key in selected[0], so
	 * the caller can read it later. changed may be null.
	 */
	private Button select(JSONObject source, String prompt, String[] selected, Consumer<String> changed) {
		ArrayList<String> keys = new ArrayList<>(), names = new ArrayList<>();
		// Statuses use the panel's status order; other maps follow their JSON key order.
		Iterator<String> iterator = source == statuses ? statusKeys.iterator() : source.keys();
		while (iterator.hasNext()) { String key = iterator.next(); keys.add(key); names.add(source.optString(key)); }
		Button button = action(prompt + "   ▾", false, () -> {});
		button.setOnClickListener(v -> secure(new AlertDialog.Builder(this).setTitle(prompt)
			.setItems(names.toArray(new String[0]), (d, w) -> {
				selected[0] = keys.get(w); if (changed != null) changed.accept(selected[0]); button.setText(names.get(w) + "   ▾");
			})));
		return button;
	}

	/**
	 * Shows one order: status change, print and workshop buttons, and the customer and device
	 * facts. It also refreshes the cached statuses and types from the same reply.
	 */
	private void showDetail(JSONObject response) {
		JSONObject order = response.optJSONObject("order");
		if (order == null) return;
		if (response.optJSONObject("types") == null || response.optJSONObject("statuses") == null) {
			toast(tr("Brak danych zlecenia. Odśwież listę.", "Order data missing. Refresh the list.")); return;
		}
		// Statuses are refreshed before reset so the sidebar and status labels use the reply's
		// values.
		statuses = response.optJSONObject("statuses"); readStatusOrder(response);
		types = response.optJSONObject("types");
		String id = get(order, "id"), status = get(order, "status");
		// job must be set before reset and split, because the sidebar and tools read it.
		job = order;
		reset("detail", deviceName(order));
		// On wide screens this sets body to the right column, so everything below lands beside the
		// recent list.
		split(id);
		label(get(order, "public_number") + "  ·  " + get(order, "created_at"), 13, muted, 4, false);
		printButton(id, response);
		if (dashboard != null) tools();

		card(label(statuses.optString(status, status), 17, accent, 12, true), tint);
		String[] next = {""};
		// next[0] stays empty until a status is picked.
		select(statuses, tr("Zmień status", "Change status"), next, null);
		EditText note = field(tr("Notatka widoczna dla klienta", "Note visible to customer"));
		action(tr("Zapisz status", "Save status"), true, () -> {
			// Picking nothing, or the current status, is rejected; previous_status is sent along
			// with the new status.
			if (next[0].isEmpty() || next[0].equals(status)) { toast(tr("Wybierz nowy status.", "Choose a new status.")); return; }
			secure(new AlertDialog.Builder(this).setTitle(statuses.optString(next[0]))
				.setMessage(tr("Zapisać zmianę i uruchomić powiadomienia z panelu?", "Save and run configured notifications?"))
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, (d, w) -> request("status", map("id", id, "previous_status", status,
					"status", next[0], "note", val(note)), this::showDetail)));
		});
		fact(tr("Klient", "Customer"), get(order, "customer_name"));
		fact(tr("Telefon", "Phone"), get(order, "customer_phone"));
		fact("E-mail", get(order, "customer_email"));
		fact(tr("Opis usterki", "Issue"), get(order, "issue_description"));
		fact(tr("Okoliczności", "Details"), get(order, "issue_circumstances"));
		fact("S/N", get(order, "device_serial"));
		fact(tr("Akcesoria", "Accessories"), get(order, "device_accessories"));
		fact(tr("Ustalona robocizna (zł)", "Agreed labour (PLN)"), get(order, "agreed_cost"));
		fact(tr("Razem (zł)", "Total (PLN)"), get(order, "final_price"));
		// Deposit and amount due are shown only when a deposit above 0 exists.
		if (order.optDouble("prepaid_amount", 0) > 0) {
			fact(tr("Zaliczka (zł)", "Deposit (PLN)"), get(order, "prepaid_amount"));
			fact(tr("Do zapłaty (zł)", "Due (PLN)"), get(order, "remaining_to_pay"));
		}
		fact(tr("Zdjęcia", "Photos"), get(order, "photo_count"));
		action(tr("Odśwież", "Refresh"), false, () -> detail(id));
	}

	// Refreshes the summary, for example "Services (2) · 150,00 zł + 1 to quote" when one of
	// the chosen services has no price. The summary is hidden when nothing is chosen, and the
	// use-total button shows only when a manual price is set and the total is above 0.
	static void showServiceSummary(MainActivity a, ServiceSelection picker, TextView total, Button useTotal, Button serviceButton) {
		int count = picker.selected.size(), unknown = picker.pending(); long amount = picker.total();
		String priceLabel = ServiceSelection.amount(amount) + a.tr(" zł", " PLN");
		total.setText(a.tr("Usługi", "Services") + " (" + count + ") · " + priceLabel + (unknown > 0 ? " + " + unknown + a.tr(" do wyceny", " to quote") : ""));
		total.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		useTotal.setVisibility(picker.manual && amount > 0 ? View.VISIBLE : View.GONE);
		serviceButton.setText(a.tr("Wybierz usługi", "Choose services") + (count > 0 ? " (" + count + ")" : "") + "   ▾");
	}

	/**
	 * Connects the intake's service list to the issue text and labour price. ServiceSelection
	 * tracks the chosen services, and manual is set once the user types a labour price, which
	 * stops automatic pricing.
	 */
	private void servicePicker(EditText issue, EditText labor, Button serviceButton, TextView total, Button useTotal) {
		ServiceSelection picker = new ServiceSelection();
		// Set while the labour field is filled programmatically, so the watcher does not treat it as a manual edit.
		boolean[] priceChanged = {false};
		Runnable summary = new ServiceSummary(this, picker, total, useTotal, serviceButton);
		// Writes the computed price into the labour field unless the user has set it by hand, then
		// refreshes the summary.
		Runnable priceAction = () -> {
			if (!picker.manual) {
				priceChanged[0] = true;
				labor.setText(picker.price(val(labor)));
				priceChanged[0] = false;
			}
			summary.run();
		};
		// Typing a labour amount turns on manual pricing; clearing the field turns automatic
		// pricing back on.
		labor.addTextChangedListener(watchText(() -> { if (!priceChanged[0]) { picker.manual = !val(labor).isEmpty(); summary.run(); } }));
		// The use-total button gives up the manual price and writes the computed total.
		useTotal.setOnClickListener(v -> { picker.manual = false; priceAction.run(); });
		summary.run();
		// Builds the service dialog each time it opens, with a search box, a scrolling checklist
		// and a running total; it does nothing while busy or locked.
		serviceButton.setOnClickListener(view -> {
			if (busy || !canPrint()) return;
			LinearLayout dialogBody = new LinearLayout(this); dialogBody.setOrientation(LinearLayout.VERTICAL);
			dialogBody.setPadding(dp(20), dp(10), dp(20), 0);
			EditText search = new EditText(this); search.setSingleLine(true);
			search.setHint(tr("Szukaj usługi", "Find a service"));
			dialogBody.addView(search, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			ScrollView scroll = new ScrollView(this); LinearLayout list = new LinearLayout(this);
			list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list);
			// The list is at most 370dp high, or half the screen height if that is smaller.
			dialogBody.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Math.min(dp(370), getResources().getDisplayMetrics().heightPixels / 2), 1));
			TextView totalView = new TextView(this);
			totalView.setPadding(0, dp(9), 0, dp(6)); totalView.setTypeface(Typeface.DEFAULT_BOLD);
			totalView.setText(total.getText()); dialogBody.addView(totalView);
			// Services without a name are skipped; a price of 0 or less is shown as to be quoted.
			for (int i = 0; i < services.length(); i++) {
				JSONObject service = services.optJSONObject(i); if (service == null) continue;
				String name = get(service, "name").trim(); if (name.isEmpty()) continue;
				long cents = service.optLong("cents", 0); CheckBox row = new CheckBox(this);
				row.setText(name + "   ·   " + (cents > 0 ? ServiceSelection.amount(cents) + tr(" zł", " PLN") : tr("Do wyceny", "To quote")));
				row.setMinHeight(dp(54)); row.setTextSize(16); row.setTag(name.toLowerCase(Locale.ROOT));
				String serviceId = get(service, "id");
				row.setChecked(picker.selected.containsKey(serviceId));
				// Toggling rewrites the issue text through picker.toggle, reprices, and copies the
				// summary into the dialog.
				row.setOnClickListener(v -> { issue.setText(picker.toggle(serviceId, name, cents, issue.getText().toString())); priceAction.run(); totalView.setText(total.getText()); });
				list.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			search.addTextChangedListener(watchText(() -> {
				String query = val(search).toLowerCase(Locale.ROOT);
				// Rows are filtered by a lowercase substring match on their tag; an empty query
				// shows them all.
				for (int i = 0; i < list.getChildCount(); i++) list.getChildAt(i).setVisibility(list.getChildAt(i).getTag().toString().contains(query) ? View.VISIBLE : View.GONE);
				scroll.scrollTo(0, 0);
			}));
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(tr("Usługi", "Services")).setView(dialogBody)
				.setPositiveButton(tr("Gotowe", "Done"), null).create();
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); dialog.show();
			// The dialog is sized after show, since its window layout is applied then; the height
			// is at most 640dp or 89% of the screen.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, Math.min(dp(640), (int) (getResources().getDisplayMetrics().heightPixels * .89)));
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		});
	}

	/**
	 * Wraps a Runnable as a TextWatcher that runs after every text change.
	 */
	private static TextWatcher watchText(Runnable change) {
		return new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable s) { change.run(); }
		};
	}

	/**
	 * Builds the new-order form and sends it as an intake request with the pending photos; on wide
	 * screens the fields are split across two columns.
	 */
	private void intake() {
		reset("intake", tr("Nowe przyjęcie", "New intake")); label(tr("Odbiór osobisty", "In-store pickup"), 14, muted, 4, false);
		// The first pane holds the customer and device fields; the second, set up after the
		// catalog, holds the issue, photos and remaining fields, including the submit button.
		LinearLayout row = wide() ? add(new LinearLayout(this), ViewGroup.LayoutParams.WRAP_CONTENT, 0) : null; if (row != null) body = pane(row);
		EditText name = field(tr("Imię i nazwisko *", "Full name *")); EditText phone = field(tr("Telefon", "Phone"), InputType.TYPE_CLASS_PHONE);
		EditText email = field("E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// One-element arrays let the type picker store its key and reach the catalog picker, which
		// is created a few lines later.
		String[] type = {""}; CatalogPicker[] catalog = new CatalogPicker[1];
		select(types, tr("Wybierz sprzęt *", "Choose device *"), type, value -> catalog[0].changeType(value));
		EditText brand = field(tr("Marka", "Brand")); EditText model = field("Model"); EditText serial = field("S/N");
		serialInput = serial; ScanButton.attach(serial, tr("Skanuj numer seryjny", "Scan serial number"), tint, accent,
			() -> scanIdentifier(true), null, "");
		// CatalogPicker works with the brand and model fields; the type callback can only fire
		// later, when the user picks a type.
		catalog[0] = new CatalogPicker(this, brand, model); if (row != null) body = pane(row);
		// The service picker and its total appear only when the last orders reply included
		// services.
		boolean hasServices = services != null && services.length() > 0;
		Button serviceButton = hasServices ? action("", false, () -> {}) : null; TextView total = hasServices ? label("", 14, accent, 7, true) : null;
		EditText issue = field(tr("Opis usterki *", "Issue *")); issue.setSingleLine(false); issue.setMinLines(2);
		photoControls(); EditText condition = field(tr("Stan wizualny", "Visual condition"));
		EditText accessories = field(tr("Akcesoria", "Accessories")); EditText agreed = field(tr("Ustalona robocizna (zł)", "Agreed labour (PLN)"), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		if (hasServices) servicePicker(issue, agreed, serviceButton, total, action(tr("Wstaw sumę jako robociznę", "Use total as labour"), false, () -> {}));
		EditText prepaid = field(tr("Zaliczka (zł)", "Deposit (PLN)"), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		CheckBox express = option(tr("Naprawa ekspresowa", "Express repair")); CheckBox termsBox = option(tr("Dołącz regulamin do protokołu", "Attach terms to intake receipt"));
		termsBox.setChecked(true);
		CheckBox consent = option(tr("Klient wyraził zgodę na przetwarzanie danych *", "Customer agreed to data processing *"));
		action(tr("Przyjmij do serwisu", "Create order"), true, () -> {
			// Device type, name, issue and consent are required.
			if (type[0].isEmpty() || val(name).isEmpty() || val(issue).isEmpty() || !consent.isChecked()) {
				toast(tr("Uzupełnij pola z gwiazdką i potwierdź zgodę.", "Complete required fields and confirm consent.")); return;
			}
			// A decimal comma in the money fields becomes a dot, and the photo count is sent with
			// the data.
			HashMap<String, String> data = map("name", val(name), "phone", val(phone), "email", val(email), "device_type", type[0],
				"brand", val(brand), "model", val(model), "serial", val(serial), "description", val(issue),
				"condition_notes", val(condition), "accessories", val(accessories), "agreed_cost", val(agreed).replace(',', '.'),
				"prepaid_amount", val(prepaid).replace(',', '.'), "consent_data", "1", "intake_photo_count", shots.size() + "");
			if (express.isChecked()) data.put("is_express", "1");
			if (termsBox.isChecked()) data.put("include_terms", "1");
			hideKeyboard();
			// The result screen shows the order number, customer code and saved photo count, with
			// a warning when some photos were missed.
			request("intake", data, response -> {
				reset("done", tr("Zlecenie przyjęte", "Order created"));
				card(label(get(response, "number"), 20, accent, 18, true), tint);
				fact(tr("Kod klienta", "Customer code"), get(response, "code")); fact(tr("Zapisane zdjęcia", "Saved photos"), get(response, "photos"));
				if (response.optBoolean("missed")) label(tr("Część zdjęć nie została zapisana.", "Some photos were not saved."), 15, inkColor, 12, true);
				printButton(get(response, "id"), response); action(tr("Otwórz zlecenie", "View order"), true, () -> detail(get(response, "id")));
				action(tr("Zlecenia", "Orders"), false, () -> { query = ""; scanKind = ""; page = 0; orders(); });
			});
		});
	}

	/**
	 * Adds the photo counter, a scrolling strip of thumbnails and the camera and gallery buttons
	 * in one row.
	 */
	private void photoControls() {
		counter = label(tr("Zdjęcia", "Photos") + " · 0 / 10", 15, muted, 15, true);
		HorizontalScrollView scroller = add(new HorizontalScrollView(this), ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		scroller.addView(thumbnails = new LinearLayout(this));
		// Both buttons do nothing once 10 photos are pending.
		action(tr("Zrób zdjęcie", "Take photo"), false, () -> { if (shots.size() < 10) photos.capture(); });
		action(tr("Wybierz z galerii", "Choose from gallery"), false, () -> { if (shots.size() < 10) photos.gallery(); });
		join(2);
	}

	/**
	 * Called by the photo helper around camera and gallery trips, so onStop keeps the app
	 * unlocked.
	 */
	void takingPhoto(boolean value) { external = value; }
	/**
	 * Free slots left out of 10 pending photos.
	 */
	int remaining() { return 10 - shots.size(); }

	/**
	 * Compresses picked or captured images in the background and adds them to the pending shots.
	 * Nothing happens when the list is empty, no photo strip is shown or a request is running,
	 * except that the temporary camera file is deleted.
	 */
	void received(List<Uri> uris, File capturedFile) {
		external = false;
		if (uris.isEmpty() || thumbnails == null || busy) { if (capturedFile != null) capturedFile.delete(); return; }
		busy = true; progress.setVisibility(View.VISIBLE);
		// The free room is fixed now; for example, with 8 pending photos only the first 2 of 5
		// chosen images are used.
		int room = remaining(); int current = epoch;
		queue.execute(() -> {
			ArrayList<byte[]> output = new ArrayList<>();
			for (Uri uri : uris) {
				// Images that fail to compress are skipped without a message, until the free room
				// is filled.
				if (output.size() == room) break;
				try { output.add(Images.compress(this, uri)); } catch (Exception ignored) {}
			}
			// The temporary camera file is deleted whether or not compression worked.
			if (capturedFile != null) capturedFile.delete();
			runOnUiThread(() -> {
				busy = false; progress.setVisibility(View.GONE);
				if (current != epoch || thumbnails == null || isDestroyed()) return;
				// The warning appears when fewer images were kept than were chosen, whether
				// because of the limit or because of failures.
				if (output.size() != uris.size()) toast(tr("Pominięto część zdjęć. Limit 10.", "Some photos were skipped. Limit 10."));
				shots.addAll(output); renderShots();
			});
		});
	}

	/**
	 * Redraws the counter and thumbnails from shots; tapping a thumbnail asks before removing that
	 * photo.
	 */
	private void renderShots() {
		thumbnails.removeAllViews();
		counter.setText(tr("Zdjęcia", "Photos") + " · " + shots.size() + " / 10");
		for (byte[] data : shots) {
			// The thumbnails are decoded at a reduced size with inSampleSize 5.
			BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 5;
			ImageView image = new ImageView(this);
			image.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options));
			image.setPadding(4, 4, 4, 4); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setContentDescription(tr("Usuń zdjęcie", "Remove photo"));
			// remove(data) matches the array itself, so only the tapped photo is removed even if
			// two hold the same bytes.
			image.setOnClickListener(v -> { if (busy) return; secure(new AlertDialog.Builder(this).setTitle(tr("Usunąć zdjęcie?", "Remove photo?"))
				.setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, (d, w) -> { shots.remove(data); renderShots(); })); });
			// Each thumbnail is a 92dp square in the strip.
			thumbnails.addView(image, dp(92), dp(92));
		}
	}
}
