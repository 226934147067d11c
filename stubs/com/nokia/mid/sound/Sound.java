/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the speaker is a device, so this
 * keeps only whether the sound is playing; it neither decodes nor plays the tone data.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_STOPPED = 0;
    public static final int SOUND_PLAYING = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int format) {
    }

    public void setGain(int gain) {
    }

    /**
     * loop is ignored, unlike the real Sound.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
