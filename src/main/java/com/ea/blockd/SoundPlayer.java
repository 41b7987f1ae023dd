/*
 * Plays one sound at a time, chosen by index into the name table. Index 0 is a looping MIDI track
 * played through an MMAPI Player, and the other indexes are Nokia Sound clips that `loadSounds`
 * must load before `play`. `playingIndex` tracks the current sound, and a request with lower
 * priority than the one playing is dropped. The Sound listener clears the index when its clip
 * stops, and `isPlaying` reports either a tracked index or a live player.
 */
package com.ea.blockd;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements SoundListener {
    /**
     * Set for every request, including ones dropped for priority or failing to start.
     */
    public int lastIndex = -1;
    /**
     * -1 means nothing is tracked as playing.
     */
    protected int playingIndex = -1;
    Player player;
    private Sound[] sounds;

    static final String[] soundNames = {
        "theme", "alarm", "time-out", "dropwild", "earnwild", "f3",
        "gameover", "gamestart", "heart", "imperfect", "newrecord", "perfect",
        "ready3a", "ready3b", "time-up", "clear1", "clear2", "clear3",
        "clear5", "clear10", "clear15"
    };
    /**
     * Parallel to `soundNames`. While clear5 (priority 20) plays, an alarm request (10) is
     * ignored, but while the theme (0) plays, any clip replaces it.
     */
    static final int[] soundPriorities = {
        0, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
        10, 10, 10, 10, 10, 20, 20, 20, 20
    };

    public final void loadSounds() {
        sounds = new Sound[soundNames.length];
        player = null;
        // Starts at 1 because the theme is streamed from its MIDI resource in `play`, so sounds[0]
        // stays null. A clip whose construction throws is left null.
        for (int i = 1; i < sounds.length; i++) {
            byte[] data = ResourceLoader.readBytes(soundNames[i] + ".ott");
            try {
                sounds[i] = new Sound(data, 1);
                sounds[i].setSoundListener(this);
            } catch (Exception e) {
            }
        }
    }

    public final void soundStateChanged(Sound sound, int state) {
        switch (state) {
            case Sound.SOUND_PLAYING: return;
            case Sound.SOUND_STOPPED:
                // Either SOUND_STOPPED or state 3 marks the clip as no longer playing, so
                // lower-priority sounds may play again; a clip already replaced changes nothing.
                if (playingIndex >= 0 && sounds[playingIndex] == sound) {
                    playingIndex = -1;
                }
                break;
            case 3:
                if (playingIndex >= 0 && sounds[playingIndex] == sound) {
                    playingIndex = -1;
                }
                break;
        }
    }

    /**
     * The existing player is closed before the priority check, so a request stops a live player
     * even if the request itself is then dropped.
     */
    public final void play(int index) {
        lastIndex = index;
        if (player != null) {
            closePlayer(player);
        }
        player = null;
        if (playingIndex >= 0) {
            // Only a strictly lower priority is rejected; an equal one replaces the current sound.
            if (soundPriorities[index] < soundPriorities[playingIndex]) {
                return;
            }
            stopPlayback();
        }
        try {
            if (index == 0) {
                player = Manager.createPlayer(getClass().getResourceAsStream("/" + soundNames[0] + ".mid"), "audio/midi");
                // On end of media the player is closed and cleared so `isPlaying` turns false;
                // stop and close events are ignored.
                player.addPlayerListener(new PlayerListener() {
                    public final void playerUpdate(Player p, String event, Object data) {
                        if (!event.equals("stopped")) {
                            if (event.equals("closed")) return;
                            if (event.equals("endOfMedia") && player != null) {
                                closePlayer(player);
                                player = null;
                            }
                        }
                    }
                });
                // A loop count of -1 repeats the track without end.
                player.prefetch();
                player.setLoopCount(-1);
                player.start();
            } else {
                sounds[index].setGain(255);
                sounds[index].play(1);
            }
            // Reached only when starting succeeds; after an exception the index stays as
            // `stopPlayback` left it, at -1.
            playingIndex = index;
        } catch (Exception e) {
        }
    }

    public final void stopPlayback() {
        if (player != null) {
            closePlayer(player);
            player = null;
        }
        // Greater than 0 because index 0 has no Sound; the theme is stopped through the player
        // above.
        if (playingIndex > 0) {
            try {
                sounds[playingIndex].stop();
            } catch (Exception e) {
            }
        }
        playingIndex = -1;
    }

    public final void stop() {
        stopPlayback();
    }

    public final synchronized boolean isPlaying() {
        if (playingIndex >= 0) return true;
        if (player != null) return true;
        return false;
    }

    private void closePlayer(Player p) {
        if (p != null) {
            try {
                p.stop();
                p.close();
            } catch (Throwable e) {
            }
        }
    }
}
