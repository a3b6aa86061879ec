/*
 * Loads one scene from a packed binary stream into parallel byte arrays, draws it as an isometric
 * view, and overlays the current event step on top. load must run first, because every other
 * method reads the arrays it fills. drawEvent is the public entry point. It calls drawMapView
 * unless the step paints a full black screen, then draws a dialog, a caption or centred text,
 * based on the step type. Drawing shares the static screenImage and mapBuffer with the static
 * GameScreen fields eventX/eventY, playerX/playerY, currentLayer, sequence, step and textPhase.
 * drawMapView reuses the last cached frame when the view centre moved at most one tile, and
 * redraws only the uncovered strips.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 场景/事件数据管理与渲染类。
 * 负责从资源流加载地图数据（地形格、物件位置、事件序列、对话文本），
 * 并提供等轴测投影渲染、碰撞检测和事件绘制功能。
 */
public final class GameMap {

    // ================================================================
    //  等轴测投影常量
    // ================================================================
    /**
     * X轴世界坐标 → 屏幕X偏移公式中的乘数。
     * 正 X 方向向右下方偏移 TILE_WIDTH（参见 drawMapView）。
     */
    public static final byte TILE_WIDTH = 16;

    /**
     * Y轴世界坐标 → 屏幕Y偏移公式中的乘数。
     * 正 Y 方向向右下方偏移 TILE_HEIGHT。
     */
    public static final byte TILE_HEIGHT = 8;
    /** The screen point where the view center (originX, originY) is drawn. */
    private static final int MAP_X = 73;  // 地图渲染原点屏幕X坐标
    private static final int MAP_Y = 86;  // 地图渲染原点屏幕Y坐标

    // ================================================================
    //  地图级字段
    // ================================================================
    /** 全部对话文本（以 '|' 分段） */
    public String text;
    /** 地图宽度（格数） */
    public byte width;
    /** 地图高度（格数） */
    public byte height;
    /**
     * 地形格数据。
     * 值 < 7 可通行；低 3 位为地形帧号，值为 7 时不绘制。
     * 存储格式：每字节含两个 4-bit 格值，按行排列，高 4 位在前。
     */
    public byte[][] cells;
    /** 当前层，影响渲染时的静态地图缓存判断 */
    private byte layer;

    /** 上一次渲染的地图画面缓存（不含光标叠加） */
    public static Image screenImage = Image.createImage(176, 204);
    /** 地图缓冲离屏区，用于 drawMapView 的中间渲染 */
    public static Image mapBuffer = Image.createImage(176, 204);
    /** 视图中心对应的地图坐标 */
    public byte originX, originY;

    // ================================================================
    //  物件数据
    // ================================================================
    /** 地图上的物件数量 */
    public byte itemCount;
    /**
     * Parallel arrays indexed by item number, each itemCount long; the draw loops paint an item
     * only while its itemVisible entry is positive, and paint items in index order, so later items
     * overlap earlier ones.
     */
    public byte[] itemX;
    public byte[] itemY;
    public byte[] itemSprite;
    public byte[] itemVisible;

    // ================================================================
    //  第一组附加数据
    // ================================================================
    public byte[] spriteIds;
    /**
     * Filled in the step section of load, one entry per step. drawEvent switches on it: 6 is a
     * dialog line, 7 a caption, 8 full-screen text on black.
     */
    public byte[] stepTypes;
    /**
     * One entry per spriteIds entry; an entry stays 0 when its id is 1, because the stream carries
     * no argument byte for that id.
     */
    public byte[] spriteArgs;
    public byte[] overlayIds;
    public byte[] overlayArgs;
    public byte[] triggerIds;

    // ================================================================
    //  事件脚本指令数据
    // ================================================================
    /** 每条指令的参数（类型 7、8 时为文本索引，类型 6 时为说话人标识） */
    public byte[] stepArgs;
    /** 每条指令的文本索引（指向 textStart/textEnd 数组） */
    public byte[] stepTextIndex;
    /** 指令附加参数 A/B */
    public byte[] stepExtraA;
    public byte[] stepExtraB;

