import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The NPC screens: merchants, the inn, the mercenary camps. */
public class NpcTest {
    @Before
    public void newGame() throws Exception {
        Emulator.newGame();
        Emulator.deleteStore("Engage");
    }

    /** Fire beside the NPC, then the screen's opening frames. */
    private static void talk() {
        Emulator.press(-5);
        Emulator.frames(5);
    }

    @Test
    public void merchantSellsItsTabOverPagesStacksMedicinesAndRefusesWhenShort() {
        GameWorld world = Emulator.stand(113, 8, 192, 344); // below the medicine merchant
        talk();
        assertTrue(GameWorld.shopOpen && GameWorld.menuLocked);
        Emulator.press(-5); // 购买
        for (int i = 0; i < 2; i++) {
            Emulator.press(-5); // 金创药 for 10
            Emulator.frames(5);
            Emulator.press(-5); // 购买成功
        }
        assertEquals(80, GameWorld.gold);
        assertEquals(2, InventoryScreen.slotGrid[0][1]);
        for (int i = 0; i < 6; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5); // 黑玉断续胶 for 120, on the second page
        Emulator.frames(5);
        assertEquals(80, GameWorld.gold);
        Emulator.press(-5); // 金币不够, then the gold offer
        assertEquals(16, GameCanvas.state);
        assertEquals(1, GameCanvas.messageType);
        Emulator.press(-7);
        for (int i = 1; i < InventoryScreen.slotGrid.length; i++) {
            InventoryScreen.slotGrid[i] = new int[] { 9, 1, 1, 3 };
        }
        GameWorld.gold = 500;
        Emulator.press(-2); // 归元丹 does not stack with anything in the full bag
        Emulator.press(-5);
        Emulator.frames(5);
        assertEquals(2, world.shop.resultCode); // 背包已满
        assertEquals(500, GameWorld.gold);
        Emulator.press(-5);
        Emulator.press(-7);
        assertFalse(GameWorld.shopOpen);
        Emulator.frame();
        assertFalse(GameWorld.menuLocked);
    }

    @Test
    public void merchantBuysPiecesAtOnceAndMedicinesByTheTypedCount() {
        InventoryScreen.slotGrid[0] = new int[] { 9, 1, 1, 3 };
        InventoryScreen.slotGrid[1] = new int[] { 1, 5 };
        Emulator.stand(113, 8, 192, 344);
        talk();
        Emulator.press(-2);
        Emulator.press(-5); // 出售
        Emulator.press(-6); // 师门道袍 sells for its value
        assertEquals(100 + 50 + 25, GameWorld.gold);
        assertEquals(0, InventoryScreen.slotGrid[0][0]);
        Emulator.press(-4);
        Emulator.press(-6); // 金创药: 出售数量
        Emulator.press(50); // 2
        Emulator.press(-6);
        assertEquals(175 + 10, GameWorld.gold);
        assertEquals(3, InventoryScreen.slotGrid[1][1]);
    }

    @Test
    public void innRestsForAHundredAndRefusesWhenShort() {
        GameWorld world = Emulator.stand(117, 9, 192, 130); // below the innkeeper
        GameWorld.companion = new Monster(world, "/sprite/honglin.db", 2, 1);
        GameWorld.player.setHp(10);
        GameWorld.companion.setHp(10);
        talk();
        assertTrue(GameWorld.busy);
        Emulator.press(-5); // 休息
        assertEquals(0, GameWorld.gold);
        Emulator.frames(25);
        assertFalse(GameWorld.busy);
        assertEquals(GameWorld.player.getMaxHp(), GameWorld.player.getHp());
        assertEquals(GameWorld.player.getMaxEnergy(), GameWorld.player.getEnergy());
        assertEquals(GameWorld.companion.getMaxHp(), GameWorld.companion.getHp());
        assertEquals("体力得到恢复", world.fadeTexts[world.fadeTexts.length - 1].text);
        talk();
        Emulator.press(-5);
        Emulator.frames(5);
        Emulator.press(-5); // 金币不足, then the gold offer
        assertEquals(16, GameCanvas.state);
        assertEquals(1, GameCanvas.messageType);
    }

