/*
 * Hosts the device onboarding screen. It builds cards keyed by card id and hands them, with the
 * device communicator, backend and authentication manager, to a generated UI state machine. It
 * then turns outside events into signals for that machine: card broadcasts, results from the
 * organization and facility pickers, new intents for discovered devices, and device read and write
 * callbacks, some with a payload. The machine calls back through StateMachineCallback to start the
 * pickers, log out, animate card layout changes and build error texts. Device listening follows
 * resume and pause, and onDestroy tears down the receivers, the machine and any mock shell.
 */
package com.alrora.evityfields.onboarding;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jayway.annostatemachine.SignalPayload;
import com.jayway.annostatemachine.android.util.AndroidMainThreadPoster;
import com.alrora.evityfields.Application;
import com.alrora.evityfields.R;
import com.alrora.evityfields.authentication.LoginActivity;
import com.alrora.evityfields.device.DeviceAdapter;
import com.alrora.evityfields.device.DeviceCommunicator;
import com.alrora.evityfields.device.DeviceConfig;
import com.alrora.evityfields.device.Flag;
import com.alrora.evityfields.device.IoTConnectionStringSetting;
import com.alrora.evityfields.device.ReadError;
import com.alrora.evityfields.device.WLRII.WLRIIDeviceAdapter;
import com.alrora.evityfields.device.WLRII.WLRIIDeviceConfig;
import com.alrora.evityfields.device.WriteError;
import com.alrora.evityfields.device.mock.MockDeviceAdapter;
import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.net.NetError;
import com.alrora.evityfields.net.onboarding.RegisterDevice;
import com.alrora.evityfields.net.userinfo.organization.Organization;
import com.alrora.evityfields.onboarding.cards.OnboardingCard;
import com.alrora.evityfields.onboarding.cards.SelectFacilityCard;
import com.alrora.evityfields.onboarding.cards.ShowNetworkConfigCard;
import com.alrora.evityfields.onboarding.generated.OnboardingUiStateMachineImpl;
import com.alrora.evityfields.onboarding.units.FacilityRowItem;
import com.alrora.evityfields.onboarding.units.SelectFacilityActivity;
import com.alrora.evityfields.onboarding.units.SelectOrganizationActivity;
import com.alrora.evityfields.onboarding.units.SelectUnitActivity;
import com.alrora.evityfields.ui.base.BaseActivity;

import dk.dravavia.nfctool.setting.Setting;

import java.util.HashMap;

public class OnboardingActivity extends BaseActivity implements DeviceCommunicator.Listener {
    /**
     * Card ids serve as keys in cards and as the card id extra in card broadcasts. Ids run from 1
     * to 6, so the default of 0 that the receivers read for a missing extra matches no card.
     */
    static final int CARD_ID_SELECT_ORGANIZATION = 1;
    static final int CARD_ID_SHOW_NETWORK_CONFIG_CARD = 2;
    static final int CARD_ID_REGISTER_DEVICE = 3;
    static final int CARD_ID_WRITE_CONFIG = 4;
    static final int CARD_ID_DONE = 5;
    static final int CARD_ID_SELECT_FACILITY = 6;

    @BindView(R.id.root)
    public ViewGroup root;
    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    private static final String TAG = OnboardingActivity.class.getSimpleName();
    /**
     * Request codes tell the two picker results apart in onActivityResult.
     */
    private static final int REQUEST_SELECT_ORGANIZATION = 17;
    public static final int REQUEST_SELECT_FACILITY = 18;

    private OnboardingUiStateMachineImpl stateMachine;
    /**
     * Filled by setUpCards in onCreate before the state machine is built, and given to the machine
     * as this same map.
     */
    private HashMap<Integer, OnboardingCard> cards = new HashMap<>();
    private DeviceCommunicator deviceCommunicator;

