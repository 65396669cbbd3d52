/*
 * Tracks how many bytes of a firmware image have been sent and splits the image into objects of at
 * most a maximum size. Sent counts are accumulated through setBytesSent and addBytesSent; the
 * object size starts unbounded until setMaxObjectSizeInBytes is called.
 */
package com.kl.minttisdk.ble.dfu;

public class DfuProgressInfo {
    private int imageSizeInBytes; //内容长度
    private int maxObjectSizeInBytes; //最大object length
    private int bytesSent; //发送多少字节
    private int bytesReceived; //receive的多少

    DfuProgressInfo(final int imageSizeInBytes) {
        this.imageSizeInBytes = imageSizeInBytes;
        this.maxObjectSizeInBytes = Integer.MAX_VALUE; // Initially, one object is allowed
    }

    void setBytesSent(final int bytesSent) {
        this.bytesSent = bytesSent;
    }

    int getBytesSent() {
        return this.bytesSent;
    }

    int getBytesReceived() {
        return this.bytesReceived;
    }

    void addBytesSent(final int increment) {
        setBytesSent(this.bytesSent + increment);
    }

    void setBytesReceived(final int bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    boolean isComplete() {
        return this.bytesSent == this.imageSizeInBytes;
    }

    boolean isObjectComplete() {
        // Also true at zero bytes sent. While the maximum is still Integer.MAX_VALUE, it is true
        // only at zero.
        return this.bytesSent % this.maxObjectSizeInBytes == 0;
    }

    void setMaxObjectSizeInBytes(int bytes) {
        this.maxObjectSizeInBytes = bytes;
    }

    int getMaxObjectSizeInBytes() {
        return this.maxObjectSizeInBytes;
    }

    /**
     * Example: image 10000, max object 4096, 5000 sent: remaining 5000, chunk 4096-904=3192, so
     * 3192 is returned.
     */
    int getAvailableObjectSizeIsBytes() {
        final int remainingBytes = this.imageSizeInBytes - this.bytesSent;
        final int remainingChunkBytes = this.maxObjectSizeInBytes - (this.bytesSent % this.maxObjectSizeInBytes);
        return Math.min(remainingBytes, remainingChunkBytes);
    }
}
