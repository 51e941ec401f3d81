/*
 * Onboarding step for device registration. It adds no content, shows a progress spinner while
 * active and hides it in the other states, sets its titles before the base state change, and shows
 * a checkmark when done.
 */
package com.alrora.evityfields.onboarding.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alrora.evityfields.R;

public class RegisterDeviceCard extends OnboardingCard
{
    public RegisterDeviceCard(Context context, AttributeSet attrs) {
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
        setMaximizedTitle(R.string.onboarding_register_device_title);
        // The spinner appears as soon as the card becomes active; onToDo and onDone are the calls
        // in this class that remove it.
        showProgress(R.string.onboarding_register_device_progress);
        super.onActive();
    }

    @Override
    public void onToDo() {
        setMinimizedTitle(R.string.onboarding_register_device_title);
        hideProgress();
        super.onToDo();
    }

    @Override
    public void onDone() {
        setMinimizedTitle(R.string.onboarding_register_device_done_title);
        hideProgress();
        super.onDone();
    }
}
