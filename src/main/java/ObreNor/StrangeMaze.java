package ObreNor;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
  * MIDlet main class
  * Contains all menus and controls the application flow.
  * 
  */
public class StrangeMaze extends MIDlet implements CommandListener {

	// game mode
	public int game_mode = 0;

	// sound on/off
	public boolean sound_on = true;

	// finished game
	public boolean finished_game = false;

	// hints ON/OFF
	public boolean hints_on = false;

	// speed_level
	public int speed_level=0;

	// title
	public String title = "\u041b\u0410\u0411\u0418\u0420\u0418\u041d\u0422 3\u0414"; //LABIRINT 3D

	// expired
	public boolean expired = false;
	private boolean first_run = true;
	private int year;
	private int month;
	private int day;
	private int start_year;
	private int start_month;
	private int start_day;

	// ---------------------------------------------------------
	// STATIC INSTANCE OF THIS MIDLET
	// ---------------------------------------------------------
	
	static StrangeMaze instance;

	// benchmark
	public boolean show_bmark = false;
	public int fps = -1;
	public int scr_width = 0;
	public int scr_height = 0;

	// ---------------------------------------------------------
	// MENUS
	// ---------------------------------------------------------

	// menu
	private List menu;
	private Command menu_select, menu_exit;

	// level
	private List level;
	private Command level_select, level_back;

	// level select
	private List level_sel;
	private Command level_sel_apply, level_sel_back;

	// ---------------------------------------------------------
	// LEVEL CANVAS
	// ---------------------------------------------------------
	private MazeCanvas ml;
	public Command ml_exit, ml_start;

	// ---------------------------------------------------------
	// HELP
	// ---------------------------------------------------------
	private Form help;
	private Command help_back;

	// ---------------------------------------------------------
	// SETTINGS
	// ---------------------------------------------------------
	private List settings;
	private Command settings_select, settings_back;

	// ---------------------------------------------------------
	// GAME TYPES
	// ---------------------------------------------------------
	private List g_game_type;
	private Command g_game_type_select, g_game_type_back;

	// ---------------------------------------------------------
	// GRAPHICS
	// ---------------------------------------------------------
	private List g_graph;
	private Command g_graph_select, g_graph_back;

	// ---------------------------------------------------------
	// AUTOFORWARD
	// ---------------------------------------------------------
	private List g_autoForward;
	private Command g_autoForward_select, g_autoForward_back;

	// ---------------------------------------------------------
	// INPUT
	// ---------------------------------------------------------
	private TextBox input;
	private Command input_ok;

	// ---------------------------------------------------------
	// TEXTBOX
	// ---------------------------------------------------------
	private TextBox tb;
	private Command tb_test;

	// default level
	public int current_level = 1;
	public int initial_level = 1;	
	private int select_level = 1;

	// record store
	// settings
	RecordStore rs = null;
	boolean recordsOpened=false;
	boolean rec_notfound = false;
	boolean recordsError=false;

	byte[] data = new byte[16];

