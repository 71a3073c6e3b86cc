/*
 * Decides at startup whether the app may run, then drives the blocking dialogs shown when it may
 * not. The constructor reads configuration strings, counts launches in a one-byte record store
 * entry, and sets state to 1 once the count passes the configured maximum. Each state (0, 1 or 2)
 * selects one of three menus built lazily by buildMenus. handleInput forwards actions to the
 * current menu and maps its commands to resuming play, opening the link or closing the app.
 * advanceTimer and handleKey change the state from outside, so the next handleInput call switches
 * menus.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrialController implements Runnable {
    private boolean enabled;
    private boolean finished;
    private ListMenu currentMenu;
    private ListMenu[] menus;
    private String link;
    private int state;
    private int timeLimit;
    private int elapsed;
    private boolean timing;
    private int launchCount;
    private int maxLaunches;
    private boolean hasLink;

    public TrialController() {
        this.state = 0;
        this.link = GameScreen.getAppString(10);
        // Every public entry point checks this flag and does nothing, or returns a neutral value,
        // when app string 10 is absent.
        this.enabled = this.link != null;
        this.hasLink = !"nolink".equals(this.link);

        String tmp;
        if ((tmp = GameScreen.getAppString(11)) != null) {
            // The configured value is in seconds and is kept in milliseconds, so "30" gives 30000;
            // when it is absent it stays 0, which makes advanceTimer do nothing.
            this.timeLimit = Integer.parseInt(tmp) * 1000;
        }

        String limitStr;
        if ((limitStr = GameScreen.getAppString(12)) != null) {
            this.maxLaunches = Integer.parseInt(limitStr);
            if (this.maxLaunches != 0) {
                byte[] launchRecord;
                if ((launchRecord = GameScreen.loadRecordStore("pc")) != null) {
                    // The count is stored as one byte and increased on every construction, but
                    // only when a nonzero maximum is configured.
                    this.launchCount = launchRecord[0];
                } else {
                    launchRecord = new byte[1];
                }
                this.launchCount++;
                launchRecord[0] = (byte) this.launchCount;
                GameScreen.saveRecordWithMode("pc", launchRecord, 1);
                // With a maximum of 3, the fourth launch makes the count 4, which exceeds 3, so
                // the app starts in state 1.
                if (this.launchCount > this.maxLaunches) {
                    this.state = 1;
                }
            }
        }
    }

    /**
     * Returns true only for keys 2 and 4, which it handles itself. Key 2 disables saving and picks
     * state 1 if the launch limit is passed, otherwise state 0. Key 4 stops the timer and picks
     * state 2.
     */
    public final boolean handleKey(int key) {
        if (!this.enabled) return false;

        if (key == 2) {
            GameScreen.setSaveEnabled(false);
            this.state = this.launchCount > this.maxLaunches ? 1 : 0;
            return true;
        }

        if (key == 4) {
            this.timing = false;
            this.state = 2;
            return true;
        }

        return false;
    }

    /**
     * Returns 2 when disabled, 4 when a menu command resumes play and 0 otherwise.
     */
    public final int handleInput(int action) {
        if (!this.enabled) return 2;
        if (this.finished) return 0;

        int result = 0;

        if (this.menus == null) {
            this.buildMenus();
        }

        // After a state change, the first call only swaps and resets the menu. The action is
        // passed to tick from the next call onward.
        if (this.currentMenu == null || this.currentMenu != this.menus[this.state]) {
            this.currentMenu = this.menus[this.state];
            this.currentMenu.resetScroll();
        } else {
            int[] menuResult = this.currentMenu.tick(action);
            if (menuResult != null) {
                // Commands 1 and 5 restart timing and resume, command 24 opens the link and then
                // closes the app, and command 6 just closes it.
                if (menuResult[1] == 1) {
                    this.timing = true;
                    result = 4;
                } else if (menuResult[1] == 24) {
                    DChocMIDlet.openBrowser(this.link);
                    this.finished = true;
                } else if (menuResult[1] == 5) {
                    this.timing = true;
                    result = 4;
                } else if (menuResult[1] == 6) {
                    this.finished = true;
                }
            }
        }

        // Dropping the menus makes the next call rebuild them with the current launch count.
        if (result != 0) {
            this.state = 0;
            GameScreen.setSaveEnabled(true);
            this.currentMenu = null;
            this.menus = null;
        }

        if (this.finished) {
            try {
                // Any exception from shutting down is ignored, so the method still returns its
                // result.
                DChocMIDlet.getInstance().destroyApp(false);
            } catch (Exception e) {
            }
        }

        return result;
    }

    public final void paint(Graphics g) {
        if (!this.enabled || this.finished) return;
        if (this.currentMenu != null) {
            this.currentMenu.paint(g, 0, 0);
        }
    }

    public final void handlePointer(int x, int y) {
        if (!this.enabled || this.finished) return;
        if (this.currentMenu != null) {
            this.currentMenu.handleKey(x, y);
        }
    }

    public final void run() {
    }

    public final void buildMenus() {
        String trialAdprompt = GameScreen.getLocalizedString(-2);
        // The remaining count includes the current launch: with a maximum of 5 and a count of 3,
        // it shows 3.
        String pendingLimit = (this.maxLaunches > 0)
                ? trialAdprompt + "\\n" + GameScreen.formatMessage(GameScreen.getLocalizedString(-2),
                new String[]{"" + (this.maxLaunches - this.launchCount + 1)})
                : trialAdprompt;
        String launchInfo = GameScreen.getLocalizedString(-2);

        String linkDialogMsg;
        String limitMsg;
        if (this.hasLink) {
            // Command 24 is registered only when a real link is configured, matching the action
            // keys added below.
            GameScreen.registerMenuItem(24, 123, null, 0);
            linkDialogMsg = launchInfo + "\\n" + GameScreen.getLocalizedString(-2);
            limitMsg = GameScreen.getLocalizedString(-2);
        } else {
            limitMsg = GameScreen.getLocalizedString(-2);
            linkDialogMsg = launchInfo + "\\n" + limitMsg;
        }

        // Indexed directly by state, so state must stay within 0 to 2.
        this.menus = new ListMenu[3];
        String gameName = GameScreen.getLocalizedString(-2);

        // Menu shown in state 0.
        this.menus[0] = DChocMIDlet.getInstance().getNewMenuObject();
        this.menus[0].initialize(1, 2, 0);
        this.menus[0].setTitle(gameName, (Image) null, 1);
        this.menus[0].setItem(1, 1, pendingLimit, (Image[]) null, 0);
        this.menus[0].setActionKey(1, 0);
        this.menus[0].setBounds(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

        // Menu shown in state 1; offers the link when one is configured.
        this.menus[1] = DChocMIDlet.getInstance().getNewMenuObject();
        this.menus[1].initialize(1, 2, 0);
        this.menus[1].setTitle(gameName, (Image) null, 1);
        this.menus[1].setItem(1, 1, linkDialogMsg, (Image[]) null, 0);
        if (this.hasLink) {
            this.menus[1].setActionKey(24, 0);
        }
        this.menus[1].setActionKey(6, 1);
        this.menus[1].setBounds(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

        // Menu shown in state 2; its closing command depends on the launch count.
        this.menus[2] = DChocMIDlet.getInstance().getNewMenuObject();
        this.menus[2].initialize(1, 2, 0);
        this.menus[2].setTitle(gameName, (Image) null, 1);
        this.menus[2].setItem(1, 1, limitMsg, (Image[]) null, 0);
        if (this.hasLink) {
            this.menus[2].setActionKey(24, 0);
        }
        // Past the launch limit, the state-2 menu offers only closing (6); otherwise it offers
        // resuming (5).
        int action = (this.launchCount > this.maxLaunches) ? 6 : 5;
        this.menus[2].setActionKey(action, 1);
        this.menus[2].setBounds(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    /**
     * Delta is added to elapsed only while timing is on and a limit is set. Once elapsed passes
     * the limit, the app switches to state 1, stops timing and reports event 5.
     */
    public final void advanceTimer(int delta) {
        if (!this.timing || this.timeLimit == 0) {
            return;
        }
        this.elapsed += delta;
        if (this.elapsed > this.timeLimit) {
            this.state = 1;
            this.timing = false;
            DChocMIDlet.getInstance().appEventOccurred(5);
        }
    }

    public final String getTitle() {
        if (!this.enabled) return null;
        return GameScreen.getLocalizedString(-2);
    }

    public final int getMode() {
        // Matches handleInput, which returns 2 when disabled.
        return this.enabled ? 4 : 2;
    }
}
