package unlimited.fc.client.api.fcweb;

import java.util.List;

/**
 * One field of a job form as the web site describes it.
 */
public interface FCWebField {

    /**
     * The key that createJob's entries use for this field.
     */
    String getName();

    /** text, textarea, select, date or password. */
    String getType();

    String getHeader();

    /** A hint, or for a date field its pattern. */
    String getDescription();

    /** The default value, or null when there is none. */
    String getValue();

    String getHelpButtonText();

    boolean getIsRequired();

    /** The choices of a select field; never null. */
    List<String> getItemList();
}