	/**
	  * Builds the menus and starts the demo canvas on the first run
	  */
    public void startApp() {
		Calendar now = Calendar.getInstance();
		year = now.get(Calendar.YEAR) % 1000;
		start_year = now.get(Calendar.YEAR) % 1000;
		
		month = now.get(Calendar.MONTH) + 1;
		start_month = now.get(Calendar.MONTH) + 1;
		
		day = now.get(Calendar.DATE);
		start_day = now.get(Calendar.DATE);

		boolean etch_menus = false;
		int graphic_mode = 0;

		// Menus are built only once. Later calls to startApp are resumes from pauseApp and only
		// reset a few canvas flags.
		if(first_run) {
			// The graphics byte is seeded with the same mode that g_graph is preselected with below. A
			// back press on the graphics menu before any sync restores this index.
			data[4] = (byte)graphic_mode;
			instance = this;

			// Start the demo canvas
			startGame(true);								
			Thread.yield();

			// init the menus (the select commands are only added when etch_menus is set)

			// main menu
			menu = new List(title,Choice.IMPLICIT);

			menu.append("\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430", null); // Novaya igra == New game
			menu.append("\u0423\u0440\u043e\u0432\u043d\u0438", null); // Urovni == Levels
			menu.append("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", null); // Nastrojki == Settings
			menu.append("\u0418\u043d\u0441\u0442\u0440\u0443\u043a\u0446\u0438\u044f", null); // Instruktsiya == Instructions
			menu.append("\u041e\u0431 \u0438\u0433\u0440\u0435", null); // Ob igre == About the game

			if (etch_menus) menu_select = new Command("\u0412\u044b\u0431\u043e\u0440",Command.ITEM,1); // Vybor == Selection
			menu_exit = new Command("\u0412\u044b\u0445\u043e\u0434",Command.EXIT,2); // Vyhod == Exit

			if (etch_menus) menu.addCommand(menu_select);
			menu.addCommand(menu_exit);
			menu.setCommandListener(this);

			// level
			level = new List("\u0423\u0440\u043e\u0432\u043d\u0438",Choice.IMPLICIT); // Urovni == Levels

			if (etch_menus) level_select = new Command("\u0412\u044b\u0431\u043e\u0440",Command.ITEM,1); // Vybor == Selection

			level_back = new Command("\u041d\u0430\u0437\u0430\u0434",Command.BACK,2); // Nazad == Back

			if (etch_menus) level.addCommand(level_select);
			level.addCommand(level_back);

			level.setCommandListener(this);

			// level select
			level_sel = new List("\u0423\u0440\u043e\u0432\u043d\u0438",Choice.IMPLICIT); // Urovni == Levels

			if (etch_menus) level_sel_apply = new Command("\u0412\u044b\u0431\u043e\u0440",Command.ITEM,1); // Vybor == Selection

			level_sel_back = new Command("\u041d\u0430\u0437\u0430\u0434",Command.BACK,2); // Nazad == Back

			if (etch_menus) level_sel.addCommand(level_sel_apply);
			level_sel.addCommand(level_sel_back);

			level_sel.setCommandListener(this);
			first_run = false;

			// settings menu
			settings = new List("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",Choice.IMPLICIT); // Nastrojki == Settings
			settings.append("\u0410\u0432\u0442\u043e \u0432\u043f\u0435\u0440\u0435\u0434", null); // Avto vpered == Auto forward
			settings.append("\u0422\u0438\u043f \u0438\u0433\u0440", null); // Tip igr == Game types
			settings.append("\u0413\u0440\u0430\u0444\u0438\u043a\u0430", null); // Grafika == Graphics

			if (etch_menus) settings_select = new Command("\u0412\u044b\u0431\u043e\u0440",Command.ITEM,1); // Vybor == Selection

			settings_back = new Command("\u041d\u0430\u0437\u0430\u0434",Command.BACK,2); // Nazad == Back

			if (etch_menus) settings.addCommand(settings_select);
			settings.addCommand(settings_back);

			settings.setCommandListener(this);

			// gametypes menu
			g_game_type = new List("\u0422\u0438\u043f \u0438\u0433\u0440",Choice.IMPLICIT); // Tip igr == Game types
			g_game_type.append("\u0413\u043e\u043d\u043a\u0430", null); // Gonka == Race
			g_game_type.append("\u041f\u0440\u0430\u043a\u0442\u0438\u043a\u0430", null); // Praktika == Practice
			g_game_type.setSelectedIndex(0,true);

			if (etch_menus) g_game_type_select = new Command("\u0412\u044b\u0431\u043e\u0440",Command.ITEM,1); // Vybor == Selection

			g_game_type_back = new Command("\u041d\u0430\u0437\u0430\u0434",Command.BACK,2); // Nazad == Back

			if (etch_menus) g_game_type.addCommand(g_game_type_select);
			g_game_type.addCommand(g_game_type_back);

			g_game_type.setCommandListener(this);

			// graphics
			g_graph  = new List("\u0413\u0440\u0430\u0444\u0438\u043a\u0430",Choice.IMPLICIT); // Grafika == Graphics

			g_graph.append("1 \u0421\u0430\u043c\u0430\u044f \u043d\u0438\u0437\u043a\u0430\u044f", null); // Samaya nizkaya == Lowest possible
			g_graph.append("2 \u041d\u0438\u0437\u043a\u0438\u0439", null); // Nizkij == Low
			g_graph.append("3 \u041d\u043e\u0440\u043c", null); // Norm == Normal
			g_graph.append("4 \u0421\u043b\u043e\u0436\u043d\u0430\u044f", null); // Slozhnaya == Complicated
			g_graph.append("5 \u0421\u0430\u043c\u0430\u044f \u0441\u043b\u043e\u0436\u043d\u0430\u044f", null); // Samaya slozhnaya == Most complicated

			if (etch_menus) g_graph_select = new Command("\u0412\u044b\u0431\u043e\u0440",Command.ITEM,1); // Vybor == Selection

			g_graph_back = new Command("\u041d\u0430\u0437\u0430\u0434",Command.BACK,1); // Nazad == Back

			if (etch_menus) g_graph.addCommand(g_graph_select);
			g_graph.addCommand(g_graph_back);

			g_graph.setSelectedIndex(graphic_mode, true);

			g_graph.setCommandListener(this);

			// autoForward
			g_autoForward = new List("\u0410\u0432\u0442\u043e \u0432\u043f\u0435\u0440\u0435\u0434",Choice.IMPLICIT); // Avto vpered == Auto forward
			g_autoForward.append("\u0412\u043a\u043b", null); // Vkl == On
			g_autoForward.append("\u0412\u044b\u043a\u043b", null); // Vykl == Off
			g_autoForward.setSelectedIndex(0, true);

			if (etch_menus) g_autoForward_select = new Command("\u0412\u044b\u0431\u043e\u0440",Command.ITEM,1); // Vybor == Selection

			g_autoForward_back = new Command("\u041d\u0430\u0437\u0430\u0434",Command.BACK,2); // Nazad == Back

			if (etch_menus) g_autoForward.addCommand(g_autoForward_select);
			g_autoForward.addCommand(g_autoForward_back);
			g_autoForward.setCommandListener(this);
		}
		else {

			// On resume the canvas rebuilds its wall and car state and clears the suspended flag
			// that pauseApp set.
			if (ml != null) {
				ml.wallsDrawn = false;
				ml.carsDrawn = false;
				ml.suspended = false;
			}

		}
    }

