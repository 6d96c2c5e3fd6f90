/*
 * Pairs a MediaPlayer with the flag start() reads to decide whether prepare() is still needed.
 */
package com.garrelor.androidplayer

import android.media.MediaPlayer

class PlayerNative(var player: MediaPlayer, var prepared: Boolean)
{

}
