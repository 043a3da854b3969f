/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. SoundManager only
 * declares an array of this type; the game plays its sounds through MIDP 2.0 media players.
 */
package com.nokia.mid.sound;

public class Sound {
}