	public void syncRecords() {

		// open the existing record store
		openRecords(false);

		// create the rec. store if it was not found
		if (recordsError == false && recordsOpened == false && rec_notfound==true) {

			// create a new rec. store
			openRecords(true);

			// if there was no error we've now created a new rec. store
			if (recordsError == false) {

				// create settings
				packSaveData(true);
				try {
					rs.addRecord(data, 0, data.length);
				}

				catch (RecordStoreFullException e) { 
					recordsError = true;
				} 

				catch (RecordStoreNotOpenException e) { 
					recordsError = true;
				}

				catch (RecordStoreException e) { 
					recordsError = true;
				}

			}
		}

		// -- now we've created any new recs. that are required so
		// load current settings to the data structure from the rs --

		// if opened then settings probably saved
		if (recordsOpened) {

			// now extract the data to the array
			try {
				// Only record 1 is read, so the settings live in the first record the store ever
				// received; addRecord above creates it on first sync. A stored record longer than
				// data's 16 bytes ends up in the ArrayIndexOutOfBounds branch, which sets
				// recordsError.
				rs.getRecord(1, data, 0);
			}
			catch (ArrayIndexOutOfBoundsException e) { 
				recordsError = true;
			}
			catch (InvalidRecordIDException e) { 
				 recordsError = true; 
			}
			catch (RecordStoreNotOpenException e) { 
				 recordsError = true; 
			}
			catch (RecordStoreException e) { 
				 recordsError = true; 
			}

			if (recordsError == false) {

				// unpack the array to the settings
				unpackSaveData();

			} // rs error
			
			closeRecords();

		} // opened

		// expired
		long start_date = start_year * 365 + start_month * 31 + start_day;
		long end_date = year * 365 + month * 31 + day;
		
		// The expiry check only applies when game_mode is 1. Both dates hold the current date
		// until unpackSaveData replaces the start_* fields with the ones saved when the store was
		// first created.
		if (end_date - start_date > 31 && game_mode == 1) expired = true;		
	}

