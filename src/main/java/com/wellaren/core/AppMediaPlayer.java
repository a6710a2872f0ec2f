package com.wellaren.core;

import android.media.MediaPlayer;

/** The app's one audio player: what it plays outlives the screens that show it. */
public class AppMediaPlayer {

    private final MediaPlayer player = new MediaPlayer();
    private String url;
    private String title;

    public AppMediaPlayer() {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
    }

    public void setMedia(String url, String title) {
        this.url = url;
        this.title = title;
    }

    /** Resumes the paused media, or else starts the set one from its beginning. */
    public void play(boolean resume) {
        if (resume) {
            player.start();
            return;
        }
        try {
            player.reset();
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception ex) {
            ErrorReporter.log(ex);
        }
    }

    public void pause() {
        player.pause();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public String getTitle() {
        return title;
    }
}
