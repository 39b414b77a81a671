/*
 * Sends a call-back request with the device location once the user holds a button for about five
 * seconds. Holding the button starts a timer Runnable that reposts itself every 14 ms and posts a
 * message to a handler on the UI thread. Each message grows a pie by one degree and updates a
 * seconds countdown under the button. At 360 degrees the timer stops and processBackEvent passes
 * coordinates, network codes and accuracy to the service, which answers through success or failed.
 * Releasing the button early resets the pie and stops the timer.
 */
package ru.selbedex.mid.ui.call;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.extentions.PieView;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.utils.MetricaManager;

public class CallBackActivity extends CallBaseActivity {
    /**
     * Only the negative button finishes the activity; it is attached as the OK button of the
     * success dialog, so confirming that dialog closes the screen.
     */
    DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
    private Handler handlerTimer = new Handler();

    private int currentSecondsValue = 5;//длина время удержания кнопки
    /**
     * Set once the sweep reaches 360 so that a message already queued behind it cannot send the
     * request a second time; cleared on each new press.
     */
    private boolean isFullLengthReached = false;

    private ProgressDialog pd = null;
    private static final int UPDATE_STUFF_ON_DIALOG = 999;

    /**
     * A Handler built with no looper argument binds to the thread creating the activity, so these
     * messages run on the UI thread, where the views may be changed.
     */
    private Handler handlerEvent = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_STUFF_ON_DIALOG) {
                currentPieValue += 1f;
                pie.setData(-90, currentPieValue);
                // The cast binds before the division, so the angle is cut to whole degrees and
                // divided by 72 per second: 0–71 gives 5, 150 gives 5 - 2 = 3, 288–359 gives 1 and
                // 360 gives 0. The text is rebuilt only when the number changes.
                if (currentSecondsValue != 5 - (int) currentPieValue / 72) {
                    currentSecondsValue = 5 - (int) currentPieValue / 72;
                    mUnderButtonText.setText(getResources().getQuantityString(R.plurals.request_hold_5_sec, currentSecondsValue, currentSecondsValue));
                }

                if (currentPieValue >= 360
                        && !isFullLengthReached) {
                    isFullLengthReached = true;

                    pieThread.interrupt();
                    // Drops the repost that updatePie queued just before sending this message.
                    handlerTimer.removeCallbacks(updatePie);

                    processBackEvent();
                }
            } else
                super.handleMessage(msg);
        }
    };
    private float currentPieValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_call_back);
        super.onCreate(savedInstanceState);

        setData();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.back_call);
        }

        pie = findViewById(R.id.pieView);
        Button sosButton = findViewById(R.id.sosButton);

        Animation inAnimation = new AlphaAnimation(0.0f, 1.0f);
        inAnimation.setDuration(100);
        Animation outAnimation = new AlphaAnimation(1.0f, 0.0f);
        outAnimation.setDuration(300);
        outAnimation.setFillAfter(true);
        outAnimation.setFillEnabled(true);

        pieThread = new Thread(updatePie);

        sosButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A new press resets the sweep and the sent flag, runs the first tick at once and
                // drops the repost of that tick and any pending one before the timer starts.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    currentPieValue = 0;//текущее значение диаграммы
                    isFullLengthReached = false;

                    pieThread.run();
                    handlerTimer.removeCallbacks(updatePie);
                    //запускаем таймер диаграммы
                    handlerTimer.postDelayed(updatePie, 10);
                    pie.setVisibility(View.VISIBLE);
                    mTvSosMessage.setVisibility(View.VISIBLE);
                    mPbSOS.setVisibility(View.VISIBLE);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Releasing (or a cancelled gesture) before the sweep completes hides the pie
                    // and stops the ticks, so no request is sent.
                    currentPieValue = 0; //обнуляем текущее значение диаграммы

                    pie.setData(-90, 0);
                    pie.setVisibility(View.GONE);
                    handlerTimer.removeCallbacks(updatePie);
                    mTvSosMessage.setVisibility(View.INVISIBLE);
                    mPbSOS.setVisibility(View.INVISIBLE);
                }
                // Returning false lets the button's own touch handling, such as its pressed state,
                // still run.
                return false;
            }
        });
    }

    private PieView pie;

    private Thread pieThread;

    /**
     * Each run queues itself again 14 ms later and sends one tick, but only while the angle is
     * under 360, so 360 ticks make the hold last about 5.04 seconds plus handler delay.
     */
    private Runnable updatePie = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = UPDATE_STUFF_ON_DIALOG;
            if (currentPieValue < 360) {
                handlerTimer.postDelayed(this, 14);
                handlerEvent.sendMessage(msg);
            }
        }
    };

    @Override
    protected void updateInfo(Location location) {
        setAccuracy(location);
    }

    private void processBackEvent() {
        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.request_send_coords_to_server));
        pd.show();

        mTvSosMessage.setVisibility(View.GONE);

        // With no fix yet the request still goes out, carrying latitude, longitude and accuracy of
        // 0.
        if (location == null) {
            location = new Location("point");
            location.setLatitude(0);
            location.setLongitude(0);
            location.setAccuracy(0);
        }

        // The activity itself is passed as the ServiceHandler, so the reply arrives in success or
        // failed below.
        Service.getInstance(getApplicationContext()).callBack(location.getLatitude(), location.getLongitude(), mcc, mnc, (int) location.getAccuracy(), this);
    }

    /**
     * Resets the countdown text to 5 seconds, then reads error_code from the JSON string reply. A
     * non-zero code passes error_name to both the metrics log and initAlertDialog, and zero shows
     * the sent dialog. getInt and getString throw JSONException when the field is absent.
     */
    @Override
    public void success(Object response) throws JSONException {
        mUnderButtonText.setText(getResources().getQuantityString(R.plurals.request_hold_5_sec, 5, 5));
        mPbSOS.setVisibility(View.GONE);
        pd.dismiss();
        JSONObject jObject = new JSONObject((String) response);
        int errorCode = jObject.getInt("error_code");

        if (errorCode != 0) {
            String errorName = jObject.getString("error_name");
            MetricaManager.logSuccessCallback(errorName);
            initAlertDialog(errorName);
        } else {
            MetricaManager.logSuccessCallback(null);
            AlertDialog.Builder ad;

            ad = new AlertDialog.Builder(this);
            ad.setTitle(R.string.call_back_sent);
            ad.setMessage(R.string.call_back_sent_descr);
            ad.setNegativeButton(R.string.ok, myClickListener);
            ad.show();
        }
    }

    /**
     * Resets the countdown text and closes the progress dialog. The error dialog's OK handler is
     * empty, so the user stays on the screen and can hold the button again.
     */
    @Override
    public void failed(String responseStr) {
        MetricaManager.logFailedCallback(responseStr);
        mUnderButtonText.setText(getResources().getQuantityString(R.plurals.request_hold_5_sec, 5, 5));
        pd.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(CallBackActivity.this);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        })
                .setTitle(R.string.error)

                .setMessage(R.string.cant_connect_to_server)
                .show();
    }


    /**
     * Leaves the options menu empty: nothing is inflated and any items already present are
     * removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        return true;
    }

    @Override
    protected int getSosMessageId() {
        return R.string.request_call_back;
    }
}