	public void packSaveData(boolean mode) {

		int i = 0;
		data[i++] = (byte)initial_level;

		data[i++] = (byte)current_level;
		data[i++] = (byte)g_autoForward.getSelectedIndex();
		data[i++] = (byte)g_game_type.getSelectedIndex();
		data[i++] = (byte)g_graph.getSelectedIndex();
		data[i++] = finished_game ? (byte)1 : (byte)0;

		// The start date is written only when a new store is created (mode true). saveRecords
		// passes false, so bytes 6..8 keep the values most recently loaded by syncRecords, and the
		// first-run date survives every later save.
		if (mode == true) {
			data[i++] = (byte)start_year;
			data[i++] = (byte)start_month;
			data[i++] = (byte)start_day;
		}

	}

	public void unpackSaveData() {
		
		// Byte order must match packSaveData: 0 initial level, 1 current level, 2 auto forward, 3
		// game type, 4 graphics, 5 finished flag, 6..8 start year, month and day. Levels are read
		// back as signed bytes, so any level above 127 comes back negative.
		initial_level = data[0];

		current_level = data[1];
		g_autoForward.setSelectedIndex(data[2], true);
		g_game_type.setSelectedIndex(data[3], true);
		g_graph.setSelectedIndex(data[4], true);
	
		// The saved finished flag is honoured only in game_mode 2. In every other mode it is
		// cleared on load.
		finished_game = game_mode == 2 ? data[5]==1 : false;
		start_year = data[6];
		start_month = data[7];
		start_day = data[8];
	}

	private void openRecords(boolean and_create) {

		// All three flags are reset on each call, so they describe only the most recent open
		// attempt.
		recordsOpened = false;
		rec_notfound = false;
		recordsError = false;

		// open rec. store
		try {
			// The second argument decides what happens when the store "D" is absent. With false,
			// the absence is reported through rec_notfound, which is how syncRecords knows it has
			// to create the store.
			rs = RecordStore.openRecordStore("D", and_create);
			recordsOpened = true;
		}
        catch (RecordStoreNotFoundException e) { 
			rec_notfound = true;
		}
		catch (RecordStoreException e) {
			recordsError = true;
		}			
	}

	private void closeRecords() {

		try {
			rs.closeRecordStore();
		}
		catch (RecordStoreNotOpenException e) { 
			recordsError = true;
		}
		catch (RecordStoreException e) { 
			recordsError = true;
		}

	}

	public void saveRecords() {

		// saves the settings to their record store
		openRecords(false);

		if (recordsOpened == true && recordsError==false) {
			try {
				packSaveData(false);
				// The store is reopened without create, so this save works only after syncRecords
				// has created the store and record 1. Otherwise recordsOpened stays false and
				// nothing is written.
				rs.setRecord(1, data, 0, data.length);
			}
			catch (RecordStoreFullException e) { 
				recordsError = true;
			}
			catch (InvalidRecordIDException e) { 
				recordsError = true;
			}
			catch (RecordStoreNotOpenException e) { 
				recordsError = true;
			}
			catch (RecordStoreException e) { 
				recordsError = true;
			}					
			closeRecords();
		}

	}

	/**
	  *	Shows the main menu
	  */ 
	public void showMainMenu() {
		reset_display();

		Display.getDisplay(this).setCurrent(menu);						
	}

	/**
	  * Show an alert based on the error type
	  */
	public void showAlert(String title, String detail, boolean audible) {

		reset_display();

		if (title!=null && detail != null) {
			Alert alert = new Alert(title);
			alert.setType(AlertType.INFO);
			alert.setString(detail);
			alert.setTimeout(audible ? 1000 : Alert.FOREVER);
			Display.getDisplay(this).setCurrent(alert, menu);
		}
		else 
		{
			Display.getDisplay(this).setCurrent(menu);
		}
	}

	private void reset_display() {

	}

