package com.alrora.evityfields.onboarding.cards;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jayway.annostatemachine.android.util.AndroidMainThreadPoster;
import com.alrora.evityfields.R;
import com.alrora.evityfields.ui.animationhelpers.GenericLoopedAnimationStateMachine;
import com.alrora.evityfields.ui.animationhelpers.generated.GenericLoopedAnimationStateMachineImpl;
import com.alrora.evityfields.ui.animationhelpers.generated.ScaleUpDownAnimStateMachineImpl;
import com.alrora.evityfields.ui.base.component.CardBase;

public abstract class OnboardingCard extends CardBase
{
    private static final String TAG = OnboardingCard.class.getSimpleName();
    /**
     * Extra key that both the click and the retry broadcasts use to carry cardId.
     */
    public static final String EXTRA_CARD_ID = "cardId";
    public static final String ACTION_ONBOARDING_CARD_CLICKED = "com.alrora.evityfields.onboarding.cards.cardClicked";

    public static final String ACTION_ABOUT_TO_CHANGE_LAYOUT = "com.alrora.evityfields.onboarding.cards.aboutToChangeLayout";

    public static final String ACTION_ONBOARDING_CARD_RETRY = "com.alrora.evityfields.onboarding.cards.retry";
    /**
     * Copied into every broadcast; it stays 0 until setCardId is called, so broadcasts sent
     * earlier carry 0.
     */
    private int cardId;

    public enum State {
        DONE,
        ACTIVE,
        TODO
    }

    private TextView title;
    private TextView minimizedTitle;
    private ViewGroup mainContentRoot;
    private ViewGroup bottomContainer;
    /**
     * Holds ACTIVE before any setState call; afterwards it holds the last state applied.
     */
    private State state = State.ACTIVE;
    private View check;

    private ColorMorphCreator firstColorMorphFactory;
    private ColorMorphCreator secondColorMorphFactory;
    private ColorMorphCreator restoreColorMorphFactory;
    /**
     * Created lazily by startWaitingForUserAnimation and set back to null on stop, so a later
     * start builds a fresh machine.
     */
    private GenericLoopedAnimationStateMachineImpl flashMachine;
    /**
     * Records that the flash was requested, so onActivityResumed can restart it after
     * onActivityPaused stopped it at once.
     */
    private boolean waitForUserAnimationShouldRun;
    private AnimatorSet waitingForUserAnimation;
    private ScaleUpDownAnimStateMachineImpl scaleUpDownStateMachine;

