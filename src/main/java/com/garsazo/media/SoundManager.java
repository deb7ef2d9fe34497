package com.garsazo.media;

import com.garsazo.engine.Controller;
import com.garsazo.engine.ResourceManager;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
  * <p><b>Controller sound engine</b></p>
  * <p>This is the very class that plays the sound. Shouldn't be instantiated, use the static members.</p>
  * @see Sound
  */
public final class SoundManager {

    /**
     * Differs from every Player state constant, so with no player the STARTED checks in
     * processSounds never match.
     */
    private static final int NO_STATE = -10;

    /** Play even if another sound hasn't finished playing */
    public static final int PLAY_OVER = 100;
    /** Play only if no sound is currently playing */
    public static final int PLAY_CANCEL = 101;
    /** Queue a sound: finished will play first */
    public static final int PLAY_QUEUE = 102;
    /** Play unless same music already playing */
    public static final int PLAY = 105;

    private static final int VOL_MAX = 100;
    private static final int VOL_WAV_MAX = 100;

    /** Wav type <tt>0</tt> */
    public static final byte TYPE_WAV = 0;
    /** Midi type <tt>1</tt> */
    public static final byte TYPE_MIDI = 1;
    /** Mmf type  <tt>2</tt> (not supported) */
    public static final byte TYPE_MMF = 2;
    /** AMR type <tt>3</tt> */
    public static final byte TYPE_AMR = 3;
    /** OTT type <tt>4</tt> (not supported) */
    public static final byte TYPE_OTT = 4;

    /**
     * Indexed by Sound.type, so the order must match the TYPE_* values. A type outside 0..4 throws
     * in play(), and processSounds catches it.
     */
    private static final String[] PLAYER_FORMAT = {"audio/wav","audio/midi",null,"audio/amr",null};

    public static boolean soundsOn = true;

    private static Player player;
    public static int playerState;
    private static int lastIndex   = -1;
    private static Sound lastSound;
    private static Sound toPlaySound;
    private static int loopCount;

    private static Sound queuedSound;
    private static int queuedSoundIndex;
    private static int queuedSoundLoop;
    private static boolean inPlay;

	/**
	  * <p><i class="highlight">Hint:</i> instruct engine to prefetch the index</p>
	  * <p>Does nothing in this implementation</p>
	  *
	  */
    public static void prefetchPlayer(int index) {
    }

	/**
	  * <p><i class="highlight">Hint:</i> instruct engine to prefetch the index with this sound</p>
	  * <p>Does nothing in this implementation</p>
	  *
	  */
    public static void prefetchPlayer(Sound sound, int index) {
    }

	/**
	  * <p><i class="highlight">Hint:</i> instructs engine to free a player</p>
	  * <p>Does nothing in this implementation</p>
	  *
	  */
    public static void freePlayer(int index) {
    }

    /**
      * Is sound playing?
      * @return true if there is sound playing
      */
    public static boolean isStarted() {
        if(player != null && player.getState() == player.STARTED) {
            return true;
        }
        return false;
    }

    /**
      * Play a sound
      * @param sound The sound you wish to play
      * @param index Index to play taken from the resource file
      * @param mode Play mode acording to <tt>PLAY_* </tt>
      * @param loopCountLocal Number of times that you want to repeat the sound
      */
    public static void playSound(Sound sound, int index, int mode, int loopCountLocal) {
        if(!soundsOn) return;
        if(sound == null)      return;  // this should be tested at resourceManager
        if(index < 0)      return;
        if(mode < PLAY_OVER || mode > PLAY) return;
        // Read once; every branch below works from this snapshot.
        boolean isStarted = isStarted();
        // If there's already a sound at this position
        if(lastIndex == index) {
            // If that sound is already playing there is nothing to do
            if(isStarted && (mode == PLAY_CANCEL || mode == PLAY || mode == PLAY_QUEUE)) {
                return;
            }
            // If the current sound is paused than force the new one to play
            if(!isStarted && Controller.paused) {
                // The same slot is stopped while the game is paused, so the pending request is
                // cleared and the player is closed before this request is set up again.
                stopSound();
            }
        }
        // if another sound is playing at the same slot
        // and it's set to PLAY_CANCEL
        // then the sound slot will finish playing and this insert will be discarded
        if(PLAY_CANCEL == mode && isStarted) {
            return;
        }
        // If it's set to PLAY_QUEUE then finish puting this into the queue and getting out
        if(PLAY_QUEUE == mode) {
            // Only one sound can wait. A second queued call while playing replaces the first.
            if(isStarted) {
                queuedSound = sound;
                queuedSoundLoop = loopCountLocal;
                queuedSoundIndex = index;
            }
            else {
                // Nothing is playing, so the sound becomes the pending request at once. lastSound
                // is not set on this path.
                toPlaySound = sound;
                loopCount = loopCountLocal;
                lastIndex = index;
            }
            return;
        }
        if(PLAY_OVER == mode) {
            // play() closes any old player anyway. Stopping here also clears lastSound and
            // pauseCounter right away.
            stopSound();
        }
        // The chance to play this sound is over so we must be well ready for it
        toPlaySound = sound;
        loopCount = loopCountLocal;
        lastSound = sound;
        lastIndex = index;
        // processSounds returns while pauseCounter is positive, so it is cleared to let this
        // request through.
        pauseCounter = 0;
        return;
    }