	/**
	  *	Load the canvas
	  */ 
	public void startGame(boolean demo) {

		// Close the canvas
		if (ml != null) {
			if (ml_exit != null) {
				ml.removeCommand(ml_exit);
				ml_exit = null;
			}	

			if (ml_start != null) {
				ml.removeCommand(ml_start);
				ml_start = null;
			}

			ml.stop();
			ml.release();
		}

		ml = null;
		System.gc();

		// Load the canvas
		ml = new MazeCanvas(Display.getDisplay(this).isColor(),Display.getDisplay(this).numColors());   

		// The demo canvas carries only a start command, and a game canvas carries only an exit
		// command. commandAction tells the two apart by which of these fields is non-null.
		if (demo == true) {
			ml_start = new Command("\u041d\u0430\u0447\u0430\u0442\u044c",Command.SCREEN,1); // Nachat' == Start
		}
		else {
			ml_exit = new Command("\u0412\u044b\u0445\u043e\u0434",Command.SCREEN,1); // Vyhod == Exit
		}

		ml.setCommandListener(this);			
		ml.maze= this;

		// demo mode?
		ml.demo = demo;

		// init some settings for the level
		ml.speedLevel = 0;

		ml.level = demo == true ? 0 : select_level;
		ml.graphicsLevel = demo == true ? 0 : g_graph.getSelectedIndex();
		ml.soundOn = sound_on;
		ml.hintsOn = hints_on;

		int game_type = demo == true ? 0 : g_game_type.getSelectedIndex();

		ml.raceMode = true;
		if (game_type == 1) ml.raceMode = false;
		// g_game_type has only two entries (0 and 1), so game_type 2 can never be reached from the
		// menu.
		if (game_type ==2) ml.autoPlay = true;

		int autoForward_mode = demo == true ? 0 : g_autoForward.getSelectedIndex();

		ml.autoForward = autoForward_mode == 0;

		// Demo mode always forces race mode with auto play, whatever was set above.
		if (demo) {
			ml.raceMode = true;
			ml.autoPlay = true;
		}

		// set the ml
		Display.getDisplay(this).setCurrent(ml);									

		Thread.yield();

		// start the canvas
		ml.start();							
	}

	/**
	  * Shows the level selection menu
	  */
	public void showLevels() {
		fillLevelMenu();
		
		Display.getDisplay(this).setCurrent(level);								
	}

	/**
	  * Set up the level selection menu
	  */
	public void showLevelGroup(int subgroup) {

		fillLevelPick(subgroup);
		Display.getDisplay(this).setCurrent(level_sel);								
	}

	public void fillLevelMenu() {

		int i,j,sel;
		sel = i = j = 0;

		// Change the level list
		try {
		
			// delete the current list
			int k = level.size();
			for (i=0;i<k;i++) level.delete(0);
	
			// and create a new list :)
			System.gc();
	
			i=0;
	
			// Builds ten groups of ten levels: entry i covers i*10+1 to i*10+10. For example, i =
			// 3 gives levels 31 to 40. A star marks every group whose first level is at or below
			// initial_level.
			while (i<10) {
				int lLow = i*10+1;
				int lHigh = i*10+10;
		
				level.append("\u0423\u0440\u043e\u0432\u043d\u0438" + (lLow) + "-" + lHigh + (initial_level>=lLow ? " *" : ""), null); // Urovni == Levels
				i++;
			}

			// default item
			sel = (current_level-1)/10;	// this sets the default item
		}
		catch (Exception e) { }

		// set the selected item
		try {
			// The selection is set twice, with a yield in between. Errors such as an out-of-range
			// index are ignored, so the list can end up with no selection.
			level.setSelectedIndex(sel,true);
			Thread.yield();
			level.setSelectedIndex(sel,true);
		}
		catch (Exception e) { }
	}

	public void fillLevelPick(int subgroup) {

		int i,j,sel;
		sel=i=j = 0;

		// Change the level list
		try {
		// delete the current list
		int k = level_sel.size();
		for (i=0;i<k;i++) level_sel.delete(0);

		// and create a new list :)
		System.gc();

		i=0;
		// j is the level just before the group, so entry i is level j+i+1. For example, subgroup
		// 2, entry 0 is level 21.
		j=subgroup*10;
	
		while (i<10) {
			level_sel.append("\u0423\u0440\u043e\u0432\u043d\u0438" + (j+i+1) + (initial_level>=(j+i+1) ? " *" : ""), null); // Urovni == Levels
			i++;
		}

		// select the current level only if it is in this group
		int group = (current_level-1)/10;
		// Preselects current_level only within its own group; otherwise the first entry is
		// selected. For example, level 25 in group 2 gives index 4.
		if (group == subgroup) sel = current_level - 1 - group*10;
	
		}
		catch (Exception e) { }

		// set the selected item
		try {
			level_sel.setSelectedIndex(sel,true);
			Thread.yield();
			level_sel.setSelectedIndex(sel,true);
		}
		catch (Exception e) { }
	}


