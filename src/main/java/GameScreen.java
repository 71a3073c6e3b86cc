/*
 * Full-screen MIDP canvas that passes drawing and key input to the DChocMIDlet and gives the game
 * static helpers for packed resources, localized and JAD-overridable strings, soft-key menus and
 * record-store saves. Resource packs are read whole into one cached byte array, and readResource,
 * loadImage and getLocalizedString cut entries out of it using the pack's offset table. Pressed
 * keys stay in a growing buffer until released, so they can later be replayed as releases.
 * setMidlet must run before initResources, and initResources before registerMenuItem or
 * updateSoftKey, because those use the instance and the menu table it creates.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen
  extends GameCanvas
  implements PlayerListener
{
  private static DChocMIDlet midlet;
  /**
   * Set when full-screen mode is switched off through setFullScreen, so that hideNotify then skips
   * calling pauseApp.
   */
  private static boolean paused;
  private static int leftCommand;
  private static String leftLabel;
  private static Image leftIcon;
  private static int leftPriority;
  private static int rightCommand;
  private static String rightLabel;
  private static Image rightIcon;
  private static int rightPriority;
  /**
   * Created in initResources and filled by registerMenuItem with up to four entries per menu id,
   * told apart by the top byte of the key.
   */
  private static Hashtable menuItems;
  private static Font font;
  /**
   * True only while repaintNow runs, so a repaint the system requests at any other time draws
   * nothing.
   */
  private static boolean repainting;
  public static GameScreen instance;
  /**
   * Codes of keys pressed and not yet released, in press order; keyCount is the index of the last
   * one, with -1 meaning empty.
   */
  private static int[] keyBuffer;
  private static int keyCount;
  private static int barHeight;
  private static Player player;
  /**
   * loadResource handles only format 0, reading from the class path; with any other value every
   * pack load fails.
   */
  private static int resourceFormat = 0;
  /**
   * Only one pack is cached at a time: asking for a different name drops the current data, so
   * alternating between "r" and "l" packs reloads each one.
   */
  private static String loadedResourceName;
  private static byte[] resourceData;
  private static int languageIndex;
  private static String[] defaultTexts;
  private static String[] appStrings;
  private static boolean saveDisabled;
  private static TrialController trialController;
  
  static
  {
    String[] mimeTypes = {
      "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };
    String[] extensions = {
      ".mid", ".wav", ".amr", ".mp3" };
  }
  
  public GameScreen()
  {
    super(false);
    setFullScreenMode(true);
    keyBuffer = new int[5];
    keyCount = -1;
  }
  
  public static int getScreenHeight()
  {
    return instance.getHeight();
  }
  
  /** Upper 16 bits of the id select the resource pack, lower 16 bits the entry in it. */
  public static byte[] readResource(int fileId)
  {
    byte[] result = null;
    if (fileId != -1)
    {
      // Example: id 0x00020005 loads pack "r2" and returns its entry 5.
      int resIndex = fileId >>> 16;
      int entryIndex = fileId & 0xFFFF;
      String resName = "r" + resIndex;
      loadResource(resName);
      result = getResourceEntry(entryIndex);
    }
    return result;
  }
  
  public final void playerUpdate(Player player, String event, Object eventData) {}
  
  private static int readBigEndianInt(int pos)
  {
    int b1 = resourceData[pos] & 0xFF;
    int b2 = resourceData[(pos + 1)] & 0xFF;
    int b3 = resourceData[(pos + 2)] & 0xFF;
    int b4 = resourceData[(pos + 3)] & 0xFF;
    return b1 << 24 | b2 << 16 | b3 << 8 | b4;
  }
  
  /** Maps game actions to the matching number keys; digits, '*' and '#' pass through. */
  public static int mapKeyCode(int keyCode)
  {
    int gameAction = 0;
    // Digit, star and pound codes return unchanged before any game-action lookup.
    if (((keyCode >= '0') && (keyCode <= '9')) || (keyCode == KEY_STAR) || (keyCode == KEY_POUND)) {
      return keyCode;
    }
    try
    {
      // getGameAction may throw for a code the device doesn't know; the catch leaves the action at
      // 0, so the method returns 0.
      gameAction = instance.getGameAction(keyCode);
    }
    catch (Exception localException) {}
    if (gameAction != 0)
    {
      int mapped = 0;
      if (gameAction == FIRE) {
        // FIRE maps to the centre key.
        mapped = KEY_NUM5;
      } else if (gameAction == UP) {
        mapped = '2';
      } else if (gameAction == DOWN) {
        mapped = '8';
      } else if (gameAction == LEFT) {
        mapped = '4';
      } else if (gameAction == RIGHT) {
        mapped = '6';
      }
      return mapped;
    }
    return 0;
  }
  
  public static DataInputStream openResourceStream(int fileId)
  {
    if (fileId != -1) {
      return new DataInputStream(new ByteArrayInputStream(readResource(fileId)));
    }
    return null;
  }
  
  public final void paint(Graphics g)
  {
    // The flag keeps drawing tied to repaintNow, where serviceRepaints forces this call to happen
    // while the flag is still true.
    if (repainting)
    {
      midlet.doDraw(g);
      drawSoftKeys(g);
      midlet.doPostDraw(g);
    }
  }
  
  public static void setMidlet(DChocMIDlet midlet)
  {
    if (instance == null) {
      instance = new GameScreen();
    }
    GameScreen.midlet = midlet;
  }
  
  private static void drawSoftKeys(Graphics g)
  {
    // The clip is reset to the full screen so that a clip left by the game's drawing can't hide
    // the soft keys.
    g.setClip(0, 0, getScreenWidth(), getScreenHeight());
    int screenW = getScreenWidth();
    
    int baseY = getScreenHeight() - 2;
    g.setFont(font);
    if (leftCommand != -1) {
      if (leftIcon != null) {
        // Anchor 20 is TOP|LEFT; drawing at baseY minus the icon height puts the icon's bottom
        // edge 2 pixels above the screen's bottom.
        g.drawImage(leftIcon, 2, baseY - leftIcon.getHeight(), 20);
      } else {
        g.setColor(16777215);
        // Anchor 36 is BOTTOM|LEFT and the colour is white; labels are used only when no icon was
        // registered.
        g.drawString(leftLabel, 3, baseY - 1, 36);
      }
    }
    if (rightCommand != -1) {
      if (rightIcon != null) {
        g.drawImage(rightIcon, 
          screenW - 2 - rightIcon.getWidth(), baseY - rightIcon.getHeight(), 20);
      } else {
        g.setColor(16777215);
        // Anchor 40 is BOTTOM|RIGHT, so the label ends 2 pixels from the right edge.
        g.drawString(rightLabel, screenW - 2, baseY - 1, 40);
      }
    }
  }
  
  public static Image loadImage(int fileId)
  {
    Image result = null;
    if (fileId != -1)
    {
      byte[] data = readResource(fileId);
      result = Image.createImage(data, 0, data.length);
    }
    return result;
  }
  
  public final void keyPressed(int keyCode)
  {
    // Mode 3 does nothing in dispatchKeyBuffer, which only acts on mode 0.
    dispatchKeyBuffer(3);
    keyCount += 1;
    // When full, the buffer grows by one slot, so any number of held keys can be tracked.
    if (keyCount >= keyBuffer.length)
    {
      int[] oldBuffer = keyBuffer;
      keyBuffer = new int[oldBuffer.length + 1];
      System.arraycopy(oldBuffer, 0, keyBuffer, 0, oldBuffer.length);
    }
    keyBuffer[keyCount] = keyCode;
    // -6 and -7 are handled as the left and right soft keys: they are still recorded in the
    // buffer, but they send the assigned command with event type 3, or nothing when no command is
    // set.
    if (keyCode == -6)
    {
      if (leftCommand == -1) {
        return;
      }
      midlet.keyEventOccurred(leftCommand, 3);
    }
    else if (keyCode == -7)
    {
      if (rightCommand == -1) {
        return;
      }
      midlet.keyEventOccurred(rightCommand, 3);
    }
    else
    {
      // Other keys go to the midlet as event type 0; keyReleased sends 1 and keyRepeated sends 2.
      midlet.keyEventOccurred(keyCode, 0);
    }
  }
  
  public final void keyReleased(int keyCode)
  {
    int removed = 0;
    // Compacts the buffer in place, dropping every copy of the released code. Example: [53,50,53]
    // with keyCount 2 and a release of 53 gives removed 2, leaving [50] and keyCount 0.
    for (int i = 0; i <= keyCount; i++)
    {
      if (keyBuffer[i] == keyCode) {
        removed++;
      }
      else {
        keyBuffer[i - removed] = keyBuffer[i];
      }
    }
    keyCount -= removed;
    if (keyCode == -6) {
      return;
    }
    if (keyCode == -7) {
      return;
    }
    midlet.keyEventOccurred(keyCode, 1);
  }
  
  /** Keys in the table: 0x0xxxxxx label id, 0x1xxxxxx label text, 0x2xxxxxx icon, 0x3xxxxxx priority. */
  public static void registerMenuItem(int menuId, int labelId, Image icon, int priority)
  {
    Integer key = new Integer(menuId);
    menuItems.put(key, new Integer(labelId));
    key = new Integer(16777216 | menuId);
    // The label text is resolved once, at registration, through getLocalizedString.
    menuItems.put(key, getLocalizedString(labelId));
    if (icon != null)
    {
      key = new Integer(33554432 | menuId);
      menuItems.put(key, icon);
    }
    key = new Integer(50331648 | menuId);
    menuItems.put(key, new Integer(priority));
  }
  
  public static void repaintNow()
  {
    repainting = true;
    // serviceRepaints blocks until paint has run, which is why the flag can be cleared right after
    // it.
    instance.repaint();
    instance.serviceRepaints();
    repainting = false;
  }
  
  private static void closePlayer(Player p)
  {
    if (p != null) {
      try
      {
        p.close();
      }
      catch (Exception localException) {}
    }
  }
  
  public final void showNotify()
  {
    try
    {
      midlet.startApp();
    }
    catch (Throwable localThrowable) {}
  }
  
  public static void resetSoftKeys()
  {
    leftLabel = null;
    leftIcon = null;
    leftCommand = -1;
    rightLabel = null;
    rightIcon = null;
    rightCommand = -1;
  }
  
  public static void setFullScreen(boolean fullScreen)
  {
    // Switching to false marks the screen as paused on purpose, so the hideNotify that follows
    // does not call pauseApp.
    instance.setFullScreenMode(fullScreen);
    if (fullScreen)
    {
      paused = false;
      DChocMIDlet.setCurrent(instance);
    }
    else
    {
      paused = true;
    }
  }
  
  public static byte[] loadRecordStore(String name)
  {
    DChocMIDlet.skipTimer();
    byte[] data = null;
    try
    {
      // Passing false means a store that doesn't exist throws; the catch then returns null. Only
      // record 1 is read, which matches the single record that the save methods write.
      RecordStore rs = RecordStore.openRecordStore(name, false);
      try
      {
        data = rs.getRecord(1);
      }
      finally
      {
        rs.closeRecordStore();
      }
    }
    catch (Exception localException) {}
    return data;
  }
  
  public static int getBarHeight()
  {
    return barHeight;
  }
  
  public static String getLocalizedString(int textId)
  {
    String result = null;
    // -1 yields null and -2 yields the empty string; for any other id a failure while loading or
    // decoding is caught and leaves the result null.
    if (textId == -1) {
      return null;
    }
    if (textId == -2) {
      return "";
    }
    try
    {
      int resIndex = textId >>> 16;
      int entryIndex = textId & 0xFFFF;
      
      // Strings live in packs named "l<language>_<pack>", where each entry begins with a
      // modified-UTF string read by readUTF.
      String resName = "l" + languageIndex + "_" + resIndex;
      loadResource(resName);
      
      byte[] data = getResourceEntry(entryIndex);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      
      result = dis.readUTF();
      dis.close();
    }
    catch (Exception localException1) {}
    switch (textId)
    {
    // Text id 48 is always replaced by this fixed literal, whatever the pack held.
    case 48: 
      result = "游戏名称：\\n疯狂机器人(巧克力)\\n发行商：\\n示例公司\\n客服电话：\\n000-00000000\\n客服信箱：\\nsupport@publisher.example\\n公司网站：\\nwww.publisher.example";
    }
    return result;
  }
  
  public static void clearResources()
  {
    loadedResourceName = null;
    resourceData = null;
  }
  
  /** Mode 0 sends a release event for every key still held and empties the buffer. */
  public static void dispatchKeyBuffer(int mode)
  {
    if (mode == 0)
    {
      for (int i = 0; i <= keyCount; i++) {
        midlet.keyEventOccurred(keyBuffer[i], 1);
      }
      keyCount = -1;
    }
  }
  
  public static int getScreenWidth()
  {
    return instance.getWidth();
  }
  
  /** Replaces "%U" for a single parameter, otherwise "%0U", "%1U", ... */
  public static String formatMessage(String message, String[] params)
  {
    try
    {
      if (params.length == 1) {
        // replaceToken changes only the first occurrence of a token. With a null params array, the
        // exception is caught and the message comes back unchanged. Example: "%0U of %1U" with
        // ["3","5"] gives "3 of 5".
        message = replaceToken(message, "%U", params[0]);
      } else {
        for (int i = 0; i < params.length; i++) {
          message = replaceToken(message, "%" + i + "U", params[i]);
        }
      }
    }
    catch (Exception localException) {}
    return message;
  }
  
  public final void keyRepeated(int keyCode)
  {
    if (keyCode == -6) {
      return;
    }
    if (keyCode == -7) {
      return;
    }
    midlet.keyEventOccurred(keyCode, 2);
  }
  
  /** Reads a whole resource pack whose first four bytes hold its total size. */
  private static boolean loadResource(String resourceName)
  {
    boolean success = false;
    if (resourceName.equals(loadedResourceName))
    {
      success = true;
    }
    else
    {
      DChocMIDlet.skipTimer();
      loadedResourceName = null;
      resourceData = null;
      try
      {
        switch (resourceFormat)
        {
        case 0: 
          resourceData = new byte[4];
          Class cls = instance.getClass();
          InputStream is = cls.getResourceAsStream(resourceName);
          if (is != null)
          {
            // The first four bytes give the pack's total size including themselves. The new array
            // leaves bytes 0 to 3 as zero, and the loop fills it from offset 4, so entry offsets
            // count from the start of the pack file.
            is.read(resourceData, 0, 4);
            int totalSize = readBigEndianInt(0);
            int bytesRead = 4;
            resourceData = new byte[totalSize];
            while (bytesRead < totalSize) {
              bytesRead += is.read(resourceData, bytesRead, 
                totalSize - bytesRead);
            }
            is.close();
            loadedResourceName = resourceName;
            success = true;
          }
          break;
        }
      }
      catch (Exception localException) {}
    }
    return success;
  }
  
  /** Pack layout: total size at 0, entry count at 4, entry offsets from 8. */
  private static byte[] getResourceEntry(int entryIndex)
  {
    int totalLength = resourceData.length;
    int entryCount = readBigEndianInt(4);
    int startOffset = readBigEndianInt(8 + entryIndex * 4);
    
    int endOffset;
    // The last entry runs to the end of the data, and each other entry runs up to the next entry's
    // offset. Example: with 3 entries, entry 1 spans from the offset at byte 12 up to the offset
    // at byte 16.
    if (entryIndex == entryCount - 1) {
      endOffset = totalLength;
    } else {
      endOffset = readBigEndianInt(8 + entryIndex * 4 + 4);
    }
    int entrySize = endOffset - startOffset;
    byte[] result = new byte[entrySize];
    System.arraycopy(resourceData, startOffset, result, 0, entrySize);
    return result;
  }
  
  public static void updateSoftKey(int menuId, int state)
  {
    String label = (String)menuItems.get(new Integer(16777216 | menuId));
    Image icon = (Image)menuItems.get(new Integer(33554432 | menuId));
    // The priority is unboxed without a check, so the menu id must have been registered first.
    int priority = ((Integer)menuItems.get(new Integer(50331648 | menuId))).intValue();
    boolean isLeft = true;
    int nextSlot = -1;
    if (state == 0)
    {
      // With state 0 the slot is chosen automatically. Priorities 0 and 1 prefer the left key, and
      // any other value prefers the right. If the left key holds priority 1 and a priority-0 item
      // arrives, the new item takes the left key. resetSoftKeys then clears both keys, and the
      // displaced command goes to the right key through state 3.
      if ((priority == 0) || (priority == 1))
      {
        if (leftCommand != -1)
        {
          if (priority < leftPriority)
          {
            nextSlot = leftCommand;
          }
          else
          {
            isLeft = false;
          }
        }
        else {
          isLeft = true;
        }
      }
      else if (rightCommand != -1)
      {
        if (priority > rightPriority)
        {
          nextSlot = rightCommand;
          isLeft = false;
        }
      }
      else
      {
        isLeft = false;
      }
      // The displaced command is placed again on the other soft key
      if (nextSlot != -1)
      {
        resetSoftKeys();
        if (isLeft) {
          updateSoftKey(nextSlot, 3);
        } else {
          updateSoftKey(nextSlot, 1);
        }
      }
    }
    else if (state == 1)
    {
      // State 1 forces the left key; any state other than 0 or 1 forces the right key.
      isLeft = true;
    }
    else
    {
      isLeft = false;
    }
    if (isLeft)
    {
      leftCommand = menuId;
      leftIcon = icon;
      leftLabel = label;
      leftPriority = priority;
    }
    else
    {
      rightCommand = menuId;
      rightIcon = icon;
      rightLabel = label;
      rightPriority = priority;
    }
  }
  
  public static String getAppString(int index)
  {
    // Indexes are 1-based, matching the "DCHOC-n" numbering and the index bytes in resource "p".
    return appStrings[(index - 1)];
  }
  
  public static void saveRecordWithMode(String name, byte[] data, int mode)
  {
    DChocMIDlet.skipTimer();
    // Mode 1 writes even while saving is disabled.
    if ((saveDisabled) && (mode != 1)) {
      return;
    }
    try
    {
      // Deleting first leaves the new store with exactly one record, so it gets id 1, which
      // loadRecordStore reads. A null array therefore only deletes the store.
      RecordStore.deleteRecordStore(name);
    }
    catch (Exception localException1) {}
    if (data != null) {
      try
      {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try
        {
          rs.addRecord(data, 0, data.length);
        }
        finally
        {
          rs.closeRecordStore();
        }
      }
      catch (Exception localException2) {}
    }
  }
  
  public static void releasePlayer()
  {
    closePlayer(player);
    player = null;
  }
  
  public static void saveRecord(String name, byte[] data)
  {
    DChocMIDlet.skipTimer();
    if (saveDisabled) {
      return;
    }
    try
    {
      // Same delete-then-add sequence as saveRecordWithMode, but with no mode that bypasses
      // saveDisabled.
      RecordStore.deleteRecordStore(name);
    }
    catch (Exception localException1) {}
    if (data != null) {
      try
      {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try
        {
          rs.addRecord(data, 0, data.length);
        }
        finally
        {
          rs.closeRecordStore();
        }
      }
      catch (Exception localException2) {}
    }
  }
  
  private static String replaceToken(String source, String token, String replacement)
  {
    int index = source.indexOf(token);
    if (index >= 0) {
      // Only the first match is replaced.
      return source.substring(0, index) + replacement + 
      
        source.substring(index + token.length());
    }
    return source;
  }
  
  public final void hideNotify()
  {
    try
    {
      // Pausing the midlet is skipped when setFullScreen(false) switched the screen away on
      // purpose.
      if (!paused) {
        midlet.pauseApp();
      }
    }
    catch (Throwable localThrowable) {}
  }
  
  public static void setSaveEnabled(boolean enabled)
  {
    saveDisabled = (!enabled);
  }
  
  /** Loads app strings from resource "p", overridden by "DCHOC-n" JAD properties. */
  public static void initResources()
  {
    DChocMIDlet.skipTimer();
    appStrings = new String[24];
    try
    {
      Class cls = instance.getClass();
      InputStream is = cls.getResourceAsStream("p");
      if (is != null)
      {
        DataInputStream dis = new DataInputStream(is);
        try
        {
          // Each record in "p" is a 1-based index byte followed by a UTF string, read until EOF.
          // An index outside 1 to 24 throws, and the outer catch stops reading.
          for (;;)
          {
            byte index = dis.readByte();
            String value = dis.readUTF();
            appStrings[(index - 1)] = value;
          }
        }
        catch (EOFException localEOFException)
        {
          dis.close();
        }
      }
    }
    catch (Exception localException1) {}
    // JAD properties "DCHOC-1" to "DCHOC-24" replace any value read from "p".
    for (int j = 1; j <= 24; j++)
    {
      String value = ((MIDlet)DChocMIDlet.getInstance()).getAppProperty(
        "DCHOC-" + j);
      if (value != null) {
        appStrings[(j - 1)] = value;
      }
    }
    defaultTexts = new String[1];
    defaultTexts[0] = getLocalizedString(1);
    menuItems = new Hashtable();
    // Both soft keys start empty; -1 is the value paint and the key handlers treat as no command.
    leftCommand = -1;
    rightCommand = -1;
    // The bar height is the font's height plus 6 pixels of padding.
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    barHeight = font.getHeight() + 2 + 2 + 2;
  }
  
  public static TrialController getTrialController()
  {
    // Created lazily on first request; later calls return the same controller.
    if (trialController == null) {
      trialController = new TrialController();
    }
    return trialController;
  }
  
  public static HighscoreMenu createHighscoreMenu()
  {
    // Unlike getTrialController, every call builds a new menu.
    return new HighscoreMenu();
  }
}
