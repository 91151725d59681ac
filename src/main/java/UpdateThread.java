final class UpdateThread extends Thread {
	/** 外部类*/
	private final MercenaryCampScreen owner;

	UpdateThread(MercenaryCampScreen owner) {
		this.owner = owner;
	}
	
	public void run() {
		owner.scrollX = 0;
		owner.scrolling = true;

		owner.spawnSprite(MercenaryCampScreen.getType(owner) * owner.names[0].length + MercenaryCampScreen.getSelected(owner));

		owner.saveProgress(MercenaryCampScreen.getType(owner) * owner.names[0].length + MercenaryCampScreen.getSelected(owner));

		owner.pending = true;
		owner.messageIndex = 1;
		GameWorld.gold -= owner.prices[MercenaryCampScreen.getType(owner)][MercenaryCampScreen.getSelected(owner)];

		owner.scrolling = false;
	
		owner.game.refreshView();
	}
}
