/*
 * Controls the shared, app-wide player held by ApplicationContext. The screen title is the title
 * that setMedia last stored, and the only view is one button that pauses or resumes playback.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.usa.press.newspapers.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.core.AppMediaPlayer;

/** Shows the title of what the app's media player plays, with a button that pauses and resumes it. */
public class MediaPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppMediaPlayer mediaPlayer = ((ApplicationContext) getApplicationContext()).mediaPlayer;
        setTitle(mediaPlayer.getTitle());

        final Button button = new Button(this);
        // The label starts as Pause, on the assumption that playback is already running when the
        // screen opens.
        button.setText(R.string.pause);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click reads the player's live state rather than a stored flag, so the label
                // corrects itself if playback stopped in the meantime.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    button.setText(R.string.resume);
                } else {
                    // play(true) resumes from the paused position instead of resetting and
                    // preparing the source again.
                    mediaPlayer.play(true);
                    button.setText(R.string.pause);
                }
            }
        });
        setContentView(button);
    }
}
