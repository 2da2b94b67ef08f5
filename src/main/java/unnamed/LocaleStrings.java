/*
 * Loads a localized key=value string table from a resource file once, exposes its entries through
 * public constants and getString, and wraps text to a pixel width. Class initialization runs the
 * constant initializers in order, and the first one calls load. load picks the file by the phone's
 * two-letter locale, builds the single instance through the constructor, then sets the wrap mode
 * from the format the constructor detected. That format, kept in a static field, decides both how
 * characters are decoded and whether wrapText breaks at words or at any character.
 */
package unnamed;

import com.lanredex.racing.client.midp.GameMIDlet;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class LocaleStrings
{
	/**
	 * Each constant calls getString, so the first one triggers load; a key missing from the file
	 * leaves its constant null.
	 */
	public static final String highScoreTitle = getString("HIGH_SCORE_TITLE");
	public static final String lapPrefix = getString("LAP_PREFIX");
	public static final String lapSuffix = getString("LAP_SUFFIX");
	public static final String cmdMenu = getString("CMD_MENU");
	public static final String cmdSelect = getString("CMD_SELECT");
	public static final String cmdBack = getString("CMD_BACK");
	public static final String menuPlay = getString("MENU_PLAY");
	public static final String menuNewGame = getString("MENU_NEWGAME");
	public static final String menuResume = getString("MENU_RESUME");
	public static final String menuHighScores = getString("MENU_HIGHSCORES");
	public static final String menuOptions = getString("MENU_OPTIONS");
	public static final String menuHelp = getString("MENU_HELP");
	public static final String menuExit = getString("MENU_EXIT");
	public static final String menuCredits = getString("MENU_CREDITS");
	public static final String menuSoundOn = getString("MENU_SOUNDON");
	public static final String menuSoundOff = getString("MENU_SOUNDOFF");
	public static final String menuVibrateOn = getString("MENU_VIBRATEON");
	public static final String menuVibrateOff = getString("MENU_VIBRATEOFF");
	public static final String menuResetHighScores = getString("MENU_RESETHS");
	public static final String titleMenu = getString("TITLE_MENU");
	public static final String titleDemo = getString("TITLE_DEMO");
	public static final String titleOptions = getString("TITLE_OPTIONS");
	public static final String titleInstructions = getString("TITLE_INSTRUCTIONS");
	public static final String titleCredits = getString("TITLE_CREDITS");
	public static final String yesNoTitle = getString("YESNO_TITLE");
	public static final String yesNoText = getString("YESNO_TEXT");
	public static final String exitTitle = getString("EXIT_TITLE");
	public static final String exitMessage = getString("EXIT_MESSAGE");
	public static final String earnExtraLife = getString("EARN_EXTRA_LIFE");
	public static final String extraLife = getString("EXTRA_LIFE");
	public static final String statsHigh = getString("STATS_HIGH");
	public static final String statsScore = getString("STATS_SCORE");
	public static final String statsPosition = getString("STATS_POSITION");
	public static final String statsTime = getString("STATS_TIME");
	public static final String statsSpeed = getString("STATS_SPEED");
	public static final String statsLives = getString("STATS_LIVES");
	public static final String statsRace = getString("STATS_RACE");
	public static final String credits = getString("CREDITS");
	public static final String exitSoftkey = getString("EXIT_SOFTKEY");
	public static final String buySoftkey = getString("BUY_SOFTKEY");
	public static final String versionPrefix = getString("VERSION_PREFIX");
	public static final String gameOver = getString("GAME_OVER");
	public static final String congratulations = getString("CONGRATULATIONS");
	public static final String demoOver = getString("DEMO_OVER");
	public static final String buy = getString("BUY");
	public static final String instructions = getString("INSTRUCTIONS");
	/**
	 * instance, fileFormat and wrapMode have no initializers and are declared after the constants
	 * whose initializers already set them; an initializer here would run afterwards and overwrite
	 * those values. EMPTY is still null while the constants load, which is harmless since only the
	 * wrap methods use it.
	 */
	private static LocaleStrings instance;
	private static final String EMPTY = new String();
	// 1 = single-byte file, 2 = UTF-16 little-endian file with BOM
	private static int fileFormat;
	// 1 = wrap by word, 2 = wrap by character
	private static int wrapMode;
	private final Hashtable strings;
	
	public static int getWrapMode()
	{
		return wrapMode;
	}
	
	public static void load()
	{
		if (instance == null)
		{
			// For a locale of "fr" this is "/fr-strings.txt"; the stream is opened only to test
			// that the resource exists and is closed right away.
			String file = new StringBuffer().append("/").append(getLocale()).append("-strings.txt").toString();
			InputStream stream = file.getClass().getResourceAsStream(file);
			
			if (stream == null)
			{
				// Any locale without its own file falls back to English.
				file = "/en-strings.txt";
			}
			else
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
				}
			}
			
			// wrapMode must be set after the constructor, since chooseWrapMode reads the
			// fileFormat that detectFormat stored during construction.
			instance = new LocaleStrings(file);
			wrapMode = chooseWrapMode();
		}
	}
	
	public static String getString(String name)
	{
		load();
		
		// Returns null for a key the file does not define.
		return (String)instance.strings.get(name);
	}
	
	/**
	 * Both wrap paths end every output line, the last one included, with '\n'.
	 */
	public static String wrapText(final String text, final Font font, final int width)
	{
		switch (getWrapMode())
		{
			case 1:
				return wrapTextByWord(text, font, width);
			case 2:
				return wrapTextByChar(text, font, width);            
			default:
				// Reached only if wrapMode is neither 1 nor 2; load sets it to one of these during
				// class initialization.
				return "ERROR";
		}
	}
	
	private LocaleStrings(String file)
	{
		strings = new Hashtable();
		try
		{
			// The format has to be known before reading, because readChar decodes each character
			// according to it.
			fileFormat = detectFormat(file);
			
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(file));
			
			if (fileFormat == 2)
				in.skipBytes(2); // skip the BOM
			
			boolean proceed = true;
			while (proceed)
			{
				try
				{
					// A key runs up to the next '=', across line ends, so a line without '='
					// becomes part of the following key. End of file inside a pair ends the loop
					// and drops that partial pair, and a repeated key replaces the earlier value.
					String str = readToken(in, '=', false);
					String str2 = readToken(in, '\n', true);
					strings.put(str, str2);
				}
				catch (EOFException eof)
				{
					proceed = false;
				}
				
				// Called after every pair, including the final read that hits end of file.
				GameMIDlet.sleepMillis(10L);
			}
			
			in.close();
		}
		catch (IOException io)
		{
			io.printStackTrace();
		}
	}
	
	private static String wrapTextByChar(final String text, final Font font, final int width)
	{
		String str = text;
		
		int idx = 0;
		StringBuffer sb = new StringBuffer();
		
		while (str.length() > 0)
		{
			// Measured first, so the end of the text and a newline also break where the text
			// before them overflows.
			if (idx > 0 && (font.substringWidth(str, 0, idx) > width))
			{
				// Example: if three characters fit, then for "abcdef" the check first fails at idx
				// 4, so "abc" and a newline are written and "def" is measured next.
				sb.append(str.substring(0, idx - 1));
				sb.append('\n');
				str = str.substring(idx - 1);
				idx = 0;
			}
			else if (idx == str.length())
			{
				sb.append(str);
				sb.append('\n');
				str = EMPTY;
			}
			else if (str.charAt(idx) == '\n')
			{
				// An existing newline ends the line as it is and is copied along with it.
				sb.append(str.substring(0, idx + 1));
				str = str.substring(idx + 1);
				idx = 0;
			}
			else
			{
				idx++;
			}
		}
		
		return sb.toString();
	}
	
	private int detectFormat(final String file)
	{
		int format = 1;
		DataInputStream ds = new DataInputStream(getClass().getResourceAsStream(file));
		
		try
		{
			// Read big-endian, the UTF-16 little-endian BOM bytes FF FE give 0xFFFE; any other
			// start, or a file under two bytes, leaves format 1.
			char ch = (char)ds.readUnsignedShort();
			
			if (ch == '\uFFFE')
			{
				format = 2;
			}
		}
		catch (IOException ioe)
		{
			// nothing to worry
		}
		
		try
		{
			ds.close();
		}
		catch (IOException ioe)
		{
			// nothing to worry
		}
		
		return format;
	}
	
	private static int chooseWrapMode()
	{
		// UTF-16 files are wrapped by character and single-byte files by word.
		if (fileFormat == 2)
			return 2;
		else
			return 1;
	}
	
	private static String getLocale()
	{
		String p;
		
		try
		{
			p = System.getProperty("microedition.locale");
		}
		catch (Exception e)
		{
			p = null;
		}
		
		// Reached if reading the system property throws, or if the phone does not set it.
		if (p == null)
		{
			p = GameMIDlet.getInstance().getAppProperty("MIDlet-Locale");
			
			if (p == null)
				p = "en"; // fallback
		}
		
		// Keeps only the language part, so "en-US" becomes "en"; the value needs at least two
		// characters.
		return p.substring(0, 2);
	}
	
	private char readChar(final DataInput input) throws IOException
	{
		char a;
		
		if (fileFormat == 2)
		{
			int i = input.readUnsignedShort();
			// Swaps the two bytes of the big-endian read: bytes 41 00 give 0x4100, which becomes
			// 0x0041, 'A'.
			a = (char)((i >> 8) | ((i & 0xFF) << 8));
		}
		else
		{
			// In single-byte files each byte maps to the char with the same value, 0 to 255.
			a = (char)input.readUnsignedByte();
		}
		
		return a;
	}
	
	private String readToken(final DataInput input, char terminator, boolean specialReplace) throws IOException
	{
		StringBuffer tokenBody = new StringBuffer();
		char c = readChar(input);
		while (c != terminator)
		{
			tokenBody.append(c);
			c = readChar(input);
		}
		
		// trim runs before the replacements, so an underscore keeps a space that trim would strip:
		// "Lap_" becomes "Lap " with its trailing space, and '|' marks a line break inside a
		// value.
		String result = tokenBody.toString().trim();
		
		if (specialReplace)
		{
			result = result.replace('_', ' ');
			result = result.replace('|', '\n');
		}
		
		return result;
	}
	
	private static String wrapTextByWord(final String text, final Font font, final int width)
	{
		String str = text;
		int idx = 0;
		int found = 0;
		
		StringBuffer sb = new StringBuffer();
		
		while (str.length() > 0)
		{
			char c = '\n';
			int strLen = str.length();
			
			if (idx != strLen)
			{
				// idx moves to the next space or newline at or after it, or to the end of the
				// text, which is then treated like a newline.
				int curr = str.indexOf(' ', idx);
				int nl = str.indexOf('\n', idx);
				int e1 = curr < 0 ? strLen : curr;
				int e2 = nl < 0 ? strLen : nl;
				idx = Math.min(e1, e2);
			}
			
			if (idx != strLen)
				c = str.charAt(idx);
			
			boolean breakByNl = false;
			
			if (c == '\n')
			{
				breakByNl = true;
				// A newline or the text end forces a break; found moves there only if the whole
				// segment fits, otherwise the last fitting break is used.
				if (font.substringWidth(str, 0, idx) <= width)
				{
					found = idx;
				}
			}
			
			// A space whose prefix fits becomes the new candidate break, and the search resumes
			// just after it.
			if ((font.substringWidth(str, 0, idx) <= width) && !breakByNl)
			{
				found = idx;
				idx++;
			}
			else
			{
				// A first word wider than the line, with no break before it that fit, takes a
				// line of its own.
				if (found == 0)
					found = idx;
				
				// Example: "aa bb cc" with five characters fitting records breaks at 2 and 5,
				// fails at the end (8), writes "aa bb" and a newline, and continues with "cc"; the
				// space or newline at found is dropped.
				sb.append(str.substring(0, found));
				sb.append('\n');
				
				if (found != strLen)
				{
					str = str.substring(found + 1);
				}
				else
				{
					str = EMPTY;
				}
				
				idx = 0;
				found = 0;
			}
		}
		
		return sb.toString();
	}
}
