/*
 * Draws a non-negative number as a row of cells cut from one strip image holding eleven
 * equal-width cells, a sign cell followed by the digits. Each draw also lifts the sprite 4 pixels,
 * so repeated frames make it float upward.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class NumberSprite {
	/** 图片*/
	Image image;
	/** 图片拆分用*/
	int[] digits;
	/** 横坐标*/
	int posX;
	/** 纵坐标*/
	int posY;
	/** 图片宽度*/
	int digitWidth;
	/** 图片高度*/
	int digitHeight;
	/** 开始时间*/
	long startTime;
	/** 持续时间*/
	int duration;
	/** 所属对象*/
	private final Monster owner;

	public NumberSprite(Monster owner, Image image, int number, int x, int y) {
		this.owner = owner;
		posY = posX = 0;
		digitWidth = digitHeight = 0;
		duration = 700;
		posX = x;
		posY = y;
		this.image = image;
		// The strip is split into 11 equal cells: digits 0 to 9 at cells 0 to 9 and the sign at
		// cell 10.
		digitWidth = image.getWidth() / 11;
		digitHeight = image.getHeight();
		digits = toDigits(number);
		image = null;
		startTime = 0L;
		startTime = GameWorld.nowMs();
	}

	public void draw(Graphics g, int vX, int vY) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// 第 11 格为数字前的符号
		g.setClip(posX - vX, posY - vY, digitWidth, digitHeight);
		// Shifting the whole strip left by 10 cells puts cell 10, the sign, under the clip at
		// posX.
		g.drawImage(image, (posX - 10 * digitWidth) - vX, posY - vY, 0);
		for (int offsetX = 1; offsetX < digits.length + 1; offsetX++) {
			g.setClip((posX + offsetX * digitWidth) - vX, posY - vY, digitWidth, digitHeight);
			// Each digit sits one cell after the previous one, and the strip is shifted left by
			// digit times width so that digit's cell lands in the clip; digit 3 with width 8 draws
			// the strip 24 pixels left of the cell.
			g.drawImage(image, ((posX + offsetX * digitWidth) - digits[offsetX - 1] * digitWidth) - vX, posY - vY, 0);
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		move(0, -4);
	}

	public void move(int dx, int dy) {
		posX += dx;
		posY += dy;
	}

	private int[] toDigits(int value) {
		int[] digits = new int[1];

		// Negative values and values of 9999999 or more fall back to a single 0 digit.
		if (value < 0 || value >= 9999999) return digits;
		int counter = 10;
		int length = 1;
		// Counts digits: for 345, 345/10=34 and 345/100=3 are nonzero, 345/1000=0, so length is 3.
		while (value / counter != 0) {
			counter *= 10;
			length++;
		}

		digits = null;
		digits = new int[length];

		counter = 10;
		for (int i = digits.length - 1; i >= 0; i--) {
			// Fills from the last digit: for 345, (345%10)/1=5, (345%100)/10=4, (345%1000)/100=3.
			digits[i] = (value % counter) / (counter / 10);
			counter *= 10;
		}

		return digits;
	}
}
