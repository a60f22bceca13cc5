/*
 * Immutable carrier used twice. It first goes out as a request with no content, then is rebuilt
 * with the read content as the obj of the message sent to Sail.handler.
 */
package cn.mo99.sail.image;

/**
 * One loaded image on its way to native code: the path asked for, its content (null when the file
 * could not be read) and the game's callback handle.
 */
public class ImageAsnycData {
    private String pngPath;
    private FileContent fileContent;
    private int handler;

    public ImageAsnycData(String pngPath, FileContent fileContent, int handler) {
        this.pngPath = pngPath;
        this.fileContent = fileContent;
        this.handler = handler;
    }

    public String getPngPath() {
        return pngPath;
    }

    public FileContent getFileContent() {
        return fileContent;
    }

    public int getHandler() {
        return handler;
    }
}
