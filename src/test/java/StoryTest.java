import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The story from the new game to 剧终. */
public class StoryTest {
    @Before
    public void newGame() throws Exception {
        Emulator.newGame();
    }

    private static Monster unit(int type) {
        Monster[] units = GameCanvas.engine.monsters;
        for (int i = 0; i < units.length; i++) {
            if (units[i].type == type) {
                return units[i];
            }
        }
        return null;
    }

    @Test
    public void newGamePlaysTheOpeningThenThePlayerWalks() throws Exception {
        assertTrue(GameWorld.worldReady);
        Emulator.through(0);
        assertEquals(101, StoryScene.sceneId);
        Monster disciple = GameCanvas.engine.story.mainSprite;
        int y = disciple.getPosY();
        Emulator.until(1);
        assertTrue(disciple.getPosY() <= 192 && disciple.getPosY() < y);
        Emulator.through(1);
        assertEquals(102, StoryScene.sceneId);
        Emulator.until(2);
        assertNull(GameCanvas.engine.story.mainSprite);
        Emulator.through(2);
        assertEquals(103, StoryScene.sceneId);
        assertFalse(GameWorld.worldReady);
        int x = GameWorld.player.getPosX();
        Emulator.hold(-4, 2);
        assertEquals(x + 20, GameWorld.player.getPosX());
    }

    @Test
    public void dialogueTypesOutWithNameAndPortraitAndFireTurnsIt() throws Exception {
        for (int i = 0; i < 100 && StoryScene.loading; i++) {
            Thread.sleep(5);
        }
        Emulator.frames(10);
        assertEquals(0xA66078, Emulator.pixel(275, 120)); // 清风月's portrait above the box
        boolean typed = false; // 清风月：… in yellow
        int[] row = Emulator.region(20, 172, 280, 20);
        for (int i = 0; i < row.length; i++) {
            typed |= (row[i] & 0xC0C000) == 0xC0C000 && (row[i] & 0xFF) < 0x80;
        }
        assertTrue(typed);
        assertTrue(StoryScene.charsShown < StoryScene.pages[0].length);
        Emulator.press(-5); // the page at once
        assertEquals(StoryScene.pages[0].length, StoryScene.charsShown);
        String line = StoryScene.pages[0][0];
        Emulator.press(-6); // the left soft key turns to the next line
        assertFalse(line.equals(StoryScene.pages[0][0]));
        assertEquals(0, StoryScene.sceneId);
    }

    @Test
    public void roamStepsEndByZoneTalkDeathsAndPayment() throws Exception {
        Emulator.roam(103);
        Emulator.walkOut(-4);
        GameWorld.player.setPos(250, 100);
        Emulator.walkOut(-1); // into the hall
        assertEquals(3, StoryScene.sceneId);

        Emulator.stand(113, 8, 144, 150); // below 村长
        Emulator.press(-5);
        assertEquals(13, StoryScene.sceneId);

        Emulator.stand(132, 26, 192, 130); // below 天罗三
        Emulator.press(-5);
        assertEquals(132, StoryScene.sceneId); // 100 gold is short
        GameWorld.gold = 600;
        Emulator.press(-5);
        assertEquals(32, StoryScene.sceneId);
        assertEquals(100, GameWorld.gold);
        Emulator.through(32);
        GameWorld.gold = 500;
        Emulator.press(-5);
        Emulator.through(33);
        assertEquals(134, StoryScene.sceneId);
        assertEquals(16, unit(-109) == null ? unit(16).type : -1); // he turned
    }

    @Test
    public void zoneSevensBanditsDeadLeadThroughTheRefugeeScene() throws Exception {
        Emulator.stand(110, 7, 240, 60);
        Monster[] units = GameCanvas.engine.monsters;
        for (int i = 0; i < units.length; i++) {
            if (units[i].type == 7) {
                units[i].setHp(0);
            }
        }
        Emulator.frame();
        assertEquals(10, StoryScene.sceneId);
        Emulator.through(10);
        assertEquals(1001, StoryScene.sceneId);
        Emulator.until(11); // 1001 → 1002 → 111 → D11
        assertNotNull(GameWorld.companion);
        Emulator.through(11);
        assertEquals(1012, StoryScene.sceneId);
        Emulator.until(12);
        assertTrue(GameWorld.player.getPosY() >= 552);
        Emulator.through(12);
        assertEquals(113, StoryScene.sceneId);
    }

    @Test
    public void hongLingIsCarriedOffAndTheInnThenOffersRest() throws Exception {
        Emulator.stand(118, 17, 240, 200);
        assertEquals(18, StoryScene.sceneId);
        Emulator.through(18);
        assertEquals(1003, StoryScene.sceneId);
        Emulator.until(19); // 1003 → 119 → D19
        assertNull(GameWorld.companion);
        Emulator.through(19);
        assertEquals(120, StoryScene.sceneId);
        Emulator.stand(120, 9, 192, 130);
        Emulator.press(-5);
        Emulator.frames(5);
        Emulator.press(-5); // 休息 for 100, not 复活 for 500
        assertEquals(0, GameWorld.gold);
    }

    @Test
    public void brotherSceneRunsThroughToItsDialogue() throws Exception {
        Emulator.stand(126, 20, 288, 600);
        Emulator.through(26);
        assertEquals(1004, StoryScene.sceneId);
        Emulator.until(27); // 1004 → 127 → 1005 → 1006 → D27
        assertEquals(27, StoryScene.sceneId);
        assertNull(unit(-108));
        assertEquals(30, unit(-107).getHp());
        assertTrue(GameWorld.player.getPosX() <= 120);
    }

    @Test
    public void aShutExitShowsTheStepsOwnHint() throws Exception {
        Emulator.stand(123, 17, 216, 640);
        Emulator.hold(-2, 5); // south to 云阳郊外, shut until 126
        assertEquals(17, GameWorld.zoneIndex);
        assertTrue(GameCanvas.hintVisible);
        assertEquals("到金兵大营取回玉佩!", Emulator.canvas.hintLines[Emulator.canvas.hintIndex(StoryScene.sceneId)]);
    }

    @Test
    public void killingXuanFengLeadsToTheEndAndTheTitle() throws Exception {
        Emulator.stand(139, 31, 192, 200);
        unit(18).setHp(0);
        Emulator.frame();
        assertEquals(39, StoryScene.sceneId);
        Emulator.through(39);
        Emulator.until(40); // 140 fades to D40
        Emulator.through(40);
        assertEquals(41, StoryScene.sceneId);
        Emulator.frame();
        assertTrue(Emulator.lit(90, 120)); // 剧终!
        Emulator.press(-5);
        assertEquals(1, GameCanvas.state);
    }
}
