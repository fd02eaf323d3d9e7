package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's Sound API SoundListener, which no registry serves.
 */
public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
