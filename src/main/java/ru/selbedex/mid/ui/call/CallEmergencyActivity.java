/*
 * Emergency screen where holding the SOS button for about five seconds fills a pie chart and
 * counts the label down, then asks the server for an emergency phone number for the current
 * location and network. The updatePie Runnable reposts itself on handlerTimer every 14 ms and
 * sends one message per tick to handlerEvent, which adds one degree to the pie; releasing the
 * button cancels the ticks and resets the view. At 360 degrees processSOSEvent calls
 * Service.getSOSPhone, and the reply in success or failed ends in callByPhone with the returned or
 * a fallback number. Returning from the call asks whether it went through, then closes the screen
 * or opens ServiceActivity.
 */
package ru.selbedex.mid.ui.call;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.github.florent37.runtimepermission.PermissionResult;
import com.github.florent37.runtimepermission.RuntimePermission;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Dialing;
import ru.selbedex.mid.extentions.PieView;
import ru.selbedex.mid.helper.FormatNum;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.ui.ServiceActivity;
import ru.selbedex.mid.utils.MetricaManager;
import ru.selbedex.mid.utils.Utility;

/**
 * User's default gateway to a emergency service.
 */
public class CallEmergencyActivity extends CallBaseActivity {

    /**
     * Only used through run(), which executes updatePie on the calling thread, and interrupt().
     */
    private Thread pieThread;

    private static final int UPDATE_STUFF_ON_DIALOG = 999;

    /**
     * Pie fill in degrees, one per tick; 360 ticks at 14 ms take about 5 seconds.
     */
    private float currentPieValue;

    private PieView pie;
    private Handler handlerTimer = new Handler();
    /**
     * Seconds shown on the label; the handler rewrites the label only when this value changes.
     */
    private int currentSecondsValue = 5;


    @Override
    protected int getSosMessageId() {
        return R.string.request_call;
    }

    /**
     * Called when activity created
     *
     * @param savedInstanceState - saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_call_back);
        super.onCreate(savedInstanceState);
        setData();

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(R.string.CallEmergencyActivityActionBarTitle);

        pie = findViewById(R.id.pieView);
        final Button sosButton = findViewById(R.id.sosButton);

        Animation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(100);

        Animation fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(300);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setFillEnabled(true);

        pieThread = new Thread(updatePie);

        sosButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A press starts a new fill. The value and the once-only flag are reset, one tick
                // runs immediately, its repost and any pending tick are cancelled, and the next is
                // scheduled.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    currentPieValue = 0;
                    isFullLengthReached = false;
                    // runs the update once on the current thread
                    pieThread.run();
                    handlerTimer.removeCallbacks(updatePie);
                    handlerTimer.postDelayed(updatePie, 10);
                    pie.setVisibility(View.VISIBLE);
                    mTvSosMessage.setVisibility(View.VISIBLE);
                    mPbSOS.setVisibility(View.VISIBLE);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    currentPieValue = 0;
                    // Releasing before completion empties the pie and stops the ticks, so no
                    // request is sent.
                    pie.setData(-90, 0);
                    pie.setVisibility(View.GONE);
                    handlerTimer.removeCallbacks(updatePie);
                    mUnderButtonText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mUnderButtonText.setText(getResources().getQuantityString(R.plurals.request_hold_5_sec, 5, 5));
                        }
                    }, 100);

                    mTvSosMessage.setVisibility(View.INVISIBLE);
                    mPbSOS.setVisibility(View.INVISIBLE);
                }
                // Returning false leaves the event to the button's own handling.
                return false;
            }
        });

    }

    /**
     * Built while the activity is constructed on the main thread, so ticks are handled there
     * alongside touch events.
     */
    private Handler handlerEvent = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_STUFF_ON_DIALOG:
                    currentPieValue = currentPieValue + 1;
                    pie.setData(-90, currentPieValue);

                    // Seconds left are 5 - degrees / 72 in integer division: 0 to 71 shows 5, 72
                    // to 143 shows 4, and 360 shows 0.
                    if(currentSecondsValue != 5 - (int) currentPieValue / 72) {
                        currentSecondsValue = 5 - (int) currentPieValue / 72;
                        mUnderButtonText.setText(getResources().getQuantityString(R.plurals.request_hold_5_sec, currentSecondsValue, currentSecondsValue));
                    }

                    // The flag lets the request go out only once per press even if further ticks
                    // arrive after 360.
                    if (currentPieValue >= 360 && !isFullLengthReached) {
                        isFullLengthReached = true;
                        pieThread.interrupt();
                        handlerTimer.removeCallbacks(updatePie);

                        processSOSEvent();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    private Runnable updatePie = new Runnable() {
        public void run() {
            Message msg = new Message();
            msg.what = UPDATE_STUFF_ON_DIALOG;
            // Once 360 is reached the Runnable neither reposts nor sends a message, which ends the
            // ticks.
            if (currentPieValue < 360) {
                handlerTimer.postDelayed(this, 14);
                handlerEvent.sendMessage(msg);
            }
        }
    };
    private boolean isFullLengthReached = false;
    /**
     * Created in processSOSEvent; success and failed dismiss it, so they depend on a request
     * having been sent first.
     */
    private ProgressDialog progressDialog = null;

    private void processSOSEvent() {


        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.request_send_coords_to_server));
        progressDialog.show();