    /** 事件序列总数 */
    public byte actionCount;
    /** 每个事件序列头部的单字节参数 */
    public byte[] actionKinds;
    /** 每个事件序列包含的指令下标 */
    public byte[][] actionRefs;
    /** 事件序列的附加数据数组 */
    public byte[][] actionBytes;

    // ================================================================
    //  文本对话数据
    // ================================================================
    /** 每段文字的起始字符索引（以 '|' 分割） */
    public short[] textStart;
    /** 每段文字的结束字符索引 */
    public short[] textEnd;
    /** 成对数据条数（读入字节的低 4 位） */
    public byte pairCount;
    /** 读入字节的高 4 位 */
    public byte pairParam;
    /** 成对数据的第一项 */
    public byte[] pairA;
    /** 成对数据的第二项 */
    public byte[] pairB;

    // ================================================================
    //  地图渲染
    // ================================================================

    private String speakerName; // 当前对话说话人名称

    /** 全局精灵表（所有地图共享） */
    public static SpriteSheet spriteSheet;

    // ================================================================
    //  地图加载
    // ================================================================

    /**
     * 从资源流加载完整场景数据。
     * 依次读取：地形格 → 物件 → 第一组附加数据 → 事件指令 → 指令序列 → 文本 → 成对数据。
     * @param is      包含二进制场景数据的输入流
     * @param mapGroup 所属层号
     * @throws IOException 读取失败
     */
    public final void load(InputStream is, byte mapGroup) throws IOException {
        // Kept for comparison with GameScreen.currentLayer, which decides whether the cached
        // screenImage belongs to this scene and can be reused.
        this.layer = mapGroup;
        DataInputStream dis = new DataInputStream(is);

        // ---------- 1. 地形格（4-bit 打包） ----------
        width  = dis.readByte();
        height = dis.readByte();
        // Cells are indexed [x][y], while the stream stores them row by row, so the unpack loop
        // below has y outer and x inner.
        cells = new byte[width][height];
        // Two cells share one byte, rounding up: a 5 x 3 map has 15 cells and needs 8 bytes, and
        // the last low nibble is unused.
        int packedSize = (width * height + 1) >> 1;
        byte[] packed = new byte[packedSize];
        dis.readFully(packed);
        boolean high = true; // 交替高/低 4-bit
        int idx = 0;
        // Nibbles run on across row ends, so with an odd width a row can start in a low nibble.
        // For a 3-wide map, (0,0) is packed[0] high, (1,0) packed[0] low, (2,0) packed[1] high,
        // and (0,1) packed[1] low.
        for (byte y = 0; y < height; y++) {
            for (byte x = 0; x < width; x++) {
                // The byte is sign-extended to int before >>>, so the 0x0F mask is what limits
                // each cell to 0 to 15.
                cells[x][y] = high ? (byte)((packed[idx] >>> 4) & 0x0F)
                                   : (byte)(packed[idx] & 0x0F);
                high = !high;
                if (high) idx++;
            }
        }

        // ---------- 2. 物件数据 ----------
        itemCount = dis.readByte();
        itemX = new byte[itemCount];
        itemY = new byte[itemCount];
        itemSprite = new byte[itemCount];
        itemVisible = new byte[itemCount];
        for (int i = 0; i < itemCount; i++) {
            itemX[i] = dis.readByte();
            itemY[i] = dis.readByte();
            itemSprite[i] = dis.readByte();
            itemVisible[i] = dis.readByte();
        }

        // ---------- 3. 第一组附加数据 ----------
        byte rawA = dis.readByte(); // spriteIds / spriteArgs 长度
        byte rawB = dis.readByte(); // overlayIds 长度
        byte rawC = dis.readByte(); // overlayArgs 长度
        byte rawD = dis.readByte(); // triggerIds 长度
        spriteIds   = new byte[rawA];
        spriteArgs  = new byte[rawA];
        overlayIds  = new byte[rawB];
        overlayArgs = new byte[rawC];
        triggerIds  = new byte[rawD];
        for (byte j = 0; j < rawA; j++) {
            spriteIds[j] = dis.readByte();
            // Only id 1 omits its argument byte; reading one anyway would shift every later field
            // in the stream.
            if (spriteIds[j] != 1) {
                spriteArgs[j] = dis.readByte();
            }
            if (j < rawB) { overlayIds[j] = dis.readByte(); }
            if (j < rawC) { overlayArgs[j] = dis.readByte(); }
            if (j < rawD) { triggerIds[j]  = dis.readByte(); }
        }

        // ---------- 4. 事件指令 ----------
        byte stepCount = dis.readByte();  // 指令总数
        // Same interleaving as the first group: the step type, its optional argument, then
        // text-index, extra-A and extra-B bytes while i is below each count.
        byte textCount = dis.readByte();  // stepTextIndex 长度
        byte extraA    = dis.readByte();  // stepExtraA 长度
        byte extraBCount = dis.readByte();  // stepExtraB 长度
        stepTypes = new byte[stepCount];
        stepArgs  = new byte[stepCount];
        stepTextIndex  = new byte[textCount];
        stepExtraA     = new byte[extraA];
        stepExtraB    = new byte[extraBCount];
        for (byte i = 0; i < stepCount; i++) {
            stepTypes[i] = dis.readByte();
            // Types 1 and 0x10 carry no argument byte, so their stepArgs entry stays 0.
            if (stepTypes[i] != 1 && stepTypes[i] != 0x10) {
                stepArgs[i] = dis.readByte();
            }
            if (i < textCount) { stepTextIndex[i] = dis.readByte(); }
            if (i < extraA)    { stepExtraA[i] = dis.readByte(); }
            if (i < extraBCount) { stepExtraB[i] = dis.readByte(); }
        }

        // ---------- 5. 事件指令序列 ----------
        actionCount = dis.readByte();
        actionKinds = new byte[actionCount];
        actionRefs  = new byte[actionCount][];
        actionBytes = new byte[actionCount][];
        for (byte i = 0; i < actionCount; i++) {
            actionKinds[i] = dis.readByte();
            actionBytes[i] = new byte[dis.readByte()];
            for (byte j = 0; j < actionBytes[i].length; j++) {
                actionBytes[i][j] = dis.readByte();
            }
            actionRefs[i] = new byte[dis.readByte()];
            for (byte j = 0; j < actionRefs[i].length; j++) {
                actionRefs[i][j] = dis.readByte();
            }
        }

        // ---------- 6. 文本数据 ----------
        byte textLen = dis.readByte();
        // The text block is ctSize bytes of big-endian two-byte chars, so it holds ctSize / 2
        // characters.
        int ctSize = dis.readUnsignedShort();
        // Sized textLen + 1 so that textLen '|' separators yield textLen + 1 segments.
        textStart = new short[textLen + 1];
        textEnd   = new short[textLen + 1];
        byte[] rawText = new byte[ctSize];
        dis.readFully(rawText);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ctSize; i += 2) {
            sb.append((char)((rawText[i] << 8) + (rawText[i + 1] & 0xFF)));
        }
        text = new String(sb);
        byte segIdx = 0;
        short prevStart = -1;
        // Each '|' closes a segment from the char after the previous separator to the char before
        // this one, with separators excluded and ends inclusive. For "ab|c", segment 0 is 0..1. An
        // empty segment such as in "a||b" gets start 2 and end 1, which substring(2, 2) turns into
        // "".
        for (short i = 0; i < ctSize >> 1; i++) {
            if (sb.charAt(i) == '|') {
                textStart[segIdx] = (short)(prevStart + 1);
                textEnd[segIdx]   = (short)(i - 1);
                ++segIdx;
                prevStart = i;
            }
        }
        // Closes the last segment, which has no trailing '|' and runs to the final character; for
        // "ab|c" that is 3..3.
        textStart[segIdx] = (short)(prevStart + 1);
        textEnd[segIdx]   = (short)((ctSize >> 1) - 1);

