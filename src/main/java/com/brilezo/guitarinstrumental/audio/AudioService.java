/*
 * Owns one MediaPlayer, created by the first load and reset for every later track, and moves it
 * through the states Stopped, Preparing, Playing and Paused. Start actions lead to play, which
 * either resumes the paused track or calls load. load sets the data source and prepares
 * asynchronously, and onPrepared then requests audio focus and starts. Every state change goes
 * through setState, which copies it into the playlist and broadcasts it, so the field, the
 * playlist and the listeners stay in step. At the end of a track the playlist is asked to advance,
 * and the service either loads the next item or stops.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: an asset from the playlist's folder, anything
 * else from its URI. Screens bind it through a ServiceBinder to read and set its state, and start
 * it with the play, pause, stop, previous and next actions. It reports in the default category:
 * STATE_CHANGED (the PlaybackState name), NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR. At the end of a track it moves on by the playlist's repeat and shuffle
 * modes, and stops when the playlist has no next track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    private static final String ACTION = "com.brilezo.guitarinstrumental.af.audio.action.";
    private static final String BROADCAST = "com.brilezo.guitarinstrumental.af.broadcast.";
    private static final String EXTRA = "com.brilezo.guitarinstrumental.af.extra.";

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Taken from the PLAYER_TYPE extra of each action and echoed in every STATE_CHANGED broadcast;
     * an action without the extra keeps the previous value.
     */
    private int playerType;
    /* Play again when the audio focus comes back after a short loss. */
    private boolean autoResume;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this same service, so all clients share one player
        // and one playlist.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                // Without TRACK_INDEX the playlist's current index is used, or 0 when there is no
                // playlist; play returns at once when no playlist is set.
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0));
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getPrevAction())) {
                // Before the first track the playlist stays on it, so that track starts again.
                if (playlist != null && playlist.previous()) {
                    load(playlist.getCurrentItem());
                }
            } else if (action.equals(getNextAction())) {
                // The playlist decides from the reason and its modes whether there is a next
                // track; when it returns false nothing changes and the current track plays on.
                if (playlist != null && playlist.advance(AdvanceReason.MANUAL)) {
                    load(playlist.getCurrentItem());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop resets the player and gives up audio focus first; only then is the player released
        // and cleared, which makes isIdle true again.
        stop();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Takes up the playlist set last: the track playing becomes its current track when it holds
     * it, and it carries the player's state.
     */
    public void refresh() {
        if (playlist != null) {
            // Example: if the new playlist holds the playing track at position 3, its current
            // index becomes 3; if it does not hold it, the playlist's own index is kept.
            int index = currentItem != null ? playlist.indexOf(currentItem) : -1;
            if (index != -1) {
                playlist.setCurrentIndex(index);
            }
            playlist.setPlaybackState(state);
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setMode(PlaylistMode mode) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
    }

    public PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track as "title (artist, album, year)", the parts it has; "" for none. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // A track without a title shows its uri instead.
        String text = currentItem.getTitle().length() > 0 ? currentItem.getTitle() : currentItem.getUri();
        String details = "";
        for (String part : new String[] {currentItem.getArtist(), currentItem.getAlbum(), currentItem.getYear()}) {
            if (part.length() > 0) {
                // Example: artist "A", no album and year "1999" give "title (A, 1999)"; with no
                // tags the plain text is returned.
                details += (details.length() > 0 ? ", " : "") + part;
            }
        }
        return details.length() > 0 ? text + " (" + details + ")" : text;
    }

    public PlaybackState getState() {
        return state;
    }

    /** A track is loaded in the player: playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Nothing has been played yet. */
    public boolean isIdle() {
        // The player is created by the first load and cleared only in onDestroy, so this stays
        // false after a stop.
        return player == null;
    }

    /** The current track comes over the network rather than from the assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** Milliseconds into the track, -1 when no track is loaded. */
    public int getPosition() {
        // Only Playing and Paused read the player, so a player that is preparing or was reset is
        // never asked.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, -1 when no track is loaded. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            Intent intent = broadcastIntent("POSITION_CHANGED");
            // The broadcast carries the position that was asked for, not one read back from the
            // player.
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            sendBroadcast(intent);
        }
    }

    /* A paused track resumes; any other track at the index (none: the first) is loaded. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An index outside the playlist falls back to the first track.
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            playlist.setCurrentIndex(index);
            // Only a paused item that is the same track, with the same uri and location, resumes
            // without reloading; a playing or stopped track, even the same one, is loaded again
            // from the start.
            if (state == PlaybackState.Paused && item.isSameAs(currentItem)) {
                start();
            } else {
                load(item);
            }
        }
    }

    private void load(AudioItem item) {
        currentItem = item;
        // The listeners are set once, when the player is created; reset keeps them and returns the
        // player to its idle state, ready for a new data source.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        try {
            if (item.isAsset()) {
                // An asset is opened by its folder path, and the player gets the descriptor with
                // the track's offset and length; finally closes the descriptor whether or not
                // setDataSource threw.
                AssetFileDescriptor fd = getAssets().openFd(item.getPath());
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(item.getUri()));
            }
        } catch (IOException e) {
            // A source that cannot be opened stops playback and broadcasts ERROR, and the two
            // track broadcasts below are skipped.
            fail();
            return;
        }
        // Sent before preparing, so screens show the new track while it is still loading.
        sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
        setState(PlaybackState.Preparing);
        // prepareAsync returns at once; playback starts in onPrepared, or onError reports the
        // failure.
        player.prepareAsync();
    }

    private void start() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Focus is requested before every start, including a resume from pause.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Pausing in any other state does nothing, so a pause during Preparing does not stop the
        // track from starting once it is prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            // reset leaves the player idle for the next load instead of releasing it.
            player.reset();
        }
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        // No STATE_CHANGED is sent when the service is already stopped, so repeated stops from
        // onDestroy, fail or completion send no duplicate.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void fail() {
        stop();
        Intent intent = broadcastIntent("ERROR");
        // The message names the track through the now-playing text, which is still available
        // because currentItem is never cleared.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText()));
        sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.setPlaybackState(newState);
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Preparation is finished, so the track starts at once; nothing keeps a prepared track
        // waiting.
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist apply its repeat and shuffle modes; with no next track the
        // service stops and gives up audio focus.
        if (playlist != null && playlist.advance(AdvanceReason.COMPLETED)) {
            load(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int change) {
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            // Example: a transient loss, such as a call, pauses playback with autoResume true, and
            // the track plays on when focus returns. After a permanent loss autoResume is false
            // and the track stays paused.
            if (autoResume && state == PlaybackState.Paused) {
                start();
            }
            // Cleared on every gain, so a later gain cannot resume a track that was paused for
            // another reason.
            autoResume = false;
        } else if (state == PlaybackState.Playing) {
            pause();
            autoResume = change != AudioManager.AUDIOFOCUS_LOSS;
        }
    }
}
