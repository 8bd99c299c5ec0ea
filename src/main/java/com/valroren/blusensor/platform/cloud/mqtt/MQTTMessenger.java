/*
 * Wraps one Paho MqttAndroidClient so the app can connect to a broker over plain TCP, publish
 * string payloads and disconnect. connectWithHost builds a client only when isMqttConnected
 * reports no live connection; publish and disconnect act only when it reports one. Whenever the
 * call is skipped or throws, the method returns null instead of a token. The client field is
 * shared state, replaced on each fresh connect, and results arrive later through the listeners and
 * callback passed in.
 */
package com.valroren.blusensor.platform.cloud.mqtt;

import android.content.Context;
import android.util.Log;

import com.valroren.blusensor.platform.tools.LogTools;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class MQTTMessenger {

    private static final String TAG = "MQTTMessenger";

    private Context fContext;
    private MqttAndroidClient fClient;

    public MQTTMessenger(Context context) {
        this.fContext = context;
    }

    public IMqttToken connectWithHost(String host, int port, String clientId, String authToken, MqttCallback mqttCallback, IMqttActionListener iMqttActionListener) {
        LogTools.d(TAG, "connect to broker: " + host);

        String broker = "tcp://"+host+":"+port;

        IMqttToken mqttToken = null;
        if (!isMqttConnected()) {

            // Releases the previous client's registered resources before replacing it, so a stale
            // client does not stay bound.
            if (fClient != null) {
                fClient.unregisterResources();
                fClient = null;
            }
            fClient = new MqttAndroidClient(fContext, broker, clientId);
            fClient.setCallback(mqttCallback);
            MqttConnectOptions conOpt = new MqttConnectOptions();
            // With a clean session, the broker keeps no subscriptions or queued messages from
            // earlier sessions.
            conOpt.setCleanSession(true);
            // The token is sent as the password under a fixed user name; a null token connects
            // without credentials.
            if (authToken != null) {
                conOpt.setPassword(authToken.toCharArray());
                conOpt.setUserName("use-token-auth");
            }

            try {
                mqttToken = fClient.connect(conOpt, fContext, iMqttActionListener);
            } catch (MqttException e) {
                // connecting failed, no token is returned
                Log.e(TAG, "Exception caught while attempting to connect to server", e.getCause());
            }
        }

        // Null when already connected or when connect threw; success or failure of an issued
        // connect is reported to the listener.
        return mqttToken;
    }

    public IMqttToken disconnect(final IMqttActionListener iMqttActionListener) {
        LogTools.d(TAG, "disconnect");

        IMqttToken mqttToken = null;
        if (isMqttConnected()) {
            try {
                mqttToken = fClient.disconnect(fContext, iMqttActionListener);
            } catch (MqttException e) {
                // disconnecting failed, no token is returned
                LogTools.e(TAG, "Exception caught while attempting to disconnect from server", e.getCause());
            }
        }
        return mqttToken;
    }

    public IMqttDeliveryToken publish(String topic, String data, int qos, boolean retained, IMqttActionListener actionListener) {
        LogTools.d(TAG, "publish to "+topic);

        IMqttDeliveryToken deliveryToken = null;
        if (isMqttConnected()) {
            // Encodes with the platform default charset.
            MqttMessage message = new MqttMessage(data.getBytes());
            message.setRetained(retained);
            message.setQos(qos);

            try {
                // MqttPersistenceException is a subclass of MqttException, so it must be caught
                // first.
                deliveryToken = fClient.publish(topic, message, fContext, actionListener);
            } catch (MqttPersistenceException e) {
                // issue occured while publishing to MQTT
                LogTools.e(TAG, "MqttPersistenceException caught while attempting to publish a message", e.getCause());
            } catch (MqttException e) {
                // publishing failed, no token is returned
                LogTools.e(TAG, "MqttException caught while attempting to publish a message", e.getCause());
            }
        }
        return deliveryToken;
    }

    public boolean isMqttConnected() {
        boolean connected = false;
        try {
            // Any exception from the client while checking is treated as not connected.
            if ((fClient != null) && (fClient.isConnected())) {
                connected = true;
            }
        } catch (Exception e) {}
        
        LogTools.d(TAG, "mqtt connected=" + connected);

        return connected;
    }
}
