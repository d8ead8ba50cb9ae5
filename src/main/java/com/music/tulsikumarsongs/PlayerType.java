package com.music.tulsikumarsongs;

/**
 * How tracks are played; STREAM plays them from their source as they arrive.
 */
public enum PlayerType
{
    STREAM
}
