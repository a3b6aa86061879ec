/*
 * Holds a whole sprite resource in memory and rebuilds individual frames as PNG images on demand.
 * Each image is built from a shared block plus the frame's own bytes. Byte 0 is the frame count,
 * and a 12-byte record per frame gives its size, data offset and length, draw offset and four
 * header bytes. With cacheMode 0, load and unload manage a per-frame Image cache, which drawFrame
 * uses when filled. drawFrame, and drawFrameSafe through it, skip frames whose offset box misses
 * the screen rectangle given to the constructor.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵资源管理类。
 * 负责从二进制流中加载精灵帧数据，按需通过 PNG 头信息构造 Image 对象，
 * 支持缓存和按帧卸载策略以控制内存。同时提供可见性裁剪以避免屏幕外绘制。
 */
public final class SpriteSheet {

    /** PNG 文件头：8字节签名 + IHDR chunk 骨架（宽高由帧数据填入） */
    private static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10,
        0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};

    /** PNG 结束 IEND chunk */
    private static final byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68,
                                              -82, 66, 96, -126};

    /** 缓存模式。0=按需加载并缓存，其他值=每次重新构建 */
    private int cacheMode;

    /** 精灵表原始数据 */
    private byte[] data;

    /** 所有帧共用的数据块长度（紧随 IHDR 之后写入） */
    private int dataSize;

    /** 帧缓存 Image 数组（仅 cacheMode=0 时有效） */
    private Image[] frames;

    /**
     * Bounds of the rectangle that drawFrame tests against when clip is true.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * 构造精灵表。
     * @param cacheMode   缓存策略
     * @param inputStream 包含精灵表二进制数据的输入流
     * @param screenWidth  裁剪区域宽度
     * @param screenHeight 裁剪区域高度
     * @throws IOException 流读取失败时抛出
     */
    public SpriteSheet(int cacheMode, InputStream inputStream,
                       int screenWidth, int screenHeight) throws IOException {
        this.cacheMode = cacheMode;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        data = readAll(inputStream);
        // With zero frames, dataSize stays 0 and frames stays null.
        if (data[0] > 0) {
            // The shared block's 2-byte big-endian length follows the last record. With 3 frames,
            // the records fill bytes 1 to 36, the length sits at 37 and 38, and the block starts
            // at 39.
            dataSize = (data[12 * data[0] + 1] << 8)
                    | (data[12 * data[0] + 2] & 0xFF);
            if (cacheMode == 0) {
                frames = new Image[data[0]];
            }
        }
    }

    /** @return 精灵表中的帧总数 */
    public final int frameCount() {
        return data[0];
    }

    /** 卸载指定帧（仅 cacheMode=0 时释放引用），减少内存占用 */
    public final void unload(int frameIdx) {
        // frames exists only in cacheMode 0, which is why load and unload check the mode first.
        if (cacheMode == 0) {
            frames[frameIdx] = null;
        }
    }

    /** 预加载指定帧（仅 cacheMode=0 时构造 Image 并缓存） */
    public final void load(int frameIdx) {
        if (cacheMode == 0) {
            frames[frameIdx] = createFrameImage(frameIdx);
        }
    }

    /**
     * 从原始数据构造指定帧的 Image 对象。
     * 将共用数据块和帧像素数据拼装为标准 PNG 格式字节数组，
     * 再调用 Image.createImage 加载。
     * @param frameIdx 帧索引
     * @return 构造的 Image 对象
     */
    private Image createFrameImage(int frameIdx) {
        // The record starts at 1 + 12 * frameIdx; the offset at base + 2 and the length at base +
        // 4 are unsigned big-endian 16-bit values.
        int base = 12 * frameIdx + 1;
        int imgData = ((data[base + 4] << 8) | (data[base + 5] & 0xFF));
        int bufLen = pngHeader.length + 4 + dataSize + imgData + pngTrailer.length;
        byte[] pngBuf = new byte[bufLen];
        int pos = 0;
        System.arraycopy(pngHeader, 0, pngBuf, pos, pngHeader.length);
        pos += pngHeader.length;
        // Four bytes from the end of the record go straight after the header skeleton, before the
        // shared block.
        System.arraycopy(data, base + 8, pngBuf, pos, 4);
        pos += 4;
        System.arraycopy(data, 12 * data[0] + 3, pngBuf, pos, dataSize);
        pos += dataSize;
        System.arraycopy(data, ((data[base + 2] & 0xFF) << 8) | (data[base + 3] & 0xFF),
                         pngBuf, pos, imgData);
        pos += imgData;
        System.arraycopy(pngTrailer, 0, pngBuf, pos, pngTrailer.length);
        // Only one byte each is written for width and height, so a frame can be at most 255 px on
        // each side.
        pngBuf[19] = data[base];      // 帧宽
        pngBuf[23] = data[base + 1];  // 帧高
        return Image.createImage(pngBuf, 0, pngBuf.length);
    }

    /**
     * 判断帧与矩形区域是否有交集。
     */
    public final boolean intersects(int frameIdx, int x, int y, int minX, int minY, int maxX, int maxY) {
        // An index past the frame count returns false, so drawFrame skips it without touching the
        // records.
        if (frameIdx >= data[0]) return false;
        int base = 12 * frameIdx;
        byte offX = data[base + 7];
        byte offY = data[base + 8];
        // The test is strict against the minimum and inclusive against the maximum: a frame whose
        // right edge lands exactly on minX does not count.
        if (x + offX <= maxX && y + offY <= maxY
            && (x + offX + (data[base + 1] & 0xFF)) > minX
            && (y + offY + (data[base + 2] & 0xFF)) > minY) {
            return true;
        }
        return false;
    }

    /**
     * 判断帧是否完全在矩形区域内。
     */
    public final boolean isInside(int frameIdx, int x, int y, int minX, int minY, int maxX, int maxY) {
        int base = 12 * frameIdx;
        byte offX = data[base + 7];
        byte offY = data[base + 8];
        return x + offX > minX && y + offY > minY
            && x + offX + (data[base + 1] & 0xFF) <= maxX
            && y + offY + (data[base + 2] & 0xFF) <= maxY;
    }

    /**
     * 渲染指定帧到 Graphics 对象。
     */
    public final void drawFrame(Graphics g, int frameIdx, int x, int y, int anchor, boolean clip) {
        if (clip && !intersects(frameIdx, x, y, 0, 0, screenWidth, screenHeight)) {
            return;
        }
        Image img;
        // In cacheMode 0, a frame that has not been loaded is rebuilt on every draw and not
        // stored.
        if (cacheMode == 0 && frames[frameIdx] != null) {
            img = frames[frameIdx];
        } else {
            img = createFrameImage(frameIdx);
        }
        // Record offsets apply only on the clipped path, matching the box that intersects tested.
        if (clip) {
            int base = 12 * frameIdx;
            g.drawImage(img, x + data[base + 7], y + data[base + 8], anchor);
        } else {
            g.drawImage(img, x, y, anchor);
        }
    }

    /**
     * 安全渲染帧（捕获所有异常，避免单帧错误导致崩溃）。
     */
    public final void drawFrameSafe(Graphics g, int frameIdx, int x, int y) {
        try {
            drawFrame(g, frameIdx, x, y, Graphics.TOP | Graphics.LEFT, true);
        } catch (Exception e) {
            // 单帧绘制失败时忽略
        }
    }

    /**
     * 从流中完整读取所有字节（自行扩展缓冲区）。
     */
    private static byte[] readAll(InputStream is) throws IOException {
        // Starts at available() + 1 bytes and grows by 4096 whenever the buffer fills, reading
        // until end of stream, then trims the result to the bytes actually read.
        byte[] buf = new byte[is.available() + 1];
        int n = 0;
        while (true) {
            int count = is.read(buf, n, buf.length - n);
            if (count == -1) break;
            n = n + count;
            if (n == buf.length) {
                byte[] tmp = new byte[buf.length + 4096];
                System.arraycopy(buf, 0, tmp, 0, n);
                buf = tmp;
            }
        }
        byte[] result = new byte[n];
        System.arraycopy(buf, 0, result, 0, n);
        return result;
    }
}
