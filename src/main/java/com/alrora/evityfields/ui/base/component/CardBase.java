/*
 * Card container that inflates a shared layout holding a progress overlay and an error overlay,
 * and lets callers switch them on and off. The constructor inflates the layout once and caches its
 * child views, so each show and hide method only changes text and visibility on those cached
 * views. The two overlays are independent: showing one does not hide the other.
 */
package com.alrora.evityfields.ui.base.component;

import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.alrora.evityfields.R;

public class CardBase extends CardView {

    /**
     * Opacity used when disabled, so the card stays visible but faded.
     */
    private static final float ALPHA_WHEN_DISABLED = 0.4f;

    private TextView progressIndicatorText;
    private ViewGroup progressIndicatorLayout;
    private View progressIndicatorSpinner;

    private ViewGroup errorLayout;
    private TextView errorText;
    private Button retryButton;

    private boolean isEnabled;

    public CardBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateCard(context);

        setUseCompatPadding(true);
        // Elevation and radius are given in dp and scaled by screen density; at density 3.0 the
        // elevation becomes 6 px and the radius 12 px.
        setMaxCardElevation(2f * context.getResources().getDisplayMetrics().density);
        setCardElevation(2f * context.getResources().getDisplayMetrics().density);

        setRadius(4f * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The enabled state is shown only through opacity: 1 when enabled, 0.4 otherwise, with the
        // flag kept in its own field.
        isEnabled = enabled;
        if (isEnabled) {
            setAlpha(1f);
        } else {
            setAlpha(ALPHA_WHEN_DISABLED);
        }
    }

    private void inflateCard(Context context) {
        // Inflated with this card as parent so its layout params resolve, but not attached until
        // its child views are cached; addView then attaches it.
        ViewGroup wrapperLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card_base_layout, this, false);

        progressIndicatorLayout = wrapperLayout.findViewById(R.id.progressIndicatorLayout);
        progressIndicatorText = wrapperLayout.findViewById(R.id.progressText);
        progressIndicatorSpinner = wrapperLayout.findViewById(R.id.progressIndicator);

        errorLayout = wrapperLayout.findViewById(R.id.errorLayout);
        errorText = wrapperLayout.findViewById(R.id.errorText);
        retryButton = wrapperLayout.findViewById(R.id.retry);

        addView(wrapperLayout);
    }

    public void showProgress(int stringResId) {
        progressIndicatorText.setText(stringResId);
        // An animator duration scale of 0 means system animations are off, and the setting reads
        // as 1 when absent. With animations off the spinner is made INVISIBLE rather than GONE, so
        // it keeps its space and the text does not shift.
        boolean animationsOn = Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0;
        if (animationsOn) {
            progressIndicatorSpinner.setVisibility(View.VISIBLE);
        } else {
            progressIndicatorSpinner.setVisibility(View.INVISIBLE);
        }
        progressIndicatorLayout.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressIndicatorLayout.setVisibility(View.GONE);
    }

    public void setMaximized(boolean maximized) {
        // Only minimizing has an effect, hiding both overlays; maximizing leaves them as they are.
        if (!maximized) {
            progressIndicatorLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
        }
    }

    public void showError(String message) {
        errorText.setText(message);
        // This variant always labels the button with the default retry text.
        retryButton.setText(R.string.retry);
        errorLayout.setVisibility(View.VISIBLE);
    }

    public void showError(int errorMessageStringResId, int retryStringResId) {
        errorText.setText(errorMessageStringResId);
        retryButton.setText(retryStringResId);
        errorLayout.setVisibility(View.VISIBLE);
    }

    public void hideError() {
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * The listener goes on the retry button, not on the card itself.
     */
    public void setRetryListener(OnClickListener retryListener) {
        retryButton.setOnClickListener(retryListener);
    }

    public void showProgressWithoutSpinner(int stringResId) {
        // GONE frees the spinner's space, and it stays gone until the next showProgress makes it
        // visible or invisible again.
        progressIndicatorSpinner.setVisibility(View.GONE);
        progressIndicatorLayout.setVisibility(View.VISIBLE);
        progressIndicatorText.setText(stringResId);
    }
}
