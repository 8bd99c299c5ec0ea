/*
 * Builds the app-wide settings screen: it inflates the layout, titles the action bar, binds two
 * switches to the shared settings manager and shows the build's version name and code. Each switch
 * starts from the stored value and writes every toggle straight back to the settings manager, so
 * the screen has no separate save step. onButtonPressed passes a URI to the interaction listener
 * when one is set and does nothing otherwise.
 */
package com.valroren.blusensor.platform.ui.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valroren.blusensor.platform.BluSensorFragment;
import com.valroren.blusensor.platform.BuildConfig;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.settings.IBluSensorSettingsManager;

public class SettingsAppFragment extends BluSensorFragment {
    private OnFragmentInteractionListener mListener;

    public SettingsAppFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_app, container, false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.NLS_SETTINGS);

        // The settings manager is fetched once here and captured by both switch listeners below.
        final IBluSensorSettingsManager settings = getSettingsManager();

        Switch metricStateButton = (Switch)view.findViewById(R.id.switchMetricUnits);
        // The stored state is applied before the listener is attached, so restoring it does not
        // fire a callback that writes the same value back.
        metricStateButton.setChecked(settings.isEnabledMetricUnits());
        metricStateButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.enableMetricUnits(isChecked);
            }
        });
        Switch logGpsStateButton = (Switch)view.findViewById(R.id.switchLogGps);
        logGpsStateButton.setChecked(settings.isEnabledLogGPS());
        logGpsStateButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.enableLogGPS(isChecked);
            }
        });
        // The label is built only from build-time constants, so it does not change while the app
        // runs.
        TextView versionLabel = (TextView)view.findViewById(R.id.textViewVersion);
        versionLabel.setText("V"+BuildConfig.VERSION_NAME+" ("+BuildConfig.VERSION_CODE+")");

        return view;
    }

    /**
     * Does nothing when no listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
