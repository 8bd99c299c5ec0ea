/*
 * Manages one MQTT connection for sending sensor measurements to one of several brokers: the
 * product's own broker, three public or hosted ones, or one configured by the user. Each connect,
 * publish and disconnect request is handed to an AsyncTask that calls MQTTMessenger, and the
 * matching action listener reports the outcome to every registered delegate. The active broker is
 * never stored as a provider code; it is worked out from the last host passed to connectMQTT
 * together with the messenger's live connection state. initCloud must run first, because the
 * messenger and the delegate map are created there.
 */
package com.valroren.blusensor.platform.cloud.live;

import android.content.Context;
import android.os.AsyncTask;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.cloud.mqtt.MQTTMessenger;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.settings.IBluSensorSettingsManager;
import com.valroren.blusensor.platform.tools.LogTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class BluSensorLIVE implements IBluSensorLIVE,MqttCallback {

    /**
     * The product's own broker, used by connectCloudBluSensorLIVE and compared with fCurrentHost
     * to tell that connection apart from the custom MQTT case.
     */
    private static final String BLUSENSOR_HOST = "broker.vendor.example";
    private static final int BLUSENSOR_PORT = 7883;

    /**
     * The organisation ID from settings fills the %s, so each organisation gets its own host.
     */
    private static final String IBM_HOST = "%s.messaging.internetofthings.ibmcloud.com";
    private static final int IBM_PORT = 1883;

    private static final String ECLIPSE_HOST = "iot.eclipse.org";
    private static final int ECLIPSE_PORT = 1883;

    private static final String HIVEMQ_HOST = "broker.hivemq.com";
    private static final int HIVEMQ_PORT = 1883;


    /**
     * Client ID for every broker except IBM, which builds its own, and the custom broker, which
     * uses the configured user name.
     */
    private static final String BS_MQTT_CLIENT = "Android";


    private static final String TAG = "BluSensorLIVE";
    private MQTTMessenger fMQTTMesssenger;
    /**
     * Blocks overlapping connect attempts. Set in connectMQTT and cleared only by
     * ConnectActionListener, on success or failure, also when the connect call itself throws.
     */
    private boolean fIsConnecting = false;


    /**
     * Listeners keyed by caller-chosen strings; each connect, failed-connect and disconnect event
     * goes to all of them in HashMap order, which is unspecified.
     */
    private HashMap<String,IBluSensorLIVEDelegate> fDelegates;
    /**
     * Host of the last connect attempt, set before the broker answers. The provider queries below
     * derive from it while the connection is up.
     */
    private String fCurrentHost;


    public BluSensorLIVE(){
    }

    /**
     * isConnected, the async tasks and the delegate methods dereference these fields, so this must
     * run before any of them.
     */
    @Override
    public void initCloud(Context context){
        fMQTTMesssenger = new MQTTMessenger(context);
        fDelegates = new HashMap<String,IBluSensorLIVEDelegate>();
    }

    /**
     * Names are listed in provider-code order, so positions 0 to 3 equal CLOUD_API_PROVIDER_IBM to
     * CLOUD_API_PROVIDER_MQTT and a list position can be passed straight to connectCloudAPI.
     */
    @Override
    public ArrayList<String> getAPIProvider(){

        ArrayList<String> providers = new ArrayList<String>();
        providers.add("IBM Watson IoT");
        providers.add("Eclipse IoT");
        providers.add("HIVE MQ Public");
        providers.add("MQTT");

        return providers;
    }


    @Override
    public void connectCloudBluSensorLIVE() {

        LogTools.i(TAG, "connecting to cloud: BLUSENSOR LIVE");

        connectMQTT(BLUSENSOR_HOST,BLUSENSOR_PORT, BS_MQTT_CLIENT,null);
    }




    @Override
    public void connectCloudAPI(int provider){


        IBluSensorSettingsManager settingsManager =  BluSensorPlatformApp.getInstance().getSettingsManager();

        String client;
        String host;
        int port;
        String pass;

        // Defaults used as-is by the Eclipse and HiveMQ branches; IBM replaces the client and
        // password but keeps port 1883.
        client = BS_MQTT_CLIENT;
        port = 1883;
        pass = null;

        if(provider == CLOUD_API_PROVIDER_IBM){

            LogTools.i(TAG, "BluSensorLIVE: connecting to cloud: IBM IOT");

            String orgID  = settingsManager.getCloudIBM_OrganizationID();
            String devID  = settingsManager.getCloudIBM_DeviceID();
            String devTYPE  = settingsManager.getCloudIBM_DeviceTYPE();

            // With organisation org1, device type sensor and device ID dev7, the host becomes org1
            // followed by the rest of IBM_HOST and the client ID d:org1:sensor:dev7; the token
            // serves as the password.
            host    = String.format(IBM_HOST, orgID);
            client  = String.format("d:%s:%s:%s", orgID, devTYPE, devID);
            pass     = settingsManager.getCloudIBM_Token();


        }else  if(provider == CLOUD_API_PROVIDER_ECLIPSE_IOT){

            LogTools.i(TAG, "BluSensorLIVE: connecting to cloud: ECLIPSE IOT");

            host = ECLIPSE_HOST;

        }else  if(provider == CLOUD_API_PROVIDER_HIVE_MQ){

            LogTools.i(TAG, "BluSensorLIVE: connecting to cloud: HIVE MQ");

            host = HIVEMQ_HOST;

        }else if(provider == CLOUD_API_PROVIDER_MQTT){

            LogTools.i(TAG, "BluSensorLIVE: connecting to cloud: MQTT");


            // Unless it equals one of the known hosts, getConnectedCloudAPI later reports this
            // host as CLOUD_API_PROVIDER_MQTT.
            host    = settingsManager.getCloudMQTT_Host();
            port    = settingsManager.getCloudMQTT_Port();
            client  = settingsManager.getCloudMQTT_User();
            pass    = settingsManager.getCloudMQTT_Pass();


        }else{

            // Unknown codes, CLOUD_API_PROVIDER_NONE included, return before connectMQTT, so no
            // state changes and no delegate is called.
            LogTools.i(TAG, "BluSensorLIVE: connecting to cloud: PROVIDER NOT SUPPORTED/UNKOWN");
            return;

        }

        connectMQTT(host,port,client,pass);
    }



    /**
     * A call made while fIsConnecting is true is dropped: the first host is kept and this caller
     * gets no callback of its own.
     */
    private void connectMQTT(String host,int port,String client, String pass){

        LogTools.i(TAG, "BluSensorLIVE: connecting to mqtt broker:" + host+" port:"+port+" client:"+client);

        if(fIsConnecting){
            LogTools.i(TAG, "BluSensorLIVE: connecting to mqtt broker....ALREADY CONNECTING");
            return;
        }

        fCurrentHost = host;
        fIsConnecting = true;

        // Nothing here waits for the outcome; the task's listener clears fIsConnecting and
        // notifies the delegates.
        new ConnectAsyncTask(host,port,client,pass).execute();
    }




    /**
     * Reflects only the messenger's state and ignores fCurrentHost, so it is true for any broker.
     */
    @Override
    public boolean isConnected(){
        return fMQTTMesssenger.isMqttConnected();
    }

    @Override
    public boolean isConnectedBluSensorLIVE(){
        // fCurrentHost is not cleared on disconnect, so the isConnected check is what keeps a
        // stale host from counting.
        if(fCurrentHost == null || !isConnected()){
            return false;
        }


        return fCurrentHost.equals(BLUSENSOR_HOST);
    }

    @Override
    public boolean isConnectedCloudAPI(){

        return getConnectedCloudAPI() != CLOUD_API_PROVIDER_NONE;
    }

    /**
     * Returns CLOUD_API_PROVIDER_NONE both when disconnected and when connected to the product
     * broker, so the product broker and a cloud API are never both reported as connected.
     */
    @Override
    public int getConnectedCloudAPI(){


        if(fCurrentHost != null && isConnected()) {

            // IBM hosts carry the organisation ID as a prefix, so they are matched by suffix. The
            // others are matched exactly; any other host but LIVE's is the custom MQTT broker.
            if (fCurrentHost.contains(".messaging.internetofthings.ibmcloud.com")) {
                return CLOUD_API_PROVIDER_IBM;
            } else if (fCurrentHost.equals(ECLIPSE_HOST)) {
                return CLOUD_API_PROVIDER_ECLIPSE_IOT;
            } else if (fCurrentHost.equals(HIVEMQ_HOST)) {
                return CLOUD_API_PROVIDER_HIVE_MQ;
            } else if (!fCurrentHost.equals(BLUSENSOR_HOST)) {
                return CLOUD_API_PROVIDER_MQTT;
            }
        }

        return CLOUD_API_PROVIDER_NONE;
    }



    /**
     * Delegates get handleCloudDisconnected only if the background disconnect succeeds.
     */
    @Override
    public void disconnectCloud(){

        if(!isConnected())
            return;

        LogTools.i(TAG, "BluSensorLIVE: disconnect from cloud...");

        new DisconnectAsyncTask().execute();

    }

    @Override
    public void publishMeasurement(BluSensorDevice device, Measurement measurement) {

        LogTools.i(TAG, "BluSensorLIVE: publish measurement to cloud...");


        // Measurements taken while disconnected are dropped, not queued.
        if(!isConnected()){
            LogTools.i(TAG, "BluSensorLIVE: publish measurement to cloud...NOT CONNECTED");
            return;
        }


        // The topic is built on the calling thread, so it follows the provider that is connected
        // when the call is made.
        String json   = device.sensorPlugin.getMeasurementJSON(measurement);
        String topic  =getEventTopic(device);



        // The result is only logged by PublishActionListener and never reaches the delegates.
        new PublishAsyncTask(topic, json).execute();
    }




    private String getEventTopic(BluSensorDevice device){

        String topic;

        if( getConnectedCloudAPI() == CLOUD_API_PROVIDER_IBM){

            // With sensor topic temp this gives iot-2/evt/temp/fmt/json; the topic holds no device
            // identity, and in this branch only the client ID built in connectCloudAPI names the
            // device.
            topic = String.format("iot-2/evt/%s/fmt/json",  device.sensorPlugin.getSensorCloudTopic());

        }else{

            String sensorTopic = device.sensorPlugin.getSensorCloudTopic();
            // MAC "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF", giving
            // "iot/type/blusensor/id/AABBCCDDEEFF/evt/<sensorTopic>/fmt/json".
            topic = String.format("iot/type/blusensor/id/%s/evt/%s/fmt/json", device.macAddress.replace(":","").toUpperCase(), sensorTopic);

        }

        return topic;
    }




    /**
     * Delegates get the same handleCloudDisconnected as after a requested disconnect, and
     * fIsConnecting is left untouched.
     */
    @Override
    public void connectionLost(Throwable cause) {

        LogTools.i(TAG, "connection lost");

        for (Map.Entry<String, IBluSensorLIVEDelegate> entry : fDelegates.entrySet()) {

            entry.getValue().handleCloudDisconnected();

        }

    }

    /**
     * Incoming messages are only logged; this class makes no subscriptions.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {

        LogTools.i(TAG,"meassage arrived");
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

        LogTools.i(TAG,"message delivered");

    }

    /**
     * A key already present is replaced, so each key holds at most one delegate; removing an
     * unknown key does nothing.
     */
    @Override
    public void addDelegate(String key, IBluSensorLIVEDelegate delegate){

        fDelegates.put(key, delegate);
    }

    @Override
    public void removeDelegate(String key){

        fDelegates.remove(key);
    }


    /**
     * An AsyncTask can execute only once, so connectMQTT creates a new task for each attempt.
     */
    private class ConnectAsyncTask extends AsyncTask<String, String, String> {

        String client; String authToken; String host; int port;

        ConnectAsyncTask(String host,int port, String client, String token){
            this.host = host;
            this.port=port;
            this.client = client;
            this.authToken = token;
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                // Passing BluSensorLIVE.this as the callback routes connectionLost and
                // messageArrived to this object.
                fMQTTMesssenger.connectWithHost(host,port,client, authToken,BluSensorLIVE.this, new ConnectActionListener());

            } catch (Exception e) {

                e.printStackTrace();
                // A fresh listener with a null token resets fIsConnecting and reports
                // handleCloudConnectFailed; on this path the delegates are called on the
                // background thread.
                new ConnectActionListener().onFailure(null, e);
            }

            return null;
        }
    }


    private class PublishAsyncTask extends AsyncTask<String, String, String> {

        String topic, json;

        PublishAsyncTask(String topic,String json){
            this.topic= topic;
            this.json = json;
        }

        @Override
        protected String doInBackground(String... params) {


            fMQTTMesssenger.publish(topic,json,0,false, new PublishActionListener());


            return null;
        }
    }


    private class DisconnectAsyncTask extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... params) {

            try {

                // An exception here is only printed, so no delegate is told.
                fMQTTMesssenger.disconnect(new DisconnectActionListener());

            } catch (Exception e) {

                e.printStackTrace();
            }

            return null;
        }
    }


    /**
     * Both outcomes clear fIsConnecting, so a later connectMQTT call can proceed however this
     * attempt ended.
     */
    private class ConnectActionListener implements IMqttActionListener{

        @Override
        public void onSuccess(IMqttToken token) {

            LogTools.i(TAG, "connecting success");
            fIsConnecting = false;

            for (Map.Entry<String, IBluSensorLIVEDelegate> entry : fDelegates.entrySet()) {

                entry.getValue().handleCloudConnected();

            }

        }

        @Override
        public void onFailure(IMqttToken token, Throwable exception) {

            LogTools.i(TAG, "connecting failed: "+exception.getMessage());
            fIsConnecting = false;

            for (Map.Entry<String, IBluSensorLIVEDelegate> entry : fDelegates.entrySet()) {

                entry.getValue().handleCloudConnectFailed();

            }

        }
    }


    private class PublishActionListener implements IMqttActionListener{


        @Override
        public void onSuccess(IMqttToken token) {

            LogTools.i(TAG, "publish success");



        }

        @Override
        public void onFailure(IMqttToken token, Throwable exception) {

            LogTools.i(TAG, "publish failed:"+exception.getMessage());
        }
    }


    /**
     * onFailure only logs, so the delegates keep their last-known state.
     */
    private class DisconnectActionListener implements IMqttActionListener{

        @Override
        public void onSuccess(IMqttToken token) {

            LogTools.i(TAG, "disconnect success");

            for (Map.Entry<String, IBluSensorLIVEDelegate> entry : fDelegates.entrySet()) {

                entry.getValue().handleCloudDisconnected();

            }

        }

        @Override
        public void onFailure(IMqttToken token, Throwable exception) {

            LogTools.i(TAG, "disconnect failed: "+exception.getMessage());


        }
    }


}
