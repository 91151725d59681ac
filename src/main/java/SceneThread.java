/** 画面变黑时布置难民一幕：玩家下方倒着的难民和两个山贼。 */
final class SceneThread extends Thread
{
    private final StoryScene owner;

    SceneThread(final StoryScene owner) {
        this.owner = owner;
    }

    public void run() {
        final Sprite refugee = new Sprite("/sprite/nanmin.db");
        final Monster[] refugees = new Monster[3];
        for (int i = 0; i < refugees.length; ++i) {
            refugees[i] = new Monster(this.owner.world, refugee, 0, 0);
            refugees[i].setPos(144 + i * 36, 552 + i % 2 * 24);
        }
        this.owner.enemies = refugees;
        this.owner.createBanditSprites();
    }
}
