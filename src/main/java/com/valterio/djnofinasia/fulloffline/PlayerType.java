package com.valterio.djnofinasia.fulloffline;

/**
 * How the podcast and audio screens play a track. STREAM plays it from its source as it loads.
 */
public enum PlayerType {
    STREAM
}
