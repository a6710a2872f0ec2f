/*
 * Plays a video full-screen in a VideoView built in code, with the platform's MediaController,
 * from the Uri parsed from the intent's "URL" extra, and starts it at once.
 */
package com.wellaren.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays the video at the extra "URL" on the platform's VideoView. */
public class ExoMediaPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        // Uri.parse throws on null, so the extra is required.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("URL")));
        setContentView(videoView);
        videoView.start();
    }
}
