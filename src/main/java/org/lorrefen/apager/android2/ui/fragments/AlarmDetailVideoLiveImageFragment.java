/*
 * Shows one alarm's camera live, picking between a direct video stream and an MQTT image feed. On
 * resume it reloads the alarm and polls until the video surface exists, then runs an HTTP health
 * check on the first live-image entry. A successful response marks the camera online and prepares
 * a MediaPlayer on its RTSP address; playback starts once the player is prepared and the fragment
 * is visible. Any other outcome marks it offline and, if the alarm has MQTT image data, connects
 * to that broker and shows each decrypted image that arrives. onPause releases the player, pending
 * runnable, MQTT connection and health-check subscription, and onDestroy closes the MQTT client.
 */
package org.lorrefen.apager.android2.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jaldavo.security.EncryptionController;
import com.jaldavo.security.exceptions.SignatureException;
import com.jaldavo.security.interfaces.IBase64EncoderDecoder;
import com.google.gson.Gson;

import de.jaldavo.firemergency.security.SymmetricEncryptionResult;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

import okhttp3.Request;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.model.LiveImageData;
import org.lorrefen.apager.android2.model.MQTTImageData;
import org.lorrefen.apager.android2.model.StaticImageData;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.services.reactive.HttpRxHelper;

/**
 * Acts as its own surface, prepare and error listener, so surface lifetime and player readiness
 * land directly in this fragment's fields, where the resume runnable and setUserVisibleHint read
 * them.
 */