        // ---------- 7. 成对数据 ----------
        pairCount = dis.readByte();
        if (pairCount > 0) {
            pairParam = (byte)(pairCount >> 4);
            pairCount &= 0x0F;
            pairA = new byte[pairCount];
            pairB = new byte[pairCount];
            for (byte i = 0; i < pairCount; i++) {
                pairA[i] = dis.readByte();
                pairB[i] = dis.readByte();
            }
        }
    }

    // ================================================================
    //  碰撞检测和渲染
    // ================================================================

    /**
     * 判断指定世界坐标是否可通行。
     * @param x 世界坐标 X
     * @param y 世界坐标 Y
     * @return true 表示可通行
     */
    public final boolean isWalkable(int x, int y) {
        // Coordinates outside the map always count as blocked, so callers can test neighbour tiles
        // without bounds checks.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return false;
        }
        // The full 4-bit value is compared, while drawing uses only the low 3 bits. A cell of 9 is
        // therefore blocked yet drawn with frame 1, and 15 is blocked and not drawn.
        return cells[x][y] < 7;
    }

    /**
     * 绘制地图的等轴测视图。
     * @param g 要渲染到的 Graphics 对象
     * @param direction 当前朝向 0-7
     * @param tileX 选择器对应的地图坐标 X
     * @param tileY 选择器对应的地图坐标 Y
     */
    private void drawMapView(Graphics g, int direction, int tileX, int tileY) {
        // When the event tile equals the selected tile, the view sits at MAP_X/MAP_Y and centred is
        // true. Otherwise it shifts half a tile by direction; for example, direction 1 gives (65,
        // 82).
        boolean centred;
        int sx, sy;
        // GameScreen.eventX/eventY is compared with the selected tile; only a match draws the view
        // unshifted and lets the frame be cached below.
        if (GameScreen.eventX == tileX && GameScreen.eventY == tileY) {
            sx = MAP_X;
            sy = MAP_Y;
            centred = true;
        } else {
            // Directions 1 and 7 move the view 8 px left, and 3 and 5 move it 8 px right.
            // Directions 1 and 3 move it 4 px up, and 5 and 7 move it 4 px down. Directions 0, 2,
            // 4 and 6 leave it at MAP_X/MAP_Y even when not centred.
            sx = MAP_X + (direction == 1 || direction == 7 ? -8 : 0)
                        + (direction == 3 || direction == 5 ? 8 : 0);
            sy = MAP_Y + (direction == 1 || direction == 3 ? -4 : 0)
                        + (direction == 7 || direction == 5 ? 4 : 0);
            centred = false;
        }
        // The buffer is cleared to black on every call, so any area the following steps do not
        // repaint shows black.
        Graphics buf = mapBuffer.getGraphics();
        buf.setColor(0x000000);
        buf.fillRect(0, 0, 176, 204);

        // GameScreen.playerX/playerY act here as the centre of the cached screenImage, since the
        // caching step below sets them to originX/originY. The cache is reused only for the same
        // layer and a centre change of at most one tile (Manhattan distance).
        if (screenImage != null && GameScreen.currentLayer == this.layer
                && Math.abs(GameScreen.playerX - originX)
                   + Math.abs(GameScreen.playerY - originY) <= 1) {
            // Shifts the old frame by the centre change. If the cached centre is one tile further
            // along +x (difference 1, 0), it is drawn at (16, 8); if it is one tile further along
            // +y, at (-16, 8).
            byte drawMapX = (byte)(((GameScreen.playerX - originX) * TILE_WIDTH)
                                  - ((GameScreen.playerY - originY) * TILE_WIDTH));
            byte drawMapY = (byte)(((GameScreen.playerX - originX) * TILE_HEIGHT)
                                  + ((GameScreen.playerY - originY) * TILE_HEIGHT));
            // Applies the same half-tile shift that sx/sy carry, so the cached image lines up with
            // the shifted grid: direction 1 subtracts 8 and 4, and direction 5 adds 8 and 4.
            if (!centred) {
                drawMapX -= (direction == 1 ? 8 : 0) + (direction == 7 ? 8 : 0)
                           - (direction == 3 ? 8 : 0) - (direction == 5 ? 8 : 0);
                drawMapY -= (direction == 1 ? 4 : 0) - (direction == 7 ? 4 : 0)
                           + (direction == 3 ? 4 : 0) - (direction == 5 ? 4 : 0);
            }
            buf.drawImage(screenImage, drawMapX, drawMapY, Graphics.TOP | Graphics.LEFT);

            // A zero offset means the cached image already matches the view, so nothing is redrawn
            // over it.
            if (drawMapX == 0 && drawMapY == 0) {
                // 无需滚动
            } else {
                // Each clause is active for one direction of the one-tile move and keeps only
                // tiles in the strip the shifted cache leaves uncovered. With playerX = originX +
                // 1, the cache sits at (16, 8), so only tiles with px < 16 or py < 8 are drawn.
                // When the centre is unchanged, every clause passes and all tiles are redrawn.
                for (byte x = 0; x < width; x++) {
                    for (byte y = 0; y < height; y++) {
                        if ((cells[x][y] & 0x07) != 7) {
                            short px = (short)(sx + ((x - originX) * TILE_WIDTH)
                                         - ((y - originY) * TILE_WIDTH));
                            short py = (short)(sy + ((x - originX) * TILE_HEIGHT)
                                         + ((y - originY) * TILE_HEIGHT));
                            if ((GameScreen.playerX <= originX || px < 16 || py < 8)
                                && (GameScreen.playerY >= originY || px < 16 || py >= 188)
                                && (GameScreen.playerX >= originX || px >= 137 || py >= 188)
                                && (GameScreen.playerY <= originY || px >= 137 || py < 8)) {
                                spriteSheet.drawFrameSafe(buf,
                                                    cells[x][y] & 0x07, px, py);
                            }
                        }
                    }
                }
                // Items not wholly inside the area the shifted cache covers are redrawn. Once one
                // item is redrawn, every later visible item is drawn too, so later items still
                // paint over it in list order.
                boolean itemRedrawn = false;
                if (GameScreen.playerX != originX
                    || GameScreen.playerY != originY) {
                    for (byte i = 0; i < itemCount; i++) {
                        if (itemVisible[i] > 0) {
                            short px = (short)(sx + ((itemX[i] - originX) * TILE_WIDTH)
                                         - ((itemY[i] - originY) * TILE_WIDTH));
                            short py = (short)(sy + ((itemX[i] - originX) * TILE_HEIGHT)
                                         + ((itemY[i] - originY) * TILE_HEIGHT));
                            if (itemRedrawn
                                || (GameScreen.playerX <= originX
                                    || !spriteSheet.isInside(itemSprite[i],
                                        px, py, TILE_WIDTH, TILE_HEIGHT, 175, 203))
                                   && (GameScreen.playerY >= originY
                                       || !spriteSheet.isInside(itemSprite[i],
                                        px, py, TILE_WIDTH, 0, 175, 187))
                                   && (GameScreen.playerX >= originX
                                       || !spriteSheet.isInside(itemSprite[i],
                                        px, py, 0, 0, 143, 187))
                                   && (GameScreen.playerY <= originY
                                       || !spriteSheet.isInside(itemSprite[i],
                                        px, py, 0, TILE_HEIGHT, 143, 203))) {
                                spriteSheet.drawFrameSafe(buf,
                                        itemSprite[i], px, py);
                                itemRedrawn = true;
                            }
                        }
                    }
                }
            }
        } else {
            // Without a usable cache, every drawable tile and then every visible item is painted,
            // with off-screen frames skipped by drawFrameSafe's clip test.
            for (byte x = 0; x < width; x++) {
                for (byte y = 0; y < height; y++) {
                    if ((cells[x][y] & 0x07) != 7) {
                        int px = sx + ((x - originX) * TILE_WIDTH)
                                   - ((y - originY) * TILE_WIDTH);
                        int py = sy + ((x - originX) * TILE_HEIGHT)
                                   + ((y - originY) * TILE_HEIGHT);
                        spriteSheet.drawFrameSafe(buf, cells[x][y] & 0x07, px, py);
                    }
                }
            }
            for (byte i = 0; i < itemCount; i++) {
                if (itemVisible[i] > 0) {
                    int px = sx + ((itemX[i] - originX) * TILE_WIDTH)
                                 - ((itemY[i] - originY) * TILE_WIDTH);
                    int py = sy + ((itemX[i] - originX) * TILE_HEIGHT)
                                 + ((itemY[i] - originY) * TILE_HEIGHT);
                    spriteSheet.drawFrameSafe(buf, itemSprite[i], px, py);
                }
            }
        }

        // Only a centred frame is cached, and it is copied before the cursor is drawn, so
        // screenImage never contains the cursor. The update also records the layer and centre that
        // the reuse test above compares against.
        if (centred && (GameScreen.playerX != originX
                      || GameScreen.playerY != originY
                      || GameScreen.currentLayer != this.layer)) {
            GameScreen.currentLayer = this.layer;
            GameScreen.playerX = originX;
            GameScreen.playerY = originY;
            Graphics sg = screenImage.getGraphics();
            sg.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // The cursor frame is chosen by direction and positioned from MAP_X/MAP_Y, ignoring the
        // half-tile shift in sx/sy.
        if (tileX >= 0 && tileY >= 0 && tileX < width && tileY < height && direction < 8) {
            GameScreen.sheet.drawFrameSafe(buf, direction,
                    MAP_X + ((tileX - originX) * TILE_WIDTH) - ((tileY - originY) * TILE_WIDTH),
                    MAP_Y + ((tileX - originX) * TILE_HEIGHT) + ((tileY - originY) * TILE_HEIGHT));

            // 重绘遮挡光标的物件
            buf.setClip(77, 67, 20, 34);
            // Repaints visible items over the cursor when four conditions hold. The item must lie
            // at or beyond the selected tile or the event tile on both axes. It must sit on
            // neither tile. Its sprite must meet the cursor box, which is (77, 67)-(96, 100) moved
            // by the selected tile's isometric offset. Drawing is limited to a fixed 20 x 34 clip.
            for (byte idx = 0; idx < itemCount; idx++) {
                if (itemVisible[idx] > 0) {
                    if ((tileX <= itemX[idx] && tileY <= itemY[idx]
                          || GameScreen.eventX <= itemX[idx] && GameScreen.eventY <= itemY[idx])
                        && (tileX != itemX[idx] || tileY != itemY[idx])
                        && (GameScreen.eventX != itemX[idx] || GameScreen.eventY != itemY[idx])
                        && spriteSheet.intersects(itemSprite[idx],
                                sx + ((itemX[idx] - originX) * TILE_WIDTH)
                                   - ((itemY[idx] - originY) * TILE_WIDTH),
                                sy + ((itemX[idx] - originX) * TILE_HEIGHT)
                                   + ((itemY[idx] - originY) * TILE_HEIGHT),
                                77 + ((tileX - originX) * TILE_WIDTH)
                                   - ((tileY - originY) * TILE_WIDTH),
                                67 + ((tileX - originX) * TILE_HEIGHT)
                                   + ((tileY - originY) * TILE_HEIGHT),
                                96 + ((tileX - originX) * TILE_WIDTH)
                                   - ((tileY - originY) * TILE_WIDTH),
                                100 + ((tileX - originX) * TILE_HEIGHT)
                                   + ((tileY - originY) * TILE_HEIGHT))) {
                        spriteSheet.drawFrameSafe(buf, itemSprite[idx],
                                sx + ((itemX[idx] - originX) * TILE_WIDTH)
                                   - ((itemY[idx] - originY) * TILE_WIDTH),
                                sy + ((itemX[idx] - originX) * TILE_HEIGHT)
                                   + ((itemY[idx] - originY) * TILE_HEIGHT));
                    }
                }
            }
            buf.setClip(0, 0, 176, 204);
        }
        // The frame is built off-screen and copied to g in one draw, so g never shows a partly
        // drawn map.
        g.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘制地图和当前执行的事件（包含对话框、标题、屏幕叠加等）。
     */
    public final void drawEvent(Graphics g, int direction, int selX, int selY) {
        // The map is drawn unless the current step is type 8, which paints its own black screen.
        // With no running sequence (-1), only the map is drawn.
        if (GameScreen.sequence == -1
            || stepTypes[actionRefs[GameScreen.sequence][GameScreen.step]] != 8) {
            drawMapView(g, direction, selX, selY);
            if (GameScreen.sequence == -1) {
                return;
            }
        }
        byte stepIdx = actionRefs[GameScreen.sequence][GameScreen.step];
        switch (stepTypes[stepIdx]) {
            case 6:
                // For dialogs, stepTextIndex selects the segment, while stepArgs selects the
                // speaker.
                byte args = stepTextIndex[stepIdx];
                String line = text.substring(textStart[args], textEnd[args] + 1);
                if (GameScreen.textPhase == 0) {
                    // Speaker values 1 and 2 use fixed names. Any other value takes the name from
                    // the text before the full-width colon (U+FF1A) and drops it from the line, so
                    // such a line must contain that colon.
                    if (stepArgs[stepIdx] == 1) {
                        speakerName = "胡天行";
                    } else if (stepArgs[stepIdx] == 2) {
                        speakerName = "杨凤儿";
                    } else {
                        int seg = line.indexOf(0xff1a);
                        speakerName = line.substring(0, seg);
                        line = line.substring(seg + 1);
                    }
                } else if (stepArgs[stepIdx] != 1 && stepArgs[stepIdx] != 2) {
                    line = line.substring(speakerName.length() + 1, line.length());
                }
                GameScreen.drawPanel(g, 1, 151, 174, 202, true);
                int visibleCharCount = GameScreen.textCols;
                int visibleCharCountTwice = GameScreen.textCols << 1;
                // Each page holds two rows of textCols chars. With textCols 10 and textPhase 1,
                // pageStart is (1 * 10) << 1 = 20, and the page shows chars 20 to 39, cut short at
                // the end of the line.
                int scrollPages = GameScreen.textPhase;
                int pageStart = scrollPages * visibleCharCount << 1;
                int pageEnd = line.length();
                if (pageStart + visibleCharCountTwice < pageEnd) {
                    pageEnd = pageStart + visibleCharCountTwice;
                }
                String text2 = line.substring(pageStart, pageEnd);
                g.setColor(0x000000);
                int char_width = GameScreen.font.charWidth('\u4e2d');
                int line_height = GameScreen.lineHeight;
                // Shift binds looser than subtraction, so the two-row block is centred:
                // (panelWidth - textCols * charWidth) / 2.
                int bottomTextStartX = GameScreen.panelWidth - visibleCharCount * char_width >> 1;
                int bottomTextStartY = (GameScreen.panelHeight >> 1) + 75 - 1 - line_height;
                // A page longer than one row is split after textCols chars; the second row sits
                // line_height + 2 px lower.
                if (text2.length() <= visibleCharCount) {
                    g.drawString(text2, bottomTextStartX, bottomTextStartY,
                                Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(text2.substring(0, visibleCharCount),
                                bottomTextStartX, bottomTextStartY, Graphics.TOP | Graphics.LEFT);
                    g.drawString(text2.substring(visibleCharCount, text2.length()),
                                bottomTextStartX, bottomTextStartY + line_height + 2,
                                Graphics.TOP | Graphics.LEFT);
                }
                // The name tab is drawn after the text panel, just above it, and its width is the
                // name's pixel width plus 9.
                GameScreen.drawPanel(g, 3, 150 - line_height - 4,
                        GameScreen.font.stringWidth(speakerName) + 9, 152, true);
                g.setColor(0xCC0000);
                g.drawString(speakerName, 6, 150 - line_height - 1, Graphics.TOP | Graphics.LEFT);
                break;
            case 7:
                // Captions take the segment index from stepArgs, not from stepTextIndex as dialogs
                // do.
                args = stepArgs[stepIdx];
                GameScreen.drawCaption(g, text.substring(textStart[args], textEnd[args] + 1));
                break;
            case 8:
                args = stepArgs[stepIdx];
                // Type 8 is the last case, so it needs no break, and the map was skipped above, so
                // this black fill is the whole screen.
                String dialog_text = text.substring(textStart[args], textEnd[args] + 1);
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, 204);
                g.setColor(0xFFFFFF);
                // The text is centered on the black screen.
                g.drawString(dialog_text, 88, 102, Graphics.HCENTER | Graphics.BASELINE);
        }
    }
}
