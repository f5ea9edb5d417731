/*
 * Animates view height or size with anonymous Animation subclasses that rewrite the view's
 * LayoutParams on every frame and then request layout. Each animation starts from a measured or
 * current size and interpolates linearly to the target. At interpolatedTime 1 it snaps exactly to
 * the target, so integer truncation leaves no gap. setFillAfter keeps the final state, and the
 * caller's listener receives the animation events. The view must already have LayoutParams,
 * because every frame writes into them.
 */
package com.dalrelix.colorseverywhere.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewAnimations {

    public static void expandHeight(final View view, final int targetHeight, int duration, Animation.AnimationListener listener){
        // The measured result is not read by this overload; the final height comes from
        // targetHeight.
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Shrinks the view before making it visible, so the expansion starts from near zero.
        view.getLayoutParams().height = 1; // or some other arbitrary but small value
        view.setVisibility(View.VISIBLE);


        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // For example, targetHeight 300 gives 150 at interpolatedTime 0.5, and exactly 300
                // at 1.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? targetHeight
                        : (int)(targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setAnimationListener(listener);
        animation.setFillAfter(true);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    public static void expandHeight(final View view, int duration, Animation.AnimationListener listener){
        // Measures at the parent's exact width with unbounded height to get the content height;
        // the parent must already be laid out, or its width is 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        expandHeight(view, view.getMeasuredHeight(), duration, listener);
    }

    public static void animateHeight(final View view, final int targetHeight, int duration, Animation.AnimationListener listener){
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Starts from the laid-out height, not the measured one, so a view that has not been laid
        // out starts at 0.
        final int startHeight = view.getHeight();

        view.setVisibility(View.VISIBLE);


        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // For a shrink, start 200 and target 80 at interpolatedTime 0.25 give 200 -
                // (int)(120 × 0.25) = 170.
                if(startHeight < targetHeight){
                    view.getLayoutParams().height = interpolatedTime == 1
                            ? targetHeight : startHeight + (int)((targetHeight -  startHeight) * interpolatedTime);
                }
                else{
                    view.getLayoutParams().height = interpolatedTime == 1
                            ? targetHeight : startHeight -(int)((startHeight - targetHeight) * interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setAnimationListener(listener);
        animation.setFillAfter(true);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }



    public static void collapseHeight(final View view, int duration, Animation.AnimationListener listener){

        // Uses the last measured height, so a view that has never been measured collapses from 0.
        final int measuredHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame hides the view instead of writing height 0, so LayoutParams keep
                // the previous frame's small height until a caller resets it.
                if(interpolatedTime == 1){
                    view.setVisibility(View.GONE);
                }else{
                    view.getLayoutParams().height = measuredHeight - (int)(measuredHeight*interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setAnimationListener(listener);
        animation.setFillAfter(true);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }


    public static void animateSize(final View view, final int targetHeight, final int targetWidth, int duration, Animation.AnimationListener listener){
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The start size comes from the current layout, as in animateHeight.
        final int startHeight = view.getHeight();
        final int startWidth = view.getWidth();

        view.setVisibility(View.VISIBLE);


        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Direction is chosen by height alone, but both branches compute the same values
                // because (int) truncates toward zero; for example, width 100 to 160 at 0.5 gives
                // 130 in either branch.
                if(startHeight < targetHeight){
                    view.getLayoutParams().height = interpolatedTime == 1
                            ? targetHeight : startHeight + (int)((targetHeight -  startHeight) * interpolatedTime);

                    view.getLayoutParams().width = interpolatedTime == 1
                            ? targetWidth : startWidth + (int)((targetWidth -  startWidth) * interpolatedTime);

                }
                else{
                    view.getLayoutParams().height = interpolatedTime == 1
                            ? targetHeight : startHeight -(int)((startHeight - targetHeight) * interpolatedTime);

                    view.getLayoutParams().width = interpolatedTime == 1
                            ? targetWidth : startWidth -(int)((startWidth - targetWidth) * interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setAnimationListener(listener);
        animation.setFillAfter(true);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

}
