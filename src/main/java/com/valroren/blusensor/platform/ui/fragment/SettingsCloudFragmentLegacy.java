/*
 * Drives the legacy cloud settings screen, where the LIVE service and a third-party cloud API can
 * be switched on, a provider can be chosen and a connection can be tested. Every widget writes its
 * change straight to the shared settings manager. Turning LIVE on also turns the cloud API off and
 * locks the API switch, the provider spinner and the configure button. The fragment registers
 * itself as the cloud's delegate under its class name from onStart to onStop. The connect button
 * starts a connection and shows "connecting"; the delegate callbacks later set the final status
 * and the button label on the UI thread.
 */
package com.valroren.blusensor.platform.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valroren.blusensor.platform.BluSensorFragment;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.cloud.live.IBluSensorLIVE;
import com.valroren.blusensor.platform.cloud.live.IBluSensorLIVEDelegate;
import com.valroren.blusensor.platform.settings.IBluSensorSettingsManager;
import com.valroren.blusensor.platform.ui.SettingsCloudIBMActivity;
import com.valroren.blusensor.platform.ui.SettingsCloudMQTTActivity;

import java.util.List;

public class SettingsCloudFragmentLegacy extends BluSensorFragment implements IBluSensorLIVEDelegate {
    /**
     * The settings manager is obtained once, when the fragment is constructed, and is shared by
     * every listener and helper below.
     */
    final IBluSensorSettingsManager settings = getSettingsManager();
    private Switch switchBluSensorLive;
    private Switch switchCloudAPI;

    private Spinner spinnerCloudApiProvider;
    private TextView textViewConnectionStatus;
    private Button buttonConfigureCloudApi;
    private Button buttonConnectDisconnect;
    private TextView textViewCloudLiveLink;
    /**
     * Last provider position passed to updateConfigureButtonState; the configure button's click
     * handler reads it to pick which screen to open.
     */
    private int fSpinnerSelectedCloudProvider;

    private OnFragmentInteractionListener mListener;

