/*
 * Stand-in for the phone's Nokia UI sound API (com.nokia.mid.sound), which no package registry
 * serves. Only what SoundPlayer calls.
 */
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
