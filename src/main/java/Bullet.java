/*
 * Models one projectile on a tile board. It moves speed pixels per frame and detects hits against
 * the board edge or nonzero cells of icTank.screen.grid. It clears the cells it hits and plays a
 * short explosion before deactivating itself. Each draw call is one frame and calls checkCollision
 * first, which sets cellIndex and the explosion position that draw then uses, so the two must run
 * in that order. The board layout (boardX, boardY, boardWidth, boardHeight, halfTile) comes from
 * the static icTank.screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Bullet {
	/**
	 * Scratch context used only while the constructor cuts the sprite strip into frames; it is
	 * reset to null afterwards.
	 */
	private static Graphics imageGraphics = null;
	boolean active;
	int posX, posY;
	int explodeX, explodeY;
	/**
	 * Grid index where the tile sweep starts after a hit, set by checkCollision; 0xffff marks a
	 * hit on the board edge, which skips the sweep.
	 */
	int cellIndex;
	/**
	 * Values 1 to 4 move the bullet left, right, up and down and pick the matching sprite.
	 */
	int direction;
	int speed;
	int reserved;
	/**
	 * Frames left to show the explosion; counts down from 4 in draw.
	 */
	int explodeFrames; 
	Image bulletImage, imageLeft, imageRight, imageUp, imageDown, explosionImage, baseImage;
	boolean exploding = false;
	int width;
	int height;


	Bullet() {
		speed = 2; // Set bullet speed

		try {
			
			bulletImage = Image.createImage("/bullet.png");
			// bullet.png holds four equal frames side by side (left, right, up, down), so a
			// 32-pixel-wide strip gives 8-pixel frames.
			width = bulletImage.getWidth() / 4;
			height = bulletImage.getHeight();
			imageLeft = Image.createImage(width, height);
			imageGraphics = imageLeft.getGraphics();
			imageGraphics.drawImage(bulletImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			imageRight = Image.createImage(width, height);
			imageGraphics = imageRight.getGraphics();
			// Drawing the strip at a negative x offset shifts the wanted frame into the
			// frame-sized image; the rest is clipped.
			imageGraphics.drawImage(bulletImage, -width * 1, 0, Graphics.TOP | Graphics.LEFT);
			imageUp = Image.createImage(width, height);
			imageGraphics = imageUp.getGraphics();
			imageGraphics.drawImage(bulletImage, -width * 2, 0, Graphics.TOP | Graphics.LEFT);
			imageDown = Image.createImage(width, height);
			imageGraphics = imageDown.getGraphics();
			imageGraphics.drawImage(bulletImage, -width * 3, 0, Graphics.TOP | Graphics.LEFT);
			imageGraphics = null;
			baseImage = imageUp;

			explosionImage = Image.createImage("/explode.png");
		} catch (Exception e) {
			// On a load failure the error is printed and any image not yet created stays null.
			System.out.println(e);
		}
	}

	/**
	 * Advances the bullet by one frame and paints it; synchronized so two calls on the same bullet
	 * run one after the other.
	 */
	synchronized void draw(Graphics g) {
		int currX = posX;
		int currY = posY;
		int currW = width;
		int currH = height;

		int i = 0;
		int j = 0;
		// r is the grid cell size in pixels and cellsPerRow the number of cells per row; with
		// boardWidth 176 and r 8 that is 22.
		int r = icTank.screen.halfTile;
		int cellsPerRow = icTank.screen.boardWidth / r;

		// Collision handling
		if (!exploding && checkCollision()) {
			// Paint over the bullet in the current colour before the hit is processed.
			g.fillRect(posX, posY, width, height);
			// A real cell index, not the edge marker: sweep up to four cells from it.
			if (cellIndex < 0xffff) {
				// Horizontal travel (1 and 2) sweeps down the column one row at a time; vertical
				// travel (3 and 4) sweeps along the row.
				switch (direction) {
				case 1:
					for (i = 0; i < 4; i++) {
						// Values 1 to 3 are cleared: the cell at column k, row j is painted black
						// and set to 0. With 22 cells per row and r 8, index 90 is row 4, column
						// 2, painted at boardX + 16, boardY + 32.
						if (icTank.screen.grid[cellIndex] > 0 && icTank.screen.grid[cellIndex] < 4) { 
							j = cellIndex / (icTank.screen.boardWidth / r);
							int k = cellIndex - j * (icTank.screen.boardWidth / r);
							g.setColor(0x0);
							g.fillRect(k * r + icTank.screen.boardX, j * r
									+ icTank.screen.boardY, r, r);
							icTank.screen.grid[cellIndex] = 0;
						} else if (icTank.screen.grid[cellIndex] >= 4) {
							
							// A value of 4 or more sets lost and blacks out a square 4r wide,
							// centred horizontally on the bottom edge of the board; with r 8 and
							// boardWidth 176 it starts 72 pixels in and is 32 pixels square.
							icTank.screen.lost = true;
							g.setColor(0x0);
							g.fillRect(icTank.screen.boardX
									+ icTank.screen.boardWidth / 2 - r * 2,
									icTank.screen.boardY
									+ icTank.screen.boardHeight - r * 4, r * 4,
									r * 4);
								
						}
						cellIndex += cellsPerRow;
						// Stop once the index moves below the last row, cellsPerRow times
						// boardHeight / r cells.
						if (cellIndex >= cellsPerRow
								* (icTank.screen.boardHeight / r))
							break;
					}
					break;
				case 2:
					for (i = 0; i < 4; i++) {
						if (icTank.screen.grid[cellIndex] > 0 && icTank.screen.grid[cellIndex] < 4) { 
							j = cellIndex / (icTank.screen.boardWidth / r);
							int k = cellIndex - j * (icTank.screen.boardWidth / r);
							g.setColor(0x0);
							g.fillRect(k * r + icTank.screen.boardX, j * r
									+ icTank.screen.boardY, r, r);
							icTank.screen.grid[cellIndex] = 0;
						} else if (icTank.screen.grid[cellIndex] >= 4) { 

							icTank.screen.lost = true;
							g.setColor(0x0);
							g.fillRect(icTank.screen.boardX
									+ icTank.screen.boardWidth / 2 - r * 2,
									icTank.screen.boardY
									+ icTank.screen.boardHeight - r * 4, r * 4,
									r * 4);
								}
						cellIndex += cellsPerRow;
						if (cellIndex >= cellsPerRow
								* (icTank.screen.boardHeight / r))
							break;
					}
					break;
				case 3:
					for (i = 0; i < 4; i++) {
						if (icTank.screen.grid[cellIndex] > 0 && icTank.screen.grid[cellIndex] < 4) { 
							j = cellIndex / (icTank.screen.boardWidth / r);
							int k = cellIndex - j * (icTank.screen.boardWidth / r);
							g.setColor(0x0);
							g.fillRect(k * r + icTank.screen.boardX, j * r
									+ icTank.screen.boardY, r, r);
							icTank.screen.grid[cellIndex] = 0;
						} else if (icTank.screen.grid[cellIndex] >= 4) { 

							icTank.screen.lost = true;
							g.setColor(0x0);
							g.fillRect(icTank.screen.boardX
									+ icTank.screen.boardWidth / 2 - r * 2,
									icTank.screen.boardY
									+ icTank.screen.boardHeight - r * 4, r * 4,
									r * 4);
								}
						// Vertical travel sweeps right along one row and stops at the row end,
						// where cellIndex becomes a multiple of cellsPerRow.
						cellIndex += 1;
						if (cellIndex % cellsPerRow == 0)
							break;
					}
					break;
				case 4:
					for (i = 0; i < 4; i++) {
						if (icTank.screen.grid[cellIndex] > 0 && icTank.screen.grid[cellIndex] < 4) { 
							j = cellIndex / (icTank.screen.boardWidth / r);
							int k = cellIndex - j * (icTank.screen.boardWidth / r);
							g.setColor(0x0);
							g.fillRect(k * r + icTank.screen.boardX, j * r
									+ icTank.screen.boardY, r, r);
							icTank.screen.grid[cellIndex] = 0;
						} else if (icTank.screen.grid[cellIndex] >= 4) { 

							icTank.screen.lost = true;
							g.setColor(0x0);
							g.fillRect(icTank.screen.boardX
									+ icTank.screen.boardWidth / 2 - r * 2,
									icTank.screen.boardY
									+ icTank.screen.boardHeight - r * 4, r * 4,
									r * 4);
								}
						cellIndex += 1;
						if (cellIndex % cellsPerRow == 0)
							break;
					}
					break;
				}
			}
			// Start the explosion; the block below runs in this same call, so the explosion is
			// first drawn now.
			exploding = true;
			explodeFrames = 4;
		}

		if (exploding) {
			g.fillRect(posX, posY, width, height);
			g.drawImage(explosionImage, explodeX, explodeY, Graphics.TOP | Graphics.LEFT);
			// With explodeFrames 4 the explosion is drawn on five calls in a row; on the fifth the
			// count is 0, its area is filled over and the bullet becomes inactive.
			if (explodeFrames > 0) {
				explodeFrames--;
			} else {
				g.fillRect(explodeX, explodeY, explosionImage.getWidth(),
						explosionImage.getHeight());
				exploding = false;
				active = false;
			}
			// No movement while exploding.
			return;
		}

		// Move by speed and work out the strip behind the bullet to fill: for left (1) it starts
		// at the new right edge, for right (2) at the old x; up and down do the same on y.
		switch (direction) {
		case 1:
			posX -= speed;
			currX = posX + width;
			currY = posY;
			currW = width + speed;
			currH = height;
			break;
		case 2:
			posX += speed;
			currX = posX - speed;
			currY = posY;
			currW = width;
			currH = height;
			break;
		case 3:
			posY -= speed;
			currX = posX;
			currY = posY + height;
			currW = width;
			currH = height;
			break;
		case 4:
			posY += speed;
			currX = posX;
			currY = posY - speed;
			currW = width;
			currH = height;
			break;
		}

		g.fillRect(currX, currY, currW, currH);

		// Draw the frame matching the direction over the filled area.
		switch (direction & 0xf) {
		case 1:
			g.drawImage(imageLeft, posX, posY, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			g.drawImage(imageRight, posX, posY, Graphics.TOP | Graphics.LEFT);
			break;
		case 3:
			g.drawImage(imageUp, posX, posY, Graphics.TOP | Graphics.LEFT);
			break;
		case 4:
			g.drawImage(imageDown, posX, posY, Graphics.TOP | Graphics.LEFT);
			break;
		}
	}


	/**
	 * Tests whether the next move hits the board edge or a nonzero grid cell. As side effects it
	 * sets cellIndex and the explosion position, centred on the bullet's top-left corner or
	 * clamped to the edge that was hit. i is the leading edge after the move, in board
	 * coordinates.
	 */
	boolean checkCollision() {
		boolean result = false;
		int r = icTank.screen.halfTile;
		int i;
		int ibx = posX - icTank.screen.boardX;
		int iby = posY - icTank.screen.boardY;
		switch (direction & 0xf) {
		case 1:
			i = ibx - speed;

			explodeX = posX - explosionImage.getWidth() / 2;
			explodeY = posY - explosionImage.getHeight() / 2;

			// Edge hit when less than one more step of room is left on the left.
			if (i < speed) {
				result = true;
				cellIndex = 0xffff; // out of range
				explodeX = icTank.screen.boardX;
			} else {
				result = false;
				// Column i / r, starting one row above the bullet's top row, or at the top row when
				// the bullet is in it; with r 8, i 20 and iby 24 that gives 2 + 2 * (boardWidth / r).
				cellIndex = i / r
						+ Math.max(iby / r - 1, 0)
						* (icTank.screen.boardWidth / r);
				int cell = i / r
						+ Math.max(iby / r - 1, 0)
						* (icTank.screen.boardWidth / r);
				// Checks each row of column i / r from the start row down to the bullet's bottom
				// row, (iby + height - 1) / r; the step is a whole row, so the + 1 adds no extra
				// cell when rows are wider than one cell.
				for (; cell <= i / r
						+ (iby + height - 1) / r
						* (icTank.screen.boardWidth / r) + 1; cell += icTank.screen.boardWidth
						/ r) {
					if (icTank.screen.grid[cell] != 0) {
						result = true;
						break;
					}
				}
			}
			break;
		case 2:
			// Right edge of the bullet after the move; with ibx 100, width 8 and speed 2, i is
			// 110, column 13 for r 8.
			i = ibx + width + speed;

			explodeX = posX - explosionImage.getWidth() / 2;
			explodeY = posY - explosionImage.getHeight() / 2;

			// Edge hit when fewer than speed pixels remain; the explosion is aligned to the
			// board's right side.
			if (i > icTank.screen.boardWidth
					- speed) {
				result = true;
				cellIndex = 0xffff; // out of range
				explodeX = icTank.screen.boardX
						+ icTank.screen.boardWidth
						- explosionImage.getWidth();
			} else {
				result = false;
				cellIndex = i / r
						+ Math.max(iby / r - 1, 0)
						* (icTank.screen.boardWidth / r);
				int cell = i / r
						+ Math.max(iby / r - 1, 0)
						* (icTank.screen.boardWidth / r);
				for (; cell <= i / r
						+ (iby + height - 1) / r
						* (icTank.screen.boardWidth / r) + 1; cell += icTank.screen.boardWidth
						/ r) {
					if (icTank.screen.grid[cell] != 0) {
						result = true;
						break;
					}
				}
			}
			break;
		case 3:
			// Top edge after the move; with iby 40 and speed 2, i is 38, row 4 for r 8, and with
			// ibx 30 and 22 cells per row cellIndex starts at 4 * 22 + 2 = 90.
			i = iby - speed;

			explodeX = posX - explosionImage.getWidth() / 2;
			explodeY = posY - explosionImage.getHeight() / 2;

			if (i < speed) {
				result = true;
				cellIndex = 0xffff; // out of range
				explodeY = icTank.screen.boardY;
			} else {
				result = false;
				// Row i / r, starting one column left of the bullet, or at the first column when the
				// bullet is in it.
				cellIndex = i / r
						* (icTank.screen.boardWidth / r)
						+ Math.max(ibx / r - 1, 0);
				int cell = i / r
						* (icTank.screen.boardWidth / r)
						+ Math.max(ibx / r - 1, 0);
				// Checks columns from the start column to the bullet's rightmost column in row i /
				// r; with r 8, ibx 30 and width 8 that is columns 2 to 4.
				for (; cell <= i / r
						* (icTank.screen.boardWidth / r)
						+ (ibx + width - 1) / r; cell++) {
					if (icTank.screen.grid[cell] != 0) {
						result = true;
						break;
					}
				}
			}
			break;
		case 4:
			// Bottom edge after the move; an edge hit when it passes boardHeight - speed, with the
			// explosion aligned to the board's bottom.
			i = iby + height + speed;

			explodeX = posX - explosionImage.getWidth() / 2;
			explodeY = posY - explosionImage.getHeight() / 2;

			if (i > icTank.screen.boardHeight
					- speed) {
				result = true;
				cellIndex = 0xffff; // out of range
				explodeY = icTank.screen.boardY
						+ icTank.screen.boardHeight
						- explosionImage.getHeight();
			} else {
				result = false;
				cellIndex = i / r
						* (icTank.screen.boardWidth / r)
						+ Math.max(ibx / r - 1, 0);
				int cell = i / r
						* (icTank.screen.boardWidth / r)
						+ Math.max(ibx / r - 1, 0);
				for (; cell <= i / r
						* (icTank.screen.boardWidth / r)
						+ (ibx + width - 1) / r; cell++) {
					if (icTank.screen.grid[cell] != 0) {
						result = true;
						break;
					}
				}
			}
			break;
		}
		return result;
	}

	/**
	 * Axis-aligned overlap of the bullet with the w by h box at tx, ty; boxes that only touch at
	 * an edge do not count, as every comparison is strict.
	 */
	boolean intersects(int tx, int ty, int w, int h) {
		boolean result = false;
		if (posX < tx + w && 
			posX + width > tx && 
			posY < ty + h && 
			posY + height > ty) {
			result = true;
		}
		return result;
	}
}
