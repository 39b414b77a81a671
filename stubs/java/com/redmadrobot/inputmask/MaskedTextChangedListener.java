// Small working replacement of RedMadRobot's input-mask listener: formats what is typed into a mask like "[00]{.}[00]{.}[0000]" ([0] a digit, {c} a kept literal, other characters literals).
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaskedTextChangedListener implements TextWatcher {

    public interface ValueListener {
        void onTextChanged(boolean maskFilled, String extractedValue, String formattedValue);
    }

    public static final class Companion {
        public MaskedTextChangedListener installOn(EditText editText, String format, ValueListener valueListener) {
            MaskedTextChangedListener listener = new MaskedTextChangedListener(editText, format, valueListener);
            editText.addTextChangedListener(listener);
            return listener;
        }
    }

    public static final Companion Companion = new Companion();

    private final EditText editText;
    private final ValueListener valueListener;
    // Per mask position: the placeholder char, and its kind: 'd' digit, 'k' literal kept in the
    // extracted value ({}), ' ' other literal.
    private final StringBuilder slots = new StringBuilder();
    private final StringBuilder kinds = new StringBuilder();
    private boolean formatting;

    private MaskedTextChangedListener(EditText editText, String format, ValueListener valueListener) {
        this.editText = editText;
        this.valueListener = valueListener;
        char block = ' ';
        for (char c : format.toCharArray()) {
            if (c == '[' || c == '{') {
                block = c;
            } else if (c == ']' || c == '}') {
                block = ' ';
            } else {
                // Any character inside [] becomes a required digit slot, where the real library
                // also has letter and optional slots such as [A] and [9].
                slots.append(block == '[' ? '0' : c);
                kinds.append(block == '[' ? 'd' : block == '{' ? 'k' : ' ');
            }
        }
    }

    public String placeholder() {
        return slots.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (formatting)
            return;
        String digits = editable.toString().replaceAll("\\D", "");
        StringBuilder formatted = new StringBuilder();
        StringBuilder extracted = new StringBuilder();
        int used = 0;
        int slot = 0;
        for (; slot < slots.length() && used < digits.length(); slot++) {
            char c = kinds.charAt(slot) == 'd' ? digits.charAt(used++) : slots.charAt(slot);
            formatted.append(c);
            if (kinds.charAt(slot) != ' ')
                extracted.append(c);
        }
        if (!formatted.toString().equals(editable.toString())) {
            formatting = true;
            editable.replace(0, editable.length(), formatted);
            formatting = false;
            // The caret always goes to the end here, while the real library keeps it where the
            // user was typing.
            editText.setSelection(editable.length());
        }
        valueListener.onTextChanged(slot == slots.length(), extracted.toString(), formatted.toString());
    }
}
