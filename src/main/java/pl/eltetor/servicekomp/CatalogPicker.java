/*
 * Attaches a searchable catalog picker to a brand field and a model field. changeType maps a
 * device type to a catalog kind and loads the catalog asset the first time a non-empty kind
 * appears. It then enables or disables both fields; an enabled field opens a dialog on tap. The
 * dialog filters the catalog options as the user types, and model options are narrowed by the
 * current brand text. A row tap, the Done key or the use button writes back through apply, which
 * clears the model when the brand really changes. The colors are picked once, from the night mode
 * at construction.
 */
package pl.eltetor.servicekomp;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

final class CatalogPicker {
  private final Activity host;
  private final EditText brand, model;
  private Catalog db;
  /**
   * An empty kind means the picker is off. It is also the value compared in changeType to skip
   * repeated calls with the same type.
   */
  private String kind = "";
  private final boolean polish;
  /**
   * Fixed at construction. A later night-mode switch does not change them unless a new picker is
   * built.
   */
  private final int ink, muted, blue, paper, tint;

  CatalogPicker(Activity host, EditText brand, EditText model) {
    this.host = host; this.brand = brand; this.model = model;
    Configuration c = host.getResources().getConfiguration();
    polish = AppLanguage.polish(host);
    boolean dark = (c.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    ink = dark ? 0xfff3f6ff : 0xff14213f;
    muted = dark ? 0xffb9c9e6 : 0xff536482;
    blue = dark ? 0xff9fbcff : 0xff2453df;
    paper = dark ? 0xff172135 : 0xffffffff;
    tint = dark ? 0xff24365e : 0xffeef3ff;
  }

  /**
   * Converts dp to pixels with rounding. For example, at density 2.75, dp(16) = round(44.0) = 44
   * px.
   */
  private int dp(int v) { return Math.round(v * host.getResources().getDisplayMetrics().density); }
  private String tr(String pl, String en) { return polish ? pl : en; }

  void changeType(String type) {
    String next = Catalog.kind(type);
    // Returning early keeps the click listeners and drawables from being reset when the type maps
    // to the same kind.
    if (next.equals(kind)) return;
    kind = next;
    // The catalog is read at most once. If opening it fails, kind falls back to "" so both fields
    // are set up disabled and open never runs against a null db. A later call retries, because any
    // non-empty kind then differs from "".
    if (!kind.isEmpty() && db == null) {
      try { db = new Catalog(host.getAssets().open("catalog.tsv")); }
      catch (IOException e) { kind = ""; }
    }
    setup(brand, true);
    setup(model, false);
  }

  /**
   * Enables or disables one field. A disabled field cannot take focus, shows no hint or arrow, and
   * loses its click listener, so only typed-free display remains.
   */
  private void setup(EditText field, boolean brandField) {
    boolean enabled = !kind.isEmpty();
    field.setFocusableInTouchMode(enabled);
    field.setFocusable(enabled);
    field.setCursorVisible(enabled);
    field.setHint(enabled ? tr("Wybierz lub wpisz…", "Select or type…") : "");
    field.setCompoundDrawablesWithIntrinsicBounds(
        0, 0, enabled ? android.R.drawable.arrow_down_float : 0, 0);
    // Index 2 is the end drawable that was just set. mutate keeps the tint from spreading to other
    // users of the shared system drawable.
    if (enabled) field.getCompoundDrawables()[2].mutate().setTint(blue);
    field.setOnClickListener(enabled ? v -> open(field, brandField) : null);
  }

  private TextView text(int sp, int color, boolean bold) {
    TextView t = new TextView(host);
    t.setTextColor(color); t.setTextSize(sp);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }

  /**
   * For a brand, the model is cleared only if a previous brand existed and differs under
   * Catalog.normalize. A re-pick that normalizes equal keeps the model. For a model, a non-null
   * entry brand overwrites the brand field directly, without that clearing check.
   */
  private void apply(boolean brandField, String name, String knownBrand) {
    if (brandField) {
      String old = brand.getText().toString();
      if (!old.isEmpty() && !Catalog.normalize(old).equals(Catalog.normalize(name))) model.setText("");
      brand.setText(name);
    } else {
      if (knownBrand != null) brand.setText(knownBrand);
      model.setText(name);
    }
  }

  /** Opens a searchable list dialog for picking a brand or a model; a typed entry can be used as is. */
  Dialog open(EditText input, boolean brandField) {
    // A trimmed brand narrows model options and is shown in the model title. An empty brand is
    // passed through as is.
    String selectedBrand = brand.getText().toString().trim();
    List<Catalog.Entry> options = db.options(kind, brandField, selectedBrand);
    Dialog dialog = new Dialog(host);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    Window window = dialog.getWindow();
    // FLAG_SECURE keeps the dialog out of screenshots and recordings.
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    LinearLayout root = new LinearLayout(host);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(16), dp(16), dp(16), dp(10));
    GradientDrawable card = new GradientDrawable();
    card.setColor(paper); card.setCornerRadius(dp(20));
    window.setBackgroundDrawable(card);

    TextView title = text(20, ink, true);
    title.setText(brandField ? tr("Wybierz markę", "Select brand")
        : "Model" + (selectedBrand.isEmpty() ? "" : " · " + selectedBrand));
    root.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    EditText search = new EditText(host);
    search.setSingleLine(true); search.setTextSize(16); search.setTextColor(ink);
    search.setHintTextColor(muted);
    search.setHint(brandField ? tr("Szukaj lub wpisz markę", "Find or enter a brand") :
        tr(kind.equals("console") ? "Np. PS5, CFI, Xbox" : "Np. T480, Legion, XPS",
          kind.equals("console") ? "Try PS5, CFI, Xbox" : "Try T480, Legion, XPS"));
    search.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
        android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    search.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // The search box starts with the field's current text. Select-all on focus lets typing replace
    // it.
    search.setText(input.getText().toString());
    search.setSelectAllOnFocus(true);
    root.addView(search, ViewGroup.LayoutParams.MATCH_PARENT, dp(54));

    TextView summary = text(13, muted, false);
    summary.setPadding(0, dp(3), 0, dp(6));
    root.addView(summary, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    ListView list = new ListView(host);
    list.setDividerHeight(1);
    // A zero height with weight 1 makes the list fill the space left between the search box and
    // the buttons.
    LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
    root.addView(list, listParams);

    // One-element arrays let the adapter and lambdas share state they can reassign. The refresh
    // body is filled in later, after the use button it relabels exists.
    final Runnable[] refreshHolder = new Runnable[1];
    final List<Catalog.Entry>[] visibleHolder = new List[] { options };
    BaseAdapter adapter = new BaseAdapter() {
      @Override public int getCount() { return visibleHolder[0].size(); }
      @Override public Catalog.Entry getItem(int position) { return visibleHolder[0].get(position); }
      @Override public long getItemId(int position) { return position; }

      @Override public View getView(int position, View recycled, ViewGroup parent) {
        // Recycled rows keep two children: index 0 is the name and index 1 is the detail.
        LinearLayout row = (LinearLayout) recycled;
        if (row == null) {
          row = new LinearLayout(host);
          row.setGravity(Gravity.CENTER_VERTICAL);
          // Brand rows put the name and detail side by side, with the name taking the free width.
          // Model rows stack them.
          row.setOrientation(brandField ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
          row.setPadding(dp(8), dp(9), dp(8), dp(9));
          row.setMinimumHeight(dp(48));
          row.addView(text(16, ink, true), new LinearLayout.LayoutParams(
              brandField ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
              brandField ? 1 : 0));
          row.addView(text(13, muted, false), new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        Catalog.Entry e = getItem(position);
        ((TextView) row.getChildAt(0)).setText(e.name);
        ((TextView) row.getChildAt(1)).setText(e.detail);
        // The entry that exactly equals the field's current text is tinted. This is untrimmed and
        // case-sensitive.
        row.setBackgroundColor(input.getText().toString().equals(e.name) ? tint : 0);
        return row;
      }
    };
    list.setAdapter(adapter);

    list.setOnItemClickListener((parent, view, position, id) -> {
      Catalog.Entry e = (Catalog.Entry) adapter.getItem(position);
      apply(brandField, e.name, e.brand);
      dialog.dismiss();
    });

    LinearLayout actions = new LinearLayout(host);
    actions.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
    Button cancel = new Button(host, null, android.R.attr.borderlessButtonStyle);
    cancel.setText(tr("Anuluj", "Cancel")); cancel.setTextColor(muted);
    cancel.setAllCaps(false); cancel.setOnClickListener(v -> dialog.dismiss());
    actions.addView(cancel);
    Button use = new Button(host, null, android.R.attr.borderlessButtonStyle);
    use.setAllCaps(false); use.setTextColor(blue);
    use.setOnClickListener(v -> {
      // Applies the trimmed search text with a null brand, so a model entry leaves the brand
      // untouched. An empty query writes an empty value, which is why the label reads Clear.
      apply(brandField, search.getText().toString().trim(), null);
      dialog.dismiss();
    });
    actions.addView(use);
    root.addView(actions, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    // Always filters the full options list, not the previous result. It then jumps back to the top
    // and updates the count and the use button's label.
    refreshHolder[0] = () -> {
      String query = search.getText().toString().trim();
      visibleHolder[0] = Catalog.search(options, query);
      adapter.notifyDataSetChanged();
      list.setSelection(0);
      summary.setText(visibleHolder[0].isEmpty() ?
          tr("Brak wyników. Możesz użyć własnego wpisu.", "No matches. Use your own entry.") :
          tr(brandField ? "Marki" : "Modele", brandField ? "Brands" : "Models") +
            " · " + adapter.getCount());
      use.setText(query.isEmpty() ? tr("Wyczyść", "Clear")
          : tr("Użyj wpisu", "Use entry"));
    };
    search.addTextChangedListener(new TextWatcher() {
      @Override public void afterTextChanged(Editable editable) {
        refreshHolder[0].run();
      }
      @Override public void beforeTextChanged(CharSequence sequence, int i, int c, int a) {}
      @Override public void onTextChanged(CharSequence sequence, int i, int before, int count) {}
    });
    // If Done leaves exactly one match, that entry is picked with its brand. Otherwise Done
    // behaves like the use button.
    search.setOnEditorActionListener((view, actionId, event) -> {
      if (actionId != EditorInfo.IME_ACTION_DONE) return false;
      if (adapter.getCount() == 1) {
        Catalog.Entry only = (Catalog.Entry) adapter.getItem(0);
        apply(brandField, only.name, only.brand);
        dialog.dismiss();
      } else {
        use.performClick();
      }
      return true;
    });

    dialog.setContentView(root);
    DisplayMetrics metrics = host.getResources().getDisplayMetrics();
    // The dialog is capped at 520×620 dp with margins left. For example, a screen 1080 px wide at
    // density 3 gives min(1560, 1080 − 72) = 1008 px.
    window.setLayout(Math.min(dp(520), metrics.widthPixels - dp(24)),
        Math.min(dp(620), metrics.heightPixels - dp(58)));
    // The first run replaces the unfiltered options with matches for the prefilled text. It also
    // sets the summary and button label before showing.
    refreshHolder[0].run();
    dialog.show();
    return dialog;
  }
}
