package com.alrora.nfclib.ui.inputdecorators;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Composite partner to various implementations of {@link TextValidator}.
 *
 * The {@code {@link #isValidValue(String)}} and {@code {@link #isValidChar(char)}} methods
 * runs all decorators and returns {@code true} as soon as one
 * decorator returns true;
 *
 */
public class TextValidatorUnion extends TextValidator {

    /**
     * Elements are copied in at construction, so later changes to the passed collection have no
     * effect.
     */
    private final ArrayList<TextValidator> mDecorators = new ArrayList<>();

    /**
     * Initializes this instance with the provided decorators.
     *
     * @param decorators the decorators to union
     */
    public TextValidatorUnion(Collection<TextValidator> decorators) {
        mDecorators.addAll(decorators);
    }

    @Override
    public boolean isValidChar(char character) {
        // A character passes if any validator accepts it; an empty union rejects everything.
        for (TextValidator decorator : mDecorators) {
            if (decorator.isValidChar(character)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isValidValue(String value) {
        // The value must pass one validator on its own. Characters allowed by different validators
        // can form text that no value check accepts.
        for (TextValidator decorator : mDecorators) {
            if (decorator.isValidValue(value)) {
                return true;
            }
        }
        return false;
    }

}