        mTvSosMessage.setVisibility(View.GONE);

        // Without a fix, a zero location with zero accuracy is stored in the field and sent.
        if (location == null) {
            location = new Location("point");
            location.setLatitude(0.0);
            location.setLongitude(0.0);
            location.setAccuracy(0.0f);
        }

        Service service = Service.getInstance(getApplicationContext());
        service.getSOSPhone(location.getLatitude(), location.getLongitude(),
                mcc, mnc, mOperatorName, (int) location.getAccuracy(),
                this);
    }



    /**
     * Notifies of any geolocation updates
     *
     * @param location - new coordinates
     */
    @Override
    protected void updateInfo(Location location) {
        setAccuracy(location);
    }

    /**
     * Request code that makes onActivityResult ask whether the call was made.
     */
    private static final int PHONE_CALL_INTENT = 999;

    /**
     * Called on a successful server response
     *
     * @param object - server response
     * @throws JSONException - throws JSON error
     */
    @Override
    public void success(Object object) throws JSONException {
        mUnderButtonText.setText(getResources().getQuantityString(R.plurals.request_hold_5_sec, 5, 5));

        progressDialog.dismiss();

        JSONObject jsonObject = new JSONObject((String) object);

        int error = jsonObject.getInt("error_code");

        if (error == 0) {
            // On error_code 0 the number is read from data.phone, normalised by
            // FormatNum.getPhone, logged and dialled.
            JSONObject data = jsonObject.getJSONObject("data");
            String number = data.getString("phone");

            number = FormatNum.getPhone(number);
            MetricaManager.logSuccessCallEmergency(number, null);
            callByPhone(number);

        } else {
            String errorText = jsonObject.getString("error_name");
            MetricaManager.logSuccessCallEmergency(null, errorText);
            initAlertDialog(errorText);
        }
    }

    @Override
    public void failed(String error) {
        MetricaManager.logFailedCallEmergency(error);
        mUnderButtonText.setText(getResources().getQuantityString(R.plurals.request_hold_5_sec, 5, 5));
        mPbSOS.setVisibility(View.GONE);
        progressDialog.dismiss();
        // A failed request still dials the fallback number.
        callDefaultNumber();
    }

    private void callDefaultNumber() {
        String defaultNumber = "+75550000000";
        try{
            String numPrefix = Dialing.get(mcc, mnc, mOperatorName);

            // A prefix from Dialing replaces the leading "+"; e.g. prefix "00" turns "+7…" into
            // "007…". A null prefix or any exception keeps the number unchanged.
            if(numPrefix != null)
                defaultNumber = defaultNumber.replace("+7", numPrefix+"7");
        }catch (Exception e){
            e.printStackTrace();
        }

        callByPhone(defaultNumber);
    }

    private Intent getPhoneIntent(String phone) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // ACTION_CALL dials without user confirmation, which needs the CALL_PHONE permission.
        callIntent.setData(Uri.parse("tel:" + phone));

        return callIntent;
    }

    private void callByPhone(String phone) {
        final Intent callIntent = getPhoneIntent(phone);

        RuntimePermission.askPermission(this)
                .request(Manifest.permission.CALL_PHONE)
                .onAccepted((PermissionResult result) -> {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        try {
                            startActivityForResult(callIntent, PHONE_CALL_INTENT);
                        } catch (Exception e) {
                            // Any exception from starting the call is reported as a missing SIM.
                            ToastHelper.showToast(getString(R.string.error_no_sim));
                        }
                    }
                })
                .onDenied((PermissionResult result) -> {
                    ToastHelper.showToast(getString(R.string.permission_phone), Toast.LENGTH_LONG);
                })
                .onForeverDenied((PermissionResult result) -> {
                    ToastHelper.showToast(getString(R.string.permission_phone_settings), Toast.LENGTH_LONG);

                    Utility.showAppSettings(this);
                })
                .ask();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result of the call request, cancel included, shows the question, and it cannot be
        // dismissed without choosing.
        if (requestCode == PHONE_CALL_INTENT) {
            new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // "No" opens ServiceActivity with the network codes and operator name
                            // and keeps this screen open underneath.
                            Intent intent = new Intent(CallEmergencyActivity.this, ServiceActivity.class);
                            intent.putExtra("MCC", mcc);
                            intent.putExtra("MNC", mnc);
                            intent.putExtra("OPERATOR", mOperatorName);
                            startActivity(intent);
                        }
                    }).setTitle(getResources().getString(R.string.did_you_called))
                    .setCancelable(false)
                    .show();

        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
