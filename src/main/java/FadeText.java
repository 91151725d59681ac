/*
 * Holds one notice line and draws it near the bottom-left of the screen with a one-pixel shadow
 * and a bracketed prefix. Each draw lightens the text from pure red toward pale pink.
 */
import javax.microedition.lcdui.Graphics;

class FadeText
{
    String text;
    int baseX;
    int baseY;
    long startTime;
    int duration;
    int fadeRed;
    
    public FadeText(final String text) {
        this.text = null;
        this.baseX = 1;
        this.baseY = GameCanvas.screenHeight - 40;
        this.duration = 5000;
        this.fadeRed = 0;
        this.text = text;
        this.startTime = GameWorld.nowMs();
    }
    
    public void draw(final Graphics graphics, final int line) {
        graphics.setFont(GameCanvas.font);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        // Anchor 36 is BOTTOM|LEFT. Each step of line raises the text by 18 pixels, and the black
        // copy offset one pixel down-right is the shadow.
        graphics.drawString("<\u7cfb\u7edf>" + this.text, this.baseX + 1, this.baseY + 1 - 18 * line, 36);
        graphics.setColor(255, this.fadeRed, this.fadeRed);
        graphics.drawString("<\u7cfb\u7edf>" + this.text, this.baseX, this.baseY - 18 * line, 36);
        // The prefix alone is redrawn over the start of the text, so it keeps a fixed colour while
        // the rest fades.
        graphics.setColor(0);
        graphics.drawString("<\u7cfb\u7edf>", this.baseX + 1, this.baseY + 1 - 18 * line, 36);
        graphics.setColor(2929957);
        graphics.drawString("<\u7cfb\u7edf>", this.baseX, this.baseY - 18 * line, 36);
        // Starting from 0, 32 draws give 192 and the 33rd would give 198, so the cap of 195 holds
        // from then on.
        this.fadeRed += 6;
        if (this.fadeRed > 195) {
            this.fadeRed = 195;
        }
    }
}
