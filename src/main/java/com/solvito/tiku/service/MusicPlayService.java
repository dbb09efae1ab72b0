/*
 * Plays one audio file or stream in a single MediaPlayer, taking its commands (play, pause, stop,
 * seek, quit) through broadcasts and reporting back through broadcasts. The PLAY handler in
 * InnerReceiver first stores the path and start options in fields, then calls play(). A worker
 * thread broadcasts the play position once per second while audio is playing and otherwise waits
 * on its own monitor. play, seekTo, onPrepared and onDestroy each call notify on that thread so it
 * can check again. Streamed sources whose path contains "http" start asynchronously through
 * onPrepared; other sources start inside play().
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.IBinder;

public class MusicPlayService extends Service
{
    private MediaPlayer player;
    private InnerReceiver receiver;
    /**
     * True only after pause() actually paused playback; play(false) then resumes instead of
     * reloading the source.
     */
    private boolean isPause;
    private Thread workThread;
    /**
     * Both flags are read by the worker thread: isLooper keeps its outer loop alive, and
     * needUpdate gates the progress broadcasts.
     */
    private boolean needUpdate;
    private boolean isLooper;
    /**
     * Latest buffering percent from the buffering listener; seekTo uses it to limit seeks to what
     * has already buffered.
     */
    private int currentPercent = 0;
    private String currentPath = "";
    private int totalDuration = 0;
    /**
     * When true, totalDuration and startMills come from the PLAY intent and playback starts at
     * startMills instead of the beginning.
     */
    private boolean isFromAnaly = false;// 是不是分析过来的
    private int startMills = 0;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void play(boolean newMedia)
    {
        // A new source, or a call made while not paused, reloads from currentPath; otherwise the
        // paused player just resumes.
        if (!isPause || newMedia)
        {
            try
            {
                player.reset();
                // With no path set the method returns here, skipping both the isPause reset and
                // the worker wake-up at the end.
                if (currentPath.equals(""))
                    return;
                currentPercent = 0;
                player.setDataSource(currentPath);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                if (currentPath.contains("http"))
                {
                    // Streams are prepared in the background; onPrepared starts them, so the
                    // worker may wake here before playback begins and simply wait again.
                    player.prepareAsync();
                }
                else
                {
                    player.prepare();
                    player.start();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            player.start();
        }

        isPause = false;
        // Wakes the worker so progress broadcasts resume; synchronizing on workThread matches the
        // monitor the worker waits on.
        synchronized (workThread)
        {
            try
            {
                workThread.notify();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void pause()
    {
        if (player.isPlaying())
        {
            player.pause();
            isPause = true;
        }
    }

    public void stop()
    {
        // isPause is cleared so that a following play(false) reloads the source instead of calling
        // start on a stopped player.
        player.stop();
        isPause = false;
    }

    /**
     * Example: totalDuration 200000 and currentPercent 50 give bufferedEnd 100000; with
     * isFromAnaly and startMills 30000, mediaEnd is 230000 and bufferedEnd 115000; a local path
     * raises bufferedEnd to mediaEnd.
     */
    public void seekTo(int time)
    {
        // Seeking is limited to the buffered part of a streamed source
        int bufferedEnd = totalDuration * currentPercent / 100;
        int mediaEnd = totalDuration;
        if (isFromAnaly)
        {
            bufferedEnd = (totalDuration + startMills) * currentPercent / 100;
            mediaEnd = totalDuration + startMills;
        }
        if (!currentPath.contains("http"))
            bufferedEnd = mediaEnd;

        if (time >= 0 && time < mediaEnd && time < bufferedEnd)
        {
            player.seekTo(time);
            // A seek made while paused also resumes playback and wakes the worker.
            if (isPause)
            {
                player.start();
                isPause = false;
                synchronized (workThread)
                {
                    try
                    {
                        workThread.notify();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        isPause = false;
        player = new MediaPlayer();
        player.setOnCompletionListener(new OnCompletionListener()
        {

            @Override
            public void onCompletion(MediaPlayer mp)
            {
                Intent broadcast = new Intent("com.solvito.erjizhaojiaGC.tiku.action.PLAY_STATE");
                broadcast.putExtra("playState", 4);
                sendBroadcast(broadcast);
            }

        });
        player.setOnErrorListener(new OnErrorListener()
        {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                switch (what)
                {

                }
                // Returning false tells MediaPlayer the error was not handled, so the completion
                // listener fires next and broadcasts playState 4.
                return false;
            }
        });
        player.setOnPreparedListener(new OnPreparedListener()
        {

            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // For isFromAnaly, totalDuration keeps the value from the intent and only the
                // start position changes; otherwise the duration is read from the prepared media.
                if (isFromAnaly)
                {
                    player.seekTo(startMills);
                }
                else
                    totalDuration = player.getDuration();
                player.start();

                synchronized (workThread)
                {
                    try
                    {
                        workThread.notify();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                Intent broadcast = new Intent("com.solvito.erjizhaojiaGC.tiku.action.PLAY_STATE");
                broadcast.putExtra("playState", 1);
                // The duration extra is only sent when the player measured it itself.
                if (!isFromAnaly)
                    broadcast.putExtra("playduration", totalDuration);
                sendBroadcast(broadcast);
            }
        });

        player.setOnBufferingUpdateListener(new OnBufferingUpdateListener()
        {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent)
            {
                currentPercent = percent;
                Intent intent = new Intent("com.solvito.erjizhaojiaGC.tiku.action.CURRENT_MUSIC_CHANGED");
                intent.putExtra("secondaryProgress", percent);
                sendBroadcast(intent);
            }

        });
        needUpdate = true;
        isLooper = true;
        workThread = new Thread()
        {

            @Override
            public void run()
            {
                while (isLooper)
                {
                    while (needUpdate && player.isPlaying())
                    {
                        Intent intent = new Intent("com.solvito.erjizhaojiaGC.tiku.action.PLAY_UPDATE_PROGRESS");
                        intent.putExtra("currentProgress", player.getCurrentPosition());
                        sendBroadcast(intent);
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Wait until playback resumes or the service is destroyed
                    synchronized (this)
                    {
                        try
                        {
                            // Checked again under the lock so that a notify sent just before this
                            // point does not leave the thread waiting while playback is running or
                            // after shutdown.
                            if (isLooper && !(needUpdate && player.isPlaying()))
                                this.wait();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }

                }

            }

        };
        workThread.start();
        receiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solvito.erjizhaojiaGC.tiku.action.PAUSE");
        filter.addAction("com.solvito.erjizhaojiaGC.tiku.action.STOP");
        filter.addAction("com.solvito.erjizhaojiaGC.tiku.action.PLAY");
        filter.addAction("com.solvito.erjizhaojiaGC.tiku.action.SEEKTO");
        filter.addAction("com.solvito.erjizhaojiaGC.tiku.action.PLAY_STOP_SERVICE");
        filter.addAction("com.solvito.erjizhaojiaGC.tiku.action.ACTIVITY_STARTED");
        filter.addAction("com.solvito.erjizhaojiaGC.tiku.action.ACTIVITY_STOP");
        this.registerReceiver(receiver, filter);
    }

    private class InnerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.solvito.erjizhaojiaGC.tiku.action.PLAY".equals(action))
            {
                // A missing "newmedia" extra counts as true, so a bare PLAY loads new media.
                boolean newMedia = intent.getBooleanExtra("newmedia", true);
                if (newMedia)
                {
                    // The path and analysis options are stored before play() runs, because play()
                    // and onPrepared read them from fields.
                    MusicPlayService.this.player.reset();
                    currentPath = intent.getStringExtra("newmediapath");
                    isFromAnaly = intent.getBooleanExtra("fromanaly", false);
                    if (isFromAnaly)
                    {
                        totalDuration = intent.getIntExtra("playduration", 0);
                        startMills = intent.getIntExtra("playstartmills", 0);
                    }
                }
                MusicPlayService.this.play(newMedia);
            }
            else if ("com.solvito.erjizhaojiaGC.tiku.action.PAUSE".equals(action))
            {
                MusicPlayService.this.pause();
            }
            else if ("com.solvito.erjizhaojiaGC.tiku.action.STOP".equals(action))
            {
                MusicPlayService.this.stop();
            }
            else if ("com.solvito.erjizhaojiaGC.tiku.action.SEEKTO".equals(action))
            {
                int progress = intent.getIntExtra("currentProgress", 0);
                seekTo(progress);
            }
            else if ("com.solvito.erjizhaojiaGC.tiku.action.PLAY_STOP_SERVICE".equals(action))
            {
                // Stops progress broadcasts at once, before onDestroy runs.
                needUpdate = false;
                stopSelf();// 直接退出
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Flags are cleared before the notify so the woken worker leaves both loops instead of
        // waiting again.
        isLooper = false;
        needUpdate = false;
        isPause = false;
        synchronized (workThread)
        {
            try
            {
                workThread.notify();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Released after the worker has been told to stop.
        player.release();
        unregisterReceiver(receiver);
    }
}
