/** 在绘制线程之外准备当前剧情对话的第一句。 */
final class ScriptThread extends Thread
{
    private final StoryScene owner;

    ScriptThread(final StoryScene owner) {
        this.owner = owner;
        StoryScene.loading = true;
    }

    public void run() {
        if (StoryScene.sceneId < this.owner.dialogueText.length) {
            StoryScene.setDialogue(this.owner, this.owner.paginate(this.owner.wrapText(this.owner.dialogueText[StoryScene.sceneId][0], GameCanvas.screenWidth - 60), 3));
        }
        StoryScene.loading = false;
    }
}