    @Test
    public void innRestsWithoutHongLingWhileSheIsCaptive() {
        Emulator.stand(120, 9, 192, 130);
        GameWorld.player.setHp(10);
        talk();
        Emulator.press(-5); // 休息: she is captive, not fallen
        Emulator.frames(25);
        assertFalse(GameWorld.busy);
        assertEquals(GameWorld.player.getMaxHp(), GameWorld.player.getHp());
    }

    @Test
    public void innRevivesFallenHongLingAtHerLevelBesideThePlayer() {
        GameWorld world = Emulator.stand(113, 9, 192, 130);
        GameWorld.companionLevel = 6;
        GameWorld.gold = 600;
        talk();
        Emulator.press(-5); // 复活
        assertNotNull(GameWorld.companion);
        assertEquals(6, GameWorld.companion.getLevel());
        assertEquals(100, GameWorld.gold);
        assertFalse(GameWorld.busy);
        assertTrue(Math.abs(GameWorld.companion.getPosX() - 192) + Math.abs(GameWorld.companion.getPosY() - 130) <= 30);
        Emulator.frame();
        assertTrue(GameWorld.companion.collidesWith(GameWorld.player, 0, 0)); // not on top of him
    }

    @Test
    public void campHiresOneMercenaryWhoFightsAndIsSaved() throws Exception {
        GameWorld world = Emulator.stand(113, 8, 312, 150); // below 统领
        GameWorld.gold = 1000;
        talk();
        assertTrue(GameWorld.campActive);
        Emulator.press(-2);
        Emulator.press(-1); // 樵夫 for 800
        Emulator.press(-6);
        for (int i = 0; i < 100 && world.campMonster == null; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        Emulator.frames(5);
        assertNotNull(world.campMonster);
        assertEquals(200, GameWorld.gold);
        assertEquals(1, world.camp.messageIndex); // 购买成功
        assertEquals(0, engaged());
        Emulator.press(-5);
        GameWorld.gold = 5000;
        Emulator.press(-6);
        Emulator.frames(5);
        assertEquals(0, world.camp.messageIndex); // 你已经拥有雇佣兵
        Emulator.press(-5);
        Emulator.press(-7);
        assertFalse(GameWorld.campActive);
        Monster hired = world.campMonster;
        hired.random = new java.util.Random(4);
        Monster bandit = new Monster(world, world.template("shanzei"), 7, 40);
        bandit.random = new java.util.Random(5);
        GameWorld.player.setPos(100, 380); // the bandit goes for the mercenary, not the player
        hired.setPos(312, 220);
        bandit.setPos(342, 220);
        world.monsters = world.appendMonster(world.monsters, bandit);
        for (int i = 0; i < 2000 && bandit.getHp() == bandit.getMaxHp(); i++) {
            if (i % 200 == 199) {
                bandit.setPos(hired.getPosX() + 30, hired.getPosY()); // lured back when the chase ran off
            }
            Emulator.frame();
            Thread.sleep(10);
        }
        assertTrue(bandit.getHp() < bandit.getMaxHp());
    }

    @Test
    public void campRefusesWhenGoldIsShort() {
        GameWorld world = Emulator.stand(113, 8, 312, 150);
        talk();
        Emulator.press(-6);
        Emulator.frames(5);
        assertNull(world.campMonster);
        assertEquals(2, world.camp.messageIndex); // 金币不足
    }

    @Test
    public void aFallenMercenaryLeavesAndIsNoLongerSaved() throws Exception {
        GameWorld world = Emulator.stand(113, 8, 312, 150);
        MercenaryCampScreen.saveProgress(3);
        new MercenaryCampScreen(world, (byte) 0).loadProgress();
        Monster hired = world.campMonster;
        hired.setHp(0);
        hired.state = 11;
        Emulator.frames(20);
        assertNull(world.campMonster);
        for (int i = 0; i < world.monsters.length; i++) {
            assertFalse(world.monsters[i] == hired);
        }
        assertEquals(-1, engaged());
        GameWorld.gold = 1000;
        talk();
        Emulator.press(-6); // hires again
        for (int i = 0; i < 100 && world.campMonster == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(world.campMonster);
    }

    private static int engaged() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Engage", true);
        int index = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        return index;
    }
}
