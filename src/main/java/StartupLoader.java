/*
 * Background thread that prepares a game session: it drops the cover image, loads the item image
 * if it is not already held, builds a fresh GameWorld, and then flags GameCanvas as loaded with no
 * reload pending.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class StartupLoader extends Thread
{
    private final GameCanvas owner;
    
    StartupLoader(final GameCanvas owner) {
        this.owner = owner;
    }
    
    public void run() {
        // The cover image is released and a collection requested before the large GameWorld is
        // allocated, so its memory can be reclaimed first.
        GameCanvas.coverImage = null;
        System.gc();
        try {
            // The item image is loaded only once and reused across later runs.
            if (GameCanvas.itemImage == null) {
                GameCanvas.itemImage = Image.createImage("/map/daoju.png");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        GameCanvas.engine = null;
        GameCanvas.engine = new GameWorld();
        if (GameCanvas.engine != null) {
            GameCanvas.loaded = true;
            GameCanvas.reloadNeeded = false;
        }
    }
}
