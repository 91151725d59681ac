import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The game menu (right soft), the system menu (left soft), saving and continuing. */
public class MenuTest {
    private GameWorld world;

    @Before
    public void roam() throws Exception {
        Emulator.newGame();
        world = GameCanvas.engine;
        Emulator.roam(103);
        Emulator.deleteStore("EXP");
        Emulator.deleteStore("Skill");
        Emulator.deleteStore("Haulm");
    }

    @Test
    public void gameMenuMovesAndRightSoftReturnsToPlay() throws Exception {
        Emulator.menu(-7);
        assertEquals(7, GameCanvas.state);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-1);
        Emulator.press(-5); // 状态
        assertEquals(10, GameCanvas.state);
        Emulator.press(-7);
        assertEquals(7, GameCanvas.state);
        Emulator.press(-7);
        assertEquals(6, GameCanvas.state);
    }

    @Test
    public void everyShopOfferOpensItsUnpaidMessageAndHeldOnesSayItIsOpen() throws Exception {
        Emulator.menu(-7);
        Emulator.press(-5);
        assertEquals(17, GameCanvas.state);
        int[] types = { 4, 5, 6, 1, 2 };
        for (int offer = 0; offer < 5; offer++) {
            Emulator.press(-5);
            assertEquals(16, GameCanvas.state);
            assertEquals(types[offer], GameCanvas.messageType);
            Emulator.press(-7); // 退出, back to the game menu
            Emulator.press(-5);
            Emulator.press(-2);
        }
        Emulator.record("EXP", new byte[] { 1, 3 });
        Emulator.record("Skill", new byte[] { 9, 6 });
        Emulator.frame();
        int[] plain = Emulator.region(100, 110, 120, 20);
        Emulator.press(-5); // 3 倍 经 验, held
        assertEquals(17, GameCanvas.state);
        assertFalse(Arrays.equals(plain, Emulator.region(100, 110, 120, 20))); // 您已开通了此服务!
        Emulator.press(-1);
        Emulator.press(-5); // 购 买 技 能, held
        assertEquals(17, GameCanvas.state);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5); // 3 倍 掉 率, not held
        assertEquals(16, GameCanvas.state);
        assertEquals(5, GameCanvas.messageType);
    }

    @Test
    public void statusShowsHongLingOnlyWhenSheIsThere() throws Exception {
        Emulator.menu(-7);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.frame();
        int[] name = Emulator.region(130, 20, 60, 20);
        Emulator.press(-4);
        Emulator.frame();
        assertArrayEquals(name, Emulator.region(130, 20, 60, 20));
        GameWorld.companion = new Monster(world, "/sprite/honglin.db", 2, 1);
        Emulator.press(-4);
        Emulator.frame();
        assertFalse(Arrays.equals(name, Emulator.region(130, 20, 60, 20))); // 红凌 instead of 清风月
        Emulator.press(-3);
        Emulator.frame();
        assertArrayEquals(name, Emulator.region(130, 20, 60, 20));
    }

    @Test
    public void bagUsesEquipsSwapsAndDrops() throws Exception {
        ShopMenu.addItem(new int[] { 1, 2 });
        ShopMenu.addItem(new int[] { 9, 1, 1, 3 });
        ShopMenu.addItem(new int[] { 10, 1, 1, 5 });
        GameWorld.player.setHp(100);
        int guard = GameWorld.player.getDefense();
        Emulator.menu(-7);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.hold(-5, 3); // 背包, fire held over three frames: no item used by it
        assertEquals(11, GameCanvas.state);
        Emulator.press(-5); // 金创药
        assertEquals(400, GameWorld.player.getHp());
        assertEquals(1, InventoryScreen.slotGrid[0][1]);
        Emulator.press(-4);
        assertTrue(InventoryScreen.descLines[0].indexOf("价值") >= 0 || InventoryScreen.descLines.length > 1);
        Emulator.press(-5); // 师门道袍 on
        assertEquals(9, MercenaryListPanel.slots[0][0]);
        assertEquals(guard + 3, GameWorld.player.getDefense());
        Emulator.press(-4);
        Emulator.press(-5); // 少侠布衣 on, 师门道袍 back into its place
        assertEquals(10, MercenaryListPanel.slots[0][0]);
        assertEquals(9, InventoryScreen.slotGrid[2][0]);
        assertEquals(guard + 5, GameWorld.player.getDefense());
        Emulator.press(48); // 0 drops it
        assertEquals(0, InventoryScreen.slotGrid[2][0]);
        ShopMenu.addItem(new int[] { 24, 5, 1, 2, 3, 4, 5, 16000, 17000, 18000, 19000, 20000 }); // into the first free place
        Emulator.press(-3);
        Emulator.frame();
        assertTrue(InventoryScreen.descLines.length > 2);
        int[] text = Emulator.region(80, 160, 168, 36);
        Emulator.press(-4); // an empty place: no text
        assertFalse(Arrays.equals(text, Emulator.region(80, 160, 168, 36))); // the long text scrolled in view
        Emulator.press(-7);
        assertEquals(7, GameCanvas.state);
    }

    @Test
    public void equipmentTakesAPieceOffIntoTheBag() throws Exception {
        MercenaryListPanel.slots[2] = new int[] { 24, 1, 2, 6 };
        Monster.applyBaseStats(GameWorld.player);
        int damage = GameWorld.player.getAttack();
        Emulator.menu(-7);
        Emulator.press(-1);
        Emulator.press(-1);
        Emulator.press(-1);
        Emulator.press(-5); // 装备
        assertEquals(12, GameCanvas.state);
        Emulator.press(-4);
        Emulator.press(-4); // the weapon
        Emulator.press(-6);
        assertEquals(0, MercenaryListPanel.slots[2][0]);
        assertEquals(24, InventoryScreen.slotGrid[0][0]);
        assertEquals(damage - 6, GameWorld.player.getAttack());
        Emulator.press(-7);
        assertEquals(7, GameCanvas.state);
    }

    @Test
    public void questLogAndSkillsShowTheirText() throws Exception {
        Emulator.roam(113);
        Emulator.menu(-7);
        Emulator.press(-1);
        Emulator.press(-1);
        Emulator.press(-5); // 任务
        assertEquals(13, GameCanvas.state);
        Emulator.frame();
        assertTrue(Emulator.lit(30, 200));
        Emulator.press(-7);
        Emulator.press(-2);
        Emulator.press(-5); // 技能
        assertEquals(14, GameCanvas.state);
        Emulator.press(-2);
        Emulator.frames(3);
        assertTrue(Emulator.lit(140, 200)); // the second skill's text
        Emulator.press(-7);
        assertEquals(7, GameCanvas.state);
    }

    @Test
    public void systemMenuContinuesOpensItsScreensAndReturnsToTheTitle() throws Exception {
        Emulator.menu(-6);
        assertEquals(9, GameCanvas.state);
        Emulator.press(-5); // 继续
        assertEquals(6, GameCanvas.state);
        Emulator.menu(-6);
        int[] screens = { 2, 4, 3 }; // 设置 关于 帮助
        Emulator.press(-2);
        Emulator.press(-2);
        for (int i = 0; i < screens.length; i++) {
            Emulator.press(-2);
            Emulator.press(-5);
            assertEquals(screens[i], GameCanvas.state);
            Emulator.press(-7);
            assertEquals(9, GameCanvas.state);
        }
        Emulator.press(-1);
        Emulator.press(-1);
        Emulator.press(-1); // 返回标题
        Emulator.press(-5);
        assertEquals(1, GameCanvas.state);
        assertNull(GameCanvas.engine);
    }

    @Test
    public void saveThenContinueRestoresTheGame() throws Exception {
        Emulator.roam(113);
        Emulator.walkOut(-4); // into zone 1
        GameWorld.player.setLevel(3);
        GameWorld.player.setExp(321);
        GameWorld.player.setHp(555);
        GameWorld.player.setEnergy(66);
        GameWorld.gold = 4321;
        ShopMenu.addItem(new int[] { 3, 7 });
        MercenaryListPanel.slots[1] = new int[] { 31, 2, 3, 5, 40, 2 };
        GameWorld.companion = new Monster(world, "/sprite/honglin.db", 2, 1);
        GameWorld.companion.level = 5;
        MercenaryCampScreen.saveProgress(3);
        int x = GameWorld.player.getPosX(), y = GameWorld.player.getPosY();
        Emulator.menu(-6);
        Emulator.press(-2);
        Emulator.press(-5); // 保存
        Emulator.frame();
        assertTrue(Emulator.lit(100, 140)); // 保存成功
        Emulator.press(-5);
        Emulator.press(-5); // 保存 again
        Emulator.hold(-7, 2); // the notice shut with the right soft held over two frames
        assertEquals(9, GameCanvas.state);

        GameWorld.gold = 0; // a new start of the MIDlet
        GameWorld.zoneIndex = 2;
        GameWorld.companion = null;
        StoryScene.sceneId = 0;
        InventoryScreen.slotGrid[0] = new int[] { 0 };
        MercenaryListPanel.slots[1] = new int[] { 0 };
        Emulator.fresh();
        Emulator.press(-7);
        Emulator.press(-5); // 继续游戏 is where the title starts
        for (int i = 0; i < 100 && GameCanvas.state != 6; i++) {
            Thread.sleep(20);
            Emulator.frame();
        }
        world = GameCanvas.engine;
        assertEquals(1, GameWorld.zoneIndex);
        assertEquals(x, GameWorld.player.getPosX());
        assertEquals(y, GameWorld.player.getPosY());
        assertEquals(113, StoryScene.sceneId);
        assertEquals(3, GameWorld.player.getLevel());
        assertEquals(321, GameWorld.player.getExp());
        assertEquals(555, GameWorld.player.getHp());
        assertEquals(66, GameWorld.player.getEnergy());
        assertEquals(4321, GameWorld.gold);
        assertArrayEquals(new int[] { 3, 7 }, InventoryScreen.slotGrid[0]);
        assertArrayEquals(new int[] { 31, 2, 3, 5, 40, 2 }, MercenaryListPanel.slots[1]);
        assertNotNull(GameWorld.companion);
        assertEquals(5, GameWorld.companion.getLevel());
        assertEquals(8, world.campMonster.getType()); // 山贼, hired as mercenary 3, from "Engage"
        assertFalse(GameWorld.worldReady);
    }
}
