/*
 * With a single constant, any switch over it has one case.
 */
package com.mivorio.dev786971.tohami.app912521;

/**
 * How the player reaches a remote track; streaming is the only kind this app has.
 */
enum PlayerType {
    STREAM
}
