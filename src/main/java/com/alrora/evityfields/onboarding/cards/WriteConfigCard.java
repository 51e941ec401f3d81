/*
 * Guides the user through writing the onboarding configuration to a scanned device. The
 * deviceFound flag decides whether onActive shows the scan prompt or the writing progress. reset
 * clears the flag and returns to the prompt.
 */
package com.alrora.evityfields.onboarding.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alrora.evityfields.R;

public class WriteConfigCard extends OnboardingCard {

    /**
     * Set by onDeviceFound and cleared only by reset.
     */
    private boolean deviceFound = false;

    public WriteConfigCard(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onViewCreated(ViewGroup mainContentRoot, ViewGroup bottomContainer, LayoutInflater inflater) {
        // Do nothing
    }

    @Override
    public void onActive() {
        // Both branches set the same title and differ only in progress style.
        if (deviceFound) {
            setMaximizedTitle(R.string.onboarding_write_config_title);
            showProgress(R.string.onboarding_writing_config_progress);
        } else {
            setMaximizedTitle(R.string.onboarding_write_config_title);
            startWaitingForUserAnimation();
            showProgressWithoutSpinner(R.string.onboarding_scan_device_before_onboarding_config_write);
        }

        super.onActive();
    }

    @Override
    public void onToDo() {
        setMinimizedTitle(R.string.onboarding_write_config_title);
        stopWaitingForUserAnimation();
        super.onToDo();
    }

    @Override
    public void onDone() {
        setMinimizedTitle(getResources().getString(R.string.onboarding_write_config_done_title));
        stopWaitingForUserAnimation();
        super.onDone();
    }

    public void onDeviceFound() {
        deviceFound = true;
        stopWaitingForUserAnimation();
        setMaximizedTitle(R.string.onboarding_write_config_title);
        showProgress(R.string.onboarding_writing_config_progress);
    }

    @Override
    public void reset() {
        deviceFound = false;
        setMaximizedTitle(R.string.onboarding_write_config_title);
        hideError();
        startWaitingForUserAnimation();
        showProgressWithoutSpinner(R.string.onboarding_scan_device_before_onboarding_config_write);
    }

    public void onErrorWritingOnboardingConfig() {
        showError(getResources().getString(R.string.onboarding_couldnt_write_onboarding_config));
        hideProgress();
    }

    /**
     * Returns to the scan prompt without clearing deviceFound, so onActive would still show
     * writing progress.
     */
    public void onDeviceLostWhileWriting() {
        hideError();
        startWaitingForUserAnimation();
        showProgressWithoutSpinner(R.string.onboarding_scan_device_before_onboarding_config_write);
    }

    /**
     * Unlike onDeviceFound, neither sets the flag nor the title.
     */
    public void onDeviceFoundAgain() {
        stopWaitingForUserAnimation();
        showProgress(R.string.onboarding_writing_config_progress);
    }

    @Override
    protected boolean showCheckOnDone() {
        return true;
    }
}
