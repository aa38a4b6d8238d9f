/*
 * Base for permission-guide screens. It shows the enable_permission layout full-screen and
 * animates the instruction image and the next button in. When the activity is reached again
 * through onNewIntent, it reads a boolean result extra, sets RESULT_OK or RESULT_CANCELED, and
 * finishes. Subclasses fill in the text and image and wire the next button. They may reveal a
 * hidden second instruction with animateSecondInstruction.
 */
package com.lorvedex.metricscollector.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.lorvedex.metricscollector.R;

public abstract class TutorialBaseActivity extends BaseNavigationDrawerActivity
{
	int backButtonTimesPressed = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Hide the status bar
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

		setView(R.layout.enable_permission);
		ImageView mImage = (ImageView) findViewById(R.id.usage_stats_instructions);

		DecelerateInterpolator sInterpolator = new DecelerateInterpolator(2.0f);
		AnimationSet mAnimationSet = new AnimationSet(true);
		mAnimationSet.setInterpolator(sInterpolator);

		// Moves the image vertically from 250 pixels below its place up to 0, with no horizontal
		// movement.
		TranslateAnimation translateAnimation =
				new TranslateAnimation(
						Animation.ABSOLUTE, 0.0f,
						Animation.ABSOLUTE, 0.0f,
						Animation.ABSOLUTE, 250.0f,
						Animation.ABSOLUTE, 0.0f
				);

		translateAnimation.setDuration(1000L);
		// A start time of -1 makes each animation start on the first frame it is drawn rather than
		// at a fixed clock time.
		translateAnimation.setStartTime(-1L);
		mAnimationSet.addAnimation(translateAnimation);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(1000L);
		// The fade runs from 500 ms to 1500 ms, so the image is still invisible for the first half
		// of its 1000 ms slide.
		alphaAnimation.setStartOffset(500L);
		alphaAnimation.setStartTime(-1L);
		mAnimationSet.addAnimation(alphaAnimation);

		mImage.setAnimation(mAnimationSet);

		AlphaAnimation a = new AlphaAnimation(0, 1);
		a.setDuration(750);
		a.setStartTime(-1L);
		// The next button starts fading in only after 1000 ms, when the slide has ended, and is
		// fully shown at 1750 ms.
		a.setStartOffset(1000L);
		findViewById(R.id.next).setAnimation(a);
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);

		if(intent != null){
			// A missing extra counts as false, so any new intent without it cancels and finishes
			// the screen.
			if(intent.getBooleanExtra("com.lorvedex.metricscolletor.permission_service_result", false))
				setResult(RESULT_OK);
			else
				setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Fades in the secondInstruction view at once over 750 ms. The view also has to be set to
	 * VISIBLE, because the layout may keep it hidden.
	 */
	protected void animateSecondInstruction() {
		AlphaAnimation a = new AlphaAnimation(0, 1);
		a.setDuration(750);
		a.setStartTime(-1L);
		a.setStartOffset(0);
		View v = findViewById(R.id.secondInstruction);
		v.setAnimation(a);
		v.setVisibility(View.VISIBLE);
	}
}
