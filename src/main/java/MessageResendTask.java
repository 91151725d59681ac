/**
 * Background thread that loads the stored message result, resets the owner's scroll position to 0,
 * and maps the result code to a GameCanvas.messageMode value.
 */
final class MessageResendTask extends Thread
{
    private final GameCanvas owner;
    
    MessageResendTask(final GameCanvas owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        final byte loadResult = GameCanvas.messageStore.loadResult();
        GameCanvas.setScrollTop(this.owner, (byte)0);
        // Codes -1 and 2 both map to mode 27. Any code outside -1 to 2 leaves messageMode
        // unchanged.
        switch (loadResult) {
            case -1: {
                GameCanvas.messageMode = 27;
                break;
            }
            case 0: {
                GameCanvas.messageMode = 30;
                break;
            }
            case 1: {
                GameCanvas.messageMode = 29;
                break;
            }
            case 2: {
                GameCanvas.messageMode = 27;
                break;
            }
        }
    }
}
