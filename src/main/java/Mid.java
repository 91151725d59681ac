import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 断剑录的 MIDlet：启动时显示游戏画布，暂停时游戏停止。
 */
public class Mid extends MIDlet {
	private GameCanvas canvas = null;

	protected void startApp() {
		GameWorld.paused = false;
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
		GameWorld.paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.running = false;
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