    /**
      * Play a sound
      * @param index Index to play taken from the resource file
      * @see #playSound(int, int, int) where the PLAY_* options are fully described
      */
    public static void playSound(int index) {
        // Defaults to mode PLAY with a single play.
        playSound(index, PLAY, 1);
    }

    /**
      * Play a sound
      * @param index Index to play taken from the resource file
      * @param loopCount Number of times that you want to repeat the sound
      * @see #playSound(int, int, int) where the PLAY_* options are fully described
      */
    public static void playSound(int index, int loopCount) {
        playSound(index, PLAY, loopCount);
    }

    /**
      * Play a sound
      * @param index Index to play taken from the resource file
      * @param mode Play mode acording to <tt>PLAY_* </tt>
      * @param loopCountLocal Number of times that you want to repeat the sound
      * @see #playSound(Sound, int, int, int) for description of the mode options
      */
    public static void playSound(int index, int mode, int loopCountLocal) {
        if(index<0) return;
        if(soundsOn) {
            // The resource at this index must be a Sound, or the cast throws.
            Sound s = (Sound)ResourceManager.getResourceItem(index);
            playSound(s, index, mode, loopCountLocal);
        }
    }

    /**
      * Stop playing
      */
    public static synchronized void stopSound() {
        pauseCounter = 0;
        // While play() is building a player, the request and the player are left alone.
        if(!inPlay) {
            toPlaySound = null;
            lastSound = null;
        }
        if(!inPlay && player != null) {
            try {
                player.stop();
                // Set before deallocate so the state reads stopped even if deallocate throws.
                // close runs outside the try, so the player is released even when stop or
                // deallocate fail.
                playerState = Player.PREFETCHED;
                player.deallocate();
            }
            catch(Exception e) {}
            player.close();
            player = null;
        }
    }

    /**
      * Process sound method
      */
    public static void processSounds() {
        // While paused, both the queue and the pending request wait until resumeSound brings the
        // counter back to 0.
        if(pauseCounter > 0) return;
        if(player != null) {
            playerState = player.getState();
        }
        else {
            playerState = NO_STATE;
        }
        // If there's a sound in queue it should play now
        if(playerState!=Player.STARTED && queuedSound!=null && toPlaySound==null) {
            playSound(queuedSound, queuedSoundIndex, PLAY_OVER, queuedSoundLoop);
            // Cleared afterwards because playSound leaves queuedSound untouched.
            queuedSound = null;
        }
        if(toPlaySound != null) {
            try {
                play();
            }
            catch(Exception e) {
                System.out.println("Play Exception");
                // Clears inPlay so stopSound and pauseSound act again. The failed request is
                // dropped below and not retried.
                inPlay = false;
            }
            toPlaySound = null;
        }
    }

    private static synchronized void play() throws Exception {
        if(!soundsOn) return;
        inPlay = true;
        // Data and type are copied into locals before the request is cleared.
        ByteArrayInputStream Stream = new ByteArrayInputStream(toPlaySound.data);
        int type = toPlaySound.type;
        toPlaySound = null;
        System.out.println("PLAY REQUEST");
        // Any earlier player is closed, so at most one Player exists at a time.
        if (player != null) {
            player.close();
            player = null;
        }
        if (player == null) {
            player = Manager.createPlayer(Stream, PLAYER_FORMAT[type]);
            player.realize();
            player.prefetch();
        }
        // A loop count of 0 leaves the player's own default.
        if(loopCount != 0) player.setLoopCount(loopCount);
        // While the game is paused the player stays prefetched, and resumeSound may start it
        // later.
        if(!Controller.paused) player.start();
        inPlay = false;
    }

    public static int pauseCounter = 0;

	/**
	  * Pauses all sounds (internal engine use only)
	  *
	  */
    public static synchronized void pauseSound() {
        // Pauses nest. Only the first one stops the player, and each one needs a matching
        // resumeSound.
        if(pauseCounter++ > 0) return;
        if(player!=null && player.getState() == player.STARTED && !inPlay) {
            try {
                player.stop();
                playerState = Player.PREFETCHED;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	  * Resumes all sounds (internal engine use only)
	  *
	  */
    public static void resumeSound() {
        // Only the resume that brings the counter back to 0 restarts anything.
        if(--pauseCounter != 0) return;
        if(player!=null && player.getState() != player.STARTED) {
            // Loop counts 0 and 1 are not restarted, so a single-play sound stays stopped after a
            // pause. Infinite (-1) and longer loops resume.
            if(loopCount!=0 && loopCount!=1) {
                try {
                    player.start();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drops the references without stopping or closing the player.
     */
    public static void nullStaticFields() {
        player = null;
        toPlaySound = null;
        queuedSound = null;
    }

}
