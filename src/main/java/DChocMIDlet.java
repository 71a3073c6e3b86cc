import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet base: starts the canvas and the resources on the first startApp, then runs the main loop
 * in its own thread, one logic update and one repaint a frame, until quitRequested is set.
 */
public abstract class DChocMIDlet extends MIDlet implements Runnable
{
  /** Each frame lasts at least this long, so the loop keeps a steady rate instead of spinning. */
  private static final int FRAME_MS = 25;
  /**
   * Set by the constructor; the static helpers use it, so they need a constructed MIDlet first.
   */
  private static DChocMIDlet instance;
  private static boolean timerSkipped;
  public boolean quitRequested;
  private Thread loop;
  /**
   * Start of the current frame; resetTimer on start and resume keeps paused time out of the next
   * delta.
   */
  private long frameTime;
  
  protected DChocMIDlet()
  {
    instance = this;
  }
  
  public static DChocMIDlet getInstance()
  {
    return instance;
  }
  
  /** The time until the next frame is not counted in the delta handed on. */
  public static void skipTimer()
  {
    timerSkipped = true;
  }
  
  public static void setCurrent(Displayable displayable)
  {
    Display.getDisplay(instance).setCurrent(displayable);
  }
  
  public static void openBrowser(String url)
  {
    try
    {
      // A refused or failed request is ignored.
      instance.platformRequest(url);
    }
    catch (Exception localException) {}
  }
  
  public void resetTimer()
  {
    frameTime = System.currentTimeMillis();
  }
  
  public ListMenu getNewMenuObject()
  {
    return new ListMenu();
  }
  
  /** The first call starts the game and its loop; later calls (every showNotify) only resume. */
  public void startApp()
  {
    // A started loop means this is a resume.
    if (loop != null)
    {
      appEventOccurred(1);
      resetTimer();
      return;
    }
    // The thread starts only after the resources load and event 2 is sent, so the first update
    // sees them.
    loop = new Thread(this);
    GameScreen.setMidlet(this);
    GameScreen.initResources();
    GameScreen.setFullScreen(true);
    appEventOccurred(2);
    resetTimer();
    loop.start();
  }
  
  public void pauseApp()
  {
    appEventOccurred(0);
    GameScreen.dispatchKeyBuffer(0);
  }
  
  /** Ends the loop, which then tells the host that the MIDlet is destroyed. */
  public void destroyApp(boolean unconditional)
  {
    quitRequested = true;
  }
  
  public void run()
  {
    while (!quitRequested)
    {
      long now = System.currentTimeMillis();
      int delta = timerSkipped ? 0 : (int)(now - frameTime);
      timerSkipped = false;
      frameTime = now;
      logicUpdate(delta);
      GameScreen.getTrialController().advanceTimer(delta);
      GameScreen.repaintNow();
      try
      {
        // Sleeps what is left of the 25 ms: a 10 ms frame sleeps 15, and a 40 ms frame still
        // sleeps 1.
        Thread.sleep(Math.max(1L, FRAME_MS - (System.currentTimeMillis() - now)));
      }
      catch (InterruptedException localInterruptedException) {}
    }
    // notifyDestroyed comes from the loop thread, after its last frame.
    destroyApp(true);
    notifyDestroyed();
  }
  
  public void doPostDraw(Graphics g) {}
  
  public abstract void logicUpdate(int deltaTime);
  
  public abstract void doDraw(Graphics g);
  
  public abstract void keyEventOccurred(int keyCode, int state);
  
  public abstract void pointerEventOccurred(int x, int y, int event);
  
  public abstract void appEventOccurred(int event);
  
  public abstract String[][] getHighscoreTables();
  
  public abstract String getFormattedScore(int table, int position, int score);
}
