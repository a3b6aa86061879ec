import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 选项菜单浮窗类。
 * 提供横向排列的选项导航，支持文字和图标两种呈现模式。
 */
public final class OptionMenu {

    /** 当前模式。0=文字按钮，其他值=图标按钮 */
    private static int mode;
    /** 选项标签列表 */
    private static String[] labels;
    /** 选项图标索引（图标模式时使用） */
    private static int[] icons;
    /** 当前选中的选项下标 */
    public static int selected;

    /**
     * 初始化浮窗菜单。
     */
    public static void setup(int mode, String[] labels, int[] icons) {
        OptionMenu.mode = mode;
        OptionMenu.labels = labels;
        OptionMenu.icons = icons;
        // A new setup always starts with the first option selected.
        selected = 0;
    }

    /**
     * 绘制选项浮窗到 Graphics 对象。
     * @param g      渲染目标
     * @param width  浮窗宽度
     * @param height 浮窗高度
     */
    public static void paintMenu(Graphics g, int width, int height) {
        // Spacing assumes every label is as wide as labels[0], so at least one label is needed.
        // Width 176 with three 24 px labels gives spacing 24 and centers 39, 87 and 135.
        int labelW = GameScreen.font.stringWidth(labels[0]);
        int spacing = (width - 6 - labels.length * labelW)
                      / (labels.length + 1);
        int startX = spacing + 3 + (labelW >> 1);
        int spacingStep = labelW + spacing;
        GameScreen.drawPanel(g, 0, 0, width - 1, height - 1, true);
        g.setColor(0x993300);
        g.drawLine(1, GameScreen.lineHeight + 8, width - 2,
                   GameScreen.lineHeight + 8);
        for (int i = 0; i < labels.length; i++) {
            if (mode == 0) {
                int labelY;
                int txtColor;
                // The selected text label is red and raised 1 px.
                if (selected == i) {
                    labelY = 5;
                    txtColor = 0xCC0000;
                } else {
                    labelY = 6;
                    txtColor = 0x000000;
                }
                g.setColor(txtColor);
                g.drawString(labels[i],
                             startX + i * spacingStep, labelY, Graphics.TOP | Graphics.HCENTER);
            } else {
                // In icon mode the selected option shows its label and the others show their icon.
                // Icons are drawn centered with clip false, so record offsets are not applied.
                if (selected == i) {
                    g.drawString(labels[i],
                                 startX + i * spacingStep, 6, Graphics.TOP | Graphics.HCENTER);
                } else {
                    GameScreen.sheet.drawFrame(g, icons[i],
                        startX + i * spacingStep,
                        6 + (GameScreen.lineHeight >> 1),
                        Graphics.HCENTER | Graphics.VCENTER, false);
                }
            }
        }
    }

    /**
     * 处理浮窗内的键盘移动。
     * 左/右方向键切换选择高亮项，返回 true 表示本键应被浮窗消费。
     * @param action 游戏动作（Canvas.LEFT、Canvas.RIGHT 等）
     * @return 若按键被浮窗消费则返回 true
     */
    public static boolean moveSelection(int action) {
        // Selection does not wrap, and false at either end leaves the key to the caller.
        if (action == Canvas.LEFT && selected > 0) {
            selected--;
            return true;
        }
        if (action == Canvas.RIGHT && selected < labels.length - 1) {
            selected++;
            return true;
        }
        return false;
    }
}
