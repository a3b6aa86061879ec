/*
 * Application entry point. The constructor grabs the Display, and startApp runs a launch-count
 * trial check once per process before setting GameScreen as the first screen if nothing is shown
 * yet.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet 入口类。
 * 继承自 MIDP 的 MIDlet，负责生命周期管理：启动、暂停、销毁和首次显示。
 */
public final class GameMidlet extends MIDlet {
    /** 标记是否已经处理过试用期检查 */
    private static boolean isMasTrialStarted = false;

    /** 单例引用，供 GameScreen 等类获取当前 MIDlet */
    public static GameMidlet instance;

    /** LCDUI 显示管理器，用于切换屏幕 */
    private static Display display;

    /**
     * 应用启动回调。
     * 首次启动时检查试用期限制，通过后记录并显示主界面。
     */
    protected void startApp() throws MIDletStateChangeException {
        // The flag is static, so the trial check runs only on the first startApp; a resume after
        // pauseApp goes straight to the screen.
        if (!isMasTrialStarted) {
            // When the check reports expiry, startApp returns without showing any screen.
            if (TrialOnLaunches.expirationOnLaunches(this)) {
                return;
            }
            isMasTrialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
        }
        showFirstScreen();
    }

    /** 无操作（暂停时不释放资源） */
    public final void pauseApp() {}

    /**
     * 销毁应用。
     * @param destroy_unconditional 是否无条件销毁，true 为强制，false 为询问
     */
    public final void destroyApp(boolean destroy_unconditional) {
        notifyDestroyed();
    }

    /** 如果当前无显示内容，则创建并显示 GameScreen 主画布 */
    public final void showFirstScreen() {
        // Creating GameScreen only when nothing is current keeps the existing canvas, and its
        // state, when startApp is called again.
        if (display.getCurrent() == null) {
            display.setCurrent(new GameScreen());
        }
    }

    /** 构造函数。记录单例实例并获取 Display */
    public GameMidlet() {
        instance = this;
        // The Display is fetched in the constructor, so it is set before startApp calls
        // showFirstScreen.
        display = Display.getDisplay(this);
    }
}