    public OnboardingCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init runs inside this superclass constructor, so subclass field initializers have not
        // run yet when onViewCreated is called.
        init(LayoutInflater.from(context), this);
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public void init(LayoutInflater inflater, ViewGroup viewGroup) {
        // Each id must resolve inside this card; setState and the title setters use these fields
        // without null checks.
        title = findViewById(R.id.title);
        minimizedTitle = findViewById(R.id.minimizedTitle);
        mainContentRoot = findViewById(R.id.mainContentRoot);
        bottomContainer = findViewById(R.id.bottomContainer);
        check = findViewById(R.id.check);

        // Runs after the lookups so that subclasses receive the resolved containers to inflate
        // into.
        onViewCreated(mainContentRoot, bottomContainer, inflater);

        // The card does not handle its own click; it broadcasts it, and the receiver tells cards
        // apart by EXTRA_CARD_ID.
        setOnClickListener(view -> {
            Context context = getContext();
            if (context == null) return;
            Intent intent = new Intent(ACTION_ONBOARDING_CARD_CLICKED);
            intent.putExtra(EXTRA_CARD_ID, cardId);
            context.sendBroadcast(intent);
        });

        // Retry works the same way as the card click but uses the retry action, so one receiver
        // can tell the two apart while still getting the card id.
        setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                if (context == null) return;
                Intent intent = new Intent(ACTION_ONBOARDING_CARD_RETRY);
                intent.putExtra(EXTRA_CARD_ID, cardId);
                context.sendBroadcast(intent);
            }
        });

        // Flash between an off-white and white, then restore the active card's background color,
        // the state the flash runs in.
        firstColorMorphFactory = new ColorMorphCreator(0xFFFFFFEE);
        secondColorMorphFactory = new ColorMorphCreator(0xFFFFFFFF);
        // The restore color is read once here, so the flash always returns the card to the active
        // background.
        restoreColorMorphFactory = new ColorMorphCreator(getResources().getColor(R.color.onboarding_card_bg_active));
    }

    protected abstract void onViewCreated(ViewGroup mainContentRoot, ViewGroup bottomContainer, LayoutInflater inflater);

    public abstract void reset();

    //Remove margin and set margin on bottom for when the card indicates the next step
    public void flattenCard(boolean indicateNextStep){
        // The cast needs the card to sit in a LinearLayout with layout params already set;
        // otherwise it throws or fails on null.
        setUseCompatPadding(false);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        layoutParams.topMargin = 0;
        // For example, true gives the organization-selected bottom margin and false gives 0, so
        // the card sits flush against its neighbours.
        layoutParams.bottomMargin = indicateNextStep ? getResources().getDimensionPixelOffset(R.dimen.onboardingOrganizationSelectedBottomMargin) : 0;
        setLayoutParams(layoutParams);
    }

    protected void showBottomContainer() {
        bottomContainer.setVisibility(VISIBLE);
    }

    protected void hideBottomContainer() {
        bottomContainer.setVisibility(GONE);
    }

    protected void setMaximizedTitle(int textResourceId) {
        title.setText(textResourceId);
    }

    protected void setMaximizedTitle(String textResourceString) {
        title.setText(textResourceString);
    }

    protected void setMinimizedTitle(int textResourceId) {
        minimizedTitle.setText(textResourceId);
    }

    protected void setMinimizedTitle(String textResourceString) {
        minimizedTitle.setText(textResourceString);
    }

    protected void setMinimizedTitleCentered(boolean isMinimizedTitleCentered){
        minimizedTitle.setTextAlignment(isMinimizedTitleCentered ? TEXT_ALIGNMENT_CENTER : TEXT_ALIGNMENT_VIEW_START);
    }

    protected abstract boolean showCheckOnDone();

    protected void setState(State newState) {
        switch (newState) {
            case ACTIVE:
                setCardBackgroundColor(getResources().getColor(R.color.onboarding_card_bg_active));
                setEnabled(true);
                setMaximized(true);
                title.setVisibility(VISIBLE);
                minimizedTitle.setVisibility(GONE);
                mainContentRoot.setVisibility(VISIBLE);
                check.setVisibility(GONE);
                break;
            case DONE:
                setCardBackgroundColor(getResources().getColor(R.color.onboarding_card_bg_done));
                setEnabled(true);
                setMaximized(false);
                title.setVisibility(GONE);
                minimizedTitle.setVisibility(VISIBLE);
                mainContentRoot.setVisibility(GONE);
                hideError();
                // The visibility test keeps a repeated DONE from replaying the checkmark
                // animation.
                if(showCheckOnDone() && check.getVisibility() != VISIBLE)
                    showCheckmark();
                break;
            case TODO:
                setCardBackgroundColor(getResources().getColor(R.color.onboarding_card_bg_todo));
                setEnabled(false);
                setMaximized(false);
                title.setVisibility(GONE);
                minimizedTitle.setVisibility(VISIBLE);
                mainContentRoot.setVisibility(GONE);
                check.setVisibility(GONE);
                break;
        }
        state = newState;
    }

    private void showCheckmark(){
        // The check starts transparent at normal scale. It fades in over 500 ms, and after a 200
        // ms delay it grows to 1.2x in 300 ms and shrinks back in 300 ms, so the whole animation
        // lasts 800 ms.
        check.setVisibility(VISIBLE);
        check.setAlpha(0.0f);
        check.setScaleX(1.0f);
        check.setScaleY(1.0f);

        AnimatorSet checkAnimation = new AnimatorSet();

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(check, "alpha", check.getAlpha(), 1);
        fadeIn.setDuration(500);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimatorSet popAnimation = new AnimatorSet();
        {
            AnimatorSet scaleIn = new AnimatorSet();
            scaleIn.playTogether(
                    ObjectAnimator.ofFloat(check, "scaleX", 1.0f, 1.0f + 0.2f),
                    ObjectAnimator.ofFloat(check, "scaleY", 1.0f, 1.0f + 0.2f)
            );
            scaleIn.setInterpolator(new DecelerateInterpolator());
            scaleIn.setDuration(300);

            AnimatorSet scaleOut = new AnimatorSet();
            ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(check, "scaleX", 1.0f + 0.2f, 1.0f);
            ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(check, "scaleY", 1.0f + 0.2f, 1.0f);
            scaleOut.setInterpolator(new AccelerateInterpolator());
            scaleOut.playTogether(scaleOutX, scaleOutY);
            scaleOut.setDuration(300);

            popAnimation.playSequentially(scaleIn, scaleOut);
        }
        // 40 percent of the 500 ms fade gives a 200 ms delay, so the pop starts while the check is
        // still fading in.
        popAnimation.setStartDelay((long) (fadeIn.getDuration() * 0.4f));

        checkAnimation.playTogether(fadeIn, popAnimation);
        checkAnimation.start();
    }

    protected void setTitle(String title) {
        this.title.setText(title);
    }

    protected void setTitle(int titleResourceId) {
        this.title.setText(titleResourceId);
    }

    public void onActive() {
        setState(State.ACTIVE);
    }

    public void onToDo() {
        setState(State.TODO);
    }

    public void onDone() {
        setState(State.DONE);
    }

    public void onError(String error) {
        hideProgress();
        showError(error);
    }

    protected void startWaitingForUserAnimation() {
        // The flag is set even when animations are off, so a resume tries again with whatever the
        // scale is then.
        waitForUserAnimationShouldRun = true;
        if(flashMachine == null) {
            flashMachine = new GenericLoopedAnimationStateMachineImpl(this,
                    firstColorMorphFactory, secondColorMorphFactory, restoreColorMorphFactory);
            // Starts from Idle, and a main-thread poster is passed in; the machine animates this
            // card's background.
            flashMachine.init(GenericLoopedAnimationStateMachine.State.Idle, new AndroidMainThreadPoster(getContext()));
        }

        // Falls back to 1 when the global animator duration scale is unset; a scale of 0 means
        // animations are disabled, so no Start is sent and the card keeps its color.
        final float scale = Settings.Global.getFloat(
                getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1);
        if (scale > 0) {
            flashMachine.send(GenericLoopedAnimationStateMachine.Signal.Start);
        }
    }

    protected void stopWaitingForUserAnimation() {
        // Clearing the flag stops a later resume from restarting the flash, and discarding the
        // machine means the next start creates a new one.
        waitForUserAnimationShouldRun = false;
        if(flashMachine != null) {
            flashMachine.send(GenericLoopedAnimationStateMachine.Signal.Stop);
            flashMachine = null;
        }
    }

    /**
     * Sends StopNow but keeps both the machine and the flag, so onActivityResumed sends Start to
     * the same machine again.
     */
    public void onActivityPaused() {
        if(flashMachine != null) {
            flashMachine.send(GenericLoopedAnimationStateMachine.Signal.StopNow);
        }
    }

    public void onActivityResumed() {
        if(waitForUserAnimationShouldRun) {
            startWaitingForUserAnimation();
        }
    }

    /**
     * Each call builds a new 900 ms ARGB animator that runs from the card's current background
     * color to a fixed target, so each step starts wherever the previous one left the color; the
     * view passed in must be an OnboardingCard or the cast throws.
     */
    private static class ColorMorphCreator implements GenericLoopedAnimationStateMachine.AnimCreator {
        private final int toArgb;

        public ColorMorphCreator(int toArgb) {
            this.toArgb = toArgb;
        }

        @Override
        public Animator createAnimation(final View view) {
            ValueAnimator colorAnimation = ValueAnimator.ofArgb(
                    ((OnboardingCard) view).getCardBackgroundColor().getDefaultColor(), toArgb);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // Writes each interpolated color straight to the card background on every
                    // frame.
                    int backgroundColor = (int) animator.getAnimatedValue();
                    ((OnboardingCard) view).setCardBackgroundColor(backgroundColor);
                }
            });
            colorAnimation.setDuration(900);
            return colorAnimation;
        }
    }

}
