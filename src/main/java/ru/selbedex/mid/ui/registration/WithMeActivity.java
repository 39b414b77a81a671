/*
 * Collects a last name, first name and optional patronymic and hands them back to the calling
 * activity as its result. The form is pre-filled from the starting intent's withMe extras, so the
 * same screen serves both a new entry and editing the entry at withMePosition. On save,
 * setErrorForm and clearErrorForm mark each field and share the checkError flag. Only when that
 * flag stays true are the values returned with RESULT_OK before finishing. The patronymic checkbox
 * clears and disables that field, which then skips validation.
 */
package ru.selbedex.mid.ui.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ru.selbedex.mid.R;
import ru.selbedex.mid.ui.BaseActivity;

public class WithMeActivity extends BaseActivity implements View.OnClickListener {
    private EditText etLastName, etFirstName, etPatronymic;
    private CheckBox cbPatronymic;
    /**
     * Stays true until the first empty field is found during a save; setErrorForm uses it to move
     * focus to that first field only, and onClick reads it to decide whether to finish.
     */
    private boolean checkError = true;
    /**
     * Index of the edited entry, or -1 for a new one; only a non-negative value is put into the
     * result.
     */
    private int position = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_with_me);
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getString(R.string.title_route_with_me));
        Button btnContinue = findViewById(R.id.btnWithMeSave);
        btnContinue.setOnClickListener(this);
        cbPatronymic = findViewById(R.id.cbPatronymic);
        cbPatronymic.setPadding(0, 0, 0, 0);
        cbPatronymic.setOnClickListener(this);
        etPatronymic = findViewById(R.id.etPatronymic);
        etLastName = findViewById(R.id.etLastName);
        etFirstName = findViewById(R.id.etFirstName);

        //try do bind data from previous steps, if it exists
        Intent intent = getIntent();
        // Pre-fills only when the last name extra is present; an empty or missing patronymic is
        // shown as a ticked checkbox with the field disabled.
        if (intent.hasExtra("withMeLastname")) {
            etLastName.setText(intent.getStringExtra("withMeLastname"));
            etFirstName.setText(intent.getStringExtra("withMeFirstname"));
            if (TextUtils.isEmpty(intent.getStringExtra("withMePatronymic"))) {
                etPatronymic.setEnabled(false);
                cbPatronymic.setChecked(true);
            } else etPatronymic.setText(intent.getStringExtra("withMePatronymic"));
            position = intent.getIntExtra("withMePosition", -1);

        }

        // Set focus\hiding keyboard for everything
        View.OnFocusChangeListener focusChangeListener = getFocusListener();
        etFirstName.setOnFocusChangeListener(focusChangeListener);
        etLastName.setOnFocusChangeListener(focusChangeListener);
        etPatronymic.setOnFocusChangeListener(focusChangeListener);
    }

    @SuppressLint("WrongConstant")
    private View.OnFocusChangeListener getFocusListener() {
        // Shows the soft keyboard when a field gains focus and hides it when the field loses
        // focus.
        return (v, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null) mgr.showSoftInput(v, InputMethodManager.SHOW_FORCED);
            } else {
                v.clearFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null) mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        };
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnWithMeSave:
                // Reset before validating so that the first empty field found takes focus.
                checkError = true;
                if (TextUtils.isEmpty(etLastName.getText().toString()))
                    setErrorForm(etLastName);
                else clearErrorForm(etLastName);
                if (TextUtils.isEmpty(etFirstName.getText().toString()))
                    setErrorForm(etFirstName);
                else clearErrorForm(etFirstName);

                // A ticked checkbox means no patronymic, so the field is cleared of errors instead
                // of checked.
                if (!cbPatronymic.isChecked()) {
                    if (TextUtils.isEmpty(etPatronymic.getText().toString()))
                        setErrorForm(etPatronymic);
                    else
                        clearErrorForm(etPatronymic);
                } else clearErrorForm(etPatronymic);

                if (checkError) {
                    Intent answer = new Intent();
                    answer.putExtra("withMeLastname", etLastName.getText().toString());
                    answer.putExtra("withMeFirstname", etFirstName.getText().toString());
                    // With the checkbox ticked this is the empty string, because ticking clears
                    // the field.
                    answer.putExtra("withMePatronymic", etPatronymic.getText().toString());
                    if (position >= 0) answer.putExtra("withMePosition", position);
                    setResult(RESULT_OK, answer);
                    finish();
                }
                break;
            case R.id.cbPatronymic:
                // Ticking empties and disables the patronymic; unticking only re-enables it and
                // leaves it empty.
                if (cbPatronymic.isChecked()) {
                    etPatronymic.setText("");
                    etPatronymic.setEnabled(false);
                } else
                    etPatronymic.setEnabled(true);
                break;
        }
    }

    /**
     * Marks the field with the notEmpty text in the error colour. Only the first call in a save
     * moves focus and toggles the keyboard, because it then sets checkError false: with last and
     * first name both empty, focus goes to last name and first name only gets the error mark.
     */
    protected void setErrorForm(EditText et) {
        if (checkError) {
            et.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        int color = getResources().getColor(R.color.error);
        String text = getResources().getString(R.string.notEmpty);
        ForegroundColorSpan fcsRed = new ForegroundColorSpan(color);
        SpannableStringBuilder ssbRed = new SpannableStringBuilder(text);
        ssbRed.setSpan(fcsRed, 0, text.length(), 0);
        et.setError(ssbRed);
        checkError = false;
    }

    protected void clearErrorForm(EditText et) {
        et.setError(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes all items, so no options are shown.
        menu.clear();
        return true;
    }
}
