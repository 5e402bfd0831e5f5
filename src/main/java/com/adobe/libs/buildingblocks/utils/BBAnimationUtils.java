package com.adobe.libs.buildingblocks.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * Factories for fade, scale and translation animators. Scale and translation mark the view as
 * having transient state while they run.
 */
public final class BBAnimationUtils
{
    private BBAnimationUtils()
    {
    }

    /**
     * Animates the "alpha" property by name. When resetting, the view returns to startValue on
     * end, and onAnimationEnd also fires after a cancel.
     */
    public static Animator createFadeAnimator(final View view, final float startValue, final float endValue,
                                              final boolean shouldResetValuesOnAnimationEnd)
    {
        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(view, "alpha", new float[]{startValue, endValue});
        fadeAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (shouldResetValuesOnAnimationEnd)
                {
                    view.setAlpha(startValue);
                }
            }
        });

        return fadeAnimator;
    }

    /**
     * Create new {@link AnimatorSet} instances for scaling.
     *
     * @param view                            The {@link android.view.View} which is going to be scaled
     * @param startValue                      The start scale
     * @param endValue                        The end scale
     * @param shouldResetValuesOnAnimationEnd Should reset the start values when a scale-down animation ends
     *                                        i.e. {@code setScaleX(startValue)} and {@code setScaleY(startValue)}
     *
     * @return AnimatorSet The scaling animator set
     */
    public static AnimatorSet createScaleAnimatorSet(final View view, final float startValue, final float endValue,
                                                     final boolean shouldResetValuesOnAnimationEnd)
    {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, new float[] { startValue, endValue });
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, new float[] { startValue, endValue });
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation)
            {
                // Transient state keeps containers such as list adapters from recycling or
                // discarding the view mid-animation; it is cleared again on end.
                setTransientStateOnView(view, true);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // The reset only applies to a scale-down (start greater than end); a scale-up
                // leaves the view at its end scale.
                if (shouldResetValuesOnAnimationEnd && startValue > endValue)
                {
                    view.setScaleX(startValue);
                    view.setScaleY(startValue);
                }

                setTransientStateOnView(view, false);
            }
        });

        animSetXY.playTogether(scaleX, scaleY);
        return animSetXY;
    }

    /**
     * Create new {@link AnimatorSet} instances for translation.
     * The translation is reset to zero when the animation ends.
     *
     * @param view       The {@link android.view.View} which is going to be translated
     * @param startValueX The initial x
     * @param endValueX   The final x
     * @param startValueY The initial y
     * @param endValueY   The final y
     *
     * @return AnimatorSet The translation animator set
     */
    public static AnimatorSet createTranslationAnimatorSet(final View view, final float startValueX, final float endValueX,
                                                           final float startValueY, final float endValueY)
    {
        ObjectAnimator transalationX = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, new float[] { startValueX, endValueX });
        ObjectAnimator transalationY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, new float[] { startValueY, endValueY });
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                setTransientStateOnView(view, true);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Translation always snaps back to zero on end, whatever the end values, so they
                // are only visible while the animation runs.
                view.setTranslationX(0f);
                view.setTranslationY(0f);

                setTransientStateOnView(view, false);
            }
        });

        animSetXY.playTogether(transalationX, transalationY);
        return animSetXY;
    }

    /**
     * setHasTransientState exists from API 16, hence the version guard.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setTransientStateOnView(View view, boolean flag)
    {
        if (BBUtils.isRunningOnJellyBeanAndAbove())
        {
            view.setHasTransientState(flag);
        }
    }
}
