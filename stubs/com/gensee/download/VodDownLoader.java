/*
 * Stand-in for the Gensee VOD SDK's downloader, which no package registry serves. The VOD server is not
 * rebuilt: the system property gensee.vod.address names a folder or URL on this machine, and
 * <address>/<vodId> is the recording, listed under its name. Downloads go one at a time on a worker
 * thread into the given folder (files/vod when it is null), where vod.list keeps the download list.
 */
package com.gensee.download;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class VodDownLoader
{
    public interface OnDownloadListener
    {
        void onDLPrepare(String downLoadId);

        void onDLStart(String downLoadId);

        void onDLPosition(String downLoadId, int percent);

        void onDLFinish(String downLoadId, String localPath);

        void onDLStop(String downLoadId);

        void onDLError(String downLoadId, int errorCode);
    }

    private final OnDownloadListener listener;
    private final File folder;
    private final File listFile;
    private final List<VodDownLoadEntity> entities = new ArrayList<VodDownLoadEntity>();
    private final List<String> queue = new ArrayList<String>();
    private boolean autoNext;
    private boolean go;
    private boolean released;
    private String current;
    private String cancelled;

    private VodDownLoader(OnDownloadListener listener, File folder)
    {
        this.listener = listener;
        this.folder = folder;
        listFile = new File(folder, "vod.list");
        try (BufferedReader reader = new BufferedReader(new FileReader(listFile)))
        {
            for (String line; (line = reader.readLine()) != null;)
            {
                String[] f = line.split("\t", -1);
                VodDownLoadEntity entity = new VodDownLoadEntity(f[0], f[1]);
                entity.nStatus = Integer.parseInt(f[2]);
                entity.nPercent = Integer.parseInt(f[3]);
                entity.nLength = Long.parseLong(f[4]);
                entity.localPath = f[5];
                entities.add(entity);
            }
        }
        catch (IOException e)
        {
            // no list yet
        }
        Thread worker = new Thread(this::work, "VodDownLoader");
        worker.setDaemon(true);
        worker.start();
    }

    public static VodDownLoader instance(Context context, OnDownloadListener listener, String folder)
    {
        return new VodDownLoader(listener, folder != null ? new File(folder) : new File(context.getFilesDir(), "vod"));
    }

    public synchronized void setAutoDownloadNext(boolean autoNext)
    {
        this.autoNext = autoNext;
    }

    public synchronized List<VodDownLoadEntity> getDownloadList()
    {
        return new ArrayList<VodDownLoadEntity>(entities);
    }

    /** 0 queued, 1 already waiting or downloading, 3 folder not writable, 4 no recording, 5 no id, 6 no address. */
    public int download(String vodId)
    {
        if (vodId == null || vodId.isEmpty())
            return 5;
        if (System.getProperty("gensee.vod.address", "").isEmpty())
            return 6;
        try
        {
            URLConnection connection = recording(vodId).openConnection();
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).setRequestMethod("HEAD");
            connection.getInputStream().close();
        }
        catch (IOException e)
        {
            return 4;
        }
        if (!folder.isDirectory() && !folder.mkdirs() || !folder.canWrite())
            return 3;
        synchronized (this)
        {
            if (queue.contains(vodId) || vodId.equals(current))
                return 1;
            VodDownLoadEntity entity = find(vodId);
            if (entity == null)
            {
                entity = new VodDownLoadEntity(vodId, vodId);
                entities.add(entity);
            }
            entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
            queue.add(vodId);
            go = true;
            save();
            notifyAll();
        }
        return 0;
    }

    public void stop(String vodId)
    {
        synchronized (this)
        {
            if (vodId.equals(current))
            {
                // the worker ends it and reports it
                cancelled = vodId;
                return;
            }
            if (!queue.remove(vodId))
                return;
            find(vodId).nStatus = VodDownLoadStatus.STOP.getStatus();
            save();
        }
        listener.onDLStop(vodId);
    }

    public void delete(List<String> vodIds)
    {
        for (String vodId : vodIds)
        {
            stop(vodId);
            synchronized (this)
            {
                entities.remove(find(vodId));
                save();
            }
            new File(folder, vodId).delete();
        }
    }

    /** Ends the worker; entries left waiting or downloading keep that status in the list. */
    public synchronized void release()
    {
        released = true;
        notifyAll();
    }

    private void work()
    {
        while (true)
        {
            VodDownLoadEntity entity;
            synchronized (this)
            {
                while (!released && (!go || queue.isEmpty()))
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                if (released)
                    return;
                current = queue.remove(0);
                entity = find(current);
            }
            fetch(entity);
            synchronized (this)
            {
                current = null;
                cancelled = null;
                go = autoNext;
            }
        }
    }

    private void fetch(VodDownLoadEntity entity)
    {
        String id = entity.downLoadId;
        File file = new File(folder, id);
        entity.nPercent = 0;
        change(entity, VodDownLoadStatus.BEGIN);
        listener.onDLPrepare(id);
        try
        {
            URLConnection connection = recording(id).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                entity.nLength = connection.getContentLengthLong();
                change(entity, VodDownLoadStatus.START);
                listener.onDLStart(id);
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0;)
                {
                    synchronized (this)
                    {
                        if (released)
                            return;
                        if (id.equals(cancelled))
                        {
                            change(entity, VodDownLoadStatus.STOP);
                            listener.onDLStop(id);
                            return;
                        }
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = entity.nLength > 0 ? (int) (done * 100 / entity.nLength) : 0;
                    if (percent != entity.nPercent)
                    {
                        entity.nPercent = percent;
                        listener.onDLPosition(id, percent);
                    }
                }
            }
        }
        catch (IOException e)
        {
            change(entity, VodDownLoadStatus.FAILED);
            listener.onDLError(id, 4);
            return;
        }
        entity.nPercent = 100;
        entity.localPath = file.getPath();
        change(entity, VodDownLoadStatus.FINISH);
        listener.onDLFinish(id, entity.localPath);
    }

    private static URL recording(String vodId) throws IOException
    {
        String address = System.getProperty("gensee.vod.address", "");
        return address.contains("://") ? new URL(address + "/" + vodId) : new File(address, vodId).toURI().toURL();
    }

    private synchronized void change(VodDownLoadEntity entity, VodDownLoadStatus status)
    {
        entity.nStatus = status.getStatus();
        save();
    }

    private VodDownLoadEntity find(String vodId)
    {
        for (VodDownLoadEntity entity : entities)
        {
            if (entity.downLoadId.equals(vodId))
                return entity;
        }
        return null;
    }

    private void save()
    {
        try (Writer writer = new FileWriter(listFile))
        {
            for (VodDownLoadEntity e : entities)
                writer.write(e.downLoadId + "\t" + e.vodSubject + "\t" + e.nStatus + "\t" + e.nPercent + "\t"
                        + e.nLength + "\t" + e.localPath + "\n");
        }
        catch (IOException e)
        {
            // the folder cannot be written: the list stays in memory
        }
    }
}
