import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitFromTheTitleEndsTheMidlet() throws Exception {
        Emulator.fresh();
        Emulator.press(-7);
        Emulator.press(-3); // 退出游戏
        Emulator.press(-5);
        assertNotSame(Emulator.mid, MIDletBridge.getCurrentMIDlet());
    }
}
