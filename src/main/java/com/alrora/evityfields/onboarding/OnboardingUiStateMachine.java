/*
 * Base class for a state machine that moves the onboarding screen through its cards in a fixed
 * order: choose an organization, choose or skip a facility, read a device's network settings over
 * an NFC tag and write them back, register the device with the backend, write the returned
 * onboarding config to the device, then set its settings-updated flag. Backend replies arrive
 * through two callbacks, which only turn each reply into a signal sent back to this machine, so
 * every result is handled as a signal. The guard and action methods read signal payloads by the
 * KEY_ constants and update the cards, and most of them call onImminentCardLayoutChanges before
 * touching a card. Several fields carry state from one step to a later one: the chosen facility,
 * the no-organizations flag, the count of network settings still unconfirmed, and the onboarding
 * config from the backend. setUpCards must run first, because every card field stays null until it
 * has looked the cards up.
 */
package com.alrora.evityfields.onboarding;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.jayway.annostatemachine.SignalPayload;
import com.alrora.evityfields.R;
import com.alrora.evityfields.authentication.AuthenticationManager;
import com.alrora.evityfields.device.DeviceCommunicator;
import com.alrora.evityfields.device.Flag;
import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.net.NetResponse;
import com.alrora.evityfields.net.backend.Backend;
import com.alrora.evityfields.net.backend.BackendResponseCallback;
import com.alrora.evityfields.net.onboarding.OnboardingConfig;
import com.alrora.evityfields.net.userinfo.organization.Organization;
import com.alrora.evityfields.onboarding.cards.DoneCard;
import com.alrora.evityfields.onboarding.cards.OnboardingCard;
import com.alrora.evityfields.onboarding.cards.RegisterDeviceCard;
import com.alrora.evityfields.onboarding.cards.SelectFacilityCard;
import com.alrora.evityfields.onboarding.cards.SelectOrganizationCard;
import com.alrora.evityfields.onboarding.cards.ShowNetworkConfigCard;
import com.alrora.evityfields.onboarding.cards.WriteConfigCard;
import com.alrora.evityfields.onboarding.units.FacilityRowItem;
import com.alrora.evityfields.ui.model.UiSetting;
import com.alrora.evityfields.utils.SafePayloadGet;
import com.alrora.evityfields.utils.SelfSendingStateMachine;

import dk.dravavia.nfctool.device.Device;
import dk.dravavia.nfctool.setting.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

/**
 * Declares the machine's State and Signal enums and its handler methods. Each boolean method
 * returns true only when the payload matches the case it covers, such as the clicked card id, the
 * organization count or the flag id, and false otherwise.
 */
public abstract class OnboardingUiStateMachine extends SelfSendingStateMachine {

    private static final String TAG = OnboardingUiStateMachine.class.getSimpleName();

    // Keys used in payloads.
    static final String KEY_SETTING = "setting";
    /**
     * Holds an Organization[] from the backend, which may be null or empty. It is read by the
     * three organization-count guards.
     */
    private static final String KEY_ORGANIZATIONS = "organizations";
    static final String KEY_FACILITY = "facility";
    private static final String KEY_ERROR_STRING = "errorString";
    private static final String KEY_ONBOARDING_CONFIG = "onboardingConfig";
    static final String KEY_DEVICE_INFO = "deviceInfo";
    static final String KEY_DEVICE_SETTINGS = "deviceSettings";
    static final String KEY_FLAG = "flag";
    static final String KEY_ORGANIZATION = "organization";
    /**
     * Holds an Intent. Where a tag is needed, it is read from the intent's NfcAdapter.EXTRA_TAG
     * extra.
     */
    static final String KEY_DEVICE_DISCOVERED_INTENT = "deviceIntent";
    /**
     * Read with a default of -1, so a payload without a card id matches none of the
     * OnboardingActivity card ids, and every click guard returns false for it.
     */
    static final String KEY_CARD_ID = "cardId";

