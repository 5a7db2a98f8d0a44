package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Internationalization support.
 *
 */
public class Localization {
	
	/** Array containing the loaded messages for the current language */
	private static String[] messages;
	
	/** Fallback English messages that are used if some strings could not be loaded, or in case of errors */
	private static String[] fallbackMessages;
	
	/** Array of available language codes */
	public static String[] languageCodes;
	/** Array of available language names */
	public static String[] languageNames;
	private static final String[] monthNames = new String[] { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
	
	/**
	 * Loads the language list and the English messages used as fallback.
	 */
	public static void initMessages() {
		readLanguageList(null);
		loadEnglish();
		// English is loaded first and kept as the fallback table for getMessage.
		fallbackMessages = messages;
	}

	/** Loads the list of available languages */
	public static void loadLanguages(final byte[] b) {
		try {
			if (b == null) {
				readLanguageList(null);
			} else {
				final ByteArrayInputStream bis = new ByteArrayInputStream(b);
				readLanguageList(bis);
				bis.close();
			}
		} catch (Exception e) {
			Log.logException(e, false, "Could not load language list");
		}
	}
	
	/**
	 * Reads the languages.txt file to get list of available languages
	 */
	private static void readLanguageList(final InputStream is) {
		// Default to only English
		languageCodes = new String[] { "en_us" };
		languageNames = new String[] { "English (US)" };
	
		InputStream in = is;
		try {
			if (in == null) {
				in = new Localization().getClass().getResourceAsStream("/res/i18n/languages.txt");
			}
			final Reader r = StringUtil.getReader(in);
			// First line contains number of languages
			final int numLanguages = Integer.parseInt(StringUtil.readLine(r));
			languageCodes = new String[numLanguages];
			languageNames = new String[numLanguages];
	
			for (int i = 0; i < numLanguages; i++) {
				final String line = StringUtil.readLine(r).trim();
				final String[] s = StringUtil.split(line, ' ');
				// split seems never to return fewer than one element, so a line with only a code
				// still fails at s[1] and is caught below.
				if (s.length < 1) {
					throw new Exception("Invalid language specified: " + line);
				}
				languageCodes[i] = s[0];
				languageNames[i] = s[1];
				for (int j = 2; j < s.length; j++) {
					languageNames[i] += ' ' + s[j];
				}
			}
			r.close();
			in = null;
		} catch (Exception e) {
			Log.logException(e, false, "Error reading languages.txt");
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) {}
			}
		}
	}

	/** Switches to a different language */
	public static void setLanguage(final String s, final byte[] b) {
		try {
			if (b == null) {
				readMessages(s, null);
			} else {
				final ByteArrayInputStream bis = new ByteArrayInputStream(b);
				readMessages(s, bis);
				bis.close();
			}
		} catch (Exception e) {
			Log.logException(e, false, "Could not set language to language #" + s);
		}
	}
	
	/**
	 * Loads the English language strings.
	 */
	public static void loadEnglish() {
		readMessages("en_us", null);
	}
	
	/**
	 * Loads the string-table for the given language, and sets it as the current language
	 */
	public static void readMessages(final String s, final InputStream is) {
		Log.logDebug("Loading language " + s);
		
		InputStream in = is;
		try {
			if (in == null) {
				in = new Localization().getClass().getResourceAsStream("/res/i18n/" + s + ".lng");
			}
			
			final Reader r = StringUtil.getReader(in);

			// First line contains number of messages
			messages = new String[Integer.parseInt(StringUtil.readLine(r))];
			
			String line = null;
			while ((line = StringUtil.readLine(r)) != null) {
				line = line.trim();
				// Skip empty lines or comments
				if (line.length() == 0 || line.charAt(0) == '#') {
					continue;
				}
				// Lines must contain an equal sign of the form: [line #] = message
				final int equalPos = line.indexOf('=');
				try {
					if (equalPos < 0) {
						throw new Exception();
					}
					final int lineNum = Integer.parseInt(line.substring(0, equalPos).trim());
					final String msg = line.substring(equalPos + 1).trim();

					if (messages[lineNum - 1] != null) {
						Log.logDebug("Multiple language definitions for message #" + lineNum);
					}
					messages[lineNum - 1] = StringUtil.replace(msg, "\\n", "\n");
				} catch (Exception e) {
					Log.logDebug("Invalid line in language file: " + line);
					continue;
				}
			}
			r.close();
			in = null;
			
		} catch (Exception e) {
			Log.logException(e, false, "Message file for language " + s + " could not be loaded");
			// If message file was not the first listed language, attempt to load English instead
			if (!s.equals(languageCodes[0])) {
				loadEnglish();
			}
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) {  }
			}
		}
	}
	
	/**
	 * Fetches a given message by its message string index.
	 * @param msgIndex message string index
	 * @return language-specific string in configured language
	 */
	public static String getMessage(final int msgIndex) {
		// Message indices are 1-based; an empty or missing translation falls back to English, and
		// an index past both tables gives "NO_STRING".
		if (msgIndex > messages.length || messages[msgIndex - 1] == null || messages[msgIndex - 1].length() == 0) {
			if (msgIndex <= fallbackMessages.length) {
				Log.logDebug("Translation not found for " + fallbackMessages[msgIndex - 1] + " (#" + msgIndex + ')');
			}
			return (msgIndex > fallbackMessages.length) ? "NO_STRING": fallbackMessages[msgIndex - 1];
		}
		return messages[msgIndex - 1];
	}

	/**
	 * Returns a full date string with the English month name. No leading zeroes for dates or anything.
	 */
	public static String formatDate(final int month, final int day, final int year) {
		return monthNames[month - 1] + ' ' + day + ", " + year;
	}

	
	/**
	 * Accepts dd.mm.yyyy or mm/dd/yyyy format.
	 *
	 */	
	public static String formatDateString(final String dateStr) {
		String[] dateSplit = StringUtil.split(dateStr, '.');
		// A '.' split means dd.mm.yyyy, so day and month swap places before formatDate.
		if (dateSplit.length > 1) {
			return formatDate(Integer.parseInt(dateSplit[1]), Integer.parseInt(dateSplit[0]), Integer.parseInt(dateSplit[2]));
		} else {
			dateSplit = StringUtil.split(dateStr, '/');
			return formatDate(Integer.parseInt(dateSplit[0]), Integer.parseInt(dateSplit[1]), Integer.parseInt(dateSplit[2]));
		}
	}
	
	/**
	 * Returns the index of the given language code, or -1 if not available.
	 */
	public static int indexOfLanguage(final String langStr) {
		for (int i = 0; i < languageCodes.length; i++) {
			if (languageCodes[i].equals(langStr)) return i;
		}
		return -1;
	}
	
	/**
	 * Dumps the current messages in language file format, ordered by message number.
	 */
	public static String dumpMessages() {
		final StringBuffer sb = new StringBuffer();

		// Output starts with the count line, so readMessages can read it back.
		sb.append(messages.length);
		sb.append("\n");
		for (int i = 0; i < messages.length; i++) {
			sb.append(i + 1);
			sb.append(" = ");
			if (messages[i] != null) {
				sb.append(StringUtil.replace(messages[i], "\n", "\\n"));
			}
			sb.append("\n");
		}
		return sb.toString();
	}
}