    /**
     * Set only when the application's device adapter is the mock one; onDestroy stops its shell
     * and clears the field.
     */
    private MockDeviceAdapter mockDeviceAdapter;
    /**
     * The state machine reaches the activity through this instance, which onCreate passes to its
     * constructor.
     */
    private StateMachineCallback stateMachineCallback = new StateMachineCallback() {

        @Override
        public void onImminentCardLayoutChanges() {
            // Starts a delayed ChangeBounds transition on root, so the next change to the card
            // layout is animated instead of jumping.
            TransitionManager.beginDelayedTransition(root, new ChangeBounds());
        }

        @Override
        public String getErrorMessage(RequestType requestType, int genericErrorResource, NetError error) {
            Resources r = getResources();

            if (null == error) {
                return r.getString(genericErrorResource);
            }

            // Checked before the type switch, so this subtype's message wins over whatever type it
            // reports.
            if (error instanceof RegisterDevice.AlreadyOnboardedError) {
                return r.getString(R.string.onboarding_cant_register_device_already_registered);
            }

            switch (error.getType()) {
                case Generic:
                    return r.getString(R.string.net_response_generic_error);
                case Conflict:
                    return r.getString(R.string.net_response_conflict_error);
                case NetworkError:
                    return r.getString(R.string.net_response_network_error);
                case ParseFailed:
                    return r.getString(R.string.net_response_parse_error);
                case InternalClientError:
                    return r.getString(R.string.net_response_internal_client_error);
                default:
                    return r.getString(genericErrorResource);
            }
        }

        @Override
        public void startSelectOrganizationActivity() {
            Intent i = new Intent(OnboardingActivity.this, SelectOrganizationActivity.class);
            // The chosen organization comes back in onActivityResult under
            // REQUEST_SELECT_ORGANIZATION.
            startActivityForResult(i, REQUEST_SELECT_ORGANIZATION);
        }

        @Override
        public void logOut() {
            doLogOut();
        }

        @Override
        public void startSelectFacilityActivity() {
            Intent intent = new Intent(OnboardingActivity.this, SelectFacilityActivity.class);
            // The facility picker needs the active organization. Without one, a toast is shown and
            // no activity starts, so no facility result and no signal follow.
            Organization selectedOrg = getAuthenticationManager().getActiveOrganization();
            if (null == selectedOrg) {
                Toast.makeText(OnboardingActivity.this, "Can't select facility, no selected organization", Toast.LENGTH_SHORT).show();
                return;
            }
            intent.putExtra(SelectFacilityActivity.EXTRA_ORGANIZATION, selectedOrg);
            startActivityForResult(intent, REQUEST_SELECT_FACILITY);
        }
    };