    /**
     * Maps OnboardingActivity card-id constants to cards. setUpCards casts each entry to its
     * concrete card type, so an entry of the wrong type throws ClassCastException there.
     */
    private HashMap<Integer, OnboardingCard> cards;
    private final OnboardingModel model;
    private final DeviceCommunicator deviceCommunicator;
    private final Backend backend;
    private final AuthenticationManager authenticationManager;
    private OnboardingActivity.StateMachineCallback callback;

    private OnboardingConfig onboardingConfig;
    /**
     * Set to true only in noOrganizations and never cleared in this class. Once set, it stops
     * selectOrganizationCardClicked from opening the organization picker.
     */
    private boolean doesntHaveOrganizations;
    /**
     * Stays null when facility selection is skipped or no facility exists, and getOnboardingInfo
     * then sends a null facility id.
     */
    private FacilityRowItem selectedFacility;
    /**
     * Gates facilityCardClicked, so the facility card can be reopened only after a facility was
     * chosen or skipped.
     */
    private boolean hasMadeFacilityChoice;
    /**
     * Set to the number of settings when a network write starts. It is decremented once for each
     * confirmed setting that belongs to the card's current config.
     */
    private int numNetworkSettingsLeftToWrite;
    /**
     * Filled by setUpCards in flow order. goToCard depends on this order to decide which cards
     * come after its target.
     */
    private ArrayList<OnboardingCard> orderedListOfCards;
    private SelectOrganizationCard selectOrganizationCard;
    private SelectFacilityCard selectFacilityCard;
    private ShowNetworkConfigCard showNetworkConfigCard;
    private RegisterDeviceCard registerDeviceCard;
    private WriteConfigCard writeConfigToDeviceCard;
    private DoneCard doneCard;

    public OnboardingUiStateMachine(HashMap<Integer, OnboardingCard> cards,
                                    OnboardingActivity.StateMachineCallback stateMachineCallback,
                                    OnboardingModel onboardingModel,
                                    DeviceCommunicator deviceCommunicator,
                                    Backend backend,
                                    AuthenticationManager authenticationManager) {
        this.cards = cards;
        this.model = onboardingModel;
        this.deviceCommunicator = deviceCommunicator;
        this.backend = backend;
        this.authenticationManager = authenticationManager;
        this.callback = stateMachineCallback;
    }

    /**
     * Lists the flow's states, roughly in the order the cards progress.
     */
    public enum State {
        Init,
        CardsInitialized,
        GettingOrganizations,
        SelectingOrganization,
        ErrorGettingOrganizations,
        NoOrganizations,
        SelectingFacility,
        QuerySetFacility,
        WaitForDevice,
        GetConfig,
        DisplayConfig,
        WaitForDeviceWriteNetworkConfig,
        WritingNetworkConfig,
        GettingOnboardingInfo,
        CouldntGetOnboardingInfo,
        WriteOnboardingConfigToDevice,
        WritingOnboardingConfigToDevice,
        ErrorWritingConfig,
        WriteOnboardingConfigFailed,
        DeviceLostDuringOnboardingConfigWrite,
        SettingConfigUpdatedFlag,
        DeviceOnboarded
    }

    /**
     * Signals from the UI, the device communicator and the backend callbacks. Their data travels
     * in a SignalPayload under the KEY_ constants.
     */
    public enum Signal {
        GetOrganizationsSuccess,
        GetOrganizationsFailure,
        OrganizationSelected,
        OrganizationChangeAborted,
        FacilitySelected,
        FacilitySelectionAborted,
        SkipFacilitySelection,
        SelectFacilityRequested,
        DeviceFound,
        DeviceDisconnected,
        ConfigRetrieved,
        GetConfigFailed,
        GenericWriteError,
        GenericReadError,
        NotAuthorized,
        GetOnboardingInfoSuccess,
        GetOnboardingInfoFailure,
        OnboardingConfigWritten,
        OnboardingConfigWriteFailed,
        NextButtonClicked,
        CardClicked,
        RetryClickedOnCard,
        SettingWritten,
        SettingWriteFailed,
        FlagWritten,
        WriteFlagFail
    }

    /**
     * Does no work on the backend's callback path. It only converts the reply into a signal that
     * this machine handles later.
     */
    private BackendResponseCallback<NetResponse<Organization[]>> getOrganizationsHandler = response -> handleGetOrganizationsResponse(response);

