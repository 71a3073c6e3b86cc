/*
 * Keeps a fixed number of top scores per table, persists them as one record, and shows them
 * through two list menus: a table picker and a single-table view. The constructor sizes the score
 * array from the game's table list and loads the stored record; submitScore inserts a result and
 * saves it. A caller is expected to call handleCommand to choose the starting view, then call
 * handleInput repeatedly and paint each frame. handleInput builds the menus on first use and
 * returns 1 once the user backs out.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighscoreMenu {
	private static String[][] highscoreNames;
	/**
	 * Indexed [table][rank-1][field]; row HS_AMOUNT is a spare slot that takes the entry pushed
	 * out by an insert and is never saved.
	 */
	private static int[][][] highscoreScores;
	/**
	 * Static, so all instances share it and each constructor resets it; slots are addressed by the
	 * HS_ constants.
	 */
	private static int[] state;
	
	private boolean isCommandOne;
	
	private ListMenu currentMenu;
	private ListMenu[] menus;
	/**
	 * For each menu, the menu state to return to on back; HS_MENU_EXIT ends the screen.
	 */
	private int[] menuReturnIds;

	public HighscoreMenu() {
		state = new int[HS_STATE_SIZE];
		String[][] highscoreTables = DChocMIDlet.getInstance().getHighscoreTables();
		state[HS_TABLES] = highscoreTables.length;
		state[HS_FIELDS] = 1;
		highscoreScores = new int[state[HS_TABLES]][HS_AMOUNT+1][state[HS_FIELDS]];
		loadScores();
	}
	
	/**
	 * Returns the 1-based rank reached, or -1 when the score does not beat the last stored entry.
	 */
	public final int submitScore(int table, int[] fields, String initials) {
		state[HS_CURRENT_TABLE] = table;
		state[HS_CURRENT_RANK] = insertScore(table, fields);
		return state[HS_CURRENT_RANK];
	}
	
	public final boolean handleCommand(int commandID) {
		isCommandOne = commandID == 1;
		// with a single table (or command 1) the table view is shown directly
		state[HS_MENU_STATE] = (state[HS_TABLES] == 1 || isCommandOne) ? HS_MENU_TABLE : HS_MENU_MAIN;
		// Commands 1 and 2 return false and every other command returns true; every command also
		// resets the view to show.
		if(commandID == 2 || commandID == 1)
			return false;
		else
			return true;
	}
	
	public final int handleInput(int key) {
		DChocMIDlet.skipTimer();
		
		int result = 0;
		if (menus == null) {
			buildMenus();
		}
		
		// A view change only swaps and fills the menu, so the key passed in this call is dropped
		// and 0 is returned.
		if (currentMenu != menus[state[HS_MENU_STATE]]) {
			currentMenu = menus[state[HS_MENU_STATE]];
			if(state[HS_MENU_STATE] == HS_MENU_TABLE){
				// Back from the table view exits when no table picker exists; otherwise it returns
				// to state 0, the picker.
				menuReturnIds[1] = (isCommandOne || state[HS_TABLES] <= 1 ? HS_MENU_EXIT : 0);
				currentMenu.setTitle(highscoreNames[state[HS_CURRENT_TABLE]][0], null, 1);
				String text = "";
				for (int i = 1; i <= HS_AMOUNT; i++) {
					text = text + formatEntry(state[HS_CURRENT_TABLE], i);
					if (i < HS_AMOUNT) {
						// The five lines are joined by a backslash followed by n, not by a newline
						// character.
						text = text + "\\n";
					}
				}
				currentMenu.setItem(0, 1, text, null, -1);
				currentMenu.setBounds(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
			}
			currentMenu.resetScroll();
		} else {
			int[] action;
			if ((action = currentMenu.tick(key)) != null) {
				result = handleAction(action);
			}
		}
		return result;
	}
	
	public final void paint(Graphics g) {
		if (currentMenu != null) {
			currentMenu.paint(g, 0, 0);
		}
	}
	
	public final void onPointer(int x, int y){
		if(currentMenu != null){
			currentMenu.handleKey(x, y);
		}
	}
	
	/**
	 * Example: stored totals 50,40,30,20,10 with 35 shift 10, 20 and 30 down, stop at 40 and store
	 * 35 at index 2, returning 3.
	 */
	private int insertScore(int table, int[] values) {
		int rank = HS_AMOUNT + 1;
		int[] value = new int[HS_FIELDS];
		for (int i = 0; i < values.length; i++) {
			value[i] = values[i];
		}
		
		// A total equal to the last entry does not qualify.
		if (value[HS_TOTAL_SCORE] > highscoreScores[table][HS_AMOUNT-1][HS_TOTAL_SCORE]) {
			for (int i = HS_AMOUNT-1; i >= 0; i--) {
				if (value[HS_TOTAL_SCORE] > highscoreScores[table][i][HS_TOTAL_SCORE]) {
					// Moves the row reference, so rows i and i+1 briefly share one array until row
					// i is overwritten.
					highscoreScores[table][i+1] = highscoreScores[table][i];
					rank--;
					if (i == 0) {
						highscoreScores[table][i] = value;
						break;
					}
				} 
				if (value[HS_TOTAL_SCORE] <= highscoreScores[table][i][HS_TOTAL_SCORE]) {
					highscoreScores[table][i+1] = value;
					break;
				}
			}
			
			saveScores();
			
		} else {
			rank = -1;
		}
		return rank;
	}
	
	private static String formatEntry(int table, int rank) {
		String entry = rank + ". ";
		for (int i = 0; i < HS_FORMAT_SIZE; i++) {
			entry += DChocMIDlet.getInstance().getFormattedScore(table, 0, highscoreScores[state[HS_CURRENT_TABLE]][rank-1][0]);
			// The rank always lies between 1 and 5 here, so a trailing space is always appended.
			if (rank != 0) {
				entry += " ";
			}
		}
		return entry;
	}
	
	private static void saveScores() {
		try {
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOutput);
			// The layout is table, then rank, then field, with rows 0 to 4 only; loadScores reads
			// the same order, for example 2 tables give 10 ints.
			for (int table = 0; table < state[HS_TABLES]; table++) {
				for (int rank = 0; rank < HS_AMOUNT; rank++) {
					for (int field = 0; field < state[HS_FIELDS]; field++) {
						out.writeInt(highscoreScores[table][rank][field]);
					}
				}
			}
			byte[] data = byteOutput.toByteArray();
			GameScreen.saveRecord("hs", data);
			out.close();
			byteOutput.close();
		} catch (Exception e) {
		}
	}
	
	private static void loadScores() {
		try {
			byte[] bytes = null;
			// If the record is shorter than expected, readInt throws and the catch keeps the
			// values read so far.
			if ((bytes = GameScreen.loadRecordStore("hs")) != null) {
				ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes);
				DataInputStream in = new DataInputStream(byteInput);
				for (int table = 0; table < state[HS_TABLES]; table++) {
					for (int rank = 0; rank < HS_AMOUNT; rank++) {
						for (int field = 0; field < state[HS_FIELDS]; field++) {
							highscoreScores[table][rank][field] = in.readInt();
						}
					}
				}
				in.close();
				byteInput.close();
			}
		} catch (Exception e) {
		}
	}
	
	private int handleAction(int[] action) {
		int result = 0;
		if (action[0] == 0) {
			if (action[1] == 5) {
				state[HS_MENU_STATE] = menuReturnIds[state[HS_MENU_STATE]];
				if (state[HS_MENU_STATE] == HS_MENU_EXIT) {
					result = 1;
					currentMenu = null;
					// Clearing menus makes the next handleInput rebuild them from scratch.
					menus = null;
				}
			}
		} else if (action[0] == 1) {
			if (state[HS_MENU_STATE] == HS_MENU_MAIN) {
				// action[1] is the item id, which buildMenus sets to the table index.
				state[HS_CURRENT_TABLE] = action[1];
				state[HS_MENU_STATE] = HS_MENU_TABLE;
			}
		}
		return result;
	}
	
	public final void buildMenus() {
		highscoreNames = DChocMIDlet.getInstance().getHighscoreTables();
		menus = new ListMenu[2];
		menuReturnIds = new int[2];
		
		// The picker exists only when there is more than one table; otherwise its slot stays null.
		if (state[HS_TABLES] != 1) {
			menus[HS_MENU_MAIN] = DChocMIDlet.getInstance().getNewMenuObject();
			menuReturnIds[HS_MENU_MAIN] = HS_MENU_EXIT;
			
			menus[HS_MENU_MAIN].initialize(0, state[HS_TABLES], 0);
			menus[HS_MENU_MAIN].setTitle(GameScreen.getLocalizedString(124), null, 1);
			for (int i = 0; i < state[HS_TABLES]; i++) {
				menus[HS_MENU_MAIN].setItem(i, 0, highscoreNames[i][0], null, i);
			}
			menus[HS_MENU_MAIN].setActionKey(0, 0);
			menus[HS_MENU_MAIN].setActionKey(5, 1);
			menus[HS_MENU_MAIN].setBounds(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		}
		
		menus[HS_MENU_TABLE] = DChocMIDlet.getInstance().getNewMenuObject();
		menus[HS_MENU_TABLE].initialize(1, 1, 0);
		menus[HS_MENU_TABLE].setActionKey(5, 1);
	}
		
	public final String getTitle() {
		return GameScreen.getLocalizedString(124);
	}

	private static final int

	HS_AMOUNT = 5,
	HS_FORMAT_SIZE = 1,

	HS_MENU_MAIN = 0,
	HS_MENU_TABLE = 1,
	// menu state meaning "leave the highscore screen"
	HS_MENU_EXIT = -7,
	
	HS_TABLES = 0,
	HS_FIELDS = 1,
	HS_CURRENT_TABLE = 2,
	HS_MENU_STATE = 3,
	HS_CURRENT_RANK = 4,
	HS_STATE_SIZE = 5,
	
	HS_TOTAL_SCORE = 0;

}
