/*
 * Unit tests for the nfclib input validators and DecoratedEditText. IPV4TextValidator and
 * FQDNTextInputDecorator each judge single characters and whole values. TextValidatorUnion
 * combines several validators. DecoratedEditText uses one validator to filter text as it is
 * entered, and reports each value through its listener and a right-hand drawable.
 */
package com.alrora.nfclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import com.alrora.nfclib.ui.components.DecoratedEditText;
import com.alrora.nfclib.ui.inputdecorators.FQDNTextInputDecorator;
import com.alrora.nfclib.ui.inputdecorators.IPV4TextValidator;
import com.alrora.nfclib.ui.inputdecorators.TextValidatorUnion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NfcLibInputTest {

    private final IPV4TextValidator ipv4 = new IPV4TextValidator();
    private final FQDNTextInputDecorator fqdn = new FQDNTextInputDecorator();

    @Test
    public void ipv4NeedsFourGroupsFrom0To255() {
        assertTrue(ipv4.isValidValue("192.168.0.1"));
        assertTrue(ipv4.isValidValue("0.0.0.0"));
        // 256 is one past the largest value a group may have.
        assertFalse(ipv4.isValidValue("256.1.1.1"));
        assertFalse(ipv4.isValidValue("1.2.3"));
        assertFalse(ipv4.isValidValue("1.2.3.4.5"));
        // An empty group between two dots fails, as do three or five groups above.
        assertFalse(ipv4.isValidValue("1..3.4"));
        assertFalse(ipv4.isValidValue(null));
        assertTrue(ipv4.isValidChar('7') && ipv4.isValidChar('.'));
        assertFalse(ipv4.isValidChar('a') || ipv4.isValidChar('-'));
    }

    @Test
    public void fqdnNeedsLabelsAndALetterTopLevel() {
        assertTrue(fqdn.isValidValue("dns.care.example"));
        assertTrue(fqdn.isValidValue("my-host.example"));
        // A label may not start or end with a hyphen.
        assertFalse(fqdn.isValidValue("-host.example"));
        assertFalse(fqdn.isValidValue("host-.example"));
        // The top-level label must be letters only, and e1 contains a digit.
        assertFalse(fqdn.isValidValue("host.e1"));
        // A name without a dot fails.
        assertFalse(fqdn.isValidValue("localhost"));
        // a.b fails even though it has two labels, so very short names are refused.
        assertFalse(fqdn.isValidValue("a.b"));
        assertTrue(fqdn.isValidChar('-') && fqdn.isValidChar('Z'));
        assertFalse(fqdn.isValidChar('_') || fqdn.isValidChar(' '));
    }

    @Test
    public void unionAcceptsWhatAnyOfItsValidatorsAccepts() {
        // A value passes when any member validator accepts it.
        TextValidatorUnion union = new TextValidatorUnion(List.of(ipv4, fqdn));
        assertTrue(union.isValidValue("10.0.0.1"));
        assertTrue(union.isValidValue("dns.care.example"));
        assertFalse(union.isValidValue("10.0.0"));
        // 'x' passes only through the FQDN validator.
        assertTrue(union.isValidChar('x'));
        // An empty union accepts no character.
        assertFalse(new TextValidatorUnion(new ArrayList<>()).isValidChar('1'));
    }

    @Test
    public void editTextKeepsOnlyValidCharactersAndFlagsInvalidValues() {
        List<String> invalid = new ArrayList<>();
        DecoratedEditText.ValueChangedListener listener = new DecoratedEditText.ValueChangedListener() {
            public void onInvalidValue(String value) { invalid.add(value); }
            public void onValidValue(String value) { }
        };
        DecoratedEditText field = new DecoratedEditText(RuntimeEnvironment.getApplication(), ipv4, new ColorDrawable());
        field.setOnValueChangedListener(listener);

        // Disallowed characters are dropped as the text is set, leaving 10.0.0.1. No drawable at
        // index 2, the right side, means the value is valid.
        field.setText("ip 10.0.x0.1");
        assertEquals("10.0.0.1", field.getText().toString());
        assertNull(field.getCompoundDrawables()[2]);

        // Appended text goes through the same filter, so z is dropped and 5 is kept.
        field.getText().append("z5");
        assertEquals("10.0.0.15", field.getText().toString());
        field.getText().clear();
        // The range 2 to 10 of "ab1.x2.3.4" is "1.x2.3.4", and filtering out x leaves 1.2.3.4.
        field.getText().append("ab1.x2.3.4", 2, 10);
        assertEquals("1.2.3.4", field.getText().toString());

        // Five groups make the value invalid, so the right drawable appears and the listener
        // receives the value.
        field.getText().append(".9");
        assertNotNull(field.getCompoundDrawables()[2]);
        // The first invalid report is the empty text left by clear().
        assertEquals(List.of("", "1.2.3.4.9"), invalid);
    }
}