    private void handleGetOrganizationsResponse(NetResponse<Organization[]> response) {
        if (response.isSuccessful()) {
            Organization[] organizations = response.getData();
            // The array may still be null or empty. noOrganizations treats both the same way.
            sendToSelf(Signal.GetOrganizationsSuccess, new SignalPayload()
                    .put(KEY_ORGANIZATIONS, organizations));
        } else {
            // The activity callback builds the user-facing message from the request type, a
            // fallback string resource and the response's error.
            String errortxt = callback.getErrorMessage(OnboardingActivity.StateMachineCallback.RequestType.Other,
                    R.string.onboarding_get_organizations_failed, response.getError());
            sendToSelf(Signal.GetOrganizationsFailure, new SignalPayload().put(KEY_ERROR_STRING,
                    errortxt));
        }
    }

    /**
     * Like getOrganizationsHandler, this converts the device-registration reply into a
     * GetOnboardingInfoSuccess or GetOnboardingInfoFailure signal.
     */
    private BackendResponseCallback<NetResponse<OnboardingConfig>> registerDeviceHandler = response -> handleRegisterDeviceResponse(response);

    private void handleRegisterDeviceResponse(NetResponse<OnboardingConfig> response) {
        if (response.isSuccessful()) {
            OnboardingConfig onboardingInfo = response.getData();
            sendToSelf(Signal.GetOnboardingInfoSuccess, new SignalPayload()
                    .put(KEY_ONBOARDING_CONFIG, onboardingInfo));
        } else {
            sendToSelf(Signal.GetOnboardingInfoFailure, new SignalPayload()
                    .put(KEY_ERROR_STRING, callback.getErrorMessage(OnboardingActivity.StateMachineCallback.RequestType.RegisterDevice, R.string.onboarding_register_device_failed, response.getError())));
        }
    }

    /**
     * Walks the ordered list from its end back to the target card. Each card after the target is
     * reset and set to to-do. The target is activated, and reset first only when resetCard is
     * true. Cards before the target are left untouched. Example: with the target
     * showNetworkConfigCard at index 2, the done, write-config and register cards are reset to
     * to-do, then the network card becomes active. If the target is not in the list, every card is
     * reset to to-do.
     */
    private void goToCard(OnboardingCard card, boolean resetCard, boolean layoutChanges) {
        ListIterator<OnboardingCard> li = orderedListOfCards.listIterator(orderedListOfCards.size());
        // Notifies the callback before any card changes, and only when the caller asks for it.
        if (layoutChanges) {
            callback.onImminentCardLayoutChanges();
        }
        while (li.hasPrevious()) {
            // Walk backwards: cards after the target are reset to to-do, the target becomes active
            OnboardingCard c = li.previous();
            if (c == card) {
                if (resetCard) {
                    c.reset();
                }
                c.onActive();
                break;
            } else {
                c.reset();
                c.onToDo();
            }
        }
    }

    /**
     * Looks up each card by its id and builds the ordered list that goToCard walks. It always
     * returns true.
     */
    protected boolean setUpCards()
    {
        selectOrganizationCard = (SelectOrganizationCard) cards.get(OnboardingActivity.CARD_ID_SELECT_ORGANIZATION);
        selectFacilityCard = (SelectFacilityCard) cards.get(OnboardingActivity.CARD_ID_SELECT_FACILITY);
        showNetworkConfigCard = (ShowNetworkConfigCard) cards.get(OnboardingActivity.CARD_ID_SHOW_NETWORK_CONFIG_CARD);
        registerDeviceCard = (RegisterDeviceCard) cards.get(OnboardingActivity.CARD_ID_REGISTER_DEVICE);
        writeConfigToDeviceCard = (WriteConfigCard) cards.get(OnboardingActivity.CARD_ID_WRITE_CONFIG);
        doneCard = (DoneCard) cards.get(OnboardingActivity.CARD_ID_DONE);

        orderedListOfCards = new ArrayList<>();
        orderedListOfCards.add(selectOrganizationCard);
        orderedListOfCards.add(selectFacilityCard);
        orderedListOfCards.add(showNetworkConfigCard);
        orderedListOfCards.add(registerDeviceCard);
        orderedListOfCards.add(writeConfigToDeviceCard);
        orderedListOfCards.add(doneCard);

        // Always start from the beginning
        goToCard(selectOrganizationCard, true, false);
        return true;
    }

