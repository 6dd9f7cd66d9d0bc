import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Computer-controlled tank that wanders the board, turns at walls and fires at random.
class EnemyTank 
{ 
  private static Graphics imageGraphics = null;
  static Random random = new Random();
  boolean alive;
  int posX, posY, direction, speed = 1;
  boolean hasFired = false;
  int bulletSlot; 
  int fireCooldown;
  Image sheet, defaultImage, imageLeft, imageRight, imageUp, imageDown;
  int width;
  int height;
  EnemyTank()
  { 
    // Unlike the player, it starts moving, with 0x10 set and direction 4.
    direction = 0x10 | 4; // Moving, down.
    try
    { 
      sheet = Image.createImage("/tank_en.png"); // Sprite sheet with the four direction frames in one row.
      // One row of four frames, so the frame height is the full sheet height.
      width = sheet.getWidth()/4; height = sheet.getHeight();
      // Four images corresponding to the four directions rendered via Graphics.drawImage() from a full sprite sheet.
      imageLeft = Image.createImage(width, height);
      imageGraphics = imageLeft.getGraphics();
      imageGraphics.drawImage(sheet, 0, 0, Graphics.LEFT | Graphics.TOP);
      imageRight = Image.createImage(width, height);
      imageGraphics = imageRight.getGraphics();
      imageGraphics.drawImage(sheet, -width, 0, Graphics.LEFT | Graphics.TOP);
      imageUp = Image.createImage(width, height);
      imageGraphics = imageUp.getGraphics();
      imageGraphics.drawImage(sheet, -width*2, 0, Graphics.LEFT | Graphics.TOP);
      imageDown = Image.createImage(width, height);
      imageGraphics = imageDown.getGraphics();
      imageGraphics.drawImage(sheet, -width*3, 0, Graphics.LEFT | Graphics.TOP);
      imageGraphics = null;
      defaultImage = imageDown;
    }
    catch(Exception e){ System.out.println(e); }
  }
  // Fires now and then, turns when blocked, moves one step and draws the tank.
  synchronized void paint(Graphics g)
  {
    // Area to erase after a move; defaults to the whole tank.
    int prevX = posX, prevY = posY, prevW = width, prevH = height;
    // Fire at random when no shot has been fired and the cooldown is over.
    if(hasFired == false && (random.nextInt()&2) == 0 && fireCooldown == 0)
    {
      // Bit 1 of a random int is clear about half the time. The flag is set before the slot
      // search, so it holds even when no slot is free, and nothing in this class clears it.
      hasFired = true;
      // Find the next available bullet slot.
      int ibullet = 0;
      // Slot 0 is never picked here. The loop ends at shotCount when every slot is busy, and the
      // check below rejects that value.
      for(ibullet = 1; ibullet < icTank.screen.shotCount; ibullet++)
      {
        // Shoot this bullet only if it isn't in motion.
        if(icTank.screen.shotActive[ibullet] == false) break;
      }
      // Launch the shot in this tank's direction from its position.
      if(ibullet > 0 && ibullet < icTank.screen.shotCount) 
      { 
        // The decrement below runs in this same call, so the next shot comes no sooner than the
        // 50th later call.
        fireCooldown = 50;
        bulletSlot = ibullet;
        // The last argument is half the width minus one, for example 7 for a 16-pixel frame.
        icTank.screen.spawnShot(bulletSlot, direction, posX, posY, (width/2) - 1); 
      }
    }
    if(fireCooldown > 0) fireCooldown--;
    // Pick a new direction when blocked.
    if(hitsWall()) { direction = chooseDirection(); }
    // Move one step in the current direction.
    g.setColor(0x0);
    // Each case checks hitsWall again, so when chooseDirection finds no free way the tank stays
    // put and its whole frame is blanked and redrawn.
    switch(direction&0xf)
    {
      case 1: // Left.
        if(posX > icTank.screen.boardX && !hitsWall()) { posX-=speed; prevX = posX + width; prevY = posY; prevW = speed; prevH = height; }
        break;
      case 2: // Right.
        if(posX < icTank.screen.boardX + icTank.screen.boardWidth - width && !hitsWall()) { posX+=speed; prevX = posX - speed; prevY = posY; prevW = speed; prevH = height; }
        break;
      case 3: // Up.
        if(posY > icTank.screen.boardY && !hitsWall()) { posY-=speed; prevX = posX; prevY = posY + height; prevW = width; prevH = speed; }
        break;
      case 4: // Down.
        if(posY < icTank.screen.boardY + icTank.screen.boardHeight - height && !hitsWall()) { posY+=speed; prevX = posX; prevY = posY - speed; prevW = width; prevH = speed; }
    }
    // Erase the strip left uncovered by the move.
    g.fillRect(prevX, prevY, prevW, prevH);
    switch(direction&0xf)
    {
      case 1: g.drawImage(imageLeft, posX, posY, Graphics.TOP | Graphics.LEFT); break;
      case 2: g.drawImage(imageRight, posX, posY, Graphics.TOP | Graphics.LEFT); break;
      case 3: g.drawImage(imageUp, posX, posY, Graphics.TOP | Graphics.LEFT); break;
      case 4: g.drawImage(imageDown, posX, posY, Graphics.TOP | Graphics.LEFT);
    }
  }
  // Whether the next step in the current direction hits the board edge or a wall tile.
  boolean hitsWall()
  {
    // Same grid walk as PlayerTank.hitsWall, using width and height.
    boolean collision = false;
    final int halfTile = icTank.screen.halfTile;
    int tileIndex, tileX = posX-icTank.screen.boardX, tileY = posY-icTank.screen.boardY;
    switch(direction&0xf)
    {
      case 1:
        tileX -= speed;
        if(tileX <= 0) collision = true;
        else
        {
          tileIndex = ((tileY/halfTile)*(icTank.screen.boardWidth/halfTile))+(tileX/halfTile);
          while(tileIndex <= (((tileY+height)/halfTile)*(icTank.screen.boardWidth/halfTile))+(tileX/halfTile))
          {
            if(icTank.screen.grid[tileIndex] != 0) { collision = true; break; }
            else tileIndex += icTank.screen.boardWidth/halfTile;
          }
        }
        break;
      case 2:
        tileX += width + speed;
        if(tileX >= icTank.screen.boardWidth) collision = true;
        else
        {
          tileIndex = ((tileY/halfTile)*(icTank.screen.boardWidth/halfTile))+(tileX/halfTile);
          while(tileIndex <= (((tileY+height)/halfTile)*(icTank.screen.boardWidth/halfTile))+(tileX/halfTile))
          {
            if(icTank.screen.grid[tileIndex] != 0) { collision = true; break; }
            else tileIndex += icTank.screen.boardWidth/halfTile;
          }
        }
        break;
      case 3:
        tileY -= speed;
        if(tileY <= 0) return true;
        else
        {
          tileIndex = ((tileY/halfTile)*(icTank.screen.boardWidth/halfTile))+(tileX/halfTile);
          while(tileIndex <= ((tileY/halfTile)*(icTank.screen.boardWidth/halfTile))+((tileX+width)/halfTile))
          {
            if(icTank.screen.grid[tileIndex] != 0) { collision = true; break; }
            else tileIndex++;
          }
        }
        break;
      case 4:
        tileY += height + speed;
        if(tileY >= icTank.screen.boardHeight) collision = true;
        else
        {
          tileIndex = ((tileY/halfTile)*(icTank.screen.boardWidth/halfTile))+(tileX/halfTile);
          while(tileIndex <= ((tileY/halfTile)*(icTank.screen.boardWidth/halfTile))+((tileX+width)/halfTile))
          {
            if(icTank.screen.grid[tileIndex] != 0) { collision = true; break; }
            else tileIndex++;
          }
        }
    }
    return collision; 
  }
  // Whether the tank, one step ahead, overlaps a box of its own size at (ox, oy).
  boolean overlaps(int ox, int oy)
  {
    boolean collision = false;
    int leading_x = posX, leading_y = posY;
    switch(direction&0xf)
    {
      case 1:
        leading_x -= speed;
        break;
      case 2:
        leading_x += speed;
        break;
      case 3:
        leading_y -= speed;
        break;
      case 4:
        leading_y += speed;
    }
    // Boxes that only touch do not overlap. With leading_x 49, width 16 and ox 65, the test 65 >
    // 65 is false. The other box is taken to be this tank's size.
    if(leading_x < ox + width && leading_x + width > ox && leading_y < oy + height && leading_y + height > oy) collision = true;
    return collision;
  }
  // Tries other directions; direction is set temporarily because hitsWall() reads it.
  // Returns the first free one flagged as moving, or the original direction if all are blocked.
  int chooseDirection()
  {
    // Kept for the all-blocked case. The field is left at the last direction tried, so callers
    // must store the result.
    int dir = direction;
    // Moving vertically: try left and right in random order, then reverse.
    if((direction&0xf) == 4 | (direction&0xf) == 3)
    {
      // The probes leave out 0x10 because hitsWall reads only the low bits.
      if((random.nextInt()&1) == 0)
      {
        direction = 1; if(hitsWall() == false) return direction | 0x10;
        direction = 2; if(hitsWall() == false) return direction | 0x10;
      }
      else
      {
        direction = 2; if(hitsWall() == false) return direction | 0x10;
        direction = 1; if(hitsWall() == false) return direction | 0x10;
      }
      if((dir&0xf) == 3)
      {
        direction = 4; if(hitsWall() == false) return direction | 0x10;
      }
      else
      {
        direction = 3; if(hitsWall() == false) return direction | 0x10;
      }
    }
    // Moving horizontally: try up and down in random order, then reverse.
    if((direction&0xf) == 2 | (direction&0xf) == 1)
    {
      if((random.nextInt()&1) == 0)
      {
        direction = 4; if(hitsWall() == false) return direction | 0x10;
        direction = 3; if(hitsWall() == false) return direction | 0x10;
      }
      else
      {
        direction = 3; if(hitsWall() == false) return direction | 0x10;
        direction = 4; if(hitsWall() == false) return direction | 0x10;
      }
      if((dir&0xf) == 1)
      {
        direction = 2; if(hitsWall() == false) return direction | 0x10;
      }
      else
      {
        direction = 1; if(hitsWall() == false) return direction | 0x10;
      }
    }
    // If every vertical probe fails, direction is left at 3 or 4, so the horizontal block is
    // skipped and the original value is returned.
    return dir;
  }
}
