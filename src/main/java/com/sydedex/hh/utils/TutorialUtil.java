package com.sydedex.hh.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.getkeepsafe.taptargetview.TapTargetView;

public class TutorialUtil {

    /**
     * The context must be an Activity or the cast throws. whereTo runs when the target is tapped,
     * and skipTutorial runs on cancel, such as a tap outside the circle.
     */
    public static void showTutorial(Context context, View targetView, String titleText, String descriptionText, int targetRadius, Runnable whereTo, Runnable skipTutorial) {

        TapTargetView.showFor((Activity) context,                 // the context must be an Activity
                TapTarget.forView(targetView, titleText, descriptionText)
                        .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                        .titleTextSize(20)                  // Specify the size (in sp) of the title text
                        .descriptionTextSize(15)            // Specify the size (in sp) of the description text
                        .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                        .drawShadow(true)                   // Whether to draw a drop shadow or not

                        .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                        .tintTarget(true)                   // Whether to tint the target view's color
                        .transparentTarget(true)           // Specify whether the target is transparent (displays the content underneath)
                        .targetRadius(targetRadius),                  // Specify the target radius (in dp)
                new TapTargetView.Listener() {          // The listener can listen for regular clicks, long clicks or cancels
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        whereTo.run();
                    }
                    @Override
                    public void onTargetCancel(TapTargetView view) {
                        super.onTargetCancel(view);
                        skipTutorial.run();
                    }
                });

    }


    /**
     * Shows two targets in order, each with a fixed 60 dp radius. The listener only logs, so
     * callers are not notified when the sequence finishes or is cancelled. The context must be an
     * Activity.
     */
    public static void showTutorialMultiply(Context context, View targetView1, String titleText1, String descriptionText1, View targetView2, String titleText2, String descriptionText2) {

        TapTargetSequence tapSequence = new TapTargetSequence((Activity) context);

        TapTarget tapTarget1 = TapTarget.forView(targetView1, titleText1, descriptionText1)
                .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                .titleTextSize(20)                  // Specify the size (in sp) of the title text
                .descriptionTextSize(15)            // Specify the size (in sp) of the description text
                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                .drawShadow(true)                   // Whether to draw a drop shadow or not
                .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                .tintTarget(true)                   // Whether to tint the target view's color
                .transparentTarget(true)           // Specify whether the target is transparent (displays the content underneath)
                .targetRadius(60);                  // Specify the target radius (in dp)

        TapTarget tapTarget2 = TapTarget.forView(targetView2, titleText2, descriptionText2)
                .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                .titleTextSize(20)                  // Specify the size (in sp) of the title text
                .descriptionTextSize(15)            // Specify the size (in sp) of the description text
                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                .drawShadow(true)                   // Whether to draw a drop shadow or not
                .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                .tintTarget(true)                   // Whether to tint the target view's color
                .transparentTarget(true)           // Specify whether the target is transparent (displays the content underneath)
                .targetRadius(60);                  // Specify the target radius (in dp)

        tapSequence.targets(tapTarget1, tapTarget2).listener(new TapTargetSequence.Listener() {
            // logs the sequence events
            @Override
            public void onSequenceFinish() {
                System.out.println("*****Finish Sequence");
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                System.out.println("*****Step Sequence");
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                System.out.println("*****Cancel Sequence");
            }
        });

        tapSequence.start();

    }


}
