/*
 * Runs the launcher's first-start screen. It lays a first-start layout over a dark-blue background
 * layer and fades in the wordmark and logo once the layout is measured. It then slides in a terms
 * panel whose accept button triggers setup. While setup runs, a progress bar follows the rescaled
 * progress LiveData, and the finished LiveData closes the screen only if that button was already
 * clicked. Closing shows the add-favorites screen, then slides the four first-start layers down
 * off the container and removes each view when its animation ends.
 */
package dralalio.launcher.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dralalio.launcher.R;
import dralalio.launcher.core.MainViewModel;
import dralalio.launcher.imported.FadeAnimator;
import dralalio.launcher.util.AnimationEndAdapter;
import dralalio.launcher.util.AnimationUtil;
import dralalio.launcher.util.LauncherUtils;
import dralalio.launcher.util.LauncherUtils2;

import unnamed.AddFavoritesMode;
import unnamed.SetupHelper;

public class FirstStartController {
    private final MainViewModel core;
    private final HomeActivity activity;
    private final ViewGroup container;
    private SetupHelper setupState;

    private final View firstStartView;

    private final View termsContainer;
    private final ProgressBar progressBar;
    private final ImageView logoView;

    private TextView positiveButton;
    private View backgroundView;

    private View topBackground;
    private View bottomBackground;

    // Progress is rescaled so that the range [startProgress, 1.0] fills the whole bar
    private float startProgress = 0f;
    private float progressScale = 1.0f;

    /**
     * Set by the first click on the positive button and never cleared, so later clicks do nothing.
     * The finished observer also checks it, so setup that completes before the user accepts does
     * not close the screen.
     */
    private boolean clickHandled = false;

