/**
 * Background thread that loads the menu sprite with GameWorld.spriteLoading raised during the
 * load, then sets GameCanvas.state to 9.
 */
final class SystemMenuLoader extends Thread
{
    private final GameCanvas owner;
    
    SystemMenuLoader(final GameCanvas owner) {
        this.owner = owner;
    }
    
    public void run() {
        GameWorld.spriteLoading = true;
        GameCanvas.titleSprite = new Sprite("/sprite/menu.db");
        GameWorld.spriteLoading = false;
        GameCanvas.state = 9;
    }
}
