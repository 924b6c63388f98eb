package unlimited.fc.admin;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Text formats shared by the settings, such as the daily log rotation time.
 */
public class AdminStrings {

	/** A time of day such as "6:30 PM". */
	public static final SimpleDateFormat timeFormat12h = new SimpleDateFormat("h:mm a", Locale.ENGLISH);

	/** A time of day such as "18:30". */
	public static final SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
}
