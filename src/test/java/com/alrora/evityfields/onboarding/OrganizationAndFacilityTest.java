/*
 * Drives the organization and facility steps of OnboardingActivity with the users known to the
 * AppTestBase backend: tech has several organizations, solo has one and nobody has none. Pickers
 * are started for a result. A test takes the started intent, opens that activity, clicks a row and
 * hands the result back to onboarding. The selectOrganization and selectFacility cards show the
 * outcome, and their retry button either repeats the request or logs out. The backend failure flag
 * is shared between tests, so @After clears it.
 */
package com.alrora.evityfields.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alrora.evityfields.AppTestBase;
import com.alrora.evityfields.R;
import com.alrora.evityfields.authentication.LoginActivity;
import com.alrora.evityfields.onboarding.units.SelectFacilityActivity;
import com.alrora.evityfields.onboarding.units.SelectOrganizationActivity;

import org.junit.After;
import org.junit.Test;

public class OrganizationAndFacilityTest extends AppTestBase {

    @After
    public void backendWorks() {
        backend.setFailing(false);
    }

    @Test
    public void severalOrganizationsOpenThePicker() {
        logIn("tech");
        OnboardingActivity onboarding = startOnboarding();
        // With several organizations the activity starts a picker, so the test waits for the
        // started intent rather than for a card.
        waitFor("organization picker", () -> shadowOf(onboarding).peekNextStartedActivityForResult() != null);

        SelectOrganizationActivity picker = openStarted(onboarding, SelectOrganizationActivity.class);
        waitFor("organizations", () -> showsText(picker.list, "North Care") && showsText(picker.list, "South Care"));
        // Old Care must not be listed.
        assertFalse(showsText(picker.list, "Old Care"));
        clickRow(picker, "South Care");
        returnResult(picker, onboarding);

        waitFor("organization chosen", () -> cardShows(onboarding, R.id.selectOrganization, "South Care")
                && cardShows(onboarding, R.id.selectFacility, onboarding.getString(R.string.onboarding_select_facility_maximized_text)));
        // The choice must reach the authentication manager, not only the card.
        assertEquals("South Care", app().getAuthenticationManager().getActiveOrganization().name);
    }

    @Test
    public void oneOrganizationIsTakenAndAFacilityChosenFromItsTree() {
        logIn("solo");
        OnboardingActivity onboarding = startOnboarding();
        waitFor("organization taken", () -> cardShows(onboarding, R.id.selectOrganization, "North Care"));
        // With a single organization no picker is started at all.
        assertEquals(null, shadowOf(onboarding).peekNextStartedActivityForResult());

        onboarding.findViewById(R.id.selectFacilityButton).performClick();
        waitFor("facility picker", () -> shadowOf(onboarding).peekNextStartedActivityForResult() != null);
        SelectFacilityActivity picker = openStarted(onboarding, SelectFacilityActivity.class);
        waitFor("facility tree", () -> showsText(picker.list, "East District") && showsText(picker.list, "Birch House"));
        // Neither Head Office nor Ward 1 may appear, in line with the pruning that
        // FacilityTreeTest checks.
        assertFalse(showsText(picker.list, "Head Office") || showsText(picker.list, "Ward 1"));
        // Left padding grows with depth: organization, then district, then facility.
        int organizationIndent = row(picker, "North Care").getPaddingLeft();
        int districtIndent = row(picker, "East District").getPaddingLeft();
        assertTrue(organizationIndent < districtIndent && districtIndent < row(picker, "Birch House").getPaddingLeft());

        clickRow(picker, "East District");
        // Clicking a row that is not a facility must leave the picker open.
        assertFalse("a branch that is no facility can't be chosen", picker.isFinishing());
        clickRow(picker, "Birch House");
        returnResult(picker, onboarding);

        // The expected text comes from the same format resource the card uses.
        String chosen = onboarding.getString(R.string.onboarding_facility_chosen, "Birch House");
        // Choosing a facility moves the flow on to the read-device instruction.
        waitFor("facility chosen", () -> cardShows(onboarding, R.id.selectFacility, chosen)
                && cardShows(onboarding, R.id.showConfig, onboarding.getString(R.string.onboarding_scan_device_read_config_instruction)));
    }

    @Test
    public void facilityCanBeSkipped() {
        OnboardingActivity onboarding = onboardWithoutFacility();
        assertTrue(cardShows(onboarding, R.id.selectFacility, onboarding.getString(R.string.onboarding_no_facility_chosen)));
    }

    @Test
    public void noOrganizationsOffersLogOut() {
        logIn("nobody");
        OnboardingActivity onboarding = startOnboarding();
        waitFor("no organizations", () -> cardShows(onboarding, R.id.selectOrganization, onboarding.getString(R.string.no_organizations_message)));
        // With no organizations, the retry button logs out instead of asking again.
        onboarding.findViewById(R.id.selectOrganization).findViewById(R.id.retry).performClick();

        waitFor("logged out", () -> !app().getAuthenticationManager().isAuthenticated());
        // After logging out, the next activity started is LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failureOffersRetry() {
        logIn("solo");
        // The flag is set before startOnboarding so that the first organization request fails.
        backend.setFailing(true);
        OnboardingActivity onboarding = startOnboarding();
        String failed = onboarding.getString(R.string.onboarding_get_organizations_failed);
        waitFor("error", () -> cardShows(onboarding, R.id.selectOrganization, failed));

        backend.setFailing(false);
        onboarding.findViewById(R.id.selectOrganization).findViewById(R.id.retry).performClick();
        waitFor("organization taken", () -> cardShows(onboarding, R.id.selectOrganization, "North Care"));
    }

    @Test
    public void backKeyLogsOut() {
        logIn("solo");
        OnboardingActivity onboarding = startOnboarding();
        // Pressing back here logs out, starts LoginActivity and finishes onboarding.
        onboarding.onBackPressed();
        waitFor("logged out", () -> !app().getAuthenticationManager().isAuthenticated());
        assertEquals(LoginActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
    }
}