    public SettingsCloudFragmentLegacy() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registering in onStart and removing the same key in onStop means connection callbacks
        // reach this screen only while it is started.
        getCloud().addDelegate(getClass().getName(), this);
    }

    @Override
    public void onStop(){
        super.onStop();
        getCloud().removeDelegate(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_cloud_legacy, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Cloud");

        switchBluSensorLive = (Switch) view.findViewById(R.id.switchCloudBluSensorLive);
        switchCloudAPI = (Switch) view.findViewById(R.id.switchCloudAPI);
        spinnerCloudApiProvider = (Spinner) view.findViewById(R.id.spinnerCloudAPIProvider);
        buttonConfigureCloudApi = (Button) view.findViewById(R.id.buttonCloudApiConfigure);
        buttonConnectDisconnect = (Button) view.findViewById(R.id.buttonTestConnection);
        textViewConnectionStatus = (TextView) view.findViewById(R.id.textViewCloudStatus);
        textViewCloudLiveLink = (TextView) view.findViewById(R.id.textViewCloudLiveLink);

        // Tapping the link text opens the dashboard address in whatever app handles a view intent
        // for it.
        textViewCloudLiveLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://dashboard.vendor.example"));
                startActivity(myIntent);
            }
        });

        switchBluSensorLive.setChecked(settings.isEnabledCloudBluSensor());
        // At this point the provider field still holds its default of 0, so the configure button
        // state set here is recomputed further down once the stored provider has been read.
        updateMutualSettings(settings.isEnabledCloudBluSensor());

        switchBluSensorLive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The LIVE choice is saved first; if it is on, the cloud API setting and its
                // switch are cleared, because only one of the two may be active.
                settings.enableCloudBluSensor(isChecked);
                if (isChecked) {
                    // If Cloud, then no Cloud API
                    settings.enableCloudAPI(false);
                    switchCloudAPI.setChecked(false);
                }
                // Runs for both on and off, so turning LIVE off unlocks the API controls again.
                updateMutualSettings(isChecked);
            }
        });

        switchCloudAPI.setChecked(settings.isEnabledCloudAPI());
        switchCloudAPI.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.enableCloudAPI(isChecked);
            }
        });

        // The spinner lists the provider names the cloud reports, and a position in that list is
        // stored as the provider number, so the list order has to match the provider constants.
        List<String> spinnerArray = getCloud().getAPIProvider();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCloudApiProvider.setAdapter(spinnerArrayAdapter);
        int cloudAPIProvider = settings.getCloudAPIProvider();
        updateConfigureButtonState(cloudAPIProvider);
        // The configure button state is computed from the stored provider before the selection is
        // applied, so it is correct even if no selection callback follows.
        spinnerCloudApiProvider.setSelection(cloudAPIProvider);
        spinnerCloudApiProvider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new selection is saved as the provider at once and the configure button is
                // updated to match it.
                settings.setCloudAPIProvider(position);
                updateConfigureButtonState(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        buttonConfigureCloudApi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = null;
                // Only the two providers that have a configuration activity open a screen; for any
                // other position no intent is created and a click does nothing.
                if (fSpinnerSelectedCloudProvider == IBluSensorLIVE.CLOUD_API_PROVIDER_IBM) {
                    myIntent = new Intent(getActivity(), SettingsCloudIBMActivity.class);
                } else if (fSpinnerSelectedCloudProvider == IBluSensorLIVE.CLOUD_API_PROVIDER_MQTT) {
                    myIntent = new Intent(getActivity(), SettingsCloudMQTTActivity.class);
                }
                if (myIntent != null) {
                    startActivity(myIntent);
                    // The slide transition is applied only when an activity was actually started.
                    getActivity().overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                }
            }
        });

        // The labels reflect the connection state when the view is built; after that, only the
        // delegate callbacks change them.
        if (getCloud().isConnected()) {
            textViewConnectionStatus.setText(getNLS(R.string.NLS_CLOUD_CONNECTED));
            buttonConnectDisconnect.setText(getNLS(R.string.NLS_DISCONNECT));
        } else {
            textViewConnectionStatus.setText(getNLS(R.string.NLS_CLOUD_NOT_CONNECTED));
            buttonConnectDisconnect.setText(getNLS(R.string.NLS_TEST_CONNECTION));
        }

        buttonConnectDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IBluSensorLIVE cloud = getCloud();
                // The same button disconnects when connected and connects otherwise. LIVE is tried
                // before the cloud API, and if neither is enabled a click does nothing and the
                // status stays as it was.
                if (cloud.isConnected()) {
                    cloud.disconnectCloud();
                } else {
                    if (settings.isEnabledCloudBluSensor()) {
                        cloud.connectCloudBluSensorLIVE();
                        textViewConnectionStatus.setText(getNLS(R.string.NLS_CLOUD_CONNECTING));
                    } else if (settings.isEnabledCloudAPI()) {
                        cloud.connectCloudAPI(settings.getCloudAPIProvider());
                        textViewConnectionStatus.setText(getNLS(R.string.NLS_CLOUD_CONNECTING));
                    }
                }
            }
        });

        return view;
    }

    /**
     * This keeps the selected position for the configure click handler and enables the button only
     * for positions that have a screen, and only while LIVE is off.
     */
    private void updateConfigureButtonState(int iProvider) {
        fSpinnerSelectedCloudProvider = iProvider;
        // Only providers 0 (IBM) and 3 (MQTT) have a configuration screen; while LIVE is on it
        // stays locked.
        if ((iProvider == IBluSensorLIVE.CLOUD_API_PROVIDER_IBM || iProvider == IBluSensorLIVE.CLOUD_API_PROVIDER_MQTT) && !switchBluSensorLive.isChecked()) {
            buttonConfigureCloudApi.setEnabled(true);
        } else {
            buttonConfigureCloudApi.setEnabled(false);
        }
    }

    /**
     * Takes the LIVE switch state. When it is on, the API switch, the spinner and the configure
     * button are all disabled. When it is off, the first two are re-enabled and the configure
     * button goes back to the rule in updateConfigureButtonState.
     */
    private void updateMutualSettings(boolean bCloudSwitchCheckedState) {
        if (bCloudSwitchCheckedState) {  // BluSensor LIVE switch checked
            switchCloudAPI.setEnabled(false);
            spinnerCloudApiProvider.setEnabled(false);
            buttonConfigureCloudApi.setEnabled(false);
        } else {
            switchCloudAPI.setEnabled(true);
            spinnerCloudApiProvider.setEnabled(true);
            // Reuses the saved position rather than enabling the button outright, so a provider
            // that has no configuration screen keeps the button disabled.
            updateConfigureButtonState(fSpinnerSelectedCloudProvider);
        }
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

    @Override
    public void handleCloudConnected(){
        // Each cloud callback posts its label changes through runOnUiThread, because the views may
        // only be changed on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewConnectionStatus.setText(getNLS(R.string.NLS_CLOUD_CONNECTED));
                buttonConnectDisconnect.setText(getNLS(R.string.NLS_DISCONNECT));
            }
        });
    }

    @Override
    public void handleCloudConnectFailed(){
        // A failed connection sets the button back to the test label, so the next click tries to
        // connect again.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewConnectionStatus.setText(getNLS(R.string.NLS_CLOUD_CONNECT_FAILED));
                buttonConnectDisconnect.setText(getNLS(R.string.NLS_TEST_CONNECTION));
            }
        });
    }

    @Override
    public void handleCloudDisconnected(){
        // After a disconnect the status and button go back to the same text the view shows when it
        // is built while not connected.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewConnectionStatus.setText(getNLS(R.string.NLS_CLOUD_NOT_CONNECTED));
                buttonConnectDisconnect.setText(getNLS(R.string.NLS_TEST_CONNECTION));
            }
        });
    }
}
