import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The screens before the world: sound prompt, title, settings, help, about, the activation purchase. */
public class StartTest {
    @Before
    public void title() throws Exception {
        Emulator.deleteStore("Haulm");
        Emulator.fresh();
        Emulator.press(-7);
    }

    @Test
    public void soundPromptSetsSoundThenShowsTheCover() {
        GameCanvas.state = -1;
        Emulator.press(-6);
        assertTrue(GameWorld.soundEnabled);
        assertEquals(1, GameCanvas.state);
        Emulator.frame();
        assertEquals(0x5A2828, Emulator.pixel(10, 10));
        GameCanvas.state = -1;
        Emulator.press(-7);
        assertFalse(GameWorld.soundEnabled);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void titleCyclesAndSkipsContinueWithoutASave() throws Exception {
        for (int i = 0; i < 6; i++) {
            Emulator.press(-4); // 设置 帮助 关于 退出游戏 开始游戏 设置
        }
        Emulator.press(-5);
        assertEquals(2, GameCanvas.state);
        Emulator.press(-7);
        Emulator.record("Haulm", new byte[] { 1 });
        Emulator.press(-3); // 继续游戏
        Emulator.press(-5);
        assertEquals(8, GameCanvas.state);
        assertTrue(GameCanvas.reloadNeeded);
    }

    @Test
    public void settingsToggleSoundOnlyWhenConfirmed() {
        Emulator.press(-4);
        Emulator.press(-5);
        assertEquals(2, GameCanvas.state);
        Emulator.press(-1);
        Emulator.press(-5); // 确定 开
        assertEquals(1, GameCanvas.state);
        assertTrue(GameWorld.soundEnabled);
        Emulator.press(-5);
        Emulator.press(-2);
        Emulator.press(-7); // 返回 leaves it on
        assertEquals(1, GameCanvas.state);
        assertTrue(GameWorld.soundEnabled);
        Emulator.press(-5);
        Emulator.press(-6); // 确定 关
        assertFalse(GameWorld.soundEnabled);
    }

    @Test
    public void helpAndAboutShowTheirLinesAndGoBack() {
        Emulator.press(-4);
        for (int screen = 3; screen <= 4; screen++) {
            Emulator.press(-4);
            Emulator.press(-5);
            assertEquals(screen, GameCanvas.state);
            Emulator.frame();
            assertTrue(Emulator.lit(30, 200));
            Emulator.press(-7);
            assertEquals(1, GameCanvas.state);
        }
    }

    @Test
    public void activationIsRefusedRetriedAndLeft() throws Exception {
        Emulator.deleteStore("MSG");
        Emulator.press(-5);
        assertEquals(16, GameCanvas.state);
        assertEquals(7, GameCanvas.messageType);
        assertTrue(MessageStore.senderName.indexOf("激活正版游戏") >= 0);
        Field scrollTop = GameCanvas.class.getDeclaredField("scrollTop");
        scrollTop.setAccessible(true);
        for (int send = 0; send < 2; send++) {
            GameCanvas.setScrollTop(Emulator.canvas, (byte) 1); // the send's own thread sets it back to 0, then the mode
            Emulator.canvas.keyPressed(-6); // 发送, then 重试
            assertTrue(GameCanvas.messageMode == 0 || scrollTop.getByte(Emulator.canvas) == 0); // sending, or this send done
            Emulator.frame(); // 正在发送信息...
            for (int i = 0; i < 100 && (GameCanvas.messageMode == 0 || scrollTop.getByte(Emulator.canvas) != 0); i++) {
                Thread.sleep(20);
            }
            Emulator.canvas.keyReleased(-6);
            assertEquals(0, scrollTop.getByte(Emulator.canvas));
            assertEquals(27, GameCanvas.messageMode);
        }
        Emulator.press(-7);
        assertEquals(1, GameCanvas.state);
        assertEquals(0, GameCanvas.messageCount);
        RecordStore store = RecordStore.openRecordStore("MSG", true);
        assertEquals(0, store.getNumRecords());
        store.closeRecordStore();
    }
}