    /**
     * Fetches organizations only when none is active, calling the backend with the fixed arguments
     * 0 and 10. It returns false when one is already active, which leaves that case to
     * alreadySelectedOrganization.
     */
    protected boolean gettingOrganizations()
    {
        if (authenticationManager.getActiveOrganization() == null) {
            selectOrganizationCard.onGettingOrganizations();
            backend.getOrganizationsForUser(0, 10, getOrganizationsHandler);
            return true;
        }
        return false;
    }

    /**
     * Handles the case gettingOrganizations declines: it reuses the already active organization
     * and completes the organization step at once.
     */
    public boolean alreadySelectedOrganization()
    {
        Organization organization = authenticationManager.getActiveOrganization();
        if( organization != null)
        {
            handleOrganizationSelected(organization);
            return true;
        }
        return false;
    }

    protected void errorGettingOrganizations()
    {
        callback.onImminentCardLayoutChanges();
        selectOrganizationCard.onErrorGettingOrganizations();
    }

    /**
     * Retries the fetch only when the retry came from the organization card, and shows the loading
     * state again before calling the backend.
     */
    protected boolean retryGetOrganizations(SignalPayload payload) {
        int cardId = payload.getInt(KEY_CARD_ID, -1);
        if (cardId == OnboardingActivity.CARD_ID_SELECT_ORGANIZATION) {
            callback.onImminentCardLayoutChanges();
            selectOrganizationCard.onGettingOrganizations();
            backend.getOrganizationsForUser(0, 10, getOrganizationsHandler);
            return true;
        }
        return false;
    }

    /**
     * One of three guards that split on the organization count: exactly one organization is
     * selected automatically. For example, an array of length 1 leads here, and length 3 leads to
     * multipleOrganizations.
     */
    protected boolean onlyOneOrganization(SignalPayload<Signal> payload) {
        Organization[] organizations = SafePayloadGet.get(payload, KEY_ORGANIZATIONS);
        if (organizations != null && organizations.length == 1) {
            handleOrganizationSelected(organizations[0]);
            return true;
        }
        return false;
    }

    /**
     * Covers both a null array and an empty one. It records that there are no organizations, which
     * later blocks reopening the picker.
     */
    protected boolean noOrganizations(SignalPayload<Signal> payload) {
        Organization[] organizations = SafePayloadGet.get(payload, KEY_ORGANIZATIONS);
        if (organizations == null || organizations.length == 0) {
            doesntHaveOrganizations = true;
            callback.onImminentCardLayoutChanges();
            selectOrganizationCard.onNoOrganizations();
            return true;
        }
        return false;
    }

    /**
     * Logs out only when the click came from the organization card.
     */
    protected boolean logOut(SignalPayload payload) {
        int cardId = payload.getInt(KEY_CARD_ID, -1);
        if (cardId == OnboardingActivity.CARD_ID_SELECT_ORGANIZATION) {
            callback.logOut();
            return true;
        }
        return false;
    }

    /**
     * Covers more than one organization: the card switches to its selecting state and the picker
     * activity opens.
     */
    protected boolean multipleOrganizations(SignalPayload<Signal> payload) {
        Organization[] organizations = SafePayloadGet.get(payload, KEY_ORGANIZATIONS);
        if (organizations != null && organizations.length > 1) {
            callback.onImminentCardLayoutChanges();
            selectOrganizationCard.onSelectOrganization();
            callback.startSelectOrganizationActivity();
            return true;
        }
        return false;
    }

    /**
     * Reopens the picker on an organization-card click. Unlike selectOrganizationCardClicked, it
     * does not check doesntHaveOrganizations and does not rewind the cards.
     */
    protected boolean selectOrganizationCardClickedWhenSelectingOrg (SignalPayload payload)
    {
        int cardId = payload.getInt(KEY_CARD_ID, -1);
        if( cardId == OnboardingActivity.CARD_ID_SELECT_ORGANIZATION ) {
            callback.startSelectOrganizationActivity();
            return true;
        }
        return false;
    }