    public FirstStartController(MainViewModel core, HomeActivity activity, SetupHelper setupState) {
        this.core = core;
        this.setupState = setupState;
        this.activity = activity;
        container = activity.getRootView();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with the container's layout params but attached by hand, so the first-start
        // view goes on top and the background layer can be inserted beneath it.
        firstStartView = inflater.inflate(R.layout.activity_first_start, container, false);
        logoView = firstStartView.findViewById(R.id.logo);
        progressBar = firstStartView.findViewById(R.id.progress_bar);
        termsContainer = firstStartView.findViewById(R.id.terms_container);

        backgroundView = inflater.inflate(R.layout.first_start_background, container, false);

        LauncherUtils.setViewTint(ContextCompat.getColor(activity, R.color.niagara_dark_blue), backgroundView);

        container.addView(firstStartView);

        // View sizes are zero until the first layout pass, so the entry animations wait for it;
        // the listener removes itself so they run once.
        firstStartView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                firstStartView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                runEntryAnimations();
            }
        });

        // Index 0 draws the dark-blue layer behind the first-start view and everything else
        // already in the container.
        container.addView(backgroundView, 0);

        // Progress updates are ignored until showProgress makes the bar visible.
        setupState.progress.observe(activity, progress -> {
            if (progressBar.getVisibility() == View.VISIBLE) {
                updateProgress(progress);
            }
        });

        // Finishing needs both that setup reports finished and that the user already clicked the
        // positive button; the other order is handled in the click listener.
        setupState.finished.observe(activity, finished -> {
            if (LauncherUtils2.booleanOrFalse(finished) && clickHandled) {
                finishFirstStart();
            }
        });
    }

    /**
     * Builds a vertical slide sized by the container height, lasting 1500 ms and starting after
     * offset ms. Sliding out moves from 0 down to +height; sliding in moves from -height down to
     * 0. For a 2000 px container, a slide-out ends 2000 px below its start, fully off screen.
     */
    private Animation createSlideAnimation(int offset, boolean slideOut)  {
        int screenHeight = container.getHeight();
        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, slideOut ? 0 : -screenHeight,
                Animation.ABSOLUTE, slideOut ? screenHeight : 0);

        anim.setInterpolator(slideOut ? AnimationUtil.INSTANCE.getHideInterpolator() : AnimationUtil.INSTANCE.getShowInterpolator());
        anim.setDuration(1500);
        anim.setStartOffset(offset);

        return anim;
    }

    /**
     * Adds a light-blue and a white layer behind the others and slides all four layers down with
     * staggered starts. The first-start view and dark-blue layer start at 0 ms, light blue at 100
     * ms and white at 200 ms, so each colour shows briefly before the one under it. Each view is
     * removed from the container when its own slide ends.
     */
    private void startBackgroundAnimations() {
        LayoutInflater inflater = activity.getLayoutInflater();
        topBackground = inflater.inflate(R.layout.first_start_background, container, false);
        bottomBackground = inflater.inflate(R.layout.first_start_background, container, false);

        LauncherUtils.setViewTint(ContextCompat.getColor(activity, R.color.niagara_white), topBackground);
        LauncherUtils.setViewTint(ContextCompat.getColor(activity, R.color.niagara_light_blue), bottomBackground);

        container.addView(bottomBackground, 0);
        container.addView(topBackground, 0);

        Animation firstStartAnim = createSlideAnimation(0, true);
        Animation backgroundAnim = createSlideAnimation(0, true);
        Animation bottomBgAnim = createSlideAnimation(100, true);
        Animation topBgAnim = createSlideAnimation(200, true);

        firstStartView.startAnimation(firstStartAnim);
        backgroundView.startAnimation(backgroundAnim);
        bottomBackground.startAnimation(bottomBgAnim);
        topBackground.startAnimation(topBgAnim);

        firstStartAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                container.removeView(firstStartView);
            }
        });

        backgroundAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                container.removeView(backgroundView);
            }
        });

        bottomBgAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                container.removeView(bottomBackground);
            }
        });

        topBgAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                container.removeView(topBackground);
            }
        });
    }

    /**
     * Formats the terms sentence from the accept label and the two link labels. It then marks each
     * link label at its first occurrence with a bold, light-blue clickable span that posts event
     * 13 or 14 to the home state. The formatted string must contain each label verbatim, since the
     * indexOf result is used directly as the span start.
     */
    private void setupTermsText(TextView termsText) {
        Context context = core.context;

        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                core.homeState.postEvent(13);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(context, R.color.niagara_light_blue));
                ds.setFakeBoldText(true);
            }
        };

        ClickableSpan termsOfServiceSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                core.homeState.postEvent(14);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(context, R.color.niagara_light_blue));
                ds.setFakeBoldText(true);
            }
        };

        String privacyPolicy = context.getString(R.string.terms_privacy_policy);
        String termsOfService = context.getString(R.string.terms_terms_of_service);
        String fullText = context.getString(R.string.terms_text, context.getString(R.string.terms_positive), privacyPolicy, termsOfService);

        int termsOfServiceIndex = fullText.indexOf(termsOfService);
        int privacyPolicyIndex = fullText.indexOf(privacyPolicy);

        SpannableStringBuilder builder = new SpannableStringBuilder(fullText);
        builder.setSpan(privacyPolicySpan, privacyPolicyIndex, privacyPolicyIndex + privacyPolicy.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(termsOfServiceSpan, termsOfServiceIndex, termsOfServiceIndex + termsOfService.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView does not route taps to the ClickableSpans.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Slides the terms panel vertically by its height plus the bottom inset, so it fully clears
     * the bottom edge. Sliding in goes from that offset up to 0 and shows the panel at start;
     * sliding out goes down to it and hides the panel at end. The animation does not keep its end
     * position, so INVISIBLE is what keeps the panel hidden afterwards.
     */
    private void animateTermsContainer(boolean in) {
        int height = termsContainer.getHeight() + core.heightUtil.getInsetBottom();
        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, in ? height : 0,
                Animation.ABSOLUTE, in ? 0 : height);

        anim.setDuration(1100);
        anim.setInterpolator(AnimationUtil.INSTANCE.getShowInterpolator());
        anim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (in) {
                    termsContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!in) {
                    termsContainer.setVisibility(View.INVISIBLE);
                }
            }
        });

        termsContainer.startAnimation(anim);
    }

    /**
     * The wordmark fades in from 500 ms to 4500 ms and the logo from 2000 ms to 4800 ms. When the
     * wordmark's fade-in ends, it fades out over 1100 ms while the terms panel slides in. Views
     * are made visible in onAnimationStart so each appears only when its fade begins.
     */
    private void runEntryAnimations() {
        ImageView wordmarkView = firstStartView.findViewById(R.id.wordmark);
        FadeAnimator logoAnim = FadeAnimator.of(logoView);
        logoAnim.setDuration(2800);
        logoAnim.withLayer();
        logoAnim.setStartDelay(2000L);
        logoAnim.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                logoView.setVisibility(View.VISIBLE);
            }
        });
        logoAnim.fadeIn();

        FadeAnimator wordmarkAnim = FadeAnimator.of(wordmarkView);
        wordmarkAnim.setDuration(4000);
        wordmarkAnim.withLayer();
        wordmarkAnim.setStartDelay(500L);
        wordmarkAnim.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                wordmarkView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                FadeAnimator outAnim = FadeAnimator.of(wordmarkView);
                outAnim.setDuration(1100);
                outAnim.withLayer();
                outAnim.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        wordmarkView.setVisibility(View.GONE);
                    }
                });
                outAnim.fadeOut();

                animateTermsContainer(true);
            }
        });
        wordmarkAnim.fadeIn();

        positiveButton = firstStartView.findViewById(R.id.button_positive);
        TextView negativeButton = firstStartView.findViewById(R.id.button_negative);
        TextView termsText = firstStartView.findViewById(R.id.text);

        setupTermsText(termsText);

        // Handles acceptance once. A restored setup finishes at once without requesting setup.
        // Otherwise the request flag is raised; if setup has not finished yet, the progress bar is
        // shown and the finished observer completes the flow later, and if it already finished,
        // the screen closes now.
        positiveButton.setOnClickListener((view) -> {
            if (!clickHandled) {
                clickHandled = true;

                if (setupState.isRestored()) {
                    finishFirstStart();
                } else {
                    core.initialSetupRequested.set(true);
                    if (!LauncherUtils2.booleanOrFalse(setupState.finished.getValue())) {
                        showProgress();
                    } else {
                        finishFirstStart();
                    }
                }
            }
        });

        negativeButton.setOnClickListener((view) -> LauncherUtils.openHomeSettings(core));
    }

    /**
     * Maps raw progress into the remaining span, eases it with the hide interpolator and scales it
     * to 0–100. With startProgress 0.6 and progressScale 2.5, a raw value of 0.8 gives (0.8 − 0.6)
     * × 2.5 = 0.5 before easing. Null values are skipped.
     */
    private void updateProgress(Float progress) {
        if (progress != null) {
            int finalProgress = Math.round(AnimationUtil.INSTANCE.getHideInterpolator().getInterpolation((progress - startProgress) * progressScale) * 100);

            // The animated setProgress overload exists only from API 24.
            if (LauncherUtils2.sdkAtLeast24) {
                progressBar.setProgress(finalProgress, true);
            } else {
                progressBar.setProgress(finalProgress);
            }
        }
    }

    /**
     * Hides the terms panel, then takes the current progress as the bar's zero point, so work done
     * before the click is not counted. When progress is already 1.0 the scale stays 1.0, which
     * avoids a division by zero.
     */
    private void showProgress() {
        animateTermsContainer(false);

        Float progress = setupState.progress.getValue();
        if (progress != null) {
            startProgress = progress;
            if (startProgress != 1.0f) {
                progressScale = 1.0f / (1.0f - startProgress);
            }
        }

        progressBar.setVisibility(View.VISIBLE);
        updateProgress(setupState.progress.getValue());
    }

    /**
     * Shows the add-favorites screen first, then posts the exit slides to the current thread's
     * queue so they start on a later loop iteration, after showScreen has returned.
     */
    private void finishFirstStart() {
        core.screenManager.showScreen(new AddFavoritesMode(core, true), true);
        new Handler().post(this::startBackgroundAnimations);
    }
}
