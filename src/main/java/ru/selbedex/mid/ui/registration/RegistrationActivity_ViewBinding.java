/*
 * Binds RegistrationActivity's views by hand. The constructor finds the birthday field and button,
 * and routes button clicks through a debouncing listener to onBirthdayClick. unbind nulls the
 * field and detaches the listener.
 */
package ru.selbedex.mid.ui.registration;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.selbedex.mid.R;

public class RegistrationActivity_ViewBinding implements Unbinder {
  private RegistrationActivity target;

  private View selectBirthdayButtonView;

  public RegistrationActivity_ViewBinding(RegistrationActivity target) {
    // Searches from the window's decor view, so the views must exist before binding.
    this(target, target.getWindow().getDecorView());
  }

  public RegistrationActivity_ViewBinding(final RegistrationActivity target, View source) {
    this.target = target;

    View view;
    target.editTextBirthday = Utils.findRequiredViewAsType(source, R.id.etFirstRegBirthday, "field 'editTextBirthday'", EditText.class);
    view = Utils.findRequiredView(source, R.id.selectBirthdayButton, "method 'onBirthdayClick'");
    selectBirthdayButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBirthdayClick();
      }
    });
  }

  @Override
  public void unbind() {
    RegistrationActivity target = this.target;
    // A second unbind throws, since the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editTextBirthday = null;

    selectBirthdayButtonView.setOnClickListener(null);
    selectBirthdayButtonView = null;
  }
}
