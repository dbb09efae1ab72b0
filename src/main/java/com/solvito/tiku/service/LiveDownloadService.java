/*
 * Runs the VOD downloader in the background and lets other components drive it through broadcasts,
 * since it cannot be bound. On creation it restarts any queued or running downloads and registers
 * LiveReceiver for add, delete, begin, stop and list-refresh actions. Each downloader callback
 * writes the new status back to that video's database row through DatabaseUtil and then calls
 * notifyData. notifyData broadcasts a snapshot of the downloader's whole list, so listeners always
 * get full state rather than a single change. onCreate must run before any command arrives, and
 * onDestroy unregisters the receiver and then releases the downloader.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener
{

    private static final String TAG = "DownloadService";
    private VodDownLoader mVodDownLoader;
    private LiveReceiver receiver;
    private IntentFilter filter;
    /**
     * Set in onDLPrepare to the id the downloader is preparing; nothing else in this service reads
     * it.
     */
    private String currentVodId;
    private DatabaseUtil baseUtil;
    private static final int DURTIME = 2000;
    /**
     * Static, so the sequence number sent with each list broadcast keeps increasing across service
     * restarts within one process.
     */
    private static int index = 0;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; clients talk to this service only through broadcasts.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        baseUtil = new DatabaseUtil(this);
        ChatResource.initChatResource(this);
        // This service is passed as the download listener, so every onDL* callback below lands
        // here.
        mVodDownLoader = VodDownLoader.instance(this, this, null);
        // Makes the downloader start the next queued item on its own once one finishes.
        mVodDownLoader.setAutoDownloadNext(true);
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        for (int i = 0; i < downloadList.size(); i++)
        {
            // Resume downloads that were still pending or running
            if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus())
            {
                mVodDownLoader.download(downloadList.get(i).getDownLoadId());
            }

        }
        receiver = new LiveReceiver();
        filter = new IntentFilter();
        filter.addAction("com.solvito.erjizhaojiaGC.tiku.live.vod.add");
        filter.addAction("com.solvito.erjizhaojiaGC.tiku.live.vod.delete");
        filter.addAction("com.solvito.erjizhaojiaGC.tiku.live.vod.begin");
        filter.addAction("com.solvito.erjizhaojiaGC.tiku.live.vod.stop");
        filter.addAction("com.solvito.erjizhaojiaGC.tiku.live.vod.notifylist.service");
        // Registered last, so commands only arrive after the downloader exists.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDLFinish(String downLoadId, String localPath)
    {
        // Each callback follows the same pattern: load the LiveVod row for the id, overwrite its
        // status string, save it, then broadcast the list.
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
        vodBean.localPath = localPath;
        baseUtil.UpdateVodId(vodBean, downLoadId);
        // Flag 5 only adds extra logging of the list inside notifyData.
        notifyData(5);
        Log.v("LiveLoad", "vodBean.status -- " + vodBean.status + ", localPath= " + localPath);
    }

    @Override
    public void onDLPosition(String downLoadId, int pos)
    {
        // Progress is not written to the database; the snapshot picks up the current percent
        // straight from the downloader's list.
        notifyData(6);
    }

    @Override
    public void onDLPrepare(String UniqueId)
    {
        GenseeLog.i(TAG, "onDLPrepare downLoadId = " + UniqueId);
        currentVodId = UniqueId;
        LiveVod vodBean = baseUtil.queryByVodId(UniqueId);
        // Stores the literal status "100" instead of a VodDownLoadStatus value.
        vodBean.status = "100";
        baseUtil.UpdateVodId(vodBean, UniqueId);
        notifyData(7);
    }

    @Override
    public void onDLStart(String downLoadId)
    {
        GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.START.getStatus() + "";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(8);

    }

    @Override
    public void onDLStop(String downLoadId)
    {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // A row whose status is the empty string is left unchanged, and no list broadcast is sent
        // for that stop.
        if (!"".equals(vodBean.status))
        {
            vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
            baseUtil.UpdateVodId(vodBean, downLoadId);
            notifyData(9);
        }

    }

    @Override
    public void onDLError(String downLoadId, int errorCode)
    {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(10);

    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(receiver);
        mVodDownLoader.release();
        mVodDownLoader = null;
        super.onDestroy();
    }

    /**
     * Used for user-requested adds so that the downloader's return code can be shown as a toast;
     * the "begin" action skips this and calls the downloader directly.
     */
    private void download(String vodId)
    {
        mVodDownLoader.setAutoDownloadNext(true);
        // Locks on the service instance so that two concurrent callers cannot queue downloads at
        // the same time.
        synchronized (this)
        {
            final int ret = mVodDownLoader.download(vodId);
            switch (ret)
            {
            case 1:
                Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
                break;
            case 3:
                Toast.makeText(this, "SD卡异常", DURTIME).show();
                break;
            case 4:
                Toast.makeText(this, "目标不存在", DURTIME).show();
                break;
            case 5:
                Toast.makeText(this, "传入参数为空", DURTIME).show();
                break;
            case 6:
                Toast.makeText(this, "下载地址为空", DURTIME).show();
                break;
            // Any other return code, including a successful start, shows nothing.
            default:
                break;
            }
        }
    }

    private void notifyData(int flag)
    {
        // The flag only changes logging; the broadcast always carries flag 0, so receivers cannot
        // tell which event caused it.
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
        if (flag == 5)
        {
            Log.v("LiveLoad", "downloadList : " + downloadList.size());
            for (int i = 0; i < downloadList.size(); i++)
            {
                Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
            }
        }
        for (int i = 0; i < downloadList.size(); i++)
        {
            // Copies five fields of each downloader entity into a VodDownEntity so the list can be
            // put in the intent as a Serializable ArrayList.
            VodDownEntity entity = new VodDownEntity();
            Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
            entity.getnStatus = downloadList.get(i).getnStatus();
            entity.getVodSubject = downloadList.get(i).getVodSubject();
            entity.getnPercent = downloadList.get(i).getnPercent();
            entity.getDownloadId = downloadList.get(i).getDownLoadId();
            entity.getnLength = downloadList.get(i).getnLength();
            downlist.add(entity);
        }

        Intent intent = new Intent("com.solvito.erjizhaojiaGC.tiku.live.vod.notifyWTKlist");
        intent.putExtra("vodentity", (Serializable) downlist);
        intent.putExtra("flag", 0);
        // Post-increment: the first broadcast carries index 0, the next 1, and so on.
        intent.putExtra("index", index++);
        sendBroadcast(intent);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and calls the downloader
     * from there.
     */
    protected class LiveReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.v("LiveLoad", "action: " + action);

            if ("com.solvito.erjizhaojiaGC.tiku.live.vod.add".equals(action))
            {
                String vodId = intent.getStringExtra("vodId");
                download(vodId);
            }
            else if ("com.solvito.erjizhaojiaGC.tiku.live.vod.delete".equals(action))
            {
                // Deletes every id in the "vodlist" extra in one downloader call, then refreshes
                // listeners.
                ArrayList<String> vodIds = intent.getStringArrayListExtra("vodlist");
                mVodDownLoader.delete(vodIds);
                notifyData(1);
            }
            else if ("com.solvito.erjizhaojiaGC.tiku.live.vod.begin".equals(action))
            {
                mVodDownLoader.download(intent.getStringExtra("vodId"));
                notifyData(2);
            }
            else if ("com.solvito.erjizhaojiaGC.tiku.live.vod.stop".equals(action))
            {
                mVodDownLoader.stop(intent.getStringExtra("vodId"));
                notifyData(3);
            }
            else if ("com.solvito.erjizhaojiaGC.tiku.live.vod.notifylist.service".equals(action))
            {
                notifyData(4);
            }
        }
    }
}
