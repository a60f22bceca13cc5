/*
 * Keeps a process-wide pool of byte buffers for file contents. initPool must run before
 * obtainFileContent, which otherwise iterates a null pool. Pool access is synchronized on the
 * class, so any thread may obtain or release a buffer.
 */
package cn.mo99.sail.image;

import android.content.Context;

import java.util.LinkedList;

/**
 * A file's bytes in a buffer that is reused: take one with obtainFileContent and hand it back
 * with releaseFileContent once native code has read it.
 */
public class FileContent {
    private static LinkedList<FileContent> pool = null;

    private byte[] dataBuff;
    private int dataLen;

    private FileContent(int size) {
        dataBuff = new byte[size];
    }

    public static synchronized void initPool(Context context) {
        pool = new LinkedList<FileContent>();
    }

    /**
     * A buffer of at least size bytes, from the pool when one there is large enough.
     */
    public static synchronized FileContent obtainFileContent(int size) {
        FileContent fc = null;
        for (FileContent pooled : pool) {
            // The pool picks the first fit, not the best fit. With pooled buffers of 8192 and 2048
            // bytes, a 1000-byte request takes whichever comes first. dataLen, not the buffer
            // length, then marks the valid bytes.
            if (pooled.dataBuff.length >= size) {
                fc = pooled;
                break;
            }
        }
        if (fc == null) {
            fc = new FileContent(size);
        } else {
            pool.remove(fc);
        }
        fc.dataLen = size;
        return fc;
    }

    public static synchronized void releaseFileContent(FileContent fc) {
        pool.add(fc);
    }

    public int getDataLen() {
        return dataLen;
    }

    public byte[] getDataBuff() {
        return dataBuff;
    }
}