public class AlarmDetailVideoLiveImageFragment extends AlertIdAwareFragment implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private static final String TAG = AlarmDetailVideoLiveImageFragment.class.getName();

    private TextView textViewCameraName;

    private TextView textViewOnlineState;

    private TextView textViewMQTT;

    private SurfaceView surfaceViewLive;

    private SurfaceHolder surfaceHolder;

    private ImageView imageViewStreamImage;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; the
     * resume runnable re-posts itself through it.
     */
    private Handler handler = new Handler();
    private Runnable runnable;

    /**
     * Set and cleared only by the surface callbacks and polled by the resume runnable; volatile so
     * a change is seen there without locking.
     */
    private volatile boolean surfaceCreated;

    private AlarmData message;
    private List<LiveImageData> liveImageData;
    private List<MQTTImageData> mqttImageData;

    private boolean cameraOnline;
    private ProgressBar progressBarNetworkState;
    private MediaPlayer mediaPlayer;
    private Button buttonOpenStreamInApp;
    private String videoUri;
    /**
     * True only between onPrepared and the next onPause, so setUserVisibleHint never calls start
     * on a player that is unprepared or released.
     */
    private boolean mediaPlayerPrepared;
    private MqttAndroidClient mqttClient;
    private EncryptionController encryptionController;
    private Disposable dis;
    private SharedPreferences prefs;
    /**
     * Static, so every instance shares one id and each onCreate overwrites it; initMQTT passes it
     * to every client it builds.
     */
    private static String clientId;

    public static AlarmDetailVideoLiveImageFragment newInstance(long internalDbId) {

        AlarmDetailVideoLiveImageFragment fragment = new AlarmDetailVideoLiveImageFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("ARGUMENT_DB_ID", internalDbId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            setAlertId(getArguments().getLong("ARGUMENT_DB_ID"));
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The random default is built on every call, even when the preference exists; with no
        // stored email the id is ten random letters and changes on each onCreate.
        clientId = prefs.getString("user_email", RandomStringUtils.randomAlphabetic(10));
        // Replaces every '@' with "at", so "x@y" becomes "xaty".
        clientId = clientId.replace("@", "at");
        MyLogger.d(TAG, "MQTT client id: " + clientId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.alert_detail_fragment_video_live_image, container, false);

        textViewCameraName = (TextView) view.findViewById(R.id.textViewCameraName);
        textViewOnlineState = (TextView) view.findViewById(R.id.textViewOnlineState);

        textViewMQTT = (TextView) view.findViewById(R.id.textViewMQTT);

        surfaceViewLive = (SurfaceView) view.findViewById(R.id.surfaceViewLivePicture);
        surfaceHolder = surfaceViewLive.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setSizeFromLayout();

        imageViewStreamImage = (ImageView) view.findViewById(R.id.imageViewStaticImageMQTT);

        // init button
        buttonOpenStreamInApp = (Button) view.findViewById(R.id.buttonOpenStreamInApp);
        // Shared by the button and the surface; it does nothing while videoUri is blank, which
        // holds until initMediaPlayer has set an address.
        View.OnClickListener onClickListener = v -> {

            if (StringUtils.isNotBlank(videoUri)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(videoUri), "video/*");
                    // Restricts the intent to one player package; if that app is missing, the
                    // catch shows a toast and opens its store listing, trying the market: scheme
                    // first and then the web page.
                    intent.setPackage("org.videolan.vlc");
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(),
                            getString(R.string.please_install_compatible_app),
                            Toast.LENGTH_SHORT).show();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.videolan.vlc")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.videolan.vlc")));
                    }
                }
            }
        };
        buttonOpenStreamInApp.setOnClickListener(onClickListener);
        surfaceViewLive.setOnClickListener(onClickListener);

        progressBarNetworkState = (ProgressBar) view.findViewById(R.id.progressBarNetworkState);

        return view;
    }

    @Override
    protected String getTAG() {
        return TAG;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(TAG, "MediaPlayer onError() called with: what = [" + what + "], extra = [" + extra + "]");

        buttonOpenStreamInApp.setVisibility(View.VISIBLE);

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        MyLogger.d(TAG, "MediaPlayer onPrepared()");
        mediaPlayerPrepared = true;
        if (this.getUserVisibleHint()) {
            MyLogger.d(TAG, "Started because fragment is visible");
            mediaPlayer.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded on every resume, so each resume restarts the whole check from the stored alarm.
        message = AlarmProvider.getInstance(getActivity()).getAlarmByInternalDbId(getAlertId(), false);

        if (message != null) {

            liveImageData = message.getLiveImageList();
            // A null or empty list leaves the views as laid out and runs no health check; only the
            // first entry is ever used.
            if (liveImageData != null && liveImageData.size() != 0) {
                textViewCameraName.setText(liveImageData.get(0).getName());

                // NOTE: by using a handler to wait until the surface is created before
                //  we access the media player, progressing becomes smoother and does not get cut off
                runnable = () -> {
                    MyLogger.d(TAG, "Runnable media player init: run()");
                    if (surfaceCreated) {
                        progressBarNetworkState.setVisibility(View.VISIBLE);
                        checkCameraOnline(liveImageData.get(0).getHealthCheck());
                    } else {
                        MyLogger.w(TAG, "Surface not yet created");
                        // Retries every 100 ms until surfaceCreated is true; onPause removes the
                        // callback, so polling stops when the fragment pauses.
                        handler.postDelayed(runnable, 100);
                    }
                };
                handler.post(runnable);
            }
        } else {
            MyLogger.e(TAG, "AlarmData is null");
        }
    }

    /**
     * Does nothing unless initMQTT has built a client first. cleanSession false asks the broker to
     * keep this client id's session across reconnects, keep-alive is 60 seconds, and automatic
     * reconnect is on. Subscribing waits for onSuccess, so the topic is only requested on a live
     * connection, and failures are only logged.
     */
    private void connectMQTT(final MQTTImageData mqttImageData) {
        if (mqttClient != null) {
            MqttConnectOptions mqttConnectionOptions = new MqttConnectOptions();
            mqttConnectionOptions.setCleanSession(false);
            mqttConnectionOptions.setKeepAliveInterval(60);
            mqttConnectionOptions.setUserName(mqttImageData.getBrokerUsername());
            mqttConnectionOptions.setPassword(mqttImageData.getBrokerPassword().toCharArray());
            mqttConnectionOptions.setAutomaticReconnect(true);
            try {
                mqttClient.connect(mqttConnectionOptions, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        MyLogger.i(TAG, "MQTT connected successfully");
                        subscribeToTopic(mqttClient, mqttImageData);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        MyLogger.e(TAG, "Failed to establish MQTT connection", exception);
                    }
                });
            } catch (MqttException e) {
                MyLogger.e(TAG, "MQTT connectMQTT exception", e);
            }
        } else {
            MyLogger.w(TAG, "No MQTT Client available for connection");
        }
    }

    private void subscribeToTopic(final MqttAndroidClient mqttClient, final MQTTImageData mqttImageData) {
        String topic = mqttImageData.getBrokerTopic();
        MyLogger.i(TAG, "Subscribing to topic: " + topic);
        try {
            // QoS 0 asks for at-most-once delivery, so lost images are not resent; the outcome is
            // only logged.
            mqttClient.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    MyLogger.i(TAG, "MQTT subscribed successfully");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    MyLogger.e(TAG, "MQTT failed to subscribe to topic", exception);
                }
            });
        } catch (MqttException e) {
            MyLogger.e(TAG, "MQTT subscribe exception", e);
        }
    }

    /**
     * Builds but does not connect the client; the caller must call connectMQTT next. It also
     * initialises the shared EncryptionController with Android Base64 in NO_WRAP mode (no line
     * breaks), which the message callback uses to decrypt.
     */
    private MqttAndroidClient initMQTT(final MQTTImageData mqttImageData) throws SignatureException {
        encryptionController = EncryptionController.getInstance();
        encryptionController.init(new IBase64EncoderDecoder() {
            @Override
            public String encode(byte[] bytes) {
                return Base64.encodeToString(bytes, Base64.NO_WRAP);
            }

            @Override
            public byte[] decode(String data) {
                return Base64.decode(data, Base64.NO_WRAP);
            }
        });

        MyLogger.d(TAG, "Setting up MQTT connection");
        MqttAndroidClient mqttClient;
        mqttClient = new MqttAndroidClient(getActivity(), mqttImageData.getBroker(), clientId);

        mqttClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                MyLogger.w(TAG, "MQTT connection lost", cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                MyLogger.v(TAG, "MQTT message arrived: " + message.toString());
                JSONObject json = null;
                try {
                    json = new JSONObject(message.toString());
                    String packageCount = json.getString("count");
                    textViewMQTT.setText(packageCount);
                    MyLogger.d(TAG, "Received MQTT Package No. " + packageCount);
                    try {
                        String encryptedPayloadString = json.getString("encryptedImage");
                        // Set encrypted data in container for easy de-serialization
                        final SymmetricEncryptionResult encryptionResult = new Gson().fromJson(encryptedPayloadString, SymmetricEncryptionResult.class);
                        long startTime = System.currentTimeMillis();
                        String imageString = encryptionController.decryptSymmetric(encryptionResult, mqttImageData.getPassword(), true);
                        MyLogger.d(TAG, "MQTT: Decryption took: " + (System.currentTimeMillis() - startTime) + " ms");
                        imageViewStreamImage.setImageBitmap(StaticImageData.getDecodedBitmap(imageString));

                        // A decoded image replaces the red "Offline" set by initStreamViews with a
                        // green "Stream".
                        textViewOnlineState.setText("Stream");
                        textViewOnlineState.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                    } catch (Exception e) {
                        MyLogger.e(TAG, "MQTT: Exception while decoding image", e);
                    }
                } catch (JSONException e) {
                    MyLogger.e(TAG, "JSON Exception", e);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        return mqttClient;
    }

    /**
     * Reuses an existing player, rebinding it to the current surface and listeners, and plays the
     * first entry's RTSP address. Any exception from these steps is only logged, and the player
     * then stays unprepared.
     */
    private void initMediaPlayer() {

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            videoUri = liveImageData.get(0).getRtsp();

            if (!videoUri.startsWith("rtsp://")) {
                videoUri = "rtsp://" + videoUri;
            }

            // Enabling the button here coincides with videoUri being set, so the shared click
            // listener now has an address to open.
            buttonOpenStreamInApp.setEnabled(true);
            MyLogger.i(TAG, "Video URI: " + videoUri);
            mediaPlayer.setDataSource(videoUri);

            // PrepareAsync is necessary in order to avoid Application Not Responding error (ANR)
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            MyLogger.e(TAG, "Error starting media player", e);
        }
    }

    // check which fragments are visible to the user
    // in order to start / stop video streams
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        MyLogger.i(TAG, "isVisibleToUser: " + isVisibleToUser);
        // we only want to auto-start the MediaPlayer if it is
        // already prepared
        if (isVisibleToUser && mediaPlayerPrepared) {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                MyLogger.i(TAG, "MediaPlayer started");
                mediaPlayer.start();
            }
        }
    }

    /**
     * Shows the offline state first, so the label is red while the check runs. A GET goes to the
     * health URL, and results are observed on the main thread because the handlers touch views.
     * OkHttp's isSuccessful covers 200–299, so a 404 response or a network error both lead to
     * setCameraState(false). The subscription is kept in dis so onPause can cancel it.
     */
    private void checkCameraOnline(String healthURL) {

        initStreamViews();

        dis = HttpRxHelper.httpRequest(new Request.Builder().url(healthURL).get().build())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            if (response.isSuccessful()) {
                                MyLogger.i(TAG, "Health check successful");
                                setCameraState(true);
                            } else {
                                MyLogger.i(TAG, "Health check not successful");
                                setCameraState(false);
                            }
                        },
                        throwable -> {
                            MyLogger.e(TAG, "Error during health check: " + throwable.getLocalizedMessage());
                            setCameraState(false);
                        });
    }

    /**
     * Online hides the MQTT image and prepares the video player. Offline warns with a toast,
     * resets the views and falls back to MQTT using the first MQTT entry.
     */
    private void setCameraState(boolean value) {
        cameraOnline = value;

        progressBarNetworkState.setVisibility(View.INVISIBLE);

        if (cameraOnline) {
            textViewOnlineState.setText("Online");
            textViewOnlineState.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
            imageViewStreamImage.setVisibility(View.GONE);
            initMediaPlayer();
        } else {

            // show MQTT stream if information is available
            try {
                Toast.makeText(getActivity(), getString(R.string.camera_not_accessible_directly), Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
                // just in case the user has closed the fragment in the meantime
            }
            initStreamViews();
            if (message.hasMQTTImageList()) {
                MyLogger.i(TAG, "Alarm has MQTT information");
                mqttImageData = message.getMQTTImageList();
                if (mqttImageData != null && mqttImageData.size() > 0) {
                    MyLogger.i(TAG, "Received MQTT image data: " + String.valueOf(mqttImageData.get(0)));
                    try {
                        // Any earlier client is unregistered and closed before a new one is built,
                        // so a repeated resume does not leave several clients attached.
                        if (mqttClient != null) {
                            mqttClient.unregisterResources();
                            mqttClient.close();
                        }
                        mqttClient = initMQTT(mqttImageData.get(0));
                        connectMQTT(mqttImageData.get(0));
                    } catch (SignatureException e) {
                        MyLogger.e(TAG, "Could not initialize MQTT instance");
                    }
                }
            } else {
                MyLogger.i(TAG, "Alarm has NO MQTT information");
            }
        }
    }

    /**
     * Used before the health check and again after a failed one; only a later "Online" or an
     * arriving MQTT image changes the label.
     */
    private void initStreamViews() {
        textViewOnlineState.setText("Offline");
        textViewOnlineState.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_red));
        imageViewStreamImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        MyLogger.d(TAG, "surfaceCreated()");
        surfaceCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        MyLogger.d(TAG, "surfaceChanged() called with: surfaceHolder = [" + surfaceHolder + "], format = [" + format + "], width = [" + width + "], height = [" + height + "]");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        MyLogger.d(TAG, "surfaceDestroyed()");
        surfaceCreated = false;
    }

    /**
     * Unregisters, then closes, and clears the field so a later setCameraState does not touch a
     * closed client; errors are logged and swallowed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mqttClient != null) {
                mqttClient.unregisterResources();
                mqttClient.close();
                mqttClient = null;
            }
        } catch (Exception e) {
            MyLogger.w(TAG, "Error while closing MQTT client: " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }

        if (mediaPlayer != null) {
            MyLogger.i(TAG, "MediaPlayer stopped");
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            mediaPlayerPrepared = false;
        }
        if (mqttClient != null) {
            try {
                mqttClient.disconnect(2500);
                MyLogger.d(TAG, "MQTT connection closed successfully");
            } catch (MqttException e) {
                MyLogger.d(TAG, "Error while trying do disconnect from MQTT server: " + e.getMessage());
            }
        }
        if (dis != null && !dis.isDisposed()) {
            dis.dispose();
        }
    }
}