    /**
     * Besides opening the picker, it rewinds the flow to the organization card without resetting
     * that card, so every later card is reset to to-do.
     */
    protected boolean selectOrganizationCardClicked(SignalPayload payload) {
        int cardId = payload.getInt(KEY_CARD_ID, -1);
        if (cardId == OnboardingActivity.CARD_ID_SELECT_ORGANIZATION && !(doesntHaveOrganizations)) {
            callback.startSelectOrganizationActivity();
            goToCard(selectOrganizationCard, false, true);
            return true;
        }
        return false;
    }

    /**
     * Expects the picker's result under KEY_ORGANIZATION. A missing organization changes nothing
     * and returns false.
     */
    protected boolean organizationSelected(SignalPayload payload) {
        Organization organization = (Organization) payload.getObject(KEY_ORGANIZATION, null);

        if (organization != null) {
            handleOrganizationSelected(organization);
        }
        return organization != null;
    }

    /**
     * Stores the organization in the authentication manager and then reads it back for the card,
     * so the card shows what the manager holds. It advances to the facility card directly rather
     * than through goToCard.
     */
    private void handleOrganizationSelected(Organization organization)
    {
        authenticationManager.setActiveOrganization(organization);
        callback.onImminentCardLayoutChanges();
        selectOrganizationCard.setOrganization(authenticationManager.getActiveOrganization());
        selectOrganizationCard.onDone();
        selectFacilityCard.onActive();
    }

    /**
     * Used when the picker is dismissed: the already active organization completes the step again.
     * It returns false when none is active.
     */
    protected boolean organizationNotChanged(SignalPayload payload)
    {
        Organization organization = authenticationManager.getActiveOrganization();
        if(organization != null)
        {
            handleOrganizationSelected(organization);
            return true;
        }
        return false;
    }

    /**
     * Clears any earlier choice on entry, so a facility picked in an earlier pass is neither shown
     * as chosen nor sent to the backend.
     */
    protected void onEnterQuerySetFacility() {
        hasMadeFacilityChoice = false;
        selectedFacility = null;
    }


    /**
     * Always returns true after opening the facility picker.
     */
    protected boolean querySetFacility() {
        callback.onImminentCardLayoutChanges();
        callback.startSelectFacilityActivity();
        return true;
    }

    /**
     * Marks the choice as made without setting a facility, so selectedFacility stays null and no
     * facility id is sent at registration.
     */
    protected void skipFacilitySelection() {
        selectFacilityCard.onSkip();
        hasMadeFacilityChoice = true;
    }

    /**
     * Does the same as skipFacilitySelection: the card shows as skipped and the facility stays
     * null.
     */
    protected void noFacilitiesToChooseFrom() {
        selectFacilityCard.onSkip();
        hasMadeFacilityChoice = true;
    }

    protected void canceledSelectFacility() { }

    /**
     * Returns false and keeps the earlier state when the payload has no facility.
     */
    protected boolean facilitySelected(SignalPayload<Signal> payload) {
        FacilityRowItem facilityRowItem = SafePayloadGet.get(payload, KEY_FACILITY);
        if (facilityRowItem != null) {
            selectFacilityCard.setSelectedFacility(facilityRowItem);
            selectedFacility = facilityRowItem;
            hasMadeFacilityChoice = true;
            return true;
        }
        return false;
    }

    /**
     * Reopens the facility step, resetting its card and every later card, but only after a choice
     * or skip has been made.
     */
    protected boolean facilityCardClicked(SignalPayload<Signal> payload) {
        int cardId = payload.getInt(KEY_CARD_ID, -1);
        if (cardId == OnboardingActivity.CARD_ID_SELECT_FACILITY && hasMadeFacilityChoice) {
            goToCard(selectFacilityCard, true, true);
            return true;
        }
        return false;
    }

    protected void enterWaitForDevice()
    {
        callback.onImminentCardLayoutChanges();
        selectFacilityCard.onDone();
        showNetworkConfigCard.onActive();
    }

