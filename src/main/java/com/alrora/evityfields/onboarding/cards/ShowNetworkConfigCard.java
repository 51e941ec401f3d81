package com.alrora.evityfields.onboarding.cards;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;

import com.alrora.evityfields.R;
import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.onboarding.OnboardingModel;
import com.alrora.evityfields.ui.model.UiSetting;
import com.alrora.evityfields.ui.style.Typefaces;
import com.alrora.nfclib.ui.components.DecoratedEditText;
import com.alrora.nfclib.ui.inputdecorators.AnyTextValidator;
import com.alrora.nfclib.ui.inputdecorators.FQDNTextInputDecorator;
import com.alrora.nfclib.ui.inputdecorators.IPV4TextValidator;
import com.alrora.nfclib.ui.inputdecorators.TextValidator;
import com.alrora.nfclib.ui.inputdecorators.TextValidatorUnion;

import dk.dravavia.nfctool.setting.Setting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ShowNetworkConfigCard extends OnboardingCard {
    private static final String TAG = ShowNetworkConfigCard.class.getSimpleName();

    /**
     * Action of the implicit broadcast sent by the next button, so receivers must register for
     * this exact string.
     */
    public static final String ACTION_NEXT_BUTTON_CLICKED = "next";

    private CheckBox dhcpEnabledCheckbox;
    private LinearLayout networkConfigLayout;
    private TextView id;
    private TextView iotHubHostname;
    private ViewGroup mainContentView;

    /**
     * Filtered settings shared by field building, the DHCP test and getCurrentNetworkConfig;
     * emptied by reset and refilled by onConfigRetrieved.
     */
    private ArrayList<UiSetting> settings = new ArrayList<>();
    /**
     * Chooses which of the two states onActive shows.
     */
    private boolean hasReceivedSettings = false;
    /**
     * Edit fields in the order they were added, index-aligned with addressesBeforeDhcpEnabled.
     */
    private ArrayList<EditText> networkConfigFields = new ArrayList<>();
    private ArrayList<String> addressesBeforeDhcpEnabled = new ArrayList<>();

    /**
     * Optional; while null, checkbox changes take effect without an animated transition.
     */
    private ViewGroup sceneRoot;

    private Drawable invalidDrawable;

    /**
     * Written into every field when DHCP is checked, and the value isDhcpEnabled tests each
     * setting against.
     */
    private final static String CLEARED_ADDRESS_FIELD = "0.0.0.0";

    public ShowNetworkConfigCard(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onViewCreated(final ViewGroup mainContentRoot, final ViewGroup bottomContainer, final LayoutInflater inflater) {
        // Inflated without attaching so it can be set up first and added once at the end of this
        // method.
        mainContentView = (ViewGroup) inflater.inflate(R.layout.fragment_onboarding_show_config, mainContentRoot, false);
        // Tinted once and passed to every DecoratedEditText created later.
        invalidDrawable = getResources().getDrawable(android.R.drawable.ic_dialog_alert, getContext().getTheme());
        invalidDrawable.setTint(getResources().getColor(R.color.errorIconColor));

        id = mainContentView.findViewById(R.id.id);
        iotHubHostname = mainContentView.findViewById(R.id.iotHubHostname);


       final Button nextButton = mainContentView.findViewById(R.id.nextButton);
       if (nextButton != null) {
            nextButton.setOnClickListener(view -> onNextButtonClicked());
        }
        mainContentView.setVisibility(GONE);

        networkConfigLayout = mainContentView.findViewById(R.id.networkConfig);
        dhcpEnabledCheckbox = mainContentView.findViewById(R.id.useDhcpCheckbox);
        // Runs only when the checked state actually changes, including the setChecked call in
        // onConfigRetrieved.
        dhcpEnabledCheckbox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (sceneRoot != null) {
                // Must start before the visibility change so ChangeBounds can animate the resize.
                TransitionManager.beginDelayedTransition(sceneRoot, new ChangeBounds());
            }
            if (isChecked) {
                backUpDhcpValues();
                setDhcpValues();
                networkConfigLayout.setVisibility(View.GONE);
            } else {
                restoreDhcpValues();
                networkConfigLayout.setVisibility(View.VISIBLE);
            }

        });
        mainContentRoot.addView(mainContentView);
    }

    /**
     * Each setText fires the field's TextWatcher, so the underlying settings also receive 0.0.0.0.
     */
    private void setDhcpValues() {
        for (final EditText field: networkConfigFields) {
            field.setText(CLEARED_ADDRESS_FIELD);
        }
    }

    private void restoreDhcpValues() {
        // Restores by index, so the counts must match; right after onConfigRetrieved the backup is
        // empty, so with, say, three fields and zero backups this logs and leaves the fields
        // untouched.
        if (networkConfigFields.size() != addressesBeforeDhcpEnabled.size()) {
            Logger.e(TAG, "The number of backed up fields differ from the available fields");
            return;
        }

        for (int i = 0; i < networkConfigFields.size(); i++) {
            networkConfigFields.get(i).setText(addressesBeforeDhcpEnabled.get(i));
        }
    }

    private void backUpDhcpValues() {
        // Replaces any earlier backup with a fresh snapshot of the current texts.
        addressesBeforeDhcpEnabled.clear();
        for (final EditText field: networkConfigFields) {
            addressesBeforeDhcpEnabled.add(field.getText().toString());
        }
    }

    public void setSceneRootView(final ViewGroup sceneRoot) {
        this.sceneRoot = sceneRoot;
    }

    @Override
    public void reset() {
        settings.clear();
        hasReceivedSettings = false;
        mainContentView.setVisibility(GONE);
        hideProgress();
        hideError();
    }

    @Override
    public void onActive() {
        if (!hasReceivedSettings) {
            setMaximizedTitle(R.string.onboarding_get_config_title);
            mainContentView.setVisibility(GONE);
            showProgressWithoutSpinner(R.string.onboarding_scan_device_read_config_instruction);
            startWaitingForUserAnimation();
        } else {
            stopWaitingForUserAnimation();
            setMaximizedTitle(R.string.onboarding_get_config_exists_title);
            hideProgress();
            mainContentView.setVisibility(VISIBLE);
        }

        super.onActive();
    }

    @Override
    public void onToDo() {
        stopWaitingForUserAnimation();
        setMinimizedTitle(R.string.onboarding_configure_network_access_todo_title);
        super.onToDo();
    }


    public void onConfigRetrieved(final OnboardingModel model) {
        // Order matters: the settings are filtered before the fields are built. Old fields and the
        // backup are cleared so nothing accumulates across retrievals. The checkbox is set last so
        // its listener acts on the new fields.
        hasReceivedSettings = true;
        updateSettingsList(model);
        networkConfigFields.clear();
        addressesBeforeDhcpEnabled.clear();
        networkConfigLayout.removeAllViews();

        setMaximizedTitle(R.string.onboarding_get_config_exists_title);
        id.setText(model.getDeviceInfo().getSerialNumber());
        iotHubHostname.setText(parseHostName(model.getDeviceInfo().getIotConStr()));
        hideProgress();
        updateNetworkInfo();
        dhcpEnabledCheckbox.setChecked(isDhcpEnabled(settings));
        mainContentView.setVisibility(VISIBLE);
    }

    @Override
    public void onDone() {
        stopWaitingForUserAnimation();
        setMinimizedTitle(getResources().getString(R.string.onboarding_device_network_access_configured));

        super.onDone();
    }


    /**
     * Keeps the model's order and only group-1 settings that are writable and visible.
     */
    private void updateSettingsList(final OnboardingModel model) {
        settings.clear();
        for (final UiSetting setting: model.getConfig()) {
            final Setting rawSetting = setting.getRawSetting();
            if (rawSetting.getGroup() == 1 && !rawSetting.isReadOnly() && rawSetting.isVisible()) {
                settings.add(setting);
            }
        }
    }

    /**
     * Only DecoratedEditText views are tracked for DHCP handling. A setting with no view is logged
     * but stays in settings, so it still counts in isDhcpEnabled and getCurrentNetworkConfig.
     */
    private void updateNetworkInfo() {
        for (final UiSetting setting: settings) {
            final View component = createViewForSetting(setting);

            if (component instanceof DecoratedEditText) {
                networkConfigFields.add((DecoratedEditText) component);
            }

            if (component != null) {
                Logger.d(TAG, "Created view for setting " + setting);
                networkConfigLayout.addView(wrapViewInTitle(component, setting));
            } else {
                Logger.d(TAG, "Couldn't create view for setting " + setting);
            }
        }
    }


    private View wrapViewInTitle(final View component, final UiSetting setting) {
        final LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView viewTitle = new TextView(getContext());
        viewTitle.setTypeface(Typefaces.label);
        // Uses the string resource when its id is positive, otherwise the hard-coded hint.
        if (setting.getHintStringResId() > 0) {
            viewTitle.setText(setting.getHintStringResId());
        } else {
            viewTitle.setText(setting.getHintHardcodedString());
        }
        layout.addView(viewTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(component, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Converts 8 dp to pixels; at density 2.0 the bottom padding is 16 px.
        final float scale = getResources().getDisplayMetrics().density;
        layout.setPadding(0, 0, 0, (int) (8 * scale));
        return layout;
    }

    private View createViewForSetting(final UiSetting setting) {
        final View component;
        // Only IPv4 and STRING settings get a view; any other type yields null.
        switch(setting.getDataType()) {
            case IPv4:
            case STRING:
                component = createStringSettingComponent(setting);
                break;
            default:
                component = null;
        }
        return component;
    }


    private View createStringSettingComponent(final UiSetting setting) {
        final List<UiSetting.ValidityRule> rules = setting.getValidityRules();
        final List<TextValidator> validators = new ArrayList<>();

        // Adds one validator per recognised rule and logs unknown rules. For example, rules
        // [IPV4String, FQDNString] give two validators, which are combined in a
        // TextValidatorUnion; with no recognised rule, AnyTextValidator is used.
        for (UiSetting.ValidityRule rule: rules) {
            switch (rule) {
                case IPV4String:
                    validators.add(new IPV4TextValidator());
                    break;
                case FQDNString:
                    validators.add(new FQDNTextInputDecorator());
                    break;
                default:
                    Logger.d(TAG, "No validator implemented for rule: " +rule);
            }
        }

        final TextValidator validator;

        if (validators.size() > 1) {
            validator = new TextValidatorUnion(validators);
        } else if (validators.size() == 1) {
            validator = validators.get(0);
        } else {
            validator = new AnyTextValidator();
        }
        final DecoratedEditText editText = new DecoratedEditText(getContext(), validator, invalidDrawable);
        editText.setTypeface(Typefaces.editText);
        if (setting.getHintStringResId() > 0) {
            editText.setHint(setting.getHintStringResId());
        } else {
            editText.setHint(setting.getHintHardcodedString());
        }

        // Set before the TextWatcher is attached, so loading the initial value does not write it
        // back to the setting.
        editText.setText(setting.getRawSetting().interpretedValue());
        editText.setOnValueChangedListener(new DecoratedEditText.ValueChangedListener() {
            @Override
            public void onValidValue(final String value) {}

            @Override
            public void onInvalidValue(final String value) {}
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {}

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {}

            @Override
            public void afterTextChanged(final Editable editable) {
                // Every edit is stored in the setting whether or not the validator accepts it.
                setting.getRawSetting().setValue(editable.toString());
            }
        });
        return editText;
    }

    private static boolean isDhcpEnabled(final Collection<UiSetting> settings) {
        for (final UiSetting setting: settings) {
            if (!CLEARED_ADDRESS_FIELD.equals(setting.getRawSetting().interpretedValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the text from one character past "Hostname=" up to the first ';'. For example,
     * "Hostname=xhub;..." gives offset 0+9+1=10 and end 13, so the result is "hub". A missing ';',
     * or one before the offset, throws; that is caught, logged, and "" is returned. An empty or
     * null string gives the not-set resource text.
     */
    private String parseHostName(final String iotConStr) {
        String iotHostname = "";
        if (!TextUtils.isEmpty(iotConStr)) {
            try {
                // Start after the "Hostname=" keyword plus one more character.
                final int offset = iotConStr.indexOf("Hostname=") + "Hostname=".length() + 1;
                final int length = iotConStr.indexOf(";");

                iotHostname = iotConStr.substring(offset, length);
            } catch (final IndexOutOfBoundsException e) {
                Logger.w(TAG, "Bad IoT connection string");
            }
        } else {
            iotHostname = getResources().getString(R.string.iotHubStringNotSet);
            return iotHostname;
        }
        return iotHostname;
    }

    private void onNextButtonClicked() {
        final Context context = getContext();
        if (context != null) {
            // Broadcasts only while the view still has a context.
            context.sendBroadcast(new Intent(ACTION_NEXT_BUTTON_CLICKED));
        }
    }


    public List<Setting> getCurrentNetworkConfig() {
        // Builds a new list on each call, in settings order; it is empty before a retrieval or
        // after reset.
        final List<Setting> rawSettings = new ArrayList<>();
        for (final UiSetting uiSetting: settings) {
            rawSettings.add(uiSetting.getRawSetting());
        }
        return rawSettings;
    }

    public void onDeviceFound() {
        // Swaps the waiting animation for a spinner while the configuration is read.
        stopWaitingForUserAnimation();
        showProgress(R.string.onboarding_getting_device_config);
    }

    @Override
    protected boolean showCheckOnDone() {
        return true;
    }

    public void onWriteNetworkConfigRequest() {
        hideError();
        // Hides the settings while the user is asked to scan the device again for the write.
        mainContentView.setVisibility(GONE);
        startWaitingForUserAnimation();
        showProgressWithoutSpinner(R.string.onboarding_write_config_scan_device);
    }

    public void onWriteNetworkConfigDeviceFound() {
        stopWaitingForUserAnimation();
        showProgress(R.string.onboarding_writing_network_config);
    }

    public void onWriteNetworkConfigFailed() {
        // Leaves mainContentView hidden; only the error and the cleared progress are shown.
        showError(getResources().getString(R.string.onboarding_write_network_config_failed));
        hideProgress();
    }
}
