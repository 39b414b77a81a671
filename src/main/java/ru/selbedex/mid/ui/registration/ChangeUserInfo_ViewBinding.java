/*
 * Wires the activity's birthday field and select-birthday button. The one-argument constructor
 * searches the window's decor view, stores the EditText in editTextBirthday and routes button
 * clicks through a debouncing listener to onBirthdayClick.
 */
package ru.selbedex.mid.ui.registration;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.selbedex.mid.R;

public class ChangeUserInfo_ViewBinding implements Unbinder {
    private ChangeUserInfo target;

    private View selectBirthdayButtonView;

    public ChangeUserInfo_ViewBinding(ChangeUserInfo target) {
        this(target, target.getWindow().getDecorView());
    }

    public ChangeUserInfo_ViewBinding(final ChangeUserInfo target, View source) {
        this.target = target;

        target.editTextBirthday = Utils.findRequiredViewAsType(source, R.id.etEditUserBirthday, "field 'editTextBirthday'", EditText.class);
        selectBirthdayButtonView = Utils.findRequiredView(source, R.id.selectBirthdayButton, "method 'onBirthdayClick'");
        selectBirthdayButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBirthdayClick();
            }
        });

    }

    @Override
    public void unbind() {
        ChangeUserInfo target = this.target;
        // A second unbind throws because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.editTextBirthday = null;
        // Removes the listener so that the button no longer references the activity through it.
        selectBirthdayButtonView.setOnClickListener(null);
        selectBirthdayButtonView = null;
    }
}
