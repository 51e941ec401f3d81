package com.alrora.nfclib.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatEditText;

import com.alrora.nfclib.R;
import com.alrora.nfclib.ui.inputdecorators.TextValidator;

import java.lang.ref.WeakReference;

/**
 * An EditText field that only accepts valid values.
 * You configure a field by supplying a
 * {@link TextValidator} for the value as whole, and for each
 * character.
 *
 * The field reacts in the following way:
 * <ul>
 *     <li>Input is only accepted if it makes sense logically,
 *     i.e.  only characters that are allowable in an IP-address
 *     will be accepted in an IP-address field</li>
 *     <li>The invalid drawable reports whether the current
 *     entry is valid or not; the drawable is shown if
 *     it is not</li>
 * </ul>
 *
 */
public class DecoratedEditText extends AppCompatEditText implements TextWatcher {

    /**
     * isValid starts false, so text that is invalid from the start fires nothing; onInvalid only
     * runs after the value has been valid at least once.
     */
    private TextValidator validator;
    private boolean isValid;
    private Drawable invalidDrawable;
    /**
     * Held weakly, so this field never keeps the listener alive; the caller must hold a strong
     * reference or callbacks silently stop.
     */
    private WeakReference<ValueChangedListener> valueChangedListenerRef = new WeakReference<ValueChangedListener>(null);

    /**
     * Instantiates this text view.
     *
     * @param context The UI context
     * @param validator The text validator, e.g. {@link com.alrora.nfclib.ui.inputdecorators.IPV4TextValidator}
     * @param invalidDrawable The drawable shown while the value is invalid
     */
    public DecoratedEditText(Context context, TextValidator validator, Drawable invalidDrawable) {
        super(context);
        this.validator = validator;
        this.invalidDrawable = invalidDrawable;

        init();
    }

    private void init() {
        // setFilters replaces any filters already set on the view, so this filter is the only one.
        setFilters(new InputFilter[]{validInputFilter});
        addTextChangedListener(DecoratedEditText.this);
    }

    /**
     * Filter that only allows valid input. Invalid characters in the source text are
     * filtered out. Imagine a text field that accepts only integers.
     * <p>
     * If you type a letter, this letter will not be accepted. If you copy and paste the word,
     * "one 345 (space) six 29", in the field, only the number 345269 will be inserted.
     */
    private InputFilter validInputFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest,
                                   int dstart, int dend) {


            // Scans only until the first rejected character; a filtered copy is built only then.
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (!validator.isValidChar(c)) {
                    int dropCount = 0;

                    // Find no. of invalid characters
                    for (int j = 0, spanLen = end - start; j < spanLen; j++) {
                        char c1 = source.charAt(start + j);

                        if (!validator.isValidChar(c1)) {
                            dropCount++;
                        }
                    }

                    String res = "";

                    for (int j = 0, spanLen = end - start; j < spanLen; j++) {
                        char c1 = source.charAt(start + j);

                        if (validator.isValidChar(c1)) {
                            res += c1;
                        }
                    }

                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(res);
                        TextUtils.copySpansFrom((Spanned) source, start, end-dropCount, null, sp, 0);
                        return sp;
                    } else {
                        return res;
                    }
                }
            }
            // Returning null tells the framework to keep the source text unchanged.
            return null;
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {

        // The listener and drawable change only on a transition between valid and invalid, not on
        // every edit.
        boolean isValidNow = validator.isValidValue(s.toString());

        if (isValidNow) {
            if (!isValid) {
                isValid = true;
                onValid();
            }
        }
        else {
            if (isValid) {
                isValid = false;
                onInvalid();
            }
        }
    }

    /**
     * setCompoundDrawables uses the drawable's own bounds, so they are set here first or the
     * drawable would not show at its intended size.
     */
    protected void onInvalid() {
        invalidDrawable.setBounds(0, 0,
                getResources().getDimensionPixelSize(R.dimen.invalidDrawableWidth),
                getResources().getDimensionPixelSize(R.dimen.invalidDrawableHeight));
        setCompoundDrawables(null,null, invalidDrawable, null);

        // The listener may have been garbage collected; then only the drawable changes.
        ValueChangedListener l = valueChangedListenerRef.get();

        if (l != null) {
            l.onInvalidValue(getText().toString());
        }
    }

    protected void onValid() {
        setCompoundDrawables(null,null, null, null);

        ValueChangedListener l = valueChangedListenerRef.get();

        if (l != null) {
            l.onValidValue(getText().toString());
        }
    }

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    public void setOnValueChangedListener(ValueChangedListener listener) {
        valueChangedListenerRef = new WeakReference<ValueChangedListener> (listener);
    }

    /**
     * Listener that is called when the value state makes a change (from valid to invalid and vice versa)
     */
    public interface ValueChangedListener {
        /**
         * Called when the value state changes to invalid
         *
         * @param value the new invalid value.
         */
        void onInvalidValue(String value);

        /**
         * Called when the value state changes to valid
         *
         * @param value the new valid value.
         */
        void onValidValue(String value);
    }
}
