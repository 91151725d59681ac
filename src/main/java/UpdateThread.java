/**
 * Carries out one purchase for a MercenaryCampScreen on a separate thread: flags scrolling, spawns
 * and saves entry type*names[0].length+selected, sets pending and message 1, subtracts its price,
 * then refreshes the view.
 */
final class UpdateThread extends Thread {
	/** 雇佣兵营地界面 */
	private final MercenaryCampScreen owner;

	UpdateThread(MercenaryCampScreen owner) {
		this.owner = owner;
	}
	
	public void run() {
		owner.scrollX = 0;
		owner.scrolling = true;

		owner.spawnSprite(owner.type * owner.names[0].length + owner.selected);

		owner.saveProgress(owner.type * owner.names[0].length + owner.selected);

		owner.pending = true;
		owner.messageIndex = 1;
		GameWorld.gold -= owner.prices[owner.type][owner.selected];

		owner.scrolling = false;
	
		owner.game.refreshView();
	}
}
