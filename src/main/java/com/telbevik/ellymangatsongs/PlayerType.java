/*
 * Single-value enum: every track is played by streaming it.
 */
package com.telbevik.ellymangatsongs;

/**
 * How the player gets a track's audio: streamed from where the track is.
 */
public enum PlayerType {
    STREAM
}