    /**
     * Marks the card as device-found before checking the intent, so the card shows that state even
     * when the intent is missing and false is returned.
     */
    protected boolean getConfig(SignalPayload<Signal> payload)
    {
        callback.onImminentCardLayoutChanges();
        showNetworkConfigCard.onDeviceFound();

        Intent intent = payload.getObject(KEY_DEVICE_DISCOVERED_INTENT, null);
        if (intent != null) {
            // Passes the NFC tag from the discovery intent to the communicator, which reads the
            // device's configuration from it.
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            deviceCommunicator.getConfig(tag);
            return true;
        } else {
            Logger.e(TAG, "No intent in key KEY_DEVICE_DISCOVERED_INTENT");
            return false;
        }
    }

    /**
     * Missing settings or device info are stored in the model as null, and the card then renders
     * from the model.
     */
    protected void showConfig(SignalPayload<Signal> payload)
    {
        List<UiSetting> settings = payload.getObject(KEY_DEVICE_SETTINGS, null);
        Device device = payload.getObject(KEY_DEVICE_INFO, null);

        Logger.d(TAG, "Showing config");
        model.setSettings(settings);
        model.setDeviceInfo(device);
        callback.onImminentCardLayoutChanges();
        showNetworkConfigCard.onConfigRetrieved(model);
    }

    protected void writeNetworkConfig() {
        callback.onImminentCardLayoutChanges();
        showNetworkConfigCard.onWriteNetworkConfigRequest();
    }

    /**
     * Sets the counter before starting the write, so every confirmation can decrement it. It
     * returns true even when the card has no config, in which case only an error is logged and
     * nothing is written.
     */
    protected boolean startNetworkConfigWrite() {
        List<Setting> settings = showNetworkConfigCard.getCurrentNetworkConfig();
        if (settings != null) {
            callback.onImminentCardLayoutChanges();
            showNetworkConfigCard.onWriteNetworkConfigDeviceFound();
            numNetworkSettingsLeftToWrite = settings.size();
            deviceCommunicator.writeSettings(settings);
        }
        else
        {
            Logger.e(TAG, "Couldn't write network config, no config returned from showNetworkConfigCard");
        }
        return true;
    }

    protected void onDeviceDisconnectWhenWritingNetworkConfig() {
        callback.onImminentCardLayoutChanges();
        showNetworkConfigCard.onWriteNetworkConfigRequest();
    }

