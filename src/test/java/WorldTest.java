import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The world: loading a new game, walking, walls and units, exits, the minimap, music. */
public class WorldTest {
    private GameWorld world;

    @Before
    public void newGame() throws Exception {
        Emulator.newGame();
        world = GameCanvas.engine;
    }

    @Test
    public void newGameLoadsZoneTwoWithThePlayerOnScreen() {
        assertEquals(6, GameCanvas.state);
        assertEquals(2, GameWorld.zoneIndex);
        assertEquals(100, GameWorld.gold);
        assertEquals(0, StoryScene.sceneId);
        assertEquals(1, GameWorld.player.getLevel());
        Emulator.frame();
        assertEquals(0x285AE6, Emulator.pixel(150, 100)); // 清风月 at (168, 144), the view at (8, 24)
    }

    @Test
    public void arrowsAndDigitsWalkWallsStopAndTheCameraStaysInTheMap() {
        Emulator.roam(103);
        int x = GameWorld.player.getPosX(), y = GameWorld.player.getPosY();
        Emulator.hold(-4, 2);
        assertEquals(x + 20, GameWorld.player.getPosX());
        Emulator.hold(56, 2);
        assertEquals(y + 20, GameWorld.player.getPosY());
        Emulator.hold(52, 30);
        Emulator.hold(-1, 30);
        assertEquals(45, GameWorld.player.getPosX()); // the west wall
        assertEquals(33, GameWorld.player.getPosY()); // the north wall
        assertEquals(GameWorld.player.getPosX(), world.getCameraX());
        assertEquals(0x3C3228, Emulator.pixel(0, 0)); // the corner wall, not beyond the map
        Emulator.hold(50, 2);
        Emulator.hold(54, 2);
        assertEquals(65, GameWorld.player.getPosX());
    }

    @Test
    public void unitsStopThePlayer() {
        Emulator.roam(108); // past the hall's own dialogue
        Emulator.walkOut(-4);
        GameWorld.player.setPos(250, 100);
        Emulator.walkOut(-1); // north into the hall, 太虚真人 ahead
        assertEquals(0, GameWorld.zoneIndex);
        GameWorld.player.setPos(192, 140);
        Emulator.hold(-1, 10);
        assertTrue(GameWorld.player.getPosY() - 8 > 72); // his feet end at y 72
        GameWorld.player.frames[0][13] = -4; // feet reaching 4 px below the origin, as art may draw them
        GameWorld.player.setPos(192, 30);
        Emulator.hold(-2, 10);
        assertTrue(GameWorld.player.getPosY() + 4 < 64); // stopped above his feet, which begin at y 64
    }

    @Test
    public void companionInTheWayGivesWay() {
        Emulator.roam(103);
        GameWorld.companion = new Monster(world, "/sprite/honglin.db", 2, 1);
        world.monsters = world.appendMonster(world.monsters, GameWorld.companion);
        GameWorld.companion.setPos(GameWorld.player.getPosX() + 22, GameWorld.player.getPosY());
        Emulator.hold(-4, 4);
        assertTrue(GameWorld.player.getPosX() > GameWorld.companion.getPosX());
        assertTrue(GameWorld.player.collidesWith(GameWorld.companion, 0, 0)); // true: their feet apart
    }

    @Test
    public void openExitsLeadToTheMatchingSideShutOnesShowTheHint() {
        Emulator.roam(103);
        Emulator.walkOut(-4);
        assertEquals(1, GameWorld.zoneIndex);
        assertEquals(48, GameWorld.player.getPosX()); // beside the west exit back to 弟子房
        assertEquals(192, GameWorld.player.getPosY());
        assertTrue(GameCanvas.popupVisible);
        GameWorld.player.setPos(240, 330);
        Emulator.hold(-2, 20); // south to 红名剑派郊外: shut until step 108
        assertEquals(1, GameWorld.zoneIndex);
        assertTrue(GameCanvas.hintVisible);
        assertTrue(GameWorld.player.getPosY() <= 15 * 24);
    }

    @Test
    public void keyNineShowsTheMinimapAndAKeyClosesIt() {
        Emulator.roam(103);
        Emulator.press(57);
        assertEquals(15, GameCanvas.state);
        Emulator.frame();
        // zone 2 is 16 x 14 cells of 3 px, centred: the top-left wall cell at (136, 99)
        assertEquals(0x352E2C, Emulator.pixel(137, 100));
        Emulator.press(-5);
        assertEquals(6, GameCanvas.state);
    }

    @Test
    public void soundOnPlaysTheZoneMusicAndSettingsOffStopsIt() {
        GameWorld.soundEnabled = true;
        Emulator.frame();
        assertNotNull(GameWorld.audio);
        assertEquals(400, GameWorld.audio.player.getState());
        GameCanvas.previousState = 6;
        GameCanvas.state = 2;
        Emulator.press(-6); // 确定 with 声音 关
        assertFalse(GameWorld.soundEnabled);
        assertNull(GameWorld.audio);
        Emulator.frames(3);
        assertNull(GameWorld.audio);
    }
}
