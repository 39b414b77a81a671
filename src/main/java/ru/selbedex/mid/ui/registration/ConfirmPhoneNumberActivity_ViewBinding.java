/*
 * Connects ConfirmPhoneNumberActivity to its layout. The constructor finds the text view, the code
 * field and three buttons in a root view, stores the needed views in the activity's fields, and
 * routes each button's clicks to its handler method. unbind reverses this. The one-argument
 * constructor uses the activity window's decor view as the root. unbind can succeed only once,
 * because a second call finds target null and throws.
 */
package ru.selbedex.mid.ui.registration;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.selbedex.mid.R;

public class ConfirmPhoneNumberActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while bindings are active; unbind nulls it first, so a repeat unbind throws
   * IllegalStateException.
   */
  private ConfirmPhoneNumberActivity target;

  /**
   * The clickable views are kept here so unbind can detach their listeners after clearing the
   * activity's fields.
   */
  private View btnSendCodeView;
  private View btnSecondPrevView;
  private View btnSkipView;

  public ConfirmPhoneNumberActivity_ViewBinding(ConfirmPhoneNumberActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ConfirmPhoneNumberActivity_ViewBinding(final ConfirmPhoneNumberActivity target, View source) {
    this.target = target;

    // The lookup throws if the layout lacks the id, and the quoted description names the field in
    // that error message.
    target.tvRegNumInfo = Utils.findRequiredViewAsType(source, R.id.tvRegNumInfo, "field 'tvRegNumInfo'", TextView.class);
    target.etCode = Utils.findRequiredViewAsType(source, R.id.etCode, "field 'etCode'", EditText.class);
    View view;
    // One lookup serves both the buttonSendCode field and the click handler, so the description
    // names both.
    view = Utils.findRequiredView(source, R.id.btnSendCode, "field 'buttonSendCode' and method 'onSendCodeButtonClick'");
    target.buttonSendCode = Utils.castView(view, R.id.btnSendCode, "field 'buttonSendCode'", Button.class);
    btnSendCodeView = view;
    // DebouncingOnClickListener drops a click that arrives before the main thread has handled the
    // previous one, so a fast double tap sends the code once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendCodeButtonClick(p0);
      }
    });
    // btnSecondPrev and btnSkip have no activity fields; only their click listeners are bound.
    view = Utils.findRequiredView(source, R.id.btnSecondPrev, "method 'onBackClick'");
    btnSecondPrevView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSkip, "method 'onSkipButtonClick'");
    btnSkipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSkipButtonClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ConfirmPhoneNumberActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvRegNumInfo = null;
    target.etCode = null;
    target.buttonSendCode = null;

    btnSendCodeView.setOnClickListener(null);
    btnSendCodeView = null;
    btnSecondPrevView.setOnClickListener(null);
    btnSecondPrevView = null;
    btnSkipView.setOnClickListener(null);
    btnSkipView = null;
  }
}
