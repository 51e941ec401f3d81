/*
 * Final onboarding card. It adds no content views and only sets its titles before handing over to
 * the base state change, and it shows a checkmark once done.
 */
package com.alrora.evityfields.onboarding.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alrora.evityfields.R;

public class DoneCard extends OnboardingCard {

    public DoneCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean showCheckOnDone() {
        return true;
    }

    @Override
    protected void onViewCreated(ViewGroup mainContentRoot, ViewGroup bottomContainer, LayoutInflater inflater) {

    }

    @Override
    public void reset() {

    }

    @Override
    public void onActive() {
        // When active, the done title is shown large, with a spinner-free progress line that
        // carries the instruction text.
        setMaximizedTitle(R.string.onboarding_done);
        showProgressWithoutSpinner(R.string.onboarding_done_instruction);
        super.onActive();
    }

    @Override
    public void onToDo() {
        setMinimizedTitle(R.string.onboarding_done);
        super.onToDo();
    }
}