	/**
	  * Show the info screen
	  */
	public void showInfo(int mode) {
		help=null;
		
		String title =  mode==1 ? "\u0418\u043d\u0441\u0442\u0440\u0443\u043a\u0446\u0438\u044f" : // Instruktsiya == Instructions
						mode==2 ? "\u041e\u0431 \u0438\u0433\u0440\u0435" : // Ob igre == About the game
						this.title;
	
		help = new Form(title);

		help_back = new Command("\u041d\u0430\u0437\u0430\u0434",Command.BACK,1); // Nazad == Back
		help.addCommand(help_back);

		// Instructions
		if (mode == 1) {
			help.append("2 \u0432\u043f\u0435\u0440\u0435\u0434+\u0431\u044b\u0441\u0442\u0440\u0435\u0435\n"); // vpered+bystree == forward+faster /n
			help.append("8 \u043e\u0431\u0440\u0430\u0442\u043d\u044b\u0439+\u0431\u044b\u0441\u0442\u0440\u0435\u0435\n"); // obratnyi+bystree == reverse+faster /n
			help.append("4 \u043d\u0430\u043b\u0435\u0432\u043e\n"); // nalevo == turn left /n
			help.append("6 \u043d\u0430\u043f\u0440\u0430\u0432\u043e\n"); // napravo == turn right /n
			help.append("5 \u043a\u0430\u0440\u0442\u0430+\u0441\u0442\u043e\u043f\n"); // karta+stop == map+stop /n
			help.append("\u0413\u043e\u043d\u043a\u0430 \u043d\u0430 \u0432\u044b\u0445\u043e\u0434\u0435.\n"); // Gonka na vykhode. == Race to the exit. /n
			help.append("\u0423\u0434\u0430\u0440 \u0440\u043e\u0431\u043e\u0442\u043e\u0432 \u0434\u043b\u044f \u043f\u0435\u0440\u0435\u0445\u043e\u0434\u0430 \u043a \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u0443\u0440\u043e\u0432\u043d\u044e.\n"); // Udar robotov dlya perekhoda k sleduyushchei uroven'. == Hit the robots to go to the next level. /n 
		}

		// About menu
		if (mode == 2) {
			help.append(this.title + "\n");
			help.append("v1.09.01\n");
			help.append("\u0410\u0432\u0442\u043e\u0440: studio.example\n\u043f\u0435\u0440\u0435\u0432\u043e\u0434: localizer"); // Avtor: == Author: /n perevod: == translation:
			help.append("(c) 2003 Example Games Co.\n(c) 2011 translated\n");

			if (show_bmark) {
				help.append("\nBenchmark:"+Benchmark.result);
				// fps appears to be held in tenths and is rounded to whole units. For example, 47
				// becomes 5 and 44 becomes 4.
				help.append("\nFPS = " + (fps%10 > 4 ? fps/10+1 : fps/10));
				help.append("\nSize = " + scr_width + "x" + scr_height);
			}
		}
	
		// Modes 3, 4 and 7 build only a titled form with a back command and no text.
		if (mode == 6) {
			help.append("\u0412\u044b \u043d\u0435 \u043f\u0440\u043e\u0434\u0432\u0438\u043d\u0443\u043b\u043e\u0441\u044c \u043d\u043e\u0432\u043e\u0433\u043e \u0443\u0440\u043e\u0432\u043d\u044f" + // Vy ne prodvinulos' novogo urovnya == You have not advanced to a new level
			          select_level + " \u0442\u0435\u043c \u043d\u0435 \u043c\u0435\u043d\u0435\u0435. \u0412\u044b \u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0430\u044f \u0432\u0440\u0435\u043c\u044f \u043d\u0430 \u0443\u0440\u043e\u0432\u043d\u0435  " + // tem ne menee. Vy nastoyashchaya vremya na urovne == nevertheless. You are currently on level
					  initial_level + ".");
		}

		help.setCommandListener(this);

		Display.getDisplay(this).setCurrent(help);								
	}

