/*
 * Defines integer codes for client kinds and a display-name table indexed by those codes.
 * SUPPORTED_CLIENT_NAMES is built by indexing CLIENT_NAMES with those codes, so the codes and the
 * table order must stay aligned.
 */
package unlimited.fc.constants;

public interface ClientTypes {

    public static final int THIRD_PARTY_FTP = 0;
    public static final int EXPRESS = 1;
    public static final int HOT_FOLDER = 2;
    public static final int CLI = 3;
    public static final int UPLOAD_APPLET = 4;
    public static final int DOWNLOAD_APPLET = 5;
    public static final int TWO_WAY_APPLET = 6;
    public static final int API = 7;
    /**
     * The declaration order here differs from the numeric order. FC_WEB is 9 and PRE_2_7_FC_CLIENT
     * is 8, and CLIENT_NAMES is ordered by value to match.
     */
    public static final int FC_WEB = 9;
    public static final int PRE_2_7_FC_CLIENT = 8;
    public static final int ALARMS = 10;
    public static final int REMOTE_ADMIN = 11;
    public static final int REMOTE_ADMIN_APPLET = 12;
    public static final int HTTP_TRANSFERS = 13;
    public static final int SERVER_API = 14;
    public static final int MOBILE_CLIENTS = 15;
    /**
     * Each code is the index of its own name. For example, CLIENT_NAMES[PRE_2_7_FC_CLIENT] is
     * CLIENT_NAMES[8], which is "Pre-2.7 FC client".
     */
    public static final String[] CLIENT_NAMES = {"3rd Party FTP","Express","HotFolder","CLI",
                    "Upload Applet","Download Applet","2-way Applet","API",
                    "Pre-2.7 FC client", "FC Web","Alarms","Remote Admin",
                    "Remote Admin Applet","HTTP Transfers","Server API","Mobile clients"};

    /**
     * Holds 11 names: codes 0 through 9 plus MOBILE_CLIENTS. Codes 10 through 14 are left out.
     */
    public static final String[] SUPPORTED_CLIENT_NAMES = { CLIENT_NAMES[ THIRD_PARTY_FTP ], CLIENT_NAMES[ EXPRESS ],
            CLIENT_NAMES[ HOT_FOLDER ], CLIENT_NAMES[ CLI ],
            CLIENT_NAMES[ UPLOAD_APPLET ], CLIENT_NAMES[ DOWNLOAD_APPLET ],
            CLIENT_NAMES[ TWO_WAY_APPLET ], CLIENT_NAMES[ API ],
            CLIENT_NAMES[ PRE_2_7_FC_CLIENT ], CLIENT_NAMES[ FC_WEB ],
            CLIENT_NAMES[MOBILE_CLIENTS] };


}
