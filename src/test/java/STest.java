/*
 * Runs S through JUnit tests. Each test hosts S in a frame, feeds it key events, and checks screen
 * captures of its area. The captures are compared with colours sampled from the sprite sheet d.gif
 * and with text drawn the same way S draws it. Setup waits until level 1 is on screen before any
 * test presses a key. press blocks until the picture changes and then stays unchanged for 300 ms,
 * so the checks after it read a settled board. waitFor polls every 20 ms for up to 30 seconds and
 * fails with its description on timeout.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Arrays;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

  //plays S as its host does (a frame holding it, a stub that keeps it active, keys through processEvent) and reads the screen
  class STest
  {
     /**
      * Used for the right-aligned level label; FONT_MEDIUM is used for the win-screen text.
      */
     private static final Font FONT_SMALL = new Font(Font.MONOSPACED, Font.BOLD, 17);
     private static final Font FONT_MEDIUM = new Font(Font.MONOSPACED, Font.BOLD, 28);
     /**
      * Plain RGB without alpha; meter ORs in 0xFF000000 because getRGB returns opaque ARGB values.
      */
     private static final int GOLD_METER = 0xFFEB32;
     private BufferedImage sheet;
     private Robot robot;
     private Frame frame;
     private S s;
     /**
      * Volatile so that teardown's write is seen by whichever thread S reads isActive from.
      */
     private volatile boolean active = true;

     @BeforeEach
     public void start () throws Exception
     {
    	sheet = ImageIO.read(S.class.getResource("d.gif"));
    	robot = new Robot();
    	s = new S();
    	s.setStub(new AppletStub()
    	{
    	  public boolean isActive () { return active; }
    	  public URL getDocumentBase () { return null; }
    	  public URL getCodeBase () { return null; }
    	  public String getParameter (String name) { return null; }
    	  public AppletContext getAppletContext () { return null; }
    	  public void appletResize (int width, int height) {}
    	});
    	// The 320x480 size fixes every coordinate below: the board is centred on (160, 240), and
    	// win text is centred on x = 160.
    	s.setPreferredSize(new Dimension(320, 480));
    	frame = new Frame();
    	frame.add(s);
    	frame.pack();
    	frame.setVisible(true);
    	s.start();
    	// Level 1 is a 6x6 board with the player at column 2, row 2.
    	waitFor("level 1", img -> showsLevel(img, 1, 6, 6, 2, 2));
     }

     @AfterEach
     public void stop ()
     {
    	active = false;
    	frame.dispose();
     }

     @Test
     public void startShowsLevelOneWithFullGoldMeter ()
     {
    	// A full meter is 185 pixels wide, from x = 4 to x = 188 on row 10.
    	waitFor("level 1 with a full gold meter", img -> cell(img, 6, 6, 2, 3) == sprite(2, 0)
    	  && cell(img, 6, 6, 2, 4) == sprite(0, 1) && cell(img, 6, 6, 0, 2) == sprite(0, 2) && meter(img, GOLD_METER, 185));
     }

     @Test
     public void turnsMakeThePlayerAndBlockFallAndCount ()
     {
    	press(KeyEvent.VK_LEFT);
    	//turned left, the level's left side is the bottom: player and block lie on it side by side
    	waitFor("player and block fallen left, one move", img -> img.getRGB(144, 288) == sprite(0, 0) && img.getRGB(176, 288) == sprite(2, 0)
    	  && img.getRGB(208, 256) == sprite(0, 1) && meter(img, GOLD_METER, 164));
    	press(KeyEvent.VK_RIGHT);
    	//down is down again: the block falls onto the gold's row, the player onto the block
    	waitFor("block and player fallen down, two moves", img -> cell(img, 6, 6, 1, 4) == sprite(2, 0) && cell(img, 6, 6, 1, 3) == sprite(0, 0)
    	  && meter(img, GOLD_METER, 144));
     }

     @ParameterizedTest
     @CsvSource({"LRRLL, 3, FFEB00, FFEB32", "LRRRRR, 2, AFAFAF, AFAFAF", "LLLLLLLLL, 1, D76432, D76432"})
     public void winShowsCongratulationsMovesAndMedals (String turns, int medals, String countColor, String meterColor)
     {
    	turn(turns);
    	// Each letter is one key press, so the expected move count is the string length, e.g.
    	// "LRRLL" gives 5.
    	String moves = String.valueOf(turns.length());
    	// Medals are 32 pixels wide on row 330, so three medals means exactly 96 pixels of
    	// sprite(0, 1) on that row.
    	waitFor(medals + " medals for " + moves + " moves", img -> showsText(img, "Congratulations", FONT_MEDIUM, 0xAFAFAF, sprite(0, 3), w -> 160 - w / 2, 96)
    	  && showsText(img, moves, FONT_MEDIUM, Integer.parseInt(countColor, 16), sprite(0, 3), w -> 160 - w / 2, 274)
    	  && count(img, 330, sprite(0, 1)) == medals * 32 && img.getRGB(4, 10) == (0xFF000000 | Integer.parseInt(meterColor, 16)));
     }

     @Test
     public void afterWinRReplaysAndEnterGoesToNextLevel ()
     {
    	win();
    	press(KeyEvent.VK_R);
    	waitFor("level 1 again", img -> showsLevel(img, 1, 6, 6, 2, 2) && meter(img, GOLD_METER, 185));
    	win();
    	press(KeyEvent.VK_ENTER);
    	waitFor("level 2", img -> showsLevel(img, 2, 6, 6, 4, 4) && meter(img, GOLD_METER, 185));
     }

     @Test
     public void whilePlayingNGoesOnPGoesBackAndRRestarts ()
     {
    	press(KeyEvent.VK_N);
    	waitFor("level 2", img -> showsLevel(img, 2, 6, 6, 4, 4));
    	press(KeyEvent.VK_P);
    	waitFor("level 1", img -> showsLevel(img, 1, 6, 6, 2, 2));
    	press(KeyEvent.VK_LEFT);
    	// The move before R makes the restart visible, because the meter has to return from a
    	// shorter width to 185.
    	press(KeyEvent.VK_R);
    	waitFor("level 1 restarted", img -> showsLevel(img, 1, 6, 6, 2, 2) && meter(img, GOLD_METER, 185));
     }

     @Test
     public void previousAndNextWrapAround ()
     {
    	press(KeyEvent.VK_P);
    	// P on level 1 wraps to level 15, a 10x10 board with the player at column 1, row 2.
    	waitFor("level 15", img -> showsLevel(img, 15, 10, 10, 1, 2));
    	press(KeyEvent.VK_N);
    	waitFor("level 1", img -> showsLevel(img, 1, 6, 6, 2, 2));
     }

     //L and R: the Left and Right arrows
     private void turn (String turns)
     {
    	// Any character other than 'L' is sent as Right.
    	for (char turn : turns.toCharArray()) press(turn == 'L' ? KeyEvent.VK_LEFT : KeyEvent.VK_RIGHT);
     }

     private void win ()
     {
    	turn("LRRLL");
    	// Finishes level 1 in five moves, the three-medal case in the parameterized test.
    	waitFor("the win screen", img -> count(img, 330, sprite(0, 1)) == 3 * 32);
     }

     //holds the key until the screen changes (S reads Enter on its release), then waits until the board is at rest
     private void press (int key)
     {
    	BufferedImage before = screen();
    	send(KeyEvent.KEY_PRESSED, key);
    	// S acts on Enter only when it is released, so without this early release the screen would
    	// never change and waitFor would time out.
    	if (key == KeyEvent.VK_ENTER) send(KeyEvent.KEY_RELEASED, key);
    	waitFor("the screen to change", img -> !same(img, before));
    	send(KeyEvent.KEY_RELEASED, key);
    	BufferedImage last = screen();
    	// The 300 ms window restarts whenever a capture differs from the previous one, so
    	// animations must stop before press returns.
    	for (long still = System.nanoTime(); System.nanoTime() - still < 300_000_000L; robot.delay(20))
    	{
    	  BufferedImage now = screen();
    	  if (!same(now, last)) still = System.nanoTime();
    	  last = now;
    	}
     }

     private void send (int id, int key)
     {
    	// Modifiers 0 and CHAR_UNDEFINED: S gets only key codes, delivered straight to
    	// processEvent, so no keyboard focus is needed.
    	s.processEvent(new KeyEvent(s, id, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
     }

     private void waitFor (String what, Predicate<BufferedImage> shows)
     {
    	for (long start = System.nanoTime(); System.nanoTime() - start < 30_000_000_000L; robot.delay(20))
    	{
    	  if (shows.test(screen())) return;
    	}
    	fail("timed out waiting for " + what);
     }

     private BufferedImage screen ()
     {
    	// These are real screen pixels, so a window covering the frame makes every check fail.
    	return robot.createScreenCapture(new Rectangle(s.getLocationOnScreen(), s.getSize()));
     }

     private static boolean same (BufferedImage a, BufferedImage b)
     {
    	// Compares every pixel; images of different sizes give arrays of different lengths and
    	// count as different.
    	return Arrays.equals(a.getRGB(0, 0, a.getWidth(), a.getHeight(), null, 0, a.getWidth()), b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()));
     }

     //the colour of the middle of sprite cell (column, row) of d.gif
     private int sprite (int column, int row)
     {
    	// Sheet cells are 8 pixels square; for example, sprite(4, 2) samples (36, 20).
    	return sheet.getRGB(column * 8 + 4, row * 8 + 4);
     }

     //the colour in the middle of a board cell while down is down
     private static int cell (BufferedImage img, int width, int height, int column, int row)
     {
    	// Cells are 32 pixels and the board is centred; for example, width 6, column 2 gives x =
    	// 160 - 96 + 64 + 16 = 144, and row 4 gives y = 288.
    	return img.getRGB(160 - 16 * width + 32 * column + 16, 240 - 16 * height + 32 * row + 16);
     }

     private boolean showsLevel (BufferedImage img, int level, int width, int height, int playerColumn, int playerRow)
     {
    	// The label is right-aligned so that it ends at x = 310, with baseline 21.
    	return cell(img, width, height, playerColumn, playerRow) == sprite(0, 0)
    	  && showsText(img, "Level " + level + "/15", FONT_SMALL, 0x323232, sprite(4, 2), w -> 310 - w, 21);
     }

     private static int count (BufferedImage img, int y, int color)
     {
    	int n = 0;
    	// Scans a single row across the full width and counts exact colour matches.
    	for (int x = 0; x < img.getWidth(); x++) if (img.getRGB(x, y) == color) n++;
    	return n;
     }

     private static boolean meter (BufferedImage img, int color, int width)
     {
    	// The meter starts at x = 4 on row 10; for width 185, pixels 4 to 188 share the colour and
    	// pixel 189 must differ.
    	return img.getRGB(4, 10) == (0xFF000000 | color) && img.getRGB(3 + width, 10) == img.getRGB(4, 10) && img.getRGB(4 + width, 10) != img.getRGB(4, 10);
     }

     //whether img shows text as S draws it on a flat background: left edge from the text's width, and baseline
     private static boolean showsText (BufferedImage img, String text, Font font, int color, int background, IntUnaryOperator left, int baseline)
     {
    	BufferedImage expected = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
    	Graphics2D g = expected.createGraphics();
    	g.setColor(new Color(background));
    	g.fillRect(0, 0, expected.getWidth(), expected.getHeight());
    	// Edge pixels match only if S draws with the same antialiasing and font.
    	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    	g.setFont(font);
    	g.setColor(new Color(color));
    	FontMetrics metrics = g.getFontMetrics();
    	int width = metrics.stringWidth(text);
    	int x0 = left.applyAsInt(width);
    	g.drawString(text, x0, baseline);
    	// Checks only the box from the ascent line down to the baseline across the text's width;
    	// descenders and all other pixels are ignored.
    	for (int y = baseline - metrics.getAscent(); y < baseline; y++)
    	{
    	  // Returns false at the first pixel that differs.
    	  for (int x = x0; x < x0 + width; x++) if (img.getRGB(x, y) != expected.getRGB(x, y)) return false;
    	}
    	return true;
     }
  }
