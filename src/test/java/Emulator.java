import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts the real Mid in MicroEmulator, in this class loader, and drives its GameCanvas by hand. */
class Emulator {
    static Mid mid;
    static GameCanvas canvas;
    static Image screen;

    static synchronized void start() throws Exception {
        if (mid != null) {
            return;
        }
        Field field = Headless.class.getDeclaredField("context");
        field.setAccessible(true);
        EmulatorContext context = (EmulatorContext) field.get(new Headless());
        Common emulator = new Common(context);
        emulator.initParams(new ArrayList(Arrays.asList("--usesystemclassloader", "--rms", "memory", "--resizableDevice", "320", "240", "Mid")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        mid = (Mid) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 100 && Display.getDisplay(mid).getCurrent() == null; i++) {
            Thread.sleep(50);
        }
        canvas = (GameCanvas) Display.getDisplay(mid).getCurrent();
        GameCanvas.running = false;
        screen = Image.createImage(320, 240);
    }

    /** A new canvas on the running MIDlet, as startApp makes it, at the sound prompt. */
    static void fresh() throws Exception {
        start();
        GameCanvas.state = -1;
        canvas = new GameCanvas(mid);
    }

    /** 开始游戏 behind the purchase check (the MSG record written first), until the world is on screen. */
    static void newGame() throws Exception {
        start();
        deleteStore("MSG");
        record("MSG", new byte[] { 6, 9 });
        fresh();
        press(-7);
        press(-5);
        for (int i = 0; i < 100 && GameCanvas.state != 6; i++) {
            Thread.sleep(20);
            frame();
        }
    }

    /** The story moved to a roam step, so the player walks. */
    static void roam(int step) {
        StoryScene.sceneId = (short) step;
        GameWorld.worldReady = false;
        GameWorld.sceneState = 0;
    }

    /** The player stands at (x, y) in a zone just loaded, at a roam step. */
    static GameWorld stand(int step, int zone, int x, int y) {
        roam(step);
        GameWorld.zoneIndex = zone;
        GameWorld.player.setPos(x, y);
        GameCanvas.engine.loadZone(-1);
        frame();
        return GameCanvas.engine;
    }

    /** Fire, as a reader presses it, until the dialogue is over (at most 200 presses). */
    static void through(int dialogue) throws Exception {
        for (int i = 0; i < 200 && StoryScene.sceneId == dialogue; i++) {
            for (int j = 0; j < 100 && StoryScene.loading; j++) {
                Thread.sleep(5);
            }
            press(-5);
        }
    }

    /** Frames until the story reaches the scene (at most 400). */
    static void until(int scene) throws Exception {
        for (int i = 0; i < 400 && StoryScene.sceneId != scene; i++) {
            frame();
            Thread.sleep(2);
        }
    }

    /** A key held for n frames. */
    static void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    /** A key held until the player walks into another zone (at most 60 frames). */
    static void walkOut(int key) {
        int zone = GameWorld.zoneIndex;
        canvas.keyPressed(key);
        for (int i = 0; i < 60 && GameWorld.zoneIndex == zone; i++) {
            frame();
        }
        canvas.keyReleased(key);
    }

    /** A soft key in play, then frames until its menu (7 game menu, 9 system menu) has loaded. */
    static void menu(int softKey) throws Exception {
        press(softKey);
        for (int i = 0; i < 100 && GameCanvas.state == 6; i++) {
            Thread.sleep(20);
            frame();
        }
    }

    /** Pixels of a rectangle of the last frame. */
    static int[] region(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }

    /** One frame as the game's loop paints it. */
    static void frame() {
        canvas.paint(screen.getGraphics());
    }

    /** A key pressed, a frame, the key released, as a player taps it. */
    static void press(int key) {
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
    }

    /** n frames with no key. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** The colour of one pixel of the last frame. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Whether any white (text) pixel stands between rows top and bottom of the last frame. */
    static boolean lit(int top, int bottom) {
        int[] rgb = new int[320 * (bottom - top)];
        screen.getRGB(rgb, 0, 320, 0, top, 320, bottom - top);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xE0E0E0) == 0xE0E0E0) {
                return true;
            }
        }
        return false;
    }

    /** Writes one record into a record store, as a purchase or a save would. */
    static void record(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // not there
        }
    }
}
