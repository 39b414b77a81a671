/*
 * Connects NewPlacesActivity to its layout. The constructor looks up five views by id, stores them
 * in the activity's fields, and hooks two buttons to onAddWithMeClick and onSaveClick. unbind
 * undoes this by nulling those fields and detaching both listeners. It works once; a second call
 * throws.
 */
package ru.selbedex.mid.ui.route;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.selbedex.mid.R;

public class NewPlacesActivity_ViewBinding implements Unbinder {
  private NewPlacesActivity target;

  private View buttonWithMeView;

  private View btnRoutesSaveView;

  public NewPlacesActivity_ViewBinding(NewPlacesActivity target) {
    // Uses the window's decor view as the root, so the content view must already be set;
    // NewPlacesActivity sets it in onCreate before binding.
    this(target, target.getWindow().getDecorView());
  }

  public NewPlacesActivity_ViewBinding(final NewPlacesActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when a view is missing or has another type, and the quoted
    // text names the field in that error.
    target.mCountriesSpinner = Utils.findRequiredViewAsType(source, R.id.spinner_countries, "field 'mCountriesSpinner'", Spinner.class);
    target.mEditPlaceCity = Utils.findRequiredViewAsType(source, R.id.edit_place_city, "field 'mEditPlaceCity'", EditText.class);
    target.mEditPlacePeriod = Utils.findRequiredViewAsType(source, R.id.edit_place_period, "field 'mEditPlacePeriod'", EditText.class);
    target.mWithMeListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mWithMeListView'", ListView.class);
    target.mStorageTime = Utils.findRequiredViewAsType(source, R.id.storage_time, "field 'mStorageTime'", Spinner.class);
    view = Utils.findRequiredView(source, R.id.buttonWithMe, "method 'onAddWithMeClick'");
    buttonWithMeView = view;
    // DebouncingOnClickListener filters clicks that arrive together, so a quick double tap does
    // not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAddWithMeClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRoutesSave, "method 'onSaveClick'");
    btnRoutesSaveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSaveClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    NewPlacesActivity target = this.target;
    // Clearing target first makes any later unbind fail here instead of touching views that were
    // already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCountriesSpinner = null;
    target.mEditPlaceCity = null;
    target.mEditPlacePeriod = null;
    target.mWithMeListView = null;
    target.mStorageTime = null;

    buttonWithMeView.setOnClickListener(null);
    buttonWithMeView = null;
    btnRoutesSaveView.setOnClickListener(null);
    btnRoutesSaveView = null;
  }
}
