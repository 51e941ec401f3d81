/*
 * Onboarding step for choosing an organization. Loading, an empty list and a failed fetch are each
 * shown through the progress and error areas. The organization passed to setOrganization names the
 * card while active and once done. No checkmark appears on done; instead the card is flattened
 * against the next step.
 */
package com.alrora.evityfields.onboarding.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alrora.evityfields.R;
import com.alrora.evityfields.net.userinfo.organization.Organization;

public class SelectOrganizationCard extends OnboardingCard {

    private static final String TAG = SelectOrganizationCard.class.getSimpleName();

    /**
     * Stays null until setOrganization is called; with null, the active card shows the prompt and
     * the done card shows an empty minimized title.
     */
    private Organization selectedOrganization;

    public SelectOrganizationCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean showCheckOnDone() {
        return false;
    }

    @Override
    protected void onViewCreated(ViewGroup mainContentRoot, ViewGroup bottomContainer, LayoutInflater inflater) {

    }

    @Override
    public void reset() {

    }

    @Override
    public void onActive() {
        if(selectedOrganization != null){
            setMaximizedTitle(selectedOrganization.name);
        }else{
            setMaximizedTitle(R.string.onboarding_select_organization_maximized_text);
        }
        super.onActive();
    }

    @Override
    public void onToDo() {
        setMinimizedTitle(R.string.onboarding_select_organization_minimized_text);
        hideProgress();
        super.onToDo();
    }

    @Override
    public void onDone() {
        setMinimizedTitle(selectedOrganization != null ? selectedOrganization.name : "");
        // Removes the side and top margins and adds the bottom margin that marks the next step;
        // this needs a LinearLayout parent.
        flattenCard(true);
        hideProgress();
        super.onDone();
    }

    public void setOrganization(Organization org) {
        selectedOrganization = org;
    }

    public void onNoOrganizations() {
        hideProgress();
        // The empty-list error also passes the log-out label as its second resource.
        showError(R.string.no_organizations_message, R.string.log_out);
    }

    public void onGettingOrganizations() {
        // The earlier error is cleared before the spinner appears, so a retry after a failure does
        // not show both.
        hideError();
        showProgress(R.string.onboarding_getting_organizations);
    }

    public void onErrorGettingOrganizations() {
        hideProgress();
        showError(getResources().getString(R.string.onboarding_get_organizations_failed));
    }

    public void onSelectOrganization() {
        hideProgress();
        setMaximizedTitle(R.string.onboarding_press_to_select_organization);
    }
}