    /**
     * Handles a failure only when the failed setting belongs to the card's current network config.
     * It then removes that whole config from the device write queue, not just the failed setting.
     */
    protected boolean onWriteNetworkConfigFailed(SignalPayload<Signal> payload) {
        Setting setting = SafePayloadGet.get(payload, KEY_SETTING);
        if (setting != null)
        {
            List<Setting> settings = showNetworkConfigCard.getCurrentNetworkConfig();
            if(settings.contains(setting))
            {
                callback.onImminentCardLayoutChanges();
                showNetworkConfigCard.onWriteNetworkConfigFailed();
                deviceCommunicator.removeSettingsFromWriteQueue(showNetworkConfigCard.getCurrentNetworkConfig());
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the retry only when the click came from the network-config card, which goes back to
     * its write-request state.
     */
    protected boolean retryWriteConfig(SignalPayload payload)
    {
        boolean retryingWriteConfig = payload.getInt(KEY_CARD_ID, -1) == OnboardingActivity.CARD_ID_SHOW_NETWORK_CONFIG_CARD;

        if (retryingWriteConfig) {
            callback.onImminentCardLayoutChanges();
            showNetworkConfigCard.onWriteNetworkConfigRequest();
        }
        return retryingWriteConfig;
    }

    /**
     * Returns true while confirmations are still outstanding and false once none remain. Example:
     * after writing 3 settings, the first two confirmations leave 2 and then 1 and return true,
     * and the third leaves 0 and returns false. A setting outside the current config does not
     * change the count. A missing setting is logged and returns false.
     */
    protected boolean onNetworkSettingWritten(SignalPayload<Signal> payload) {
        Setting setting = SafePayloadGet.get(payload, KEY_SETTING);
        if (setting != null) {
            if (showNetworkConfigCard.getCurrentNetworkConfig().contains(setting)) {
                numNetworkSettingsLeftToWrite--;
            }
            Logger.d(TAG, "Num settings left to write " + numNetworkSettingsLeftToWrite);
            return numNetworkSettingsLeftToWrite > 0;
        } else {
            Logger.e(TAG, "No setting passed to signal " + payload.getSignal());
        }
        return false;
    }

    /**
     * Registers the device only when an authorization string exists. When it is null or empty, the
     * method sends NotAuthorized and returns false.
     */
    protected boolean requestOnboardingInfo() {
        String authToken = authenticationManager.getAuthorizationString();
        if (authToken == null || authToken.isEmpty()) {
            sendToSelf(Signal.NotAuthorized);
            return false;
        }
        else
        {
            callback.onImminentCardLayoutChanges();
            showNetworkConfigCard.onDone();
            registerDeviceCard.onActive();
            getOnboardingInfo();
            return true;
        }
    }

    /**
     * Reads the serial number from the model and passes it as two arguments. It sends an empty
     * organization id when no organization is active and a null facility id when the facility step
     * was skipped. The reply comes back through registerDeviceHandler.
     */
    private void getOnboardingInfo() {

        /* Get onboarding info from back end */
        Logger.d(TAG, "Getting onboarding info...");

        String serial = model.getSerialNumber();
        String SN = model.getSerialNumber();
        String facilityId = null;
        if (selectedFacility != null) {
            facilityId = selectedFacility.getId();
        }

        Organization org = authenticationManager.getActiveOrganization();
        String organization = "";

        if(org != null)
        {
            organization = org.id;
        }
        backend.registerDevice(serial,organization,SN, 0, facilityId, "", "", registerDeviceHandler);
    }

    protected void onGettingOnboardingInfo()
    {
        showNetworkConfigCard.onDone();
    }

    /**
     * Shows the backend error text on the register card, or an empty string when the payload has
     * none.
     */
    public void goBackOnGetOnboardingInfoFailure(SignalPayload payload) {
        callback.onImminentCardLayoutChanges();
        registerDeviceCard.onError(payload.getString(KEY_ERROR_STRING, ""));
    }

    /**
     * Retries only for clicks on the register card, with the same authorization check as
     * requestOnboardingInfo.
     */
    protected boolean retryGetOnboardingInfo(SignalPayload payload) {
        boolean retryGetOnboardingInfo = payload.getInt(KEY_CARD_ID, -1) == OnboardingActivity.CARD_ID_REGISTER_DEVICE;
        if (retryGetOnboardingInfo) {
            String authToken = authenticationManager.getAuthorizationString();
            if (authToken == null || authToken.isEmpty()) {
                sendToSelf(Signal.NotAuthorized);
                return false;
            }
            else
            {
                callback.onImminentCardLayoutChanges();
                registerDeviceCard.hideError();
                registerDeviceCard.onActive();
                getOnboardingInfo();
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the earlier onboardingConfig when the payload has no OnboardingConfig, since
     * instanceof is false for null and for other types. The card still advances either way.
     */
    public void writeConfigToDevice(SignalPayload payload) {
        Object onboardingConfigObject = payload.getObject(KEY_ONBOARDING_CONFIG, null);
        if (onboardingConfigObject instanceof OnboardingConfig) {
            onboardingConfig = (OnboardingConfig) onboardingConfigObject;
        }
        callback.onImminentCardLayoutChanges();
        registerDeviceCard.onDone();
        writeConfigToDeviceCard.onActive();
    }

    /**
     * Checks only that a discovery intent is present. The write uses the stored onboardingConfig
     * and does not take a tag from the intent.
     */
    protected boolean writeOnboardingConfig(SignalPayload<Signal> payload) {
        callback.onImminentCardLayoutChanges();
        writeConfigToDeviceCard.onDeviceFound();

        Intent intent = payload.getObject(KEY_DEVICE_DISCOVERED_INTENT, null);
        if (intent != null) {
            deviceCommunicator.writeOnboardingConfig(onboardingConfig);
            return true;
        } else {
            Logger.e(TAG, "No intent in key KEY_DEVICE_DISCOVERED_INTENT");
            return false;
        }
    }

    protected void deviceLostWhileSendingOnboardingConfig() {
        callback.onImminentCardLayoutChanges();
        writeConfigToDeviceCard.onDeviceLostWhileWriting();
    }

    /**
     * Writes the same stored onboardingConfig again after the device is presented once more, and
     * returns false if the payload lacks the intent.
     */
    protected boolean deviceFoundAgain(SignalPayload payload) {
        writeConfigToDeviceCard.onDeviceFoundAgain();

        Intent intent = (Intent) payload.getObject(KEY_DEVICE_DISCOVERED_INTENT, null);
        if (intent != null) {
            deviceCommunicator.writeOnboardingConfig(onboardingConfig);
            return true;
        } else {
            Logger.e(TAG, "No intent in key KEY_DEVICE_DISCOVERED_INTENT");
            return false;
        }
    }

    protected void setConfigUpdatedFlag() {
        deviceCommunicator.setConfigUpdatedFlag();
    }

    protected void restartOnConfigUpdatedFlagSetFail() {
        callback.onImminentCardLayoutChanges();
        writeConfigToDeviceCard.onErrorWritingOnboardingConfig();
    }

    protected boolean goToDeviceOnboarded(SignalPayload<Signal> payload) {
        Flag flag = SafePayloadGet.get(payload, KEY_FLAG);
        // Completes the flow only when the written flag is SETTINGS_UPDATED. A signal for any
        // other flag, or for no flag, returns false.
        if (flag != null && flag.getId() == Flag.SETTINGS_UPDATED) {
            callback.onImminentCardLayoutChanges();
            writeConfigToDeviceCard.onDone();
            doneCard.onActive();
            return true;
        }
        return false;
    }


    protected boolean restartOnOnboardingWriteFailed(SignalPayload<Signal> payload) {
        Flag flag = SafePayloadGet.get(payload, KEY_FLAG);
        // Applies the same SETTINGS_UPDATED test to the failure signal before showing the write
        // error on the card.
        if (flag != null && flag.getId() == Flag.SETTINGS_UPDATED) {
            callback.onImminentCardLayoutChanges();
            writeConfigToDeviceCard.onErrorWritingOnboardingConfig();
            return true;
        }
        return false;
    }

    protected void restartOnOnboardingFlagSetFailedDisconnected() {
        callback.onImminentCardLayoutChanges();
        writeConfigToDeviceCard.onErrorWritingOnboardingConfig();
    }

    /**
     * Resets only the write-config card, and only when the retry came from that card. The earlier
     * cards stay done.
     */
    protected boolean retryWriteOnboardingConfig(SignalPayload payload) {
        boolean retryingWriteOnboardingConfig = payload.getInt(KEY_CARD_ID, -1) == OnboardingActivity.CARD_ID_WRITE_CONFIG;

        if (retryingWriteOnboardingConfig) {
            callback.onImminentCardLayoutChanges();
            writeConfigToDeviceCard.reset();
        }
        return retryingWriteOnboardingConfig;
    }


    protected void restartGetConfigOnDisconnectError() { }

    protected void restartGetConfigOnGetConfigFailed() { }

    /**
     * Starts over with a newly presented device: it rewinds to the network-config card with a
     * reset, which also resets the later cards, then reads the config from the intent's tag just
     * as getConfig does. The layout callback fires twice here, once directly and once inside
     * goToCard.
     */
    protected boolean onboardNewDevice(SignalPayload payload) {
        callback.onImminentCardLayoutChanges();
        goToCard(showNetworkConfigCard, true, true);
        showNetworkConfigCard.onDeviceFound();

        Intent intent = (Intent) payload.getObject(KEY_DEVICE_DISCOVERED_INTENT, null);
        if (intent != null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            deviceCommunicator.getConfig(tag);
            return true;
        } else {
            Logger.e(TAG, "No intent in key KEY_DEVICE_DISCOVERED_INTENT");
            return false;
        }
    }

    protected void restartGetConfigOnError()
    {

    }
}
