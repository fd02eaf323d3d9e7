package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's Sound API Sound, which no registry serves. It stands for the phone's
 * speaker: it keeps whether it is playing and plays no audio.
 */
public class Sound {
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        playing = false;
    }

    public void play(int loops) {
        // Plays no audio and ignores loops, unlike Nokia's Sound.
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
