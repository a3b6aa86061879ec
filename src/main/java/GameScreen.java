/*
 * A full-screen canvas that loads the tile sheet, the sprite sheet and the map from resources,
 * then routes each key to one of three modes in a fixed order: an open option menu first, then a
 * running event sequence, and only then FIRE opening the menu or a direction walking. Every key
 * ends in a repaint, and paint draws the map view with the menu on top. View, event and font state
 * sit in public static fields, while the map, the facing and the menu mode are instance state.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主画布。
 * 加载精灵表和地图，绘制地图、事件和选项菜单，并处理按键：行走、推进事件和菜单选择。
 */
public final class GameScreen extends Canvas {

    /** 事件格（玩家刚离开的格）。与选中格不同时 drawMapView 画半格偏移的帧 */
    public static byte eventX, eventY;
    /** 缓存画面 screenImage 的中心格，由 GameMap.drawMapView 更新 */
    public static byte playerX, playerY;
    /** 缓存画面所属的层 */
    public static byte currentLayer;
    /** 当前事件序列（-1 表示无事件）、序列中的步骤和对话页 */
    public static int sequence, step, textPhase;

    public static Font font;
    public static int lineHeight;
    /** 画布尺寸 */
    public static int panelWidth, panelHeight;
    /** 对话框一行能放下的全角字符数 */
    public static int textCols;
    /** 玩家帧 0-7（每个方向一帧）和菜单图标 */
    public static SpriteSheet sheet;

    /** 菜单图标在 sheet 中的帧号，紧随八个方向帧之后 */
    private static final int[] MENU_ICONS = {8, 9};

    /** 当前地图；originX/originY 是玩家所在格 */
    final GameMap map = new GameMap();
    /** 玩家朝向：1 为 -X，3 为 -Y，5 为 +X，7 为 +Y */
    private int direction = 7;
    /** 0=无菜单，1=选项菜单（图标），2=退出确认（文字） */
    private int menu;

