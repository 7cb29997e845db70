/*
 * Runs a tile puzzle in which each Left or Right key press turns gravity a quarter turn, after
 * which the player and movable blocks slide one cell per pass until nothing can move. start hands
 * control to one game thread in run, which advances the game logic in fixed 10 ms ticks and
 * redraws an off-screen image each frame. processEvent, on the AWT event thread, only records key
 * flags that run polls and, for some, clears. A level is won when no cell of code 3 remains, and
 * the move count is graded against the gold and silver limits stored in the level string.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

  public class S extends Applet implements Runnable
  {
     /**
      * Key flags written by processEvent: true while the key is held, false once released.
      */
     private boolean left;
     private boolean right;
     private boolean keyN;
     private boolean keyP;
     private boolean keyR;
     /**
      * Latched only on release and cleared after every logic tick, so one Enter press acts at most
      * once.
      */
     private boolean enter;
     
     @Override
     public void start ()
     {
    	// Lets key events reach processEvent without a registered listener; the new thread then
    	// runs the whole game in run.
    	enableEvents(AWTEvent.KEY_EVENT_MASK);
    	new Thread(this).start();
     }
     
     @Override
     public void run ()
     {
    	//each level: width (2 digits), height (2 digits), cells, gold and silver move limits (2 digits each)
    	String LEVELS[] = {"06061000010111100121100141100131101000010508",
    			 		   "06061111011100101041101034401104201110010508",
    			 		   "06061100011031101104101014101100201111010710",
    			 		   "06061000010111200114010010300114101000010610",
    			 		   "06061000010414100302010414100410401001010812",
   			 		   "080811000011101111010111111001111110011111100211111010411301110000110711",
   			 		   "080810000001011111100111112004100101001101010341111001441110100000010509",
   			 		   "080811000001101111101011111001113010011101100111111004211110100000010711",
   			 		   "101010000001010111111010011111111001111121100111310110010141111001110111100111111010040111411010000000010711",
   			 		   "080810000101011130100414011010101210011010100110114010114101110000111520",
   			 		   "080811011001101001100110114001110130100114101011100101142401100000110812",
   			 		   "080810000101011110100141111001001110011011100111311001111420100000010610",
   			 		   "101010011000010110011110010110111004111111101011111110041000301010111214101101101010111001111011111000010610",
   			 		   "101010100000010101111410013111101001011111100111111110010111111001111110100111011110021111111010000000010913",
   			 		   "101010101010110101030101021111111010111111010114114110101000010101414414100100000010041411414010000000011824"};
    	// These locals are reused: offsetX/offsetY hold the level size while loading, the fall
    	// direction during a fall pass, the board's pixel origin while drawing, and a loop counter
    	// on the win screen.
    	int offsetX = 0;
    	int offsetY = 0;
    	int x = 0;
    	int y = 0;
    	int state = 0;
    	int turn = 0;
    	int breath = 0;
    	int addY = 0;
    	int addX = 0;
    	Font fontSmall = new Font(Font.MONOSPACED, Font.BOLD, 17);
    	Font fontMedium = new Font(Font.MONOSPACED, Font.BOLD, 28);
    	// The 48x40 sheet is scaled 4x, so each 8-pixel source tile becomes a 32-pixel sprite; if
    	// loading fails the exception is ignored and sprites stay transparent.
    	BufferedImage sprites = new BufferedImage(192, 160, BufferedImage.TYPE_INT_ARGB_PRE);
    	Graphics2D g = sprites.createGraphics();
    	try { g.drawImage(ImageIO.read(S.class.getResource("d.gif")), 0, 0, 192, 160, 0, 0, 48, 40, null); } catch (Exception e){}
    	BufferedImage screenBackground = new BufferedImage(320, 480, BufferedImage.TYPE_INT_RGB);
    	g = screenBackground.createGraphics();
 		// Random background tiles from sprite row 96, 11 columns starting at x = -32, so the
 		// visible 320 pixels are fully covered.
 		for (y = 0; y < 16; y++)
 		{
 			for (x = 0; x < 11; x++)
 			g.drawImage(sprites.getSubimage((int)(Math.random() * 4) * 32, 96, 32, 32), (x - 1) * 32, y * 32, null);
 		}
 		g.drawImage(sprites.getSubimage(0, 128, 192, 32), 0, 0, null);
 		g.drawImage(sprites.getSubimage(128, 64, 64, 32), 192, 0, null);
 		g.drawImage(sprites.getSubimage(128, 96, 64, 32), 256, 0, null);
 		BufferedImage screen = new BufferedImage(320, 480, BufferedImage.TYPE_INT_RGB);
 		g = screen.createGraphics();
 		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
 		Graphics2D appletGraphics = (Graphics2D)getGraphics();
 		int gold = 0;
 		int silver = 1;
 		String text = "";
 		int steps = 0;
 		int curLevel = 0;
 		int gravity = 0;
 		// level has twice the board height in rows: the top half holds cell codes (0 solid, never
 		// entered; 1 empty; 2 player; 3 taken by the player; 4 block), the bottom half the tile
 		// variant of each 0 cell; levelBlocks' top half is a vertical and its bottom half a
 		// horizontal pixel offset for slide animation.
 		int level[][] = new int[12][6];
 		int levelBlocks[][] = new int[12][6];
 		int playerAnimation = 500;
 		// -1 in the corner cell is the request to (re)load curLevel, checked at the start of each
 		// tick.
 		level[0][0] = -1;
 		boolean bChange = false;
 		boolean bFall = true;
 		boolean bPlayerStop = false;
 		boolean bPlayerFall = false;
 		long lastTime = System.nanoTime();
 		long think = 0;
 		do {
 		long now = System.nanoTime();
 		long delta = now - lastTime;
 		think += delta;
 		// Fixed-step accumulator: a 35 ms frame runs three logic ticks and carries 5 ms into the
 		// next frame.
 		while (think >= 10000000)
 		{
 		think -= 10000000;
 		playerAnimation -= 10;
 		// A 90-tick (900 ms) cycle; the win screen swaps the player sprite at the halfway value
 		// 450.
 		if (playerAnimation <= 0) playerAnimation = 900;
 		if (state == 0)
 		{
 		  if (breath > 0) breath -= 10;
 		  if (level[0][0] == -1)
 		  {
 		    right = false;
 		    left = false;
 		    keyR = false;
 		    keyP = false;
 		    keyN = false;
 		    bChange = false;
 		    bFall = false;
 		    gravity = 0;
 		    turn = 0;
 		    steps = 0;
 		    // The limits are the last four digits; for the first level, "...0508" gives gold 5 and
 		    // silver 8.
 		    gold = Integer.valueOf(LEVELS[curLevel].substring(LEVELS[curLevel].length() - 4, LEVELS[curLevel].length() - 2));
 		    silver = Integer.valueOf(LEVELS[curLevel].substring(LEVELS[curLevel].length() - 2, LEVELS[curLevel].length()));
 		    offsetX = Integer.valueOf(LEVELS[curLevel].substring(0, 2));
 		    offsetY = Integer.valueOf(LEVELS[curLevel].substring(2, 4));
 		    level = new int[offsetY * 2][offsetX];
 		    levelBlocks = new int[offsetY * 2][offsetX];
 		    for (y = 0; y < level.length / 2; y++)
 		    {
 		      for (x = 0; x < level[0].length; x++)
 		      {
 		        levelBlocks[y][x] = 0;
 		        // Cell digits start after the four size digits, row by row, so cell (y, x) is at
 		        // index y * width + x + 4.
 		        level[y][x] = Integer.valueOf(LEVELS[curLevel].substring(y * level[0].length + x + 4, y * level[0].length + x + 5));
 		        if (level[y][x] == 0)
 		        level[y + level.length / 2][x] = (int)(Math.random() * 4);
 		      }
 		    }
 		  }
 		  else if (turn == 0)
 		  {
 		    // While falling, ticks alternate between animating the last slides (bChange) and
 		    // running one more fall pass.
 		    if (bFall)
 		    {
 		      if (bChange)
 		      {
 		        for (y = level.length / 2 - 1; y >= 0; y--)
 		        {
 		          for (x = 0; x < level[0].length; x++)
 		          {
 		            // offsetX takes only the values 0 and half the row count, visiting the
 		            // vertical then the horizontal offset of each cell.
 		            for (offsetX = 0; offsetX <= levelBlocks.length / 2; offsetX += levelBlocks.length / 2)
 		            {
 		              if (levelBlocks[y + offsetX][x] < 0)
 		              {
 		                // Compound assignment on an int truncates: -32 + 2.5 = -29.5 becomes -29,
 		                // so offsets move 3 pixels per tick and reach 0 after 11 ticks.
 		                levelBlocks[y + offsetX][x] += 2.5f;
 		                if (levelBlocks[y + offsetX][x] >= 0) levelBlocks[y + offsetX][x] = 0;
 		                // A moving player cell sets bPlayerFall for the falling sprite; reaching
 		                // offset 0 swaps that for bPlayerStop.
 		                if (level[y][x] == 2)
 		                {
 		                  bPlayerFall = true;
 		                  if (levelBlocks[y + offsetX][x] == 0)
 		                  {
 		                    bPlayerStop = true;
 		                    bPlayerFall = false;
 		                  }
 		                }
 		              }
 		              if (levelBlocks[y + offsetX][x] > 0)
 		              {
 		                levelBlocks[y + offsetX][x] -= 2.5f;
 		                if (levelBlocks[y + offsetX][x] <= 0) levelBlocks[y + offsetX][x] = 0;
 		                if (level[y][x] == 2)
 		                {
 		                  bPlayerFall = true;
 		                  if (levelBlocks[y + offsetX][x] == 0)
 		                  {
 		                    bPlayerStop = true;
 		                    bPlayerFall = false;
 		                  }
 		                }
 		              }
 		            }
 		          }
 		        }
 		        bChange = false;
 		        for (y = 0; y < level.length / 2; y++)
 		        {
 		          for (x = 0; x < level[0].length; x++)
 		          {
 		            if (levelBlocks[y][x] != 0 || levelBlocks[y + levelBlocks.length / 2][x] != 0) bChange = true;
 		          }
 		        }
 		        // With no slide left, the extra 10 ms makes the next fall pass run in this same
 		        // frame.
 		        if (!bChange) think += 10000000;
 		      }
 		      else
 		      {
 		        // Defaults describe gravity 0: objects move one row down and the scan starts at
 		        // the lowest interior row.
 		        offsetX = 0;
 		        offsetY = 1;
 		        addX = 1;
 		        int startY = level.length / 2 - 2;
 		        addY = -1;
 		        int startX = 1;
 		        int addFall = 0;
 		        int fallValue = -1;
 		        if (gravity == 2)
 		        {
 		          offsetY = -1;
 		          startY = 1;
 		          addY = 1;
 		          fallValue = 1;
 		        }
 		        if (gravity == 1)
 		        {
 		          offsetX = 1;
 		          offsetY = 0;
 		          addX = -1;
 		          startX = level[0].length - 2;
 		          addFall = levelBlocks.length / 2;
 		        }
 		        if (gravity == 3)
 		        {
 		          offsetX = -1;
 		          offsetY = 0;
 		          addFall = levelBlocks.length / 2;
 		          fallValue = 1;
 		        }
 		        // Scanning from the side the objects move toward means an object moved this pass
 		        // is not reached again, so each moves at most one cell; only interior cells are
 		        // scanned.
 		        for (y = startY; y > 0 && y < level.length / 2 - 1; y += addY)
 		        {
 		          for (x = startX; x > 0 && x < level[0].length - 1; x += addX)
 		          {
 		            if (level[y][x] == 2)
 		            {
 		              // The player moves into empty cells and into code 3 cells, overwriting the
 		              // 3.
 		              if (level[y + offsetY][x + offsetX] == 1 || level[y + offsetY][x + offsetX] == 3)
 		              {
 		                level[y][x] = 1;
 		                level[y + offsetY][x + offsetX] = 2;
 		                if (level[y + offsetY][x + offsetX] == 3) level[y + offsetY][x + offsetX] = 0;
 		                bPlayerFall = true;
 		                bChange = true;
 		                // The moved object's new cell is offset 32 pixels back toward its old
 		                // cell, so drawing starts at the old spot and the animation slides it
 		                // forward.
 		                levelBlocks[y + offsetY + addFall][x + offsetX] = fallValue * 32;
 		              }
 		              else if (bPlayerStop)
 		              {
 		                // Blocked right after a slide: breath 100 shows the landing sprite for 10
 		                // ticks, as breath drops 10 per tick.
 		                bPlayerStop = false;
 		                breath = 100;
 		              }
 		            }
 		            if (level[y][x] == 4 && level[y + offsetY][x + offsetX] == 1)
 		            {
 		              level[y][x] = 1;
 		              level[y + offsetY][x + offsetX] = 4;
 		              bChange = true;
 		              levelBlocks[y + offsetY + addFall][x + offsetX] = fallValue * 32;
 		            }
 		          }
 		        }
 		        // A pass that moved nothing ends the fall; only then is the board checked for
 		        // remaining 3 cells.
 		        if (!bChange)
 		        {
 		          bFall = false;
 		          boolean bWin = true;
 		          for (y = 1; y < level.length / 2; y++)
 		          {
 		            for (x = 1; x < level[0].length; x++)
 		            {
 		              if (level[y][x] == 3)
 		              {
 		                bWin = false;
 		                break;
 		              }
 		            }
 		          }
 		          if (bWin) state = 1;
 		        }
 		      }
 		    }
 		    else
 		    {
 		      // Input is read only when settled and not turning; since flags stay set while held,
 		      // a held key turns again after every settle.
 		      if (left)
 		      {
 		        bFall = true;
 		        gravity--;
 		        if (gravity < 0) gravity = 3;
 		        // turn starts the view at the old angle; gravity already holds the new direction.
 		        turn = -90;
 		        steps++;
 		      }
 		      if (right)
 		      {
 		        bFall = true;
 		        gravity++;
 		        if (gravity > 3) gravity = 0;
 		        turn = 90;
 		        steps++;
 		      }
 		      if (keyN)
 		      {
 		        curLevel++;
 		        if (curLevel >= LEVELS.length) curLevel = 0;
 		        level[0][0] = -1;
 		      }
 		      if (keyR) level[0][0] = -1;
 		      if (keyP)
 		      {
 		        curLevel--;
 		        if (curLevel < 0) curLevel = LEVELS.length - 1;
 		        level[0][0] = -1;
 		      }
 		    }
 		  }
 		  else
 		  {
 		    // Turning runs 5 degrees per tick, 18 ticks for a quarter turn, with fall logic
 		    // paused.
 		    if (turn < 0)
 		    {
 		      turn += 5;
 		      if (turn >= 0) turn = 0;
 		    }
 		    if (turn > 0)
 		    {
 		      turn -= 5;
 		      if (turn <= 0) turn = 0;
 		    }
 		  }
 		}
 		if (state == 1)
 		{
 		  // Any of these advances to the next level, wrapping to the first after the last.
 		  if (enter || right || left)
 		  {
 		    curLevel++;
 		    if (curLevel >= LEVELS.length) curLevel = 0;
 		    level[0][0] = -1;
 		    state = 0;
 		  }
 		  if (keyR)
 		  {
 		    level[0][0] = -1;
 		    state = 0;
 		  }
 		}
 		enter = false;
 		  }
 		  lastTime = now;
 		  AffineTransform oldAffineTransform = g.getTransform();
 		  g.drawImage(screenBackground, 0, 0, null);
 		  if (state == 0)
 		  {
 		    // Angle 90 * gravity - turn: after Right from gravity 0, gravity is 1 and turn 90, so
 		    // the view starts at 0 degrees and eases to 90.
 		    g.setTransform(AffineTransform.getRotateInstance(Math.toRadians(90 * gravity - turn), 160, 240));
 		    // Centers the board on (160, 240); a 6-wide level starts at x = 160 - 96 = 64.
 		    offsetX = 160 - level[0].length * 16;
 		    offsetY = 240 - level.length / 2 * 16;
 		    for (y = 0; y < level.length / 2; y++)
 		    {
 		      for (x = 0; x < level[0].length; x++)
 		      {
 		        if (level[y][x] == 3) g.drawImage(sprites.getSubimage(0, 32, 32, 32), offsetX + x * 32, offsetY + y * 32, null);
 		        if (level[y][x] == 4)
 		        {
 		          g.drawImage(sprites.getSubimage(64, 0, 32, 32), offsetX + x * 32 + levelBlocks[y + levelBlocks.length / 2][x], offsetY + y * 32 + levelBlocks[y][x], null);
 		        }
 		        if (level[y][x] == 0)
 		        g.drawImage(sprites.getSubimage(level[y + level.length / 2][x] * 32, 64, 32, 32), offsetX + x * 32 + levelBlocks[y + levelBlocks.length / 2][x], offsetY + y * 32 + levelBlocks[y][x], null);
 		        if (level[y][x] == 2)
 		        {
 		          addX = 0;
 		          addY = 0;
 		          if (bPlayerFall) addX = 3;
 		          if (breath > 0)
 		          {
 		            addX = 2;
 		            addY = 1;
 		          }
 		          // Odd gravity uses the sideways sprite set, with its own falling and landing
 		          // frames.
 		          if (gravity % 2 != 0)
 		          {
 		            addY = 0;
 		            addX = 4;
 		            if (bPlayerFall)
 		            {
 		              addX = 1;
 		              addY = 1;
 		            }
 		            if (breath > 0) addX = 5;
 		          }
 		          if (gravity == 0 || gravity == 3)
 		          g.drawImage(sprites.getSubimage(addX * 32, addY * 32, 32, 32), offsetX + x * 32 + levelBlocks[y + levelBlocks.length / 2][x], offsetY + y * 32 + levelBlocks[y][x], null);
 		          // Swapped source corners flip the sprite on both axes, turning it half a turn
 		          // for these two gravities.
 		          if (gravity == 2 || gravity == 1)
 		          g.drawImage(sprites.getSubimage(addX * 32, addY * 32, 32, 32), offsetX + x * 32 + levelBlocks[y + levelBlocks.length / 2][x], offsetY + y * 32 + levelBlocks[y][x], offsetX + (x + 1) * 32 + levelBlocks[y + levelBlocks.length / 2][x], offsetY + (y + 1) * 32 + levelBlocks[y][x], 32, 32, 0, 0, null);
 		        }
 		      }
 		    }
 		    g.setTransform(oldAffineTransform);
 		  }
 		  g.setFont(fontSmall);
 		  g.setColor(new Color(50, 50, 50));
 		  text = "Level " + String.valueOf(curLevel + 1) + "/" + LEVELS.length;
 		  // Right-aligned so its end sits at x = 310.
 		  g.drawString(text, 310 - g.getFontMetrics().stringWidth(text), 21);
 		  g.setColor(new Color(175, 175, 175));
 		  g.setFont(fontMedium);
 		  if (state == 1)
 		  {
 		    text = "Congratulations";
 		    g.drawString(text, 160 - g.getFontMetrics().stringWidth(text) / 2, 96);
 		    if (playerAnimation > 450)
 		    g.drawImage(sprites.getSubimage(128, 32, 32, 32), 144, 150, null);
			else
 		    g.drawImage(sprites.getSubimage(160, 32, 32, 32), 144, 150, null);
 		    g.drawImage(sprites.getSubimage(64, 0, 32, 32), 80, 150, null);
 		    g.drawImage(sprites.getSubimage(64, 0, 32, 32), 208, 150, null);
 		    text = "You needed";
 		    g.drawString(text, 160 - g.getFontMetrics().stringWidth(text) / 2, 244);
 		    text = "moves";
 		    g.drawString(text, 160 - g.getFontMetrics().stringWidth(text) / 2, 304);
 		    // y becomes the medal count: 3 within gold, 1 above silver, otherwise 2.
 		    y = 2;
 		    if (steps <= gold)
 		    {
 		      g.setColor(new Color(255, 235, 0));
 		      y = 3;
 		    }
 		    if (steps > silver)
 		    {
 		      g.setColor(new Color(215, 100, 50));
 		      y = 1;
 		    }
 		    text = String.valueOf(steps);
 		    g.drawString(text, 160 - g.getFontMetrics().stringWidth(text) / 2, 274);
 		    for (offsetX = 0; offsetX < y; offsetX++)
 		    g.drawImage(sprites.getSubimage(0, 32, 32, 32), 144 - (y - 1) * 24 + 40 * offsetX, 315, null);
 		  }
 		  if (silver > 0)
 		  {
 		    // Bar fraction of the silver budget, capped at 98; with silver 8 and 3 steps, 300 / 9
 		    // = 33, giving a width of 185 - 60.72, truncated to 124.
 		    offsetX = steps * 100 / (silver + 1);
 		    if (offsetX > 98) offsetX = 98;
 		    if (offsetX < 0) offsetX = 0;
 		    if (steps <= gold)
 		    {
 		      g.setColor(new Color(255, 235, 50));
 		      g.fillRect(4, 8, (int)(185 - offsetX * 1.84f), 20);
 		      g.setColor(new Color(255, 255, 200));
 		      g.fillRect(4, 12, (int)(185 - offsetX * 1.84f), 4);
 		      g.setColor(new Color(215, 150, 50));
 		      g.fillRect(4, 24, (int)(185 - offsetX * 1.84f), 4);
 		    }
 		    else if (steps > silver)
 		    {
 		      g.setColor(new Color(215, 100, 50));
 		      g.fillRect(4, 8, (int)(185 - offsetX * 1.84f), 20);
 		    }
 		    else
 		    {
 		      // The middle band keeps the current gray (175), set before the win text, since the
 		      // win screen only recolors in the gold or over-silver case.
 		      g.fillRect(4, 8, (int)(185 - offsetX * 1.84f), 20);
 		      g.setColor(new Color(235, 235, 235));
 		      g.fillRect(4, 12, (int)(185 - offsetX * 1.84f), 4);
 		      g.setColor(new Color(135, 135, 135));
 		      g.fillRect(4, 24, (int)(185 - offsetX * 1.84f), 4);
 		    }
 		  }
 		  appletGraphics.drawImage(screen, 0, 0, null);
 		  // Yields about 10 ms per frame; the accumulator absorbs any timing jitter.
 		  try { Thread.sleep(10); } catch (Exception e){}
 		} while (this.isActive());
     }
     
     //keyboard state
     @Override
     public void processEvent (AWTEvent e)
     {
    	// Only press and release events change state; each mapped key's flag mirrors whether it is
    	// currently held.
    	if (e.getID() == KeyEvent.KEY_PRESSED || e.getID() == KeyEvent.KEY_RELEASED)
    	{
    	  boolean bSet = false;
    	  if (e.getID() == KeyEvent.KEY_PRESSED) bSet = true;
    	  
    	  KeyEvent event = (KeyEvent)e;
    	  if (event.getKeyCode() == KeyEvent.VK_LEFT) left = bSet;
    	  if (event.getKeyCode() == KeyEvent.VK_RIGHT) right = bSet;
    	  if (event.getKeyCode() == KeyEvent.VK_N) keyN = bSet;
    	  if (event.getKeyCode() == KeyEvent.VK_P) keyP = bSet;
    	  if (event.getKeyCode() == KeyEvent.VK_R) keyR = bSet;
    	  // Enter is the only key acted on at release, and its flag is never cleared here.
    	  if (e.getID() == KeyEvent.KEY_RELEASED && event.getKeyCode() == KeyEvent.VK_ENTER) enter = true;
    	}
     }
  }
