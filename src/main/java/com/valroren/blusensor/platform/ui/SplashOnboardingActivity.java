/*
 * Runs a five-page swipe tutorial built with the PaperOnboarding library, using pages made from
 * localized strings and icons. A skip button stays hidden until the engine reports that the fifth
 * page (index 4) is showing. Pressing it records a mailing-list skip through the mail manager and
 * opens the permissions screen. Back navigation finishes the activity and then starts a new
 * instance of it, so the tutorial comes back.
 */
package com.valroren.blusensor.platform.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.ramotion.paperonboarding.PaperOnboardingEngine;
import com.ramotion.paperonboarding.PaperOnboardingPage;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnChangeListener;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener;

import java.util.ArrayList;

/**
 * The onboarding tutorial.
 *
 */
public class SplashOnboardingActivity extends BluSensorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_main_layout);

        // The button starts invisible because the page-change listener is the only code that shows
        // it.
        final Button skipButton = (Button) findViewById(com.valroren.blusensor.platform.R.id.onboardingContentSkipButton);
        skipButton.setVisibility(View.INVISIBLE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The skip is recorded before the permissions screen opens; this activity stays on
                // the back stack beneath it.
                getMailManager().mailingListSkip();
                Intent intent = new Intent(getBaseContext(), SplashPermissionsActivity.class);
                startActivity(intent);
            }
        });

        // The engine takes the layout's root view and the page list in display order. The indexes
        // passed to the listener follow the add order in getDataForOnboarding.
        PaperOnboardingEngine engine = new PaperOnboardingEngine(findViewById(R.id.onboardingRootView), getDataForOnboarding(), getApplicationContext());
        engine.setOnChangeListener(new PaperOnboardingOnChangeListener() {
            @Override
            public void onPageChanged(int oldElementIndex, int newElementIndex) {
                // enable Skip only on last page
                if(newElementIndex==4){
                    skipButton.setVisibility(View.VISIBLE);
                }else {
                    skipButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Swiping right past the last page runs an empty body, so the skip button is the way
        // forward out of the tutorial.
        engine.setOnRightOutListener(new PaperOnboardingOnRightOutListener() {
            @Override
            public void onRightOut() {
            }
        });

    }


    /**
     * Builds the five pages in display order. Each page has a localized title and text fetched
     * through getNLS, a background colour parsed from a hex string, and one mipmap used for both
     * image slots. The resource keys are not in page order: the order of the adds below, not the
     * numbers in the names, decides which page shows at which index.
     */
    private ArrayList<PaperOnboardingPage> getDataForOnboarding() {
        // prepare data
        String s1Title = BluSensorPlatformApp.getInstance().getNLS(R.string.NLS_AIR_SPLASH_1_TITLE);
        String s1Text = BluSensorPlatformApp.getInstance().getNLS(R.string.NLS_AIR_SPLASH_1_TEXT);
        // Color.parseColor throws IllegalArgumentException on a malformed string, so these
        // literals must stay in a form it accepts.
        int s1Color =  Color.parseColor("#6ac6fd");

        String s3Title = BluSensorPlatformApp.getInstance().getNLS(R.string.NLS_AIR_SPLASH_3_TITLE);
        String s3Text = BluSensorPlatformApp.getInstance().getNLS(R.string.NLS_AIR_SPLASH_3_TEXT);
        int s3Color =  Color.parseColor("#6ac6fd");

        String s4Title = BluSensorPlatformApp.getInstance().getNLS(R.string.NLS_AIR_SPLASH_4_TITLE);
        String s4Text = BluSensorPlatformApp.getInstance().getNLS(R.string.NLS_AIR_SPLASH_4_TEXT);
        int s4Color =  Color.parseColor("#c644fc");

        String s5Title = BluSensorPlatformApp.getInstance().getNLS(R.string.NLS_AIR_SPLASH_6_TITLE);
        String s5Text = BluSensorPlatformApp.getInstance().getNLS(R.string.NLS_AIR_SPLASH_6_TEXT);
        int s5Color =  Color.parseColor("#52edc7");

        String s7Title = BluSensorPlatformApp.getInstance().getNLS(R.string.NLS_AIR_SPLASH_5_TITLE);
        String s7Text = BluSensorPlatformApp.getInstance().getNLS(R.string.NLS_AIR_SPLASH_5_TEXT);
        int s7Color =  Color.parseColor("#6ac6fd");

        PaperOnboardingPage scr1 = new PaperOnboardingPage(s1Title, s1Text, s1Color, R.mipmap.hygrometer, R.mipmap.hygrometer);
        PaperOnboardingPage scr2 = new PaperOnboardingPage(s3Title, s3Text, s3Color, R.mipmap.airing, R.mipmap.airing);
        PaperOnboardingPage scr3 = new PaperOnboardingPage(s4Title, s4Text, s4Color, R.mipmap.mold, R.mipmap.mold);
        PaperOnboardingPage scr4 = new PaperOnboardingPage(s5Title, s5Text, s5Color, R.mipmap.puzzle, R.mipmap.puzzle);
        PaperOnboardingPage scr5 = new PaperOnboardingPage(s7Title, s7Text, s7Color, R.mipmap.cloud, R.mipmap.cloud);

        ArrayList<PaperOnboardingPage> elements = new ArrayList<PaperOnboardingPage>();
        elements.add(scr1);
        elements.add(scr2);
        elements.add(scr3);
        elements.add(scr4);
        elements.add(scr5);

        return elements;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, and a fresh instance is then started, so
        // pressing back loops into the tutorial instead of leaving it.
        super.onBackPressed();

        // restart the splash screen
        Intent intent = new Intent(getBaseContext(),SplashOnboardingActivity.class);
        startActivity(intent);
    }
}