    public GameScreen() {
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineHeight = font.getHeight();
        panelWidth = getWidth();
        panelHeight = getHeight();
        // Width of a full-width character sets the columns, e.g. with 12-pixel glyphs on a
        // 176-pixel canvas (176 - 16) / 12 = 13.
        textCols = (panelWidth - 16) / font.charWidth('\u4e2d');
        try {
            GameMap.spriteSheet = new SpriteSheet(1, getClass().getResourceAsStream("/tiles.bin"),
                                                  panelWidth, panelHeight);
            sheet = new SpriteSheet(0, getClass().getResourceAsStream("/sprites.bin"),
                                    panelWidth, panelHeight);
            map.load(getClass().getResourceAsStream("/map.bin"), (byte) 0);
        } catch (IOException e) {
            // Any IOException from reading the three resources aborts construction unchecked,
            // keeping only its message.
            throw new RuntimeException(e.getMessage());
        }
        // No map has layer -1, so the first paint is a full redraw.
        currentLayer = -1;
        // The player starts on the middle tile, e.g. width 11 >> 1 = 5, and the event tile is set
        // equal so nothing is drawn shifted.
        map.originX = eventX = (byte) (map.width >> 1);
        map.originY = eventY = (byte) (map.height >> 1);
        // The map's sequence 0, if it has one, plays before the player walks.
        sequence = map.actionCount > 0 ? 0 : -1;
        step = 0;
        textPhase = 0;
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        // The menu is painted after the map so it lies over it.
        map.drawEvent(g, direction, map.originX, map.originY);
        if (menu != 0) {
            OptionMenu.paintMenu(g, panelWidth, lineHeight + 12);
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // While a menu is open, keys other than FIRE, LEFT and RIGHT are swallowed. During a
        // sequence, only FIRE counts, so the player cannot walk until it ends.
        if (menu != 0) {
            if (action == FIRE) {
                chooseOption();
            } else if (action == LEFT || action == RIGHT) {
                OptionMenu.moveSelection(action);
            }
        } else if (sequence != -1) {
            if (action == FIRE) {
                nextStep();
            }
        } else if (action == FIRE) {
            // The icons are loaded into the sheet only while the menu is open; chooseOption
            // unloads them on close.
            OptionMenu.setup(1, new String[] {"继续", "退出"}, MENU_ICONS);
            for (int i = 0; i < MENU_ICONS.length; i++) {
                sheet.load(MENU_ICONS[i]);
            }
            menu = 1;
        } else {
            walk(action);
        }
        // Runs even for ignored keys, so each press costs one paint.
        repaint();
    }

    /**
     * 上、右、下、左分别朝向 3、5、7、1；目标格可通行时走一格，否则只转向。
     * The centred frame is painted by keyPressed's repaint.
     */
    private void walk(int action) {
        // Non-direction actions return here without turning.
        int dir = action == UP ? 3 : action == RIGHT ? 5 : action == DOWN ? 7 : action == LEFT ? 1 : -1;
        if (dir == -1) {
            return;
        }
        direction = dir;
        // E.g. facing 5 from (5, 5) targets (6, 5); facing 1 targets (4, 5).
        int x = map.originX + (dir == 5 ? 1 : 0) - (dir == 1 ? 1 : 0);
        int y = map.originY + (dir == 7 ? 1 : 0) - (dir == 3 ? 1 : 0);
        if (map.isWalkable(x, y)) {
            // First frame: view and selection are on the new tile while the event tile is still
            // the old one, so drawMapView draws the half-tile shifted frame.
            map.originX = (byte) x;
            map.originY = (byte) y;
            repaint();
            // Forces the shifted frame to paint now; without it, MIDP could merge this request
            // with keyPressed's repaint and the shifted frame would never show. Only after it does
            // the event tile catch up.
            serviceRepaints();
            eventX = map.originX;
            eventY = map.originY;
        }
    }

    /** FIRE 推进事件：对话还有下一页时翻页，否则进入下一步；最后一步之后事件结束 */
    private void nextStep() {
        // actionRefs maps the position in the sequence to a step index.
        byte stepIdx = map.actionRefs[sequence][step];
        if (map.stepTypes[stepIdx] == 6) {
            byte seg = map.stepTextIndex[stepIdx];
            // textEnd is inclusive, hence the + 1.
            String line = map.text.substring(map.textStart[seg], map.textEnd[seg] + 1);
            // Other arguments drop everything up to the first U+FF1A; if it is absent, indexOf
            // gives -1 and the whole line stays.
            if (map.stepArgs[stepIdx] != 1 && map.stepArgs[stepIdx] != 2) {
                line = line.substring(line.indexOf(0xff1a) + 1);
            }
            // A page holds two rows of textCols. E.g. 13 columns give 26 characters, so a
            // 30-character line takes phase 0 to 1, then advances the step.
            if ((textPhase + 1) * textCols * 2 < line.length()) {
                textPhase++;
                return;
            }
        }
        textPhase = 0;
        // Passing the last step ends the sequence and rewinds step for the next one.
        if (++step == map.actionRefs[sequence].length) {
            sequence = -1;
            step = 0;
        }
    }

    /** FIRE 选择菜单项：继续关闭菜单，退出转入确认；确认时“是”结束游戏，“否”关闭菜单 */
    private void chooseOption() {
        // Choosing 继续 in the icon menu falls to the else branch and closes it. Moving to the
        // confirmation keeps the icons loaded, so the close below still unloads them.
        if (menu == 1 && OptionMenu.selected == 1) {
            OptionMenu.setup(0, new String[] {"是", "否"}, null);
            menu = 2;
        } else if (menu == 2 && OptionMenu.selected == 0) {
            GameMidlet.instance.destroyApp(true);
        } else {
            for (int i = 0; i < MENU_ICONS.length; i++) {
                sheet.unload(MENU_ICONS[i]);
            }
            menu = 0;
        }
    }

    /**
     * 绘制面板：以 (x1, y1) 和 (x2, y2) 为对角的边框。
     * @param filled 为 true 时先填充底色
     */
    public static void drawPanel(Graphics g, int x1, int y1, int x2, int y2, boolean filled) {
        if (filled) {
            g.setColor(0xFFF0C8);
            // The fill spans x1 to x2 - 1, while MIDP's drawRect outline reaches x2, so the border
            // encloses the fill.
            g.fillRect(x1, y1, x2 - x1, y2 - y1);
        }
        g.setColor(0x993300);
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
    }

    /** 在地图上方居中绘制标题（事件类型 7） */
    public static void drawCaption(Graphics g, String caption) {
        // Subtraction binds before >>. E.g. width 176 and a 64-pixel caption give (112 >> 1) - 8 =
        // 48, so the panel spans 48 to 128 with 8 pixels of margin each side.
        int x = (panelWidth - font.stringWidth(caption) >> 1) - 8;
        drawPanel(g, x, 8, panelWidth - x, lineHeight + 16, true);
        g.setColor(0x000000);
        // The text sits 4 pixels below the panel's top at 8.
        g.drawString(caption, panelWidth >> 1, 12, Graphics.HCENTER | Graphics.TOP);
    }
}