    /**
     * Each receiver turns one local card broadcast into a signal. All five are registered in
     * onCreate as not exported and unregistered in onDestroy.
     */
    BroadcastReceiver configNextButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stateMachine.send(OnboardingUiStateMachine.Signal.NextButtonClicked);
        }
    };

    BroadcastReceiver cardClickedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The card id extra says which card sent the broadcast; a missing extra reads as 0.
            int cardId = intent.getIntExtra(OnboardingCard.EXTRA_CARD_ID, 0);
            SignalPayload sp = new SignalPayload().put(OnboardingUiStateMachine.KEY_CARD_ID, cardId);
            stateMachine.send(OnboardingUiStateMachine.Signal.CardClicked, sp);
        }
    };

    BroadcastReceiver retryClickedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int cardId = intent.getIntExtra(OnboardingCard.EXTRA_CARD_ID, 0);
            SignalPayload sp = new SignalPayload().put(OnboardingUiStateMachine.KEY_CARD_ID, cardId);
            stateMachine.send(OnboardingUiStateMachine.Signal.RetryClickedOnCard, sp);
        }
    };

    BroadcastReceiver selectFacilityClickedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stateMachine.send(OnboardingUiStateMachine.Signal.SelectFacilityRequested);
        }
    };

    BroadcastReceiver skipFacilityClickedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stateMachine.send(OnboardingUiStateMachine.Signal.SkipFacilitySelection);
        }
    };

    /**
     * Each filter matches one action that the card views broadcast, and each is paired with the
     * receiver of the same name in onCreate.
     */
    IntentFilter configNextButtonIntentFilter = new IntentFilter(ShowNetworkConfigCard.ACTION_NEXT_BUTTON_CLICKED);
    IntentFilter cardClickedIntentFilter = new IntentFilter(OnboardingCard.ACTION_ONBOARDING_CARD_CLICKED);
    IntentFilter retryClickedIntentFilter = new IntentFilter(OnboardingCard.ACTION_ONBOARDING_CARD_RETRY);
    IntentFilter selectFacilityClickedIntentFilter = new IntentFilter(SelectFacilityCard.ACTION_SELECT_FACILITY_REQUESTED);
    IntentFilter skipFacilityClickedIntentFilter = new IntentFilter(SelectFacilityCard.ACTION_SKIP_FACILITY);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        // Fills root and toolbar. This must follow setContentView, and setUpCards uses root for
        // the network config card.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) { //actionBar may be null
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Cards must be in the map before the state machine is built with it below.
        setUpCards();

        deviceCommunicator = ((Application) getApplication()).getDeviceCommunicator();
        // From here until onDestroy removes it, this activity gets config, write and read
        // callbacks from the shared communicator.
        deviceCommunicator.addListener(this);

        // A WLRII adapter is given this activity; a mock adapter gets it too and starts its shell.
        DeviceAdapter da = ((Application) getApplication()).getDeviceAdapter();
        if (da instanceof WLRIIDeviceAdapter) {
            ((WLRIIDeviceAdapter) da).setActivity(this);
        } else if (da instanceof MockDeviceAdapter) {
            // Kept so onDestroy can stop the mock shell that is started here.
            mockDeviceAdapter = (MockDeviceAdapter) da;
            mockDeviceAdapter.setOnboardingActivity(this);
            mockDeviceAdapter.startShell();
        }

        // Each activity instance gets a fresh model. The machine starts in Init with the
        // application's listener and posts its work to the main thread.
        OnboardingModel model = new OnboardingModel();
        stateMachine = new OnboardingUiStateMachineImpl(
                cards,
                stateMachineCallback,
                model,
                deviceCommunicator,
                getBackend(),
                getAuthenticationManager());
        stateMachine.init(
                OnboardingUiStateMachine.State.Init,
                ((Application) getApplication()).getOnboardingStateMachineListener(),
                new AndroidMainThreadPoster(this));

        // Registered after the machine exists, since every receiver sends straight to
        // stateMachine.
        ContextCompat.registerReceiver(this, configNextButtonReceiver, configNextButtonIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, cardClickedReceiver, cardClickedIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, retryClickedReceiver, retryClickedIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, skipFacilityClickedReceiver, skipFacilityClickedIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, selectFacilityClickedReceiver, selectFacilityClickedIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void setUpCards() {
        // Each card view gets its id and is stored under it; the network config card also gets
        // root as its scene root.
        OnboardingCard selectOrgCard = findViewById(R.id.selectOrganization);
        selectOrgCard.setCardId(CARD_ID_SELECT_ORGANIZATION);
        cards.put(CARD_ID_SELECT_ORGANIZATION, selectOrgCard);

        OnboardingCard selectFacilityCard = findViewById(R.id.selectFacility);
        selectFacilityCard.setCardId(CARD_ID_SELECT_FACILITY);
        cards.put(CARD_ID_SELECT_FACILITY, selectFacilityCard);

        ShowNetworkConfigCard showNetworkConfigCard = findViewById(R.id.showConfig);
        showNetworkConfigCard.setCardId(CARD_ID_SHOW_NETWORK_CONFIG_CARD);
        showNetworkConfigCard.setSceneRootView(root);
        cards.put(CARD_ID_SHOW_NETWORK_CONFIG_CARD, showNetworkConfigCard);

        OnboardingCard registerDeviceCard = findViewById(R.id.registerDevice);
        registerDeviceCard.setCardId(CARD_ID_REGISTER_DEVICE);
        cards.put(CARD_ID_REGISTER_DEVICE, registerDeviceCard);

        OnboardingCard writeConfigCard = findViewById(R.id.writeConfig);
        writeConfigCard.setCardId(CARD_ID_WRITE_CONFIG);
        cards.put(CARD_ID_WRITE_CONFIG, writeConfigCard);

        OnboardingCard doneCard = findViewById(R.id.done);
        doneCard.setCardId(CARD_ID_DONE);
        cards.put(CARD_ID_DONE, doneCard);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The communicator listens only while the activity is resumed, and every card is told of
        // resume and pause as well.
        deviceCommunicator.startListening();
        for (OnboardingCard c : cards.values()) {
            c.onActivityResumed();
        }
    }

    @Override
    protected void onPause() {
        // Listening stops and the cards are paused before super.onPause, the reverse of onResume,
        // which starts them after super.
        deviceCommunicator.stopListening();
        for (OnboardingCard c : cards.values()) {
            c.onActivityPaused();
        }
        super.onPause();
    }

    /**
     * Back does not simply close the screen: it logs out and returns to login.
     */
    @Override
    public void onBackPressed() {
        doLogOut();
    }

    private void doLogOut() {
        // The session ends first, then LoginActivity starts and this activity finishes.
        getAuthenticationManager().logOut();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finishAfterTransition();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent means a device was found. The communicator is told of the connection before
        // the machine gets DeviceFound with the intent as payload.
        deviceCommunicator.onDeviceConnected();

        stateMachine.send(OnboardingUiStateMachine.Signal.DeviceFound, new SignalPayload().put(OnboardingUiStateMachine.KEY_DEVICE_DISCOVERED_INTENT, intent));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK organization result sends OrganizationSelected with the chosen Organization, and
        // any other result code sends OrganizationChangeAborted. An OK facility result sends
        // FacilitySelected, or SkipFacilitySelection when there were no items; anything else sends
        // FacilitySelectionAborted. Other request codes are ignored.
        Logger.d(TAG, "onActivityResult - request code: " + requestCode);
        if (requestCode == REQUEST_SELECT_ORGANIZATION) {
            if (Activity.RESULT_OK == resultCode) {

                Organization selectedOrg = (Organization) data.getSerializableExtra(SelectUnitActivity.KEY_SELECTED_ITEM);
                Logger.d(TAG, "Selected: " + selectedOrg.name);
                SignalPayload sp = new SignalPayload().put(OnboardingUiStateMachine.KEY_ORGANIZATION, selectedOrg);
                stateMachine.send(OnboardingUiStateMachine.Signal.OrganizationSelected, sp);
            } else {
                stateMachine.send(OnboardingUiStateMachine.Signal.OrganizationChangeAborted);
            }
        } else if (requestCode == REQUEST_SELECT_FACILITY) {
            if (Activity.RESULT_OK == resultCode) {
                // A missing flag defaults to true, so a result without it is read as a real
                // selection.
                boolean hadItems = data.getBooleanExtra(SelectUnitActivity.KEY_HAD_ITEMS_TO_CHOOSE_FROM, true);
                if (hadItems) {
                    FacilityRowItem selectedFacility = (FacilityRowItem) data.getSerializableExtra(SelectUnitActivity.KEY_SELECTED_ITEM);
                    Logger.d(TAG, "Selected: " + selectedFacility.getName());
                    SignalPayload sp = new SignalPayload().put(OnboardingUiStateMachine.KEY_FACILITY, selectedFacility);
                    stateMachine.send(OnboardingUiStateMachine.Signal.FacilitySelected, sp);
                } else {
                    stateMachine.send(OnboardingUiStateMachine.Signal.SkipFacilitySelection);
                }
            } else {
                stateMachine.send(OnboardingUiStateMachine.Signal.FacilitySelectionAborted);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the five registrations in onCreate; each receiver is registered once, so each is
        // unregistered once.
        unregisterReceiver(configNextButtonReceiver);
        unregisterReceiver(cardClickedReceiver);
        unregisterReceiver(retryClickedReceiver);
        unregisterReceiver(skipFacilityClickedReceiver);
        unregisterReceiver(selectFacilityClickedReceiver);

        // The machine is shut down and the field cleared, so this cleanup runs only once.
        if (null != stateMachine) {
            stateMachine.shutDown();
            stateMachine = null;
        }

        if (null != mockDeviceAdapter) {
            mockDeviceAdapter.stopShell();
            mockDeviceAdapter = null;
        }

        // Detaches from the shared communicator, which outlives this activity.
        deviceCommunicator.removeListener(this);

        super.onDestroy();
    }

    /**
     * Runs the same path a real device intent takes, with onNewIntent and its signals posted to
     * the UI thread.
     */
    public void injectNewIntent(Intent intent) {
        // Called from the mock adapter's console thread; a tag intent arrives on the main thread.
        runOnUiThread(() -> onNewIntent(intent));
    }

    @Override
    public void onConfigReceived(DeviceConfig config) {
        if (!(config instanceof WLRIIDeviceConfig)) {
            throw new IllegalArgumentException("DeviceConfig of type " + config.getClass().getName() + " is not supported.");
        }

        WLRIIDeviceConfig wc = (WLRIIDeviceConfig) config;

        stateMachine.send(
                OnboardingUiStateMachine.Signal.ConfigRetrieved,
                new SignalPayload()
                        .put(OnboardingUiStateMachine.KEY_DEVICE_SETTINGS, wc.getSettings())
                        .put(OnboardingUiStateMachine.KEY_DEVICE_INFO, wc.getDeviceInfo()));
    }

    @Override
    public void onWriteError(WriteError writeError) {
        // A failed IoT connection string write counts as an onboarding config failure. Any other
        // failed setting is sent with the setting itself. Types not listed become
        // GenericWriteError.
        switch (writeError.getType()) {
            case Disconnected:
                stateMachine.send(OnboardingUiStateMachine.Signal.DeviceDisconnected);
                break;

            case WriteFlagFailed:
                // The cast relies on every WriteFlagFailed error being a WriteFlagError, and the
                // same holds for WriteSettingError below.
                WriteError.WriteFlagError wfe = (WriteError.WriteFlagError) writeError;
                stateMachine.send(
                        OnboardingUiStateMachine.Signal.WriteFlagFail,
                        new SignalPayload()
                                .put(OnboardingUiStateMachine.KEY_FLAG, wfe.getFlag())
                );
                break;

            case WriteSettingFailed:
                WriteError.WriteSettingError swe = (WriteError.WriteSettingError) writeError;
                if (!(swe.getSetting() instanceof IoTConnectionStringSetting)) {
                    stateMachine.send(
                            OnboardingUiStateMachine.Signal.SettingWriteFailed,
                            new SignalPayload()
                                    .put(OnboardingUiStateMachine.KEY_SETTING, swe.getSetting())
                    );
                } else {
                    stateMachine.send(OnboardingUiStateMachine.Signal.OnboardingConfigWriteFailed);
                }
                break;

            default:
                stateMachine.send(OnboardingUiStateMachine.Signal.GenericWriteError);
        }
    }

    @Override
    public void onSettingWritten(final Setting setting) {
        // Writing the IoT connection string completes the onboarding config. Any other setting is
        // sent as a plain SettingWritten with the setting as payload.
        if (setting instanceof IoTConnectionStringSetting) {
            stateMachine.send(OnboardingUiStateMachine.Signal.OnboardingConfigWritten);
        } else {
            stateMachine.send(
                    OnboardingUiStateMachine.Signal.SettingWritten,
                    new SignalPayload().put(OnboardingUiStateMachine.KEY_SETTING, setting)
            );
        }
    }

    @Override
    public void onFlagWritten(final Flag flag) {
        stateMachine.send(
                OnboardingUiStateMachine.Signal.FlagWritten,
                new SignalPayload().put(OnboardingUiStateMachine.KEY_FLAG, flag)
        );
    }

    @Override
    public void onReadError(ReadError readError) {
        // Read error types not listed here send no signal.
        switch (readError.getType()) {
            case Disconnected:
                stateMachine.send(OnboardingUiStateMachine.Signal.DeviceDisconnected);
                break;

            case ReadConfigFailed:
                stateMachine.send(OnboardingUiStateMachine.Signal.GetConfigFailed);
                break;

            case GenericError:
                stateMachine.send(OnboardingUiStateMachine.Signal.GenericReadError);
                break;

            default:
                break;
        }
    }

    /**
     * Calls the state machine makes back into the activity; stateMachineCallback is the activity's
     * implementation.
     */
    public interface StateMachineCallback {
        /**
         * Tells getErrorMessage which kind of request failed.
         */
        enum RequestType {
            RegisterDevice,
            Other,
        }

        String getErrorMessage(RequestType requestType, int genericErrorResource, NetError error);

        void startSelectOrganizationActivity();

        void logOut();

        void startSelectFacilityActivity();

        void onImminentCardLayoutChanges();
    }
}
