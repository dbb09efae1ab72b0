/*
 * Runs MusicPlayService under Robolectric and drives it only with broadcasts named by the ACTION
 * prefix plus a verb, checking the service's MediaPlayer, read from its private player field, and
 * the newest broadcast of each reply action. ShadowMediaPlayer needs each data source registered
 * first: the local file lasts 10000 ms and prepares at once, the two URLs last 20000 ms and
 * prepare after 500 ms. Main-looper time is moved by idle, so prepare delays and completion happen
 * without real waiting, except where a test sleeps for work done off the looper.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest
{
    private static final String ACTION = "com.solvito.erjizhaojiaGC.tiku.action.";
    private static final String LOCAL = "/sdcard/tiku/lesson.mp3";
    private static final String STREAM = "http://localhost/tiku/lesson.mp3";
    private static final String SECURE = "https://localhost/tiku/lesson.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicPlayService> controller;
    private MediaPlayer player;

    @Before
    public void startService()
    {
        // MediaInfo(10000, 0): 10 seconds long, no prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(20000, 500));
        // The https path gets the same info so a test can check it is also handled as a stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE), new MediaInfo(20000, 500));
        controller = Robolectric.buildService(MusicPlayService.class).create();
        // The same player object is expected for the whole test, so it is read once here.
        player = ReflectionHelpers.getField(controller.get(), "player");
    }

    @After
    public void destroyService()
    {
        if (controller != null)
            controller.destroy();
    }

    private void send(String action)
    {
        send(new Intent(ACTION + action));
    }

    private void send(Intent intent)
    {
        app.sendBroadcast(intent);
        // idle(0) runs what is due now on the main looper, including receivers of the broadcast.
        idle(0);
    }

    private static void idle(long millis)
    {
        // Moves the looper clock forward by millis and runs what falls due, so idle(500) completes
        // a stream's prepare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Intent play(String path)
    {
        return new Intent(ACTION + "PLAY").putExtra("newmediapath", path);
    }

    /**
     * The newest broadcast with that action, or null when none was sent, which makes a caller's
     * getIntExtra throw.
     */
    private Intent last(String action)
    {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
        {
            if (intent.getAction().equals(ACTION + action))
                found = intent;
        }
        return found;
    }

    private void seek(int millis)
    {
        send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", millis));
    }

    @Test
    public void playsLocalFileAndReportsProgress() throws InterruptedException
    {
        send(play(LOCAL));
        assertTrue(player.isPlaying());
        // playState 1 after play, with the duration from the media info, 10000.
        assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
        assertEquals(10000, last("PLAY_STATE").getIntExtra("playduration", 0));
        // The progress broadcast needs real time to pass, not looper time, so the test sleeps 1.5
        // s and then idles to deliver it.
        Thread.sleep(1500);
        idle(0);
        assertTrue(last("PLAY_UPDATE_PROGRESS").hasExtra("currentProgress"));
    }

    @Test
    public void streamPreparesAsyncAndSeeksOnlyWithinBuffer()
    {
        send(play(STREAM));
        // A stream is not playing until its 500 ms prepare delay has passed.
        assertFalse(player.isPlaying());
        idle(500);
        assertTrue(player.isPlaying());
        assertEquals(20000, last("PLAY_STATE").getIntExtra("playduration", 0));

        // Calls the player's buffering listener directly with 30 percent; the service must pass it
        // on as secondaryProgress.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener")
                .onBufferingUpdate(player, 30);
        assertEquals(30, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
        // 30 percent of 20000 ms is 6000 ms buffered, so a seek to 5000 is taken and one to 7000
        // is ignored.
        seek(5000);
        assertEquals(5000, player.getCurrentPosition());
        seek(7000);
        assertEquals(5000, player.getCurrentPosition());

        send(play(LOCAL));
        // A local file is limited only by its 10000 ms length: 9000 is taken, 12000 ignored.
        seek(9000);
        assertEquals(9000, player.getCurrentPosition());
        seek(12000);
        assertEquals(9000, player.getCurrentPosition());

        send(play(SECURE));
        assertFalse(player.isPlaying());
        idle(500);
        assertTrue(player.isPlaying());
    }

    @Test
    public void pauseResumesWhereItWasAndStopStops()
    {
        send(play(LOCAL));
        // 2000 ms of looper time moves the shadow player's position to 2000.
        idle(2000);
        send("PAUSE");
        assertFalse(player.isPlaying());
        idle(1000);
        // newmedia false resumes the loaded file; the position must still be 2000, since the 1000
        // ms spent paused does not count.
        send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getCurrentPosition());
        send("STOP");
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
    }

    @Test
    public void analysisClipStartsAtItsStartAndSendsNoDuration()
    {
        // An analysis clip must start at playstartmills, 4000, and its PLAY_STATE broadcast
        // carries no playduration.
        send(play(LOCAL).putExtra("fromanaly", true).putExtra("playduration", 3000).putExtra("playstartmills", 4000));
        assertTrue(player.isPlaying());
        assertEquals(4000, player.getCurrentPosition());
        assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
        assertFalse(last("PLAY_STATE").hasExtra("playduration"));
    }

    @Test
    public void endOfRecordingThenStopServiceAndDestroy()
    {
        send(play(LOCAL));
        // 10001 ms passes the 10000 ms end, so completion fires and playState 4 is expected.
        idle(10001);
        assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));

        // The service must stop itself, and destroying it must release the player (state END) and
        // unregister its receivers.
        send("PLAY_STOP_SERVICE");
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Set to null so @After does not destroy the service a second time.
        controller = null;
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ACTION + "PLAY")).isEmpty());
    }

    @Test
    public void destroyWhilePlayingEndsProgressThread() throws InterruptedException
    {
        send(play(LOCAL));
        // Taken before destroy, since the thread must end by itself afterwards; it is joined for
        // at most 3 seconds.
        Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
        Thread.sleep(300);
        controller.destroy();
        controller = null;
        worker.join(3000);
        assertFalse(worker.isAlive());
    }
}
