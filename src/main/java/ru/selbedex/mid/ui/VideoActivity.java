/*
 * Plays one video whose link arrives in the launching intent, using a VideoView with an attached
 * MediaController. A tap on the root layout or any touch on the video only shows the controller. A
 * playback error opens a non-cancelable dialog whose OK button closes the screen.
 */
package ru.selbedex.mid.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import ru.selbedex.mid.R;

public class VideoActivity extends BaseActivity {

    private String mVideoLink;
    /**
     * Kept as a field so the click and touch listeners created below show the same controller that
     * is attached to the video.
     */
    private MediaController mMediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        mVideoLink = getIntent().getExtras() != null ? getIntent().getExtras().getString("EXTRAS_VIDEO_LINK") : "";

        VideoView videoView = findViewById(R.id.activity_video_view);
        videoView.setVideoURI(Uri.parse(mVideoLink));
        videoView.setOnErrorListener(getErrorListener());
        mMediaController = getCustomMediaController();
        findViewById(R.id.activity_video_root_layout)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMediaController.show();
                    }
                });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mMediaController.show();
                // Returning true consumes every touch event, so each down, move and up calls
                // show() and the VideoView's own touch handling never runs.
                return true;
            }
        });
        videoView.setMediaController(mMediaController);
        videoView.requestFocus(0);
        // start() is called before the video is prepared; VideoView records the request and begins
        // playback once preparation finishes.
        videoView.start();
    }

    private MediaController getCustomMediaController() {
        // Both overrides only delegate to the superclass, so this controller behaves like a plain
        // MediaController.
        return new MediaController(this) {
            @Override
            public void show() {
                super.show();
            }

            @Override
            public void hide() {
                super.hide();
            }
        };
    }

    private MediaPlayer.OnErrorListener getErrorListener() {
        return new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
                builder.setMessage(R.string.error_video_title)
                        .setPositiveButton(R.string.caps_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and the completion listener is not called.
                return true;
            }
        };
    }
}
