import java.io.IOException;

import javax.microedition.lcdui.Image;

final class StartupLoader extends Thread
{
    private final GameCanvas owner;
    
    StartupLoader(final GameCanvas owner) {
        this.owner = owner;
    }
    
    public void run() {
        GameCanvas.setCoverImage((Image)null);
        System.gc();
        try {
            if (GameCanvas.tileImage == null) {
                GameCanvas.tileImage = Image.createImage("/map/daoju.png");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        GameCanvas.setEngine((GameWorld)null);
        GameCanvas.setEngine(new GameWorld());
        if (GameCanvas.getEngine() != null) {
            GameCanvas.setLoaded(true);
            GameCanvas.reloadNeeded = false;
        }
    }
}
