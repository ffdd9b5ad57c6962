/*
 * Plays a short beep from the www/beep.wav asset with two MediaPlayer instances that take turns,
 * so a new beep can start while the previous one is cut off and rewound. initial must run before
 * play, because it sets the data source and prepares both players.
 */
package com.norrera.library;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class beep {
    private static MediaPlayer myplayer1 = new MediaPlayer();
    private static MediaPlayer myplayer2 = new MediaPlayer();

    public static void initial(Context context) {
        try {
            AssetFileDescriptor afd = context.getAssets().openFd("www/beep.wav");  
            // Existing players are released before being replaced, so calling initial again frees
            // the earlier ones. Both players read the same asset descriptor range.
            myplayer1.release();
            myplayer1 = new MediaPlayer();  
            myplayer1.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); 

            myplayer1.prepare();

            myplayer2.release();
            myplayer2 = new MediaPlayer();  
            myplayer2.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); 

            myplayer2.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void play() {
        // flag records whether player2 was playing. On the first call neither is playing, so
        // player2 starts. A call during that beep rewinds player2 and starts player1. A call
        // during player1's beep rewinds it and starts player2.
        boolean flag = false;
        if (myplayer1.isPlaying()) {
            myplayer1.pause();
            myplayer1.seekTo(0);
        }
        if (myplayer2.isPlaying()) {
            myplayer2.pause();
            myplayer2.seekTo(0);
            flag = true;
        }
        if (flag) {
            myplayer1.start();
        } else {
            myplayer2.start();
        }
    }
}
