/*
 * Onboarding step that offers to pick a facility or skip. At construction it inflates a skip
 * button and a select button into the bottom container, and each button only broadcasts an intent.
 * The chosen facility reaches the card only through setSelectedFacility or onSkip, and onDone
 * reads it to build the done title. reset clears the choice together with any error or progress.
 */
package com.alrora.evityfields.onboarding.cards;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrora.evityfields.R;
import com.alrora.evityfields.onboarding.units.FacilityRowItem;

public class SelectFacilityCard extends OnboardingCard
{

    private static final String TAG = SelectFacilityCard.class.getSimpleName();
    public static String ACTION_SKIP_FACILITY = "com.alrora.evityfields.onboarding.skipFacility";
    public static String ACTION_SELECT_FACILITY_REQUESTED = "com.alrora.evityfields.onboarding.selectFacilityRequested";

    /**
     * Null means no facility is chosen, whether because of a skip, a reset or nothing being set
     * yet.
     */
    private FacilityRowItem selectedFacility;

    public SelectFacilityCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean showCheckOnDone() {
        return true;
    }

    @Override
    protected void onViewCreated(ViewGroup mainContentRoot, ViewGroup bottomContainer, LayoutInflater inflater) {
        // Inflated with attachToRoot false so the layout params come from bottomContainer, then
        // added explicitly below.
        ViewGroup selectFacilityView = (ViewGroup) inflater.inflate(R.layout.card_onboarding_select_facility, bottomContainer, false);

        View skipButton = selectFacilityView.findViewById(R.id.skipButton);
        View selectFacilityButton = selectFacilityView.findViewById(R.id.selectFacilityButton);

        skipButton.setOnClickListener(v -> onSkipButtonClicked(v));

        selectFacilityButton.setOnClickListener(v -> onSelectFacilityButtonClicked(v));

        bottomContainer.addView(selectFacilityView);
        // Visible right after creation; onActive, onToDo and onDone then show or hide it for each
        // state.
        bottomContainer.setVisibility(View.VISIBLE);
    }

    public void setSelectedFacility(FacilityRowItem facility) {
        selectedFacility = facility;
    }

    private void onSelectFacilityButtonClicked(View view) {
        Context context = getContext();
        if(context == null) return;
        Intent intent = new Intent(ACTION_SELECT_FACILITY_REQUESTED);
        context.sendBroadcast(intent);
    }

    private void onSkipButtonClicked(View view) {
        Context context = getContext();
        if(context == null) return;
        Intent intent = new Intent(ACTION_SKIP_FACILITY);
        context.sendBroadcast(intent);
    }

    public void onActive() {
        setMaximizedTitle(R.string.onboarding_select_facility_maximized_text);
        showBottomContainer();
        super.onActive();
    }

    public void onToDo() {
        setMinimizedTitle(R.string.onboarding_select_facility_minimized_text);
        hideBottomContainer();
        super.onToDo();
    }

    public void onDone() {
        // For example, null shows the no-facility text, while a facility yields the
        // chosen-facility string formatted with its name.
        if (selectedFacility == null) {
            setMinimizedTitle(R.string.onboarding_no_facility_chosen);
        } else {
            setMinimizedTitle(getResources().getString(R.string.onboarding_facility_chosen, selectedFacility.getName()));
        }
        hideBottomContainer();
        super.onDone();
    }

    /**
     * Only clears the selection; it neither changes state nor broadcasts anything.
     */
    public void onSkip() {
        setSelectedFacility(null);
    }

    @Override
    public void reset() {
        selectedFacility = null;
        hideError();
        hideProgress();
    }
}
