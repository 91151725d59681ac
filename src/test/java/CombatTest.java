import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Fighting through Monster's own code as GameWorld drives it. */
public class CombatTest {
    private GameWorld world;

    @Before
    public void roamZoneTwo() throws Exception {
        Emulator.newGame();
        world = GameCanvas.engine;
        Emulator.roam(103);
        Emulator.deleteStore("Skill");
        GameWorld.player.setPos(200, 200);
        Emulator.hold(-4, 1); // facing right
        GameWorld.player.setPos(200, 200);
    }

    private Monster enemy(int type, int x, int y) {
        Monster m = new Monster(world, world.template(GameWorld.spriteName(type)), type, world.monsters.length);
        m.setPos(x, y);
        world.monsters = world.appendMonster(world.monsters, m);
        return m;
    }

    private boolean present(Monster m) {
        for (int i = 0; i < world.monsters.length; i++) {
            if (world.monsters[i] == m) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void killingAnEnemyShowsDamageRemovesItGrantsExpAndLevels() {
        Monster bandit = enemy(7, 230, 200);
        bandit.setHp(40);
        GameWorld.player.setExp(45);
        int maxHp = GameWorld.player.getMaxHp();
        Emulator.press(-5);
        Emulator.frames(2);
        assertNotNull(GameWorld.player.projectiles); // the damage number over the bandit
        Emulator.press(-5);
        Emulator.frames(4);
        assertEquals(0, bandit.getHp());
        Emulator.frames(20);
        assertFalse(present(bandit));
        assertEquals(2, GameWorld.player.getLevel());
        assertTrue(GameWorld.player.getMaxHp() > maxHp);
    }

    @Test
    public void comboStagesFollowEachOtherWhileFireIsPressedAgain() {
        Emulator.press(-5);
        assertEquals(4, GameWorld.player.attackPhase); // 1 + facing right
        Emulator.press(-5);
        assertEquals(8, GameWorld.player.attackPhase);
        Emulator.press(-5);
        assertEquals(12, GameWorld.player.attackPhase);
        Emulator.frames(12);
        assertEquals(1, GameWorld.player.state);
        assertEquals(3, GameWorld.player.getSequence());
    }

    @Test
    public void enemiesInReachChaseAndHitThePlayer() throws Exception {
        Monster bandit = enemy(8, 260, 230);
        bandit.random = new java.util.Random(1);
        boolean hitAnimation = false;
        for (int i = 0; i < 2000 && GameWorld.player.getHp() == GameWorld.player.getMaxHp(); i++) {
            if (i % 200 == 199) {
                bandit.setPos(260, 230); // lured back
            }
            Emulator.frame();
            Thread.sleep(10);
        }
        for (int i = 0; i < 3; i++) {
            hitAnimation |= GameWorld.player.getSequence() >= 8 && GameWorld.player.getSequence() <= 11;
            Emulator.frame();
        }
        assertTrue(GameWorld.player.getHp() < GameWorld.player.getMaxHp());
        assertTrue(hitAnimation);
    }

    @Test
    public void skillsNeedTheSkillRecordAndEnergy() throws Exception {
        Emulator.press(42);
        assertEquals(1, world.skillIndex);
        for (int i = 0; i < 4; i++) {
            Emulator.press(42);
        }
        assertEquals(0, world.skillIndex);
        int energy = GameWorld.player.getEnergy();
        Emulator.press(35);
        assertEquals(energy, GameWorld.player.getEnergy());
        assertTrue(world.fadeTexts[world.fadeTexts.length - 1].text.indexOf("技能") >= 0);
        assertFalse(GameWorld.player.state == 9);
        Emulator.record("Skill", new byte[] { 9, 6 });
        Monster bandit = enemy(7, 230, 200);
        Emulator.press(35);
        assertEquals(13, GameWorld.player.attackPhase);
        assertEquals(energy - 40, GameWorld.player.getEnergy());
        Emulator.frames(8);
        assertTrue(bandit.getHp() < bandit.getMaxHp());
        GameWorld.player.setEnergy(30);
        Emulator.frames(8);
        Emulator.press(35);
        assertEquals(30, GameWorld.player.getEnergy());
        assertFalse(GameWorld.player.state == 9);
    }

    @Test
    public void keysOneAndThreeDrinkTheFirstMedicines() {
        ShopMenu.addItem(new int[] { 1, 1 });
        ShopMenu.addItem(new int[] { 2, 1 });
        ShopMenu.addItem(new int[] { 5, 1 });
        GameWorld.consumableSlot = InventoryScreen.findConsumableSlot();
        GameWorld.buffSlot = InventoryScreen.findBuffSlot();
        GameWorld.player.setHp(100);
        GameWorld.player.setEnergy(10);
        Emulator.press(49);
        assertEquals(400, GameWorld.player.getHp()); // 金创药 +300, the first hp item
        assertEquals(0, InventoryScreen.slotGrid[0][0]);
        assertEquals(1, GameWorld.consumableSlot); // 红花散 next
        Emulator.press(51);
        assertEquals(260, GameWorld.player.getEnergy()); // 还神丹 +600, up to the maximum
        assertEquals(-1, GameWorld.buffSlot);
        GameWorld.player.setEnergy(10);
        Emulator.press(51);
        assertEquals(10, GameWorld.player.getEnergy());
    }

    @Test
    public void dropsLandAndWalkingOntoThemFillsTheBag() {
        GameCanvas.dropRate = 0; // every kill drops, at the killer's feet
        Monster bandit = enemy(7, 230, 200);
        bandit.setHp(1);
        Emulator.press(-5);
        Emulator.frames(3);
        assertTrue(GameWorld.gold > 100 || InventoryScreen.slotGrid[0][0] != 0);
        Emulator.frames(20); // the bandit leaves
        for (int i = 0; i < InventoryScreen.slotGrid.length; i++) {
            InventoryScreen.slotGrid[i] = new int[] { 0 };
        }
        int gold = GameWorld.gold;
        Monster coins = new Monster(world, world.goldSprite, -1000, -1000);
        coins.setPos(240, 200);
        world.monsters = world.appendMonster(world.monsters, coins);
        Monster piece = new Monster(world, world.itemSprite, -1008, -999);
        piece.setPos(280, 200);
        world.monsters = world.appendMonster(world.monsters, piece);
        Emulator.frame();
        assertTrue(present(coins) && present(piece));
        Emulator.hold(-4, 8);
        assertTrue(GameWorld.gold > gold);
        assertFalse(present(coins) || present(piece));
        int[] item = InventoryScreen.slotGrid[0];
        assertTrue(item[0] >= 9 && item[1] >= 1 && item[1] <= 5);
        assertEquals(2 + 2 * item[1], item.length);
    }

    @Test
    public void hongLingFollowsAndFightsNearbyEnemies() throws Exception {
        GameWorld.companion = new Monster(world, "/sprite/honglin.db", 2, 1);
        world.monsters = world.appendMonster(world.monsters, GameWorld.companion);
        world.refreshView();
        GameWorld.player.setPos(330, 280);
        int distance = Math.abs(GameWorld.companion.getPosX() - 330) + Math.abs(GameWorld.companion.getPosY() - 280);
        for (int i = 0; i < 40; i++) {
            Emulator.frame();
            Thread.sleep(20);
        }
        assertTrue(Math.abs(GameWorld.companion.getPosX() - 330) + Math.abs(GameWorld.companion.getPosY() - 280) < distance);
        GameWorld.companion.random = new java.util.Random(2);
        int side = GameWorld.companion.getPosX() < 330 ? -30 : 30; // away from the player
        Monster bandit = enemy(7, GameWorld.companion.getPosX() + side, GameWorld.companion.getPosY());
        bandit.random = new java.util.Random(3);
        for (int i = 0; i < 2000 && bandit.getHp() == bandit.getMaxHp(); i++) {
            if (i % 200 == 199) {
                bandit.setPos(GameWorld.companion.getPosX() + side, GameWorld.companion.getPosY()); // lured back
            }
            Emulator.frame();
            Thread.sleep(10);
        }
        assertTrue(bandit.getHp() < bandit.getMaxHp());
    }

    @Test
    public void deathOffersTheReviveRefusedItEndsTheGame() throws Exception {
        GameWorld.player.setHp(0);
        Emulator.frame();
        assertEquals(16, GameCanvas.state);
        assertEquals(3, GameCanvas.messageType);
        Emulator.canvas.keyPressed(-6); // 发送
        for (int i = 0; i < 100 && GameCanvas.messageMode == 0; i++) {
            Thread.sleep(20);
        }
        Emulator.canvas.keyReleased(-6);
        assertEquals(27, GameCanvas.messageMode);
        assertEquals(0, GameWorld.player.getHp());
        Emulator.press(-7); // 返回
        assertEquals(6, GameCanvas.state);
        assertEquals(5, GameWorld.sceneState);
        Emulator.press(-5);
        assertEquals(1, GameCanvas.state);
        assertNull(GameCanvas.engine);
    }
}
