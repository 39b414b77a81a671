/*
 * Shows and clears inline errors on an EditText, painting the error text in the app's error color.
 */
package ru.selbedex.mid.helper;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import ru.selbedex.mid.R;

public class EditTextHelper {
    public static void setErrorForm(Context context, EditText editText, String error) {
        editText.requestFocus();
        // The span runs from 0 to error.length(), so error must be non-null; focusing first makes
        // the error appear on the field that needs fixing.
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(context.getResources().getColor(R.color.error));
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(error);
        ssbuilder.setSpan(fgcspan, 0, error.length(), 0);
        editText.setError(ssbuilder);
    }

    public static void clearErrorForm(EditText editText) {
        editText.setError(null);
    }
}
