/*
 * A worker thread drains an unbounded queue that loadImageAsnyc fills from any thread. It reads
 * each asset into a pooled FileContent and posts the result to Sail.handler, so the receiver gets
 * images on that handler's thread. stopThread clears running and interrupts a blocked take, and
 * requests still queued at that point are never answered.
 */
package cn.mo99.sail.image;

import android.content.res.AssetManager;
import android.os.Message;

import cn.mo99.sail.Sail;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads the PNG assets that the game asks for, one at a time, and posts each to Sail.handler as
 * LOAD_IMAGE_ASNYC_END.
 */
public class ImageAsyncThread extends Thread {
    private final AssetManager assets;
    private final LinkedBlockingQueue<ImageAsnycData> requests = new LinkedBlockingQueue<ImageAsnycData>();
    private volatile boolean running = true;

    public ImageAsyncThread(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * Called by the game: the asset at pngPath is read and handed back with the game's handle.
     */
    public void loadImageAsnyc(String pngPath, int handler) {
        requests.add(new ImageAsnycData(pngPath, null, handler));
    }

    public void stopThread() {
        running = false;
        interrupt();
    }

    public void run() {
        while (running) {
            ImageAsnycData request;
            try {
                request = requests.take();
            } catch (InterruptedException e) {
                // An interrupt only wakes the loop so it can recheck running.
                continue;
            }
            Message msg = Message.obtain(Sail.handler, Sail.LOAD_IMAGE_ASNYC_END);
            msg.obj = new ImageAsnycData(request.getPngPath(), read(request.getPngPath()), request.getHandler());
            msg.sendToTarget();
        }
    }

    private FileContent read(String pngPath) {
        FileContent fc = null;
        try {
            InputStream in = assets.open(pngPath);
            try {
                // The buffer is sized by available(), and dataLen holds that size even when a
                // pooled buffer is larger.
                fc = FileContent.obtainFileContent(in.available());
                int off = 0;
                int n;
                // Reads until dataLen bytes are in or read returns 0 or -1. For example, a
                // 3000-byte asset read as 1024, 1024 and 952 stops with off at 3000.
                while (off < fc.getDataLen() && (n = in.read(fc.getDataBuff(), off, fc.getDataLen() - off)) > 0) {
                    off += n;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A buffer taken before the failure goes back to the pool. The null result tells the
            // receiver that the file could not be read.
            if (fc != null) {
                FileContent.releaseFileContent(fc);
            }
            fc = null;
        }
        return fc;
    }
}