	public void showConfirm(String title, String detail) {
	
		if (title !=null && detail != null) {
			Alert alert = new Alert(title);
			alert.setType(AlertType.CONFIRMATION);
			alert.setString(detail);
			alert.setTimeout(1000);
			Display.getDisplay(this).setCurrent(alert, settings);
		}
		else  {
			Display.getDisplay(this).setCurrent(settings);
		}
	}

	/**
	  * Shows the game type menu
	  */
	public void showGameTypes() {
		Display.getDisplay(this).setCurrent(g_game_type);								
	}

	/**
	  * Shows the auto forward menu
	  */
	public void showAutoForward() {
		Display.getDisplay(this).setCurrent(g_autoForward);								
	}

	/**
	  * Shows the graphics menu
	  */
	public void showGraphics() {
		Display.getDisplay(this).setCurrent(g_graph);								
	}

	/**
	  * Shows the input menu
	  */
	public void showInput() {
		if (finished_game == true) {
			Display.getDisplay(this).setCurrent(input);								
		} else {
			showInfo(4);
		}
	}

	/**
	  * Show the textbox
	  */
	public void showTextBox() {
		Display.getDisplay(this).setCurrent(tb);
	}

	/**
	  * Main command handler
	  */
	public void commandAction(Command c, Displayable d) {

		// SETUP A TRAP TO CATCH ANY UNCAUGHT EXCEPTIONS
		try {

			// menu
			if ((c == List.SELECT_COMMAND && d == menu) || c == menu_select) {

				switch (menu.getSelectedIndex()) {
					case 0:							
						// New game
						select_level = 1;
						startGame(false);
						break;
					case 1:
						// Levels
						showLevels();
						break;
					case 2:
						// Options
						showConfirm(null,null);
						break;
					case 3:
						// Instructions
						showInfo(1);
						break;
					case 4:
						// About
						showInfo(2);
						break;
					// The main menu has only five entries, so cases 5 and beyond are never
					// selected.
					case 5:
						// Input							
						showInput();
						break;
				}
			}

			// exit game
			if (c == menu_exit) {						
				// save then exit
				System.gc();		
				saveRecords();
				destroyApp(false);
				notifyDestroyed();
			}

			// help
			if (c == help_back) {
				showMainMenu();
			}

			// level selection
			if ((c == List.SELECT_COMMAND && d == level) || c == level_select) {			

				int i = level.getSelectedIndex();
				if (i == -1) i = 0;

				showLevelGroup(i);		    					
			}

			// main menu
			if (c == level_back) {
				showMainMenu();
			}

			// level selection
			if ((c == List.SELECT_COMMAND && d == level_sel) || c == level_sel_apply) {			
				// The level number is rebuilt from the group still selected in level and the entry
				// in level_sel. For example, group 2, entry 4 gives level 2*10+4+1 = 25.
				int group = level.getSelectedIndex();
				int entry = level_sel.getSelectedIndex();

				if (group == -1) group = 0;	
				if (entry == -1) entry = 0;

				select_level = group*10+entry+1;				
				startGame(false);		    					
			}

			// level selection (back)
			if (c == level_sel_back) {			
				Display.getDisplay(this).setCurrent(level);									
			}

			// exit level mode(s)
			if (c == ml_exit) {
				// exit menu mode (and stop canvas)
				if (ml != null) {
					if (ml_exit != null) {
						ml.removeCommand(ml_exit);
						ml_exit = null;
					}
					ml.stop();
					ml.release();
				}

				ml = null;
				System.gc();

				if (expired) {
					showInfo(7);
				}
				else if (finished_game) {
					showInfo(3);
				}
				else if (select_level > initial_level && g_game_type.getSelectedIndex() == 0) {
					showInfo(6);
				}
				else {
					showMainMenu();
				}
			}

			// Start demo start game!
			if (c == ml_start) {

				// stop the demo canvas
				try {
					if (ml != null) {

						// Stop the ml
						if (ml_start != null) {
							ml.removeCommand(ml_start);
							ml_start = null;
						}
						ml.stop();
						ml.release();
					}
				}
				catch (Exception e) { }
				
				// null it
				try {
					ml = null;
					System.gc();
			
					Thread.sleep(1);
					Thread.yield();
		
				}
				catch (Exception e) { }

				// load any updated records
				syncRecords();

				// update the level select menu
				fillLevelMenu();

				// are we halted?
				if (recordsError) {

					// show an alert
					showAlert("\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043d\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u0435 \u0441\u0438\u0441\u0442\u0435\u043c\u0443.", false); // Vnimanie == Attention; Nastroiki ne sokhraneny, pozhaluista proverite sistemu. == Settings not saved, please check the system.

				} // Fin  error
				else {
					showMainMenu();
				} // fin error
			}

			// settings
			if ((c == List.SELECT_COMMAND && d == settings)  || c == settings_select) {
				switch (settings.getSelectedIndex()) {
					case 0:							
						// Auto
						showAutoForward();
						break;
					case 1:							
						// Game Types
						showGameTypes();
						break;
					case 2:
						// Graphics
						showGraphics();
						break;
				}
			}
		
			// settings
			if (c == settings_back) {
				showMainMenu();
			}


			// Autoforward
			if ((c == List.SELECT_COMMAND && d == g_autoForward)  || c == g_autoForward_select) {
				int os = g_autoForward.getSelectedIndex();
				// The chosen index is stored in data so that a back press can restore it. data
				// also feeds the next save through packSaveData.
				data[2] = (byte)os;
				showConfirm("\u0410\u0432\u0442\u043e \u0432\u043f\u0435\u0440\u0435\u0434", g_autoForward.getString(os) + "\n" +  // Avto vpered == Auto forward
						    "\u0432\u044b\u0431\u0440\u0430\u043d\u043e."); // vybrano == selected
			}

			// g_autoForward
			if (c == g_autoForward_back) {
				// A back press restores the last confirmed index kept in data and discards any
				// scrolling done on the list.
				g_autoForward.setSelectedIndex(data[2], true);
				showConfirm(null,null);		
			}

			// game type
			if ((c == List.SELECT_COMMAND && d == g_game_type)  || c == g_game_type_select) {
				int os = g_game_type.getSelectedIndex();
				data[3] = (byte)os;
				showConfirm("\u0422\u0438\u043f \u0438\u0433\u0440", g_game_type.getString(os) + "\n" +  // Tip igr == Game types
						    "\u0432\u044b\u0431\u0440\u0430\u043d\u043e."); // vybrano == selected
			}

			// game type
			if (c == g_game_type_back) {
				g_game_type.setSelectedIndex(data[3], true);
				showConfirm(null,null);		
			}

			// graphics
			if ((c == List.SELECT_COMMAND && d == g_graph) || c == g_graph_select) {

				int og = g_graph.getSelectedIndex();
				data[4] = (byte)og;
				showConfirm("\u0413\u0440\u0430\u0444\u0438\u043a\u0430", g_graph.getString(og) + "\n" + "\u0432\u044b\u0431\u0440\u0430\u043d\u043e."); // Grafika == Graphics, vybrano == selected
			}

			// graphics
			if (c == g_graph_back) {
				g_graph.setSelectedIndex(data[4], true);
				showConfirm(null,null);
			}
		}
		catch (Exception e)
		{
						
		} // ignore

	}

	/**
	  * Show an info alert
	  */
	public void showInfoAlert(String title, String detail) {

		Alert alert = new Alert(title);
		alert.setType(AlertType.CONFIRMATION);
		alert.setString(detail);
		alert.setTimeout(1000);
		Display.getDisplay(this).setCurrent(alert);
	}

    public void pauseApp() {

		if (ml != null) {
			ml.suspended = true;
		}

	}

	/**
	  * Clean-up
	  */
    public void destroyApp(boolean unconditional) {
		if (ml != null) {
			if (ml_exit != null) {
				ml.removeCommand(ml_exit);
				ml_exit = null;
			}	
			if (ml_start != null) {
				ml.removeCommand(ml_start);
				ml_start = null;
			}
			ml.stop();
			ml.release();
		}

		ml = null;
		System.gc();
	}

	/**
	 * quit assumes startApp has already set instance. It clears instance afterwards, so a second
	 * call would fail with a null reference.
	 */
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}
