/*
 * Player tank that cuts a shielded sprite sheet into direction frames; each paint call moves it
 * one step, blanks the strip it leaves behind and draws the current frame. The phase field drives
 * its life cycle. Phase 0 flashes between shielded and plain frames for delay ticks, then loads
 * plain frames and sets phase 1. Phase 7 shows an explosion for delay ticks, then either respawns
 * the tank at the start square with a shield or sets the game as lost. Movement and collision read
 * shared board state from icTank.screen (bounds, halfTile, grid, lives), and hitsWall reads the
 * same moveState that paint switches on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PlayerTank
{
  /**
   * Static, so every PlayerTank shares it; it only holds the Graphics of the frame being filled
   * and is reset to null after each slicing pass.
   */
  private static Graphics imageGraphics = null;
  /**
   * moveState keeps the direction (1 left, 2 right, 3 up, 4 down) in its low four bits and the
   * moving flag in bit 0x10; phase 0 is the shielded spawn, 7 the explosion, and other values draw
   * the tank normally.
   */
  int posX, posY, phase, moveState, speed;
  boolean hasFired = false;
  int reserved;
  /**
   * Counts down ticks for both the shield flashing in phase 0 and the explosion in phase 7.
   */
  int delay;
  Image spriteSheet, currentImage, imageLeft, imageRight, imageUp, imageDown, shieldLeft, shieldRight, shieldUp, shieldDown, explodeImage;
  int frameWidth, frameHeight;
  PlayerTank()
  { 
    speed = 1; // Single pixel motion.
    phase = 0; 
    delay = 40; 
    // Facing up with bit 0x10 clear, so paint does not move the tank until that bit is set.
    moveState = 3; 
    try
    {
      spriteSheet = Image.createImage("/tank_sh.png"); 
      // The sheet holds two rows of four frames, so a 64x32 sheet gives 16x16 frames.
      frameWidth = spriteSheet.getWidth()/4; frameHeight = spriteSheet.getHeight()/2;
      // Slice the sheet into four plain frames (top row) and four shielded frames (bottom row), one per direction.
      imageLeft = Image.createImage(frameWidth, frameHeight);
      imageGraphics = imageLeft.getGraphics();
      imageGraphics.drawImage(spriteSheet, 0, 0, Graphics.LEFT | Graphics.TOP);
      imageRight = Image.createImage(frameWidth, frameHeight);
      imageGraphics = imageRight.getGraphics();
      // A negative x offset shifts the sheet left so the wanted frame lands at the origin of the
      // small image, which clips the rest; -frameWidth picks the second column.
      imageGraphics.drawImage(spriteSheet, -frameWidth, 0, Graphics.LEFT | Graphics.TOP);
      imageUp = Image.createImage(frameWidth, frameHeight);
      imageGraphics = imageUp.getGraphics();
      imageGraphics.drawImage(spriteSheet, -frameWidth*2, 0, Graphics.LEFT | Graphics.TOP);
      imageDown = Image.createImage(frameWidth, frameHeight);
      imageGraphics = imageDown.getGraphics();
      imageGraphics.drawImage(spriteSheet, -frameWidth*3, 0, Graphics.LEFT | Graphics.TOP);
      shieldLeft = Image.createImage(frameWidth, frameHeight);
      imageGraphics = shieldLeft.getGraphics();
      // The -frameHeight offset moves to the bottom row, where the shielded frames sit.
      imageGraphics.drawImage(spriteSheet, 0, -frameHeight, Graphics.LEFT | Graphics.TOP);
      shieldRight = Image.createImage(frameWidth, frameHeight);
      imageGraphics = shieldRight.getGraphics();
      imageGraphics.drawImage(spriteSheet, -frameWidth, -frameHeight, Graphics.LEFT | Graphics.TOP);
      shieldUp = Image.createImage(frameWidth, frameHeight);
      imageGraphics = shieldUp.getGraphics();
      imageGraphics.drawImage(spriteSheet, -frameWidth*2, -frameHeight, Graphics.LEFT | Graphics.TOP);
      shieldDown = Image.createImage(frameWidth, frameHeight);
      imageGraphics = shieldDown.getGraphics();
      imageGraphics.drawImage(spriteSheet, -frameWidth*3, -frameHeight, Graphics.LEFT | Graphics.TOP);
      imageGraphics = null;
      currentImage = imageUp;
      // Explosion image shown while the tank is destroyed.
      explodeImage = Image.createImage("/explode.png"); 
    }
    catch(Exception e){ System.out.println(e); }
  } 
  // Moves the tank and renders its current image.
  synchronized void paint(Graphics g)
  {
    // Area to erase after a move; defaults to the whole tank.
    int prevX = posX, prevY = posY, prevW = frameWidth, prevH = frameHeight;
    // Black is the erase colour for every fillRect below, including the explosion cleanup.
    g.setColor(0x0);
    // Bit 0x10 marks the tank as moving; the low bits hold the direction.
    if((moveState & 0x10) > 0 && phase < 7) // Currently moving.
    {
      // Phase 7 is excluded, so an exploding tank never moves. When the step is blocked, the prev
      // values keep the whole tank box, so fillRect blanks it and the draw that follows repaints
      // it.
      switch(moveState&0xf)
      {
        case 1: // Left.
          currentImage = imageLeft;
          // Example with frameWidth 16 and speed 1: posX 40 becomes 39, and the uncovered strip is
          // the 1-pixel column at x 55, the old right edge.
          if(posX > icTank.screen.boardX && !hitsWall()) { posX-=speed; prevX = posX + frameWidth; prevY = posY; prevW = speed; prevH = frameHeight; } 
          break;
        case 2: // Right.
          currentImage = imageRight;
          // Moving right, the strip is the old left column, posX - speed after the increment.
          if(posX < icTank.screen.boardX + icTank.screen.boardWidth - frameWidth && !hitsWall()) { posX+=speed; prevX = posX - speed; prevY = posY; prevW = speed; prevH = frameHeight; } 
          break;
        case 3: // Up.
          currentImage = imageUp;
          if(posY > icTank.screen.boardY && !hitsWall()) { posY-=speed; prevX = posX; prevY = posY + frameHeight; prevW = frameWidth; prevH = speed; }
          break;
        case 4: // Down.
          currentImage = imageDown;
          if(posY < icTank.screen.boardY + icTank.screen.boardHeight - frameHeight && !hitsWall()) { posY+=speed; prevX = posX; prevY = posY - speed; prevW = frameWidth; prevH = speed; }
      }
      // Erase the strip left uncovered by the move.
      g.fillRect(prevX, prevY, prevW, prevH);
    }
    // During the first delay ticks the tank flashes between shielded and plain frames.
    if(phase == 0)
    {
      // With delay 40 this runs for 40 ticks, 20 of them on shielded frames, before the plain
      // sheet is loaded.
      if(delay > 0)
      {
        if((delay&1) > 0) // Odd ticks show the shielded frame.
        {
          switch(moveState&0xf)
          {
            case 1: currentImage = shieldLeft; break;
            case 2: currentImage = shieldRight; break;
            case 3: currentImage = shieldUp; break;
            case 4: currentImage = shieldDown; }
        }
        else
        {
          switch(moveState&0xf)
          {
            case 1: currentImage = imageLeft; break;
            case 2: currentImage = imageRight; break;
            case 3: currentImage = imageUp; break;
            case 4: currentImage = imageDown; }
        }
        delay--;
      }
      else // Draw the unshielded/active tank.
      {
        try
        {
          // Only the four plain frames are rebuilt from this sheet and the shield images keep
          // their content; setting phase 1 stops this branch from running again.
          spriteSheet = Image.createImage("/tank.png"); // Plain sheet without the shield.
          // Four images corresponding to the four directions rendered via Graphics.drawImage() from a full sprite sheet.
          imageLeft = Image.createImage(frameWidth, frameHeight);
          imageGraphics = imageLeft.getGraphics();
          imageGraphics.drawImage(spriteSheet, 0, 0, Graphics.LEFT | Graphics.TOP);
          imageRight = Image.createImage(frameWidth, frameHeight);
          imageGraphics = imageRight.getGraphics();
          imageGraphics.drawImage(spriteSheet, -frameWidth, 0, Graphics.LEFT | Graphics.TOP);
          imageUp = Image.createImage(frameWidth, frameHeight);
          imageGraphics = imageUp.getGraphics();
          imageGraphics.drawImage(spriteSheet, -frameWidth*2, 0, Graphics.LEFT | Graphics.TOP);
          imageDown = Image.createImage(frameWidth, frameHeight);
          imageGraphics = imageDown.getGraphics();
          imageGraphics.drawImage(spriteSheet, -frameWidth*3, 0, Graphics.LEFT | Graphics.TOP);
          imageGraphics = null;
        }
        catch(Exception e){ System.out.println(e); }
        phase = 1;
        switch(moveState&0xf)
        {
          case 1: currentImage = imageLeft; break;
          case 2: currentImage = imageRight; break;
          case 3: currentImage = imageUp; break;
          case 4: currentImage = imageDown; 
        }
      }
      // Drawn after the erase above, so the fresh frame covers the blanked area.
      g.drawImage(currentImage, posX, posY, Graphics.TOP | Graphics.LEFT); // Render the current state.
    }
    else
    { 
      // The explosion branch draws in place and does no movement, because the moving block above
      // skips phase 7.
      if(phase == 7)
      {
        // Explosion shown until the delay runs out.
        g.drawImage(explodeImage, posX, posY, Graphics.TOP | Graphics.LEFT);
        if(delay > 0)
          delay--;
        else
        {
          // Blanks an area the size of the explosion image, which may differ from the tank frame.
          g.fillRect(posX, posY, explodeImage.getWidth(), explodeImage.getHeight());
          // Respawn if another life remains.
          if(icTank.screen.lives > 1)
          {
            // With 3 lives the tank respawns twice, leaving 2 and then 1, and the third explosion
            // sets lost without decrementing.
            icTank.screen.lives--; // Lose the life
            try
            {
              // Reloads the shielded sheet because leaving phase 0 replaced the plain frames with
              // ones from the unshielded sheet, and the new flash period needs both rows again.
              spriteSheet = Image.createImage("/tank_sh.png"); // Applies shield
              // Slice the sheet into four plain frames (top row) and four shielded frames (bottom row), one per direction.
              imageLeft = Image.createImage(frameWidth, frameHeight);
              imageGraphics = imageLeft.getGraphics();
              imageGraphics.drawImage(spriteSheet, 0, 0, Graphics.LEFT | Graphics.TOP);
              imageRight = Image.createImage(frameWidth, frameHeight);
              imageGraphics = imageRight.getGraphics();
              imageGraphics.drawImage(spriteSheet, -frameWidth, 0, Graphics.LEFT | Graphics.TOP);
              imageUp = Image.createImage(frameWidth, frameHeight);
              imageGraphics = imageUp.getGraphics();
              imageGraphics.drawImage(spriteSheet, -frameWidth*2, 0, Graphics.LEFT | Graphics.TOP);
              imageDown = Image.createImage(frameWidth, frameHeight);
              imageGraphics = imageDown.getGraphics();
              imageGraphics.drawImage(spriteSheet, -frameWidth*3, 0, Graphics.LEFT | Graphics.TOP);
              shieldLeft = Image.createImage(frameWidth, frameHeight);
              imageGraphics = shieldLeft.getGraphics();
              imageGraphics.drawImage(spriteSheet, 0, -frameHeight, Graphics.LEFT | Graphics.TOP);
              shieldRight = Image.createImage(frameWidth, frameHeight);
              imageGraphics = shieldRight.getGraphics();
              imageGraphics.drawImage(spriteSheet, -frameWidth, -frameHeight, Graphics.LEFT | Graphics.TOP);
              shieldUp = Image.createImage(frameWidth, frameHeight);
              imageGraphics = shieldUp.getGraphics();
              imageGraphics.drawImage(spriteSheet, -frameWidth*2, -frameHeight, Graphics.LEFT | Graphics.TOP);
              shieldDown = Image.createImage(frameWidth, frameHeight);
              imageGraphics = shieldDown.getGraphics();
              imageGraphics.drawImage(spriteSheet, -frameWidth*3, -frameHeight, Graphics.LEFT | Graphics.TOP);
              imageGraphics = null;
            }
            catch(Exception e){ System.out.println(e); }
            // Reset position
            posX = icTank.screen.boardX + icTank.screen.boardWidth/2 - (icTank.screen.tileSize*2 + 2) - frameWidth - 2;
            // The start square of setupLevel: with boardX 0, boardWidth 176, tileSize 16 and
            // frameWidth 16, posX is 88 - 34 - 16 - 2 = 36. posY leaves the frame 2 pixels above
            // the bottom edge.
            posY = icTank.screen.boardY + icTank.screen.boardHeight - frameHeight - 2;
            // Same start state as the constructor, so the next paint enters the phase 0 flashing
            // again for 40 ticks.
            phase = 0; delay = 40; moveState = 3; currentImage = imageUp;
          }
          else icTank.screen.lost = true; // No lives left.
        }
      }
      else
      {
        // Draws the direction frame first, then currentImage on top at the same spot; currentImage
        // was set by the move switch when the tank moved.
        switch(moveState&0xf)
        {
          case 1: g.drawImage(imageLeft, posX, posY, Graphics.TOP | Graphics.LEFT); break;
          case 2: g.drawImage(imageRight, posX, posY, Graphics.TOP | Graphics.LEFT); break;
          case 3: g.drawImage(imageUp, posX, posY, Graphics.TOP | Graphics.LEFT); break;
          case 4: g.drawImage(imageDown, posX, posY, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(currentImage, posX, posY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  // Whether the next step in the current direction hits the board edge or a wall tile.
  boolean hitsWall()
  {
    // Works in board-relative pixels: the leading edge after one step is mapped to half-tile cells
    // of grid, a row-major array with boardWidth/halfTile cells per row, and any non-zero cell
    // blocks.
    boolean collision = false;
    final int halfTile = icTank.screen.halfTile;
    int tileIndex, tileX = posX-icTank.screen.boardX, tileY = posY-icTank.screen.boardY;
    switch(moveState&0xf)
    {
      case 1:
        tileX -= speed;
        // Reaching or passing the left border counts as blocked, which also keeps tileIndex from
        // going negative.
        if(tileX <= 0) collision = true;
        else
        {
          // Example with halfTile 8, boardWidth 176 (22 cells a row), tileY 16, frameHeight 16 and
          // new tileX 39: start is 2*22+4 = 48 and end is 4*22+4 = 92, so cells 48, 70 and 92 of
          // column 4 are checked.
          tileIndex = ((tileY/halfTile)*(icTank.screen.boardWidth/halfTile))+(tileX/halfTile);
          while(tileIndex <= (((tileY+frameHeight)/halfTile)*(icTank.screen.boardWidth/halfTile))+(tileX/halfTile))
          {
            if(icTank.screen.grid[tileIndex] != 0) { collision = true; break; }
            else tileIndex += icTank.screen.boardWidth/halfTile;
          }
        }
        break;
      case 2:
        // The probe is the pixel just beyond the right edge after the step.
        tileX += frameWidth + speed;
        if(tileX >= icTank.screen.boardWidth) collision = true;
        else
        {
          tileIndex = ((tileY/halfTile)*(icTank.screen.boardWidth/halfTile))+(tileX/halfTile);
          while(tileIndex <= (((tileY+frameHeight)/halfTile)*(icTank.screen.boardWidth/halfTile))+(tileX/halfTile))
          {
            if(icTank.screen.grid[tileIndex] != 0) { collision = true; break; }
            else tileIndex += icTank.screen.boardWidth/halfTile;
          }
        }
        break;
      case 3:
        tileY -= speed;
        // Returns at once instead of setting collision; the result is the same.
        if(tileY <= 0) return true;
        else
        {
          tileIndex = ((tileY/halfTile)*(icTank.screen.boardWidth/halfTile))+(tileX/halfTile);
          // Scans a single row, from column tileX/halfTile through (tileX+frameWidth)/halfTile,
          // one cell at a time.
          while(tileIndex <= ((tileY/halfTile)*(icTank.screen.boardWidth/halfTile))+((tileX+frameWidth)/halfTile))
          {
            if(icTank.screen.grid[tileIndex] != 0) { collision = true; break; }
            else tileIndex++;
          }
        }
        break;
      case 4:
        // The probe row lies below the bottom edge after the step; at or beyond boardHeight it
        // counts as blocked without reading grid.
        tileY += frameHeight + speed;
        if(tileY >= icTank.screen.boardHeight) collision = true;
        else
        {
          tileIndex = ((tileY/halfTile)*(icTank.screen.boardWidth/halfTile))+(tileX/halfTile);
          while(tileIndex <= ((tileY/halfTile)*(icTank.screen.boardWidth/halfTile))+((tileX+frameWidth)/halfTile))
          {
            if(icTank.screen.grid[tileIndex] != 0) { collision = true; break; }
            else tileIndex++;
          }
        }
    }
    return collision; 
  }
}
