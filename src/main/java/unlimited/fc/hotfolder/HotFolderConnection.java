/*
 * Talks to a hot-folder web server through form-encoded HTTP POSTs. validateConnection fetches a
 * settings XML document and caches it in the document field, and most other calls either read that
 * cached document (order forms, fields, transfer settings) or refuse to run until it is set.
 * Credentials, job ids and field values are shifted character by character with a per-request
 * session key, which is also sent in the k parameter; the reply is reversed with the same key
 * before being parsed as XML. Replies must carry a result root element, usually with a status
 * child whose success attribute must be "true", otherwise its comments text becomes the exception
 * message. Job calls turn replies into a SiteProfile holding a ConnectionConfig from
 * parseSettings, and finalizeJob reports uploaded names and sizes.
 */
package unlimited.fc.hotfolder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unlimited.socket.ConnectionHooks;
import unlimited.util.Base64Encoder;
import unlimited.util.XmlParser;
import unlimited.fc.client.api.fcweb.FCWebField;
import unlimited.fc.client.api.fcweb.FCWebOrderForm;

public class HotFolderConnection 
{
    /**
     * Set to true by validateConnection when the server's status reports a version at or above
     * "2.0". Nothing in this class sets it back to false, so it stays true after a later
     * validation against a server that reports no version.
     */
    boolean newVersion = false;
    /**
     * Read by validateConnection: when true, a status without a version attribute makes validation
     * fail and clears document.
     */
    boolean uploading = false;
    /**
     * Settings reply from the last successful validateConnection. It is null until then and is
     * reset to null whenever validation rejects the reply. listOrderForms, getFields, createJob,
     * createJobFromOrderForm, finalizeJob and getSettings all check it before doing anything.
     */
    Document document = null;
    String baseUrl;
    String username;
    String password;
    /**
     * Sent as the User-Agent header on every POST in this class; the constructor sets a default
     * that setUserAgent replaces.
     */
    String userAgent;
    /**
     * Stores the arguments only; no network call happens until validateConnection or another
     * request method runs.
     */
    public HotFolderConnection(String baseUrl, String username, String password)
    {
        this.baseUrl = baseUrl;
        this.username = username;
        this.password = password;
        this.userAgent = "fchotfolder/2.0";
    }

    /**
     * Reverses the encodeParam shift on a server reply. For each character it subtracts the key
     * character at the same position modulo the key length and folds the result back into the
     * printable range 33..126, skipping 34 and 39. It then URL-decodes the whole string as UTF-8.
     * A null or empty key returns the input untouched, without URL-decoding.
     */
    private static String decodeResponse(String input,String keyString){
    	if (keyString == null || keyString.equals("")) return input;
    	char keyCharArray[] = keyString.toCharArray();
        char[] inputCharArray = input.toCharArray();
        for(int i=0;i<inputCharArray.length;i++)
        {
        	// Example: reply character 'P' (80) with key character 'M' (77) gives 3, which the
        	// loop below folds to 126 - (32 - 3) = 97, the character 'a'.
        	int offset = inputCharArray[i] - keyCharArray[i%keyCharArray.length];

        	//make sure the offset lands in the valid range of characters.
        	while(offset <= 32 || offset > 126 || offset == 34 || offset == 39 ){ //skip double and single quotes
        		if(offset <= 32){
        			offset = 126 - Math.abs(32 - offset);
        		} else if(offset > 126){
        			offset -= 94;
        		} else{
        			offset-=(0+keyCharArray[i%keyCharArray.length]);
        		}
        	}

        	inputCharArray[i] = (char) offset;
        }
        String output = null;
		try {
			output = URLDecoder.decode(new String(inputCharArray),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return output;

    }

    private Document fetchSettingsDocument(String siteUrl,
                                           String user, String pass) throws Exception {
        // Builds the URL from the siteUrl argument without touching baseUrl, so validateConnection
        // can try an https variant before committing to it.
        String url = (!siteUrl.endsWith("/") ? siteUrl + "/" : siteUrl) + "getHotFolderSettings.do";

        URL mmappUrl = new URL(url);
        URLConnection conn = mmappUrl.openConnection();
        // ConnectionHooks prepares the connection before any header is set and releases it after
        // the reply is read; the same prepare/release pair wraps every POST in this class.
        ConnectionHooks.getInstance().prepare(conn);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("User-Agent", getUserAgent());

        // A fresh key for each request. The user and password are shifted with it, while the key
        // itself travels unshifted in k. The reply is reversed with this same key below.
        String sessionString = createSessionKey();
        // Each shifted value is URL-encoded again because encodeParam output can contain
        // characters such as '&', '=' or '+' that would otherwise break the form body.
        String postString = "u=" + URLEncoder.encode(encodeParam(user, sessionString)) + "&p=" + URLEncoder.encode(encodeParam(pass, sessionString)) + "&k=" + URLEncoder.encode(sessionString);

        DataOutputStream postStream = new DataOutputStream(conn.getOutputStream());
        postStream.writeBytes(postString);
        postStream.flush();
        postStream.close();

        // Read response
        InputStream is = conn.getInputStream();
        // Each 512-byte chunk is converted to text with the platform default charset and appended;
        // a read returning 0 or -1 ends the loop.
        StringBuffer buffer = new StringBuffer();
        byte[] _b = new byte[512];
        int _r = 0;
        while (true) {
            _r = is.read(_b);
            if (_r <= 0) {
                break;
            }
            buffer.append(new String(_b, 0, _r));
        }
        is.close();

        ConnectionHooks.getInstance().release(conn);
        // Decoding with the same session key reverses the server's shift; a null or empty result
        // becomes a null document rather than a parse error.
        String decoded = decodeResponse(buffer.toString(), sessionString);

        return decoded != null && !decoded.equalsIgnoreCase("") ? XmlParser.parse(new ByteArrayInputStream(decoded.getBytes())) : null;
    }
    
    /**
     * Maps the transferMode attribute, compared case-insensitively, to the integer code stored in
     * ConnectionConfig: FTP is 1, AUTO is 2, HTTP is 3 and UDP is 4. Any other text, for example
     * "SFTP", fails every test and keeps the starting value 3, the same as HTTP. A null argument
     * throws, and parseSettings swallows that exception.
     */
    private int parseTransferMode(String transferMode)
    {
        int result = 3;
        
        if(transferMode.equalsIgnoreCase("UDP"))
        {
            result = 4;
        }
        
        if(transferMode.equalsIgnoreCase("FTP"))
        {
            result = 1;
        }
        
        if(transferMode.equalsIgnoreCase("HTTP"))
        {
            result = 3;
        }
        
        if(transferMode.equalsIgnoreCase("AUTO"))
        {
            result = 2;
        }
        
        return result;
    }

    /**
     * Shifts a value so it can be sent as a form parameter. The input is URL-encoded first. Then
     * each character gets the key character at the same position added, cycling through the key,
     * and the sum is folded into 33..126 with the double and single quote codes skipped. An empty
     * key returns the input without even URL-encoding it.
     */
    private static String encodeParam(String input,String keyString){
    	if (keyString.equals("")) return input;
    	
    	// First escape string to URL format.
        input = URLEncoder.encode(input);
        
    	char keyCharArray[] = keyString.toCharArray();
        char[] inputCharArray = input.toCharArray();
        for(int i=0;i<inputCharArray.length;i++)
        {
        	// Example: 'a' (97) with key character 'M' (77) gives 174. One pass of the loop
        	// subtracts 94 to reach 80, 'P', which decodeResponse turns back into 'a'.
        	int offset = inputCharArray[i] + keyCharArray[i%keyCharArray.length]; //add the keychar value to each char, rotating automatically through them as we move through the input.

        	//make sure the offset lands in the valid range of characters.
        	while(offset <= 32 || offset > 126 || offset == 34 || offset == 39){ //skip double and single quotes
        		if(offset <= 32){
        			offset = 126 - Math.abs(32 - offset);
        		} else if(offset > 126){
        			offset -= 94;
        		} else{
        			// Landing on 34 or 39 adds the key character again, and the loop keeps folding
        			// until the value is in range and not a quote; decodeResponse mirrors this by
        			// subtracting.
        			offset+=(0+keyCharArray[i%keyCharArray.length]);
        		}
        	}

        	inputCharArray[i] = (char) offset;
        }
        input = new String(inputCharArray);
        return input;
    }

    /**
     * System time modulo 12540 gives a number from 0 to 12539. A fixed suffix is appended and the
     * bytes are Base64-encoded, so two calls within the same millisecond return the same key.
     */
    private String createSessionKey() {
        String bead = String.valueOf(System.currentTimeMillis() % 12540) + "en15k90";
        return Base64Encoder.encode(bead.getBytes());
    }
    /**
     * Builds one FCWebOrderForm per orderform element under result/orderforms of the cached
     * settings document. The name and displayName attributes are trimmed and URL-decoded. Type
     * "job" collects every field element from all fields children, "filearea" gives a FileArea
     * form with no fields, and any other type gives a JOB form with an empty field list. Throws
     * when the document is missing, when either wrapper element is absent or when no orderform
     * element exists.
     */
    public List<FCWebOrderForm> listOrderForms() throws Exception {
    	if(document == null)
    		throw new Exception("Files2UConnection must first be validated using validateConnection()");
    	List<FCWebOrderForm> formList =  new ArrayList<FCWebOrderForm>();
    	Node resultNode = null;
	    
	        // Only direct children of the document are scanned, so result must be the root
	        // element.
	        NodeList nodes = document.getChildNodes();
	
	        for (int i = 0; i < nodes.getLength(); i++) {
	            if ( "result".equals(nodes.item(i).getNodeName()) ) {
	                resultNode = nodes.item(i);
	                break;
	            }
	        }
	        
	        if (resultNode == null){
	        	throw new Exception("Invalid XML Markup while getting Order forms");
	        }
	        
	        Node orderFormNode = null;
	        NodeList rnodes = resultNode.getChildNodes();
	
	        for (int i = 0; i < rnodes.getLength(); i++) {
	            if ( "orderforms".equals(rnodes.item(i).getNodeName()) ) {
	            	orderFormNode =  rnodes.item(i);
	                break;
	            }
	        }
	        if (orderFormNode == null)
	        {
	        	throw new Exception("Invalid XML Markup - No order form node received");
	        }
	        	
	        ArrayList<Node> onodes =  new ArrayList<Node>();
	        NodeList fnodes = orderFormNode.getChildNodes();
	        
	        for (int k = 0; k < fnodes.getLength(); k++) {
	        	if ( "orderform".equals(fnodes.item(k).getNodeName()) ) {
	        		onodes.add(fnodes.item(k)) ;
	        	}
	        }
	        
	        
	        if(onodes == null || onodes.isEmpty()){
	        	throw new Exception("No Order Forms or File Areas are assigned to your account");
	        }
	     
	        
	        for(int k=0; k<onodes.size();k++){
	        	Node onode = onodes.get(k);
	        	
	        	// A missing name, displayName or type attribute makes getNamedItem return null and
	        	// this line throw, which aborts the whole listing.
	        	String ofName = URLDecoder.decode(onode.getAttributes().getNamedItem("name").getNodeValue().trim());
	        	String ofDisplayName = URLDecoder.decode(onode.getAttributes().getNamedItem("displayName").getNodeValue().trim());
	        	String ofType =  onode.getAttributes().getNamedItem("type").getNodeValue().trim();
	        	FCWebOrderForm.OrderFormType orderFormType = FCWebOrderForm.OrderFormType.JOB;
	        	
	        	ArrayList<FCWebField> ffList = new ArrayList<FCWebField>();
	        	if(ofType == null || ofType.equalsIgnoreCase("job"))
	        	{
			        NodeList fn = null;
					fn = onode.getChildNodes();
	
			        Node fieldsNode = null;
			        // A job form with no child nodes at all is rejected, but one whose children
			        // include no fields element simply gets an empty list.
			        if (fn == null || fn.getLength() == 0) {
			            throw new Exception("Invalid XML Markup during field list generation");
			        }
	
			        
			        // There is no break after a match, so fields from several fields elements are
			        // all appended in document order.
			        for (int i = 0; i < fn.getLength(); i++) {
			            if ( "fields".equals(fn.item(i).getNodeName()) ) {
			                fieldsNode = fn.item(i);
			                NodeList fieldsNn = fieldsNode.getChildNodes();
			
			                for (int j = 0; j < fieldsNn.getLength(); j++) {
			                    if ( "field".equals(fieldsNn.item(j).getNodeName()) ) {
			                        ffList.add(XmlFormField.fromNode(fieldsNn.item(j)));
			                    }
			                }
			            }
			        }
			        
			    }
	        	else if(ofType.equalsIgnoreCase("filearea"))
	        	{
	        		orderFormType = FCWebOrderForm.OrderFormType.FileArea;
	        	}
		        
	        	FCWebOrderForm form = new WebOrderForm(ofName, ofDisplayName, orderFormType, ffList);
	        	formList.add(form);
	        }
	       
	        return formList;
    }
    /**
     * Reads transfer settings from the ftp child of the document's result root into a new
     * ConnectionConfig. The path, u, p, s, p2, initdir and isFCServer attributes are read
     * unprotected, so a missing one throws. p1 and every attribute after isFCServer are read
     * inside their own try blocks: a missing or non-numeric value is skipped and that setter is
     * not called, except useSSL, which is set to false. getSettings passes the cached settings,
     * and the job methods pass each job reply.
     */
    public ConnectionConfig parseSettings(Document document) throws Exception {
        if(document == null)
            throw new Exception("Files2UConnection must first be validated using validateConnection()");
        
        Node statusNode = null;
        Node resultNode = null;
        
        NodeList nodes = document.getChildNodes();
        int i;

        for (i = 0; i < nodes.getLength(); i++) {
            if ( "result".equals(nodes.item(i).getNodeName()) ) {
                resultNode = nodes.item(i);
                break;
            }
        }
        
        if(resultNode == null) {
            throw new Exception("Invalid XML Markup - Get Settings - result node is empty");
        } 

        nodes = resultNode.getChildNodes();

        for(i = 0; i < nodes.getLength(); i++)
        {
            // The variable is named statusNode but holds the ftp element, whose attributes carry
            // the connection settings.
            if("ftp".equals(nodes.item(i).getNodeName()))
            {
                statusNode =  nodes.item(i);
                break;
            }
        }
        
        if(statusNode == null){
            throw new Exception("Invalid XML Markup - Get Settings - status node is empty");
        }
        
        ConnectionConfig config = new ConnectionConfig();
        config.setPath(statusNode.getAttributes().getNamedItem("path").getNodeValue());
        config.setUsername(statusNode.getAttributes().getNamedItem("u").getNodeValue());
        config.setPassword(statusNode.getAttributes().getNamedItem("p").getNodeValue());
        config.setHost(statusNode.getAttributes().getNamedItem("s").getNodeValue());
        
        try{
            // The value is trimmed before parsing, so " 21 " is accepted; "abc" or a missing
            // attribute skips the port.
            config.setPort(Integer.parseInt(statusNode.getAttributes().getNamedItem("p1").getNodeValue().trim()));
        }
        catch(Exception e)
        {
        }
        
        // Only the text "true", in any letter case, enables these flags; any other value sets them
        // false.
        config.setSslEnabled("true".equalsIgnoreCase(statusNode.getAttributes().getNamedItem("p2").getNodeValue()));
        config.setInitialDirectory(statusNode.getAttributes().getNamedItem("initdir").getNodeValue());
        config.setFCServer("true".equalsIgnoreCase(statusNode.getAttributes().getNamedItem("isFCServer").getNodeValue()));
        
        try
        {
            config.setUseSSL("true".equalsIgnoreCase(statusNode.getAttributes().getNamedItem("useSSL").getNodeValue()));
        }
        catch(Exception e)
        {
            config.setUseSSL(false);
        }
        
        try
        {
            config.setBandwidth(Integer.parseInt(statusNode.getAttributes().getNamedItem("bandwidth").getNodeValue().trim()));
        }
        catch(Exception e)
        {
        }
        
        try
        {
            config.setBlockSize(Integer.parseInt(statusNode.getAttributes().getNamedItem("blocksize").getNodeValue().trim()));
        }
        catch(Exception e)
        {
        }
        
        try
        {
            config.setUnitSize(Integer.parseInt(statusNode.getAttributes().getNamedItem("unitsize").getNodeValue().trim()));
        }
        catch(Exception e)
        {
        }
        
        try
        {
            config.setNumEncoders(Integer.parseInt(statusNode.getAttributes().getNamedItem("numEncoders").getNodeValue().trim()));
        }
        catch(Exception e)
        {
        }
        
        try
        {
            config.setNumFTPStreams(Integer.parseInt(statusNode.getAttributes().getNamedItem("numFTPStreams").getNodeValue().trim()));
        }
        catch(Exception e)
        {
        }
        
        try
        {
            // Boolean.parseBoolean never throws on text, so any value other than "true" in any
            // case sets this to false; only a missing attribute skips the setter.
            config.setUseCongestionControl(Boolean.parseBoolean(statusNode.getAttributes().getNamedItem("useCongestionControl").getNodeValue().trim()));
        }
        catch(Exception e)
        {
        }
        
        try
        {
            config.setCongestionControlStartRate(Integer.parseInt(statusNode.getAttributes().getNamedItem("congestionControlStartRate").getNodeValue().trim()));
        }
        catch(Exception e)
        {
        }
        
        try
        {
            config.setCongestionControlAggression(Integer.parseInt(statusNode.getAttributes().getNamedItem("congestionControlAggression").getNodeValue().trim()));
        }
        catch(Exception e)
        {
        }
  
        try
        {
            // Transfer mode text is mapped to an integer code; the catch also covers a missing
            // attribute, in which case the mode is not set here.
            config.setTransferMode(parseTransferMode(statusNode.getAttributes().getNamedItem("transferMode").getNodeValue().trim()));
        }
        catch(Exception e)
        {
        }
        
        return config;
    }
    
    /**
     * Asks the server for the download description of one job. Returns an enabled SiteProfile with
     * the job's downloadPath and a ConnectionConfig parsed from the same reply. validateConnection
     * is not needed first. sendAuthParams decides whether the shifted user and password go with
     * the shifted job id. If the status success attribute is not "true", the comments attribute
     * becomes the exception message.
     */
    public SiteProfile downloadJob(String jobid, boolean sendAuthParams) throws Exception 
    {
        // The trailing slash is written back into baseUrl, so later calls reuse it.
        if(!baseUrl.endsWith("/")){
            baseUrl = baseUrl + "/";
        }

        String url = baseUrl + "downloadJobHotFolder.do";

        URL mmappUrl = new URL(url);
        URLConnection conn = mmappUrl.openConnection();
        ConnectionHooks.getInstance().prepare(conn);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("User-Agent", getUserAgent());

        String sessionString = createSessionKey();
        // When sendAuthParams is false, the body holds only k and jobid.
        String postString = sendAuthParams ? "u=" + URLEncoder.encode(encodeParam(username, sessionString)) + "&p=" + URLEncoder.encode(encodeParam(password, sessionString)) + "&" : "";
        postString = postString + "k=" + URLEncoder.encode(sessionString);
        postString = postString + "&jobid=" + URLEncoder.encode(encodeParam(jobid,sessionString));
        
        DataOutputStream postStream = new DataOutputStream(conn.getOutputStream());
        postStream.writeBytes(postString);
        postStream.flush();
        postStream.close();

        // Read response
        InputStream is = conn.getInputStream();
        ConnectionHooks.getInstance().release(conn);

        StringBuffer buffer = new StringBuffer();
        byte[] _b = new byte[512];
        int _r = 0;
        while (true)
        {
            _r = is.read(_b);
            if (_r <= 0) {
                break;
            }
            buffer.append(new String(_b, 0, _r));
        }

        is.close();

        ConnectionHooks.getInstance().release(conn);

        String decoded = decodeResponse(buffer.toString(), sessionString);

        // decodeResponse has already URL-decoded once; this second pass runs URLDecoder on the
        // result again, so any '+' still in the text becomes a space before parsing.
        String jobDescription = URLDecoder.decode(decoded);
       
        Document document = XmlParser.parse(new ByteArrayInputStream(jobDescription.getBytes()));
        
        Node resultNode = null;
        
        NodeList nodes = document.getChildNodes();
        int i;

        for (i = 0; i < nodes.getLength(); i++) {
            if ( "result".equals(nodes.item(i).getNodeName()) ) {
                resultNode = nodes.item(i);
                break;
            }
        }

        if(resultNode == null){
            throw new Exception("Invalid XML Markup");
        }

        Node statusNode = null;
        
        nodes = resultNode.getChildNodes();

        for(i = 0; i < nodes.getLength(); i++){
            if("status".equals(nodes.item(i).getNodeName())){
                statusNode = nodes.item(i);
                break;
            }
        }
        
        if(statusNode == null){
            throw new Exception("Invalid XML Markup");
        }
        
        // A missing success or comments attribute throws a NullPointerException instead of
        // carrying the server message.
        if(!"true".equals(statusNode.getAttributes().getNamedItem("success").getNodeValue()))
        {
            String s = statusNode.getAttributes().getNamedItem("comments").getNodeValue();
            throw new Exception(s);
        }
        
        Node jobNode = null;
        
        nodes = resultNode.getChildNodes();

        for(i = 0; i < nodes.getLength(); i++)
        {
            if("job".equals(nodes.item(i).getNodeName()))
            {
                jobNode = nodes.item(i);
                break;
            }
        }
        
        if(jobNode == null){
            throw new Exception("Invalid XML Markup");
        }
        String job_id = jobNode.getAttributes().getNamedItem("id").getNodeValue();
        String downloadPath = jobNode.getAttributes().getNamedItem("downloadPath").getNodeValue();
        // The same reply must also hold a result/ftp element, because parseSettings throws when it
        // is absent.
        ConnectionConfig config = parseSettings(document);

        // The profile is keyed by the caller's jobid argument.
        SiteProfile siteProfile = new SiteProfile(jobid);
        siteProfile.setDownloadPath(downloadPath);
        siteProfile.setEnabled(true);
        siteProfile.setConfig(config);
        return siteProfile;
    }
    
    
    
    /**
     * Posts k plus one name=value pair for each field whose description is non-null, with the
     * shifted value and no credentials. Requires a prior successful validateConnection. The reply
     * must hold result, a status with success "true", a job element and the ftp settings. The
     * returned SiteProfile carries the server's job id and uploadPath. The vector must hold
     * XmlFormField objects, or the cast in the loop fails.
     */
    @Deprecated
    public SiteProfile createJob(Vector fields) throws Exception {

    	if(document == null)
    		throw new Exception("Files2UConnection must first be validated using validateConnection()");
    	
        if(!baseUrl.endsWith("/")){
            baseUrl = baseUrl + "/";
        }
        
        String url = baseUrl + "createHotFolderJob.do";

        URL mmappUrl = new URL(url);
        URLConnection conn = mmappUrl.openConnection();
        ConnectionHooks.getInstance().prepare(conn);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("User-Agent", getUserAgent());

        String sessionString = createSessionKey();

        String postString = "k=" + URLEncoder.encode(sessionString);
        

        	// Field names are appended without encoding, so they must already be safe in a form
        	// body; only the values are shifted and URL-encoded.
        	for(XmlFormField field : (Vector<XmlFormField>)fields)
            {
                if(field.getDescription() == null){
                    continue;
                } else {
                    postString = postString + "&" + field.getName() + "=" + URLEncoder.encode(encodeParam(field.getDescription(), sessionString));

                }
            }
        
        DataOutputStream postStream = new DataOutputStream(conn.getOutputStream());
        postStream.writeBytes(postString);
        postStream.flush();
        postStream.close();

        // Read response
        InputStream is = conn.getInputStream();
        ConnectionHooks.getInstance().release(conn);

        StringBuffer buffer = new StringBuffer();
        byte[] _b = new byte[512];
        int _r = 0;
        while (true) {
            _r = is.read(_b);
            if (_r <= 0) {
                break;
            }
            buffer.append(new String(_b, 0, _r));
        }

        is.close();

        ConnectionHooks.getInstance().release(conn);

        String decoded = decodeResponse(buffer.toString(), sessionString);

        String jobDescription = URLDecoder.decode(decoded);
        
        Document document = XmlParser.parse(new ByteArrayInputStream(jobDescription.getBytes()));
        
        Node resultNode = null;
        
        NodeList nodes = document.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            if ( "result".equals(nodes.item(i).getNodeName()) ) {
                resultNode = nodes.item(i);
                break;
            }
        }

        if(resultNode == null){
            throw new Exception("Invalid XML Markup with result during create job");
        }
        
        Node statusNode = null;
        
        nodes = resultNode.getChildNodes();

        for(int i = 0; i < nodes.getLength(); i++)
        {
            if("status".equals(nodes.item(i).getNodeName()))
            {
                statusNode = nodes.item(i);
                break;
            }
        }
        
        if(statusNode == null){
            throw new Exception("Invalid XML Markup with status node.");
        }

        if(!"true".equals(statusNode.getAttributes().getNamedItem("success").getNodeValue()))
        {
            String s = statusNode.getAttributes().getNamedItem("comments").getNodeValue();
            throw new Exception(s);
        }
        
        Node jobNode = null;
        
        nodes = resultNode.getChildNodes();

        for(int i = 0; i < nodes.getLength(); i++){
            if("job".equals(nodes.item(i).getNodeName())){
                jobNode = nodes.item(i);
                break;
            }
        }
        
        if(jobNode == null){
            throw new Exception("Invalid XML Markup - Job Node is blank");
        }
        
        String job_id = jobNode.getAttributes().getNamedItem("id").getNodeValue();
        String uploadPath = jobNode.getAttributes().getNamedItem("uploadPath").getNodeValue();
        
        ConnectionConfig config = parseSettings(document);

        SiteProfile siteProfile = new SiteProfile(job_id);
        siteProfile.setUploadPath(uploadPath);
        siteProfile.setConfig(config);
        return siteProfile;
        
    }
    
    /**
     * Same as the two-argument form with job creation enabled.
     */
    public SiteProfile createJobFromOrderForm(FCWebOrderForm orderForm) throws Exception  {
    	return createJobFromOrderForm(orderForm,false);
    }
    
    /**
     * Creates a server job from an order form. Returns a SiteProfile with the server-assigned job
     * id, its uploadPath and the ftp settings from the reply. With jobCreationDisabled the body
     * carries only k and fcnjc=true. Otherwise it names the form and its type and, for JOB forms,
     * adds each field with a non-null description. Requires a prior successful validateConnection.
     */
    public SiteProfile createJobFromOrderForm(FCWebOrderForm orderForm, boolean jobCreationDisabled) throws Exception {

    	if(document == null)
    		throw new Exception("Files2UConnection must first be validated using validateConnection()");
    	
        if(!baseUrl.endsWith("/")){
            baseUrl = baseUrl + "/";
        }
        
        String url = baseUrl + "createHotFolderJob.do";

        URL mmappUrl = new URL(url);
        URLConnection conn = mmappUrl.openConnection();
        ConnectionHooks.getInstance().prepare(conn);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("User-Agent", getUserAgent());

        String sessionString = createSessionKey();
        
        String postString = "k=" + URLEncoder.encode(sessionString);
        
        //if job creation is not disabled, send the order form name and type and the job fields
        if(!jobCreationDisabled){
        	
        	// The form name and type are URL-encoded but not shifted, unlike field values.
        	postString = postString + "&fcof" +"=" + URLEncoder.encode(orderForm.getOrderFormName());
        	postString = postString + "&fcoftype" +"=" + URLEncoder.encode(orderForm.getOrderFormType() == FCWebOrderForm.OrderFormType.JOB ? "job" : "filearea");
        
        	//the following field descriptions will be posted only if the order form type is JOB
        	if(orderForm.getOrderFormType() == FCWebOrderForm.OrderFormType.JOB){
        		// The field list must hold XmlFormField objects, which listOrderForms builds with
        		// XmlFormField.fromNode; any other element type fails this cast.
        		for(XmlFormField field : (List<XmlFormField>)orderForm.getFieldList()){ 
	                if(field.getDescription() == null){
	                    continue;
	                } else {
	                    postString = postString + "&" + field.getName() + "=" + URLEncoder.encode(encodeParam(field.getDescription(), sessionString));
	
	                }
	            }
        	}
        } else {
        	postString = postString + "&fcnjc" +"=" + URLEncoder.encode("true"); 
        }
        
        DataOutputStream postStream = new DataOutputStream(conn.getOutputStream());
        postStream.writeBytes(postString);
        postStream.flush();
        postStream.close();

        // Read response
        InputStream is = conn.getInputStream();
        ConnectionHooks.getInstance().release(conn);

        StringBuffer buffer = new StringBuffer();
        byte[] _b = new byte[512];
        int _r = 0;
        while (true) {
            _r = is.read(_b);
            if (_r <= 0) {
                break;
            }
            buffer.append(new String(_b, 0, _r));
        }

        is.close();

        ConnectionHooks.getInstance().release(conn);

        String decoded = decodeResponse(buffer.toString(), sessionString);

        String jobDescription = URLDecoder.decode(decoded);
        
        Document document = XmlParser.parse(new ByteArrayInputStream(jobDescription.getBytes()));
        
        Node resultNode = null;
        
        NodeList nodes = document.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            if ( "result".equals(nodes.item(i).getNodeName()) ) {
                resultNode = nodes.item(i);
                break;
            }
        }

        if(resultNode == null){
            throw new Exception("Invalid XML Markup - Create Job with Order Form - result node is empty");
        }
        
        Node statusNode = null;
        
        nodes = resultNode.getChildNodes();

        for(int i = 0; i < nodes.getLength(); i++)
        {
            if("status".equals(nodes.item(i).getNodeName()))
            {
                statusNode = nodes.item(i);
                break;
            }
        }
        
        if(statusNode == null){
            throw new Exception("Invalid XML Markup - Create Job with Order Form - status node is empty");
        }

        if(!"true".equals(statusNode.getAttributes().getNamedItem("success").getNodeValue()))
        {
            String s = statusNode.getAttributes().getNamedItem("comments").getNodeValue();
            throw new Exception(s);
        }
        
        Node jobNode = null;
        
        nodes = resultNode.getChildNodes();

        for(int i = 0; i < nodes.getLength(); i++){
            if("job".equals(nodes.item(i).getNodeName())){
                jobNode = nodes.item(i);
                break;
            }
        }
        
        if(jobNode == null){
            throw new Exception("Invalid XML Markup - Create Job with Order Form - Job node is empty");
        }
        
        String job_id = jobNode.getAttributes().getNamedItem("id").getNodeValue();
        String uploadPath = jobNode.getAttributes().getNamedItem("uploadPath").getNodeValue();
        
        ConnectionConfig config = parseSettings(document);

        SiteProfile siteProfile = new SiteProfile(job_id);
        siteProfile.setUploadPath(uploadPath);
        siteProfile.setConfig(config);
        return siteProfile;
        
    }
    
    public void setUserAgent(String userAgent){
        this.userAgent = userAgent;
    }
    
    /**
     * Must be set before validateConnection for the version check to apply. finalizeJob
     * revalidates, so it also needs this set beforehand.
     */
    public void setUploading(boolean v)
    {
    	this.uploading = v;
    }
    
    /**
     * Reports the files of an upload job to the server. For each remote name the matching local
     * file's length is taken. Names are joined with "#,#" and sizes with ",", and their sum is
     * sent as totalSize along with the completion flag and the job id. The method revalidates
     * first, so setUploading must already be set. Returns true on success; a failed status throws
     * its comments text.
     */
    public boolean finalizeJob(List localFilePaths, List remoteFileNames, boolean jobComplete, String jobId) throws Exception 
    {
    	if(document == null)
    		throw new Exception("Files2UConnection must first be validated using validateConnection()");
    	
    	//revalidate; throws if uploading to an FCWeb instance without a version attribute
    	validateConnection();
    	
        // Revalidation above may already have switched baseUrl to https, so this URL uses the
        // scheme that answered.
        if(!baseUrl.endsWith("/")){
            baseUrl = baseUrl + "/";
        }

        String url = baseUrl + "finalizeHotFolderJob.do";

        URL mmappUrl = new URL(url);
        URLConnection conn = mmappUrl.openConnection();
        ConnectionHooks.getInstance().prepare(conn);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("User-Agent", getUserAgent());

        String sizes = "";  //this will be separated by ","
        String remote_file_names = ""; //this will be separated by "#,#"
        long totalFileSize = 0;
        int n = 0;
        // Example: remote names "a.pdf" and "b.pdf" with local lengths 10 and 5 build
        // "#,#a.pdf#,#b.pdf" and ",10,5". The substrings below strip the leading separators to
        // give "a.pdf#,#b.pdf" and "10,5", and totalSize is 15. The lists are paired by index, so
        // localFilePaths needs at least as many entries as remoteFileNames.
        for(n = 0; n < remoteFileNames.size(); n++){
        	
        	String sremote = (String) remoteFileNames.get(n);
        	String slocal = (String) localFilePaths.get(n);
    	
        	remote_file_names = remote_file_names + "#,#" + sremote;
            
        	// File.length returns 0 for a path that does not exist, so an absent local file is
        	// reported as size 0 rather than failing.
        	File local = new File(slocal);
    		
        	sizes = sizes + "," + local.length();
        	totalFileSize += local.length();
        }
        
        // Three characters are cut because the name separator "#,#" is three long; an empty list
        // leaves both strings empty.
        remote_file_names = remote_file_names.length() > 0 ? remote_file_names.substring(3) : remote_file_names;   //remove starting separator
        sizes = sizes.length() > 0 ? sizes.substring(1) : sizes; //remove starting separator
        
        // Nothing is shifted here and no session key is sent; jobId and totalSize are appended
        // without URL-encoding.
        String postString = "f=" + URLEncoder.encode(remote_file_names,"UTF-8") + "&s=" + URLEncoder.encode(sizes) + "&c=" + URLEncoder.encode(String.valueOf(jobComplete)) + "&totalSize="+totalFileSize +"&jobid="+jobId;
        
        DataOutputStream postStream = new DataOutputStream(conn.getOutputStream());
        postStream.writeBytes(postString);
        postStream.flush();
        postStream.close();

        // Read response
        InputStream is = conn.getInputStream();

        StringBuffer buffer = new StringBuffer();
        byte[] _b = new byte[512];
        int _r = 0;
        while (true) {
            _r = is.read(_b);
            if (_r <= 0) {
                break;
            }
            buffer.append(new String(_b, 0, _r));
        }

        is.close();

        ConnectionHooks.getInstance().release(conn);
        
        // The reply is only URL-decoded, not reversed with a session key, because this request
        // sent no key.
        String decoded = URLDecoder.decode(buffer.toString());

       
        Document document = XmlParser.parse(new ByteArrayInputStream(decoded.getBytes()));
        
        
        Node resultNode = null;
        
        NodeList nodes = document.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            if ( "result".equals(nodes.item(i).getNodeName()) ) {
                resultNode = nodes.item(i);
                break;
            }
        }

        if(resultNode == null){
            throw new Exception("Invalid XML Markup - Finalize Job with Order Form - result node is empty");
        }

        Node statusNode = null;
        
        nodes = resultNode.getChildNodes();

        for(int i = 0; i < nodes.getLength(); i++)
        {
            if("status".equals(nodes.item(i).getNodeName()))
            {
                statusNode = nodes.item(i);
                break;
            }
        }
        
        if(statusNode == null){
            throw new Exception("Invalid XML Markup - Finalize Job with Order Form - status node is empty");
        }

        if(!"true".equals(statusNode.getAttributes().getNamedItem("success").getNodeValue()))
        {
            String s = statusNode.getAttributes().getNamedItem("comments").getNodeValue();
            throw new Exception(s);
        }
        
        return true;
    }
    
    /**
     * Resolves path against baseUrl, hands the connection to ConnectionHooks.fetchContent with the
     * geoCodeId and returns that text. When the resulting URL's scheme is not http, https or file,
     * nothing is fetched and an empty string comes back.
     */
    public String fetchFile(String path, String geoCodeId) throws Exception {
        if(!baseUrl.endsWith("/")){
            baseUrl = baseUrl + "/";
        }

        String url = baseUrl + path;

        if (url != null && !url.equals("")) {

            String log = "";
            if(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://"))
            {

                URL mmappUrl = new URL(url);
                URLConnection conn = mmappUrl.openConnection();

                // Get content
                log = ConnectionHooks.getInstance().fetchContent(conn, false, geoCodeId);

            }

            return log;

        }

        return "";
    }
    
    /**
     * Fetches the settings document with the stored credentials and caches it in document. The
     * reply must contain a result root with a status whose success attribute is "true". When the
     * reply is missing or rejected, document is left null, so the guarded methods keep refusing.
     * When uploading is set, the server must also report a version.
     */
    public void validateConnection() throws Exception {

        try
        {

            document = fetchSettingsDocument(baseUrl, username, password);

            // Only a null document triggers the https retry; an exception does not. baseUrl is
            // rewritten only when that retry returns a document.
            if(document == null && baseUrl.startsWith("http://")){

                document = fetchSettingsDocument("https://" + baseUrl.substring("http://".length()), username, password);

                if(document != null){
                    baseUrl = "https://" + baseUrl.substring("http://".length());
                }
            }

        }
        catch(FileNotFoundException fe){
            // URLConnection raises FileNotFoundException for a missing page such as an HTTP 404,
            // so that case is reported as a bad site URL; other I/O errors propagate as they are.
            throw new Exception("Invalid site. Please verify URL.");
        }
        if(document == null){
            throw new Exception("Invalid XML Markup - Validate Connection - result node is empty");
        }
        
        
        Node resultNode = null;
        
        NodeList nodes = document.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            if ( "result".equals(nodes.item(i).getNodeName()) ) {
                resultNode = nodes.item(i);
                break;
            }
        }
        
        
        if(resultNode == null){
        	document = null;
            throw new Exception("Invalid XML Markup - Validate Connection - result node is empty");
        }

        Node statusNode = null;
        
        nodes = resultNode.getChildNodes();

        for(int i = 0; i < nodes.getLength(); i++)
        {
            if("status".equals(nodes.item(i).getNodeName()))
            {
                statusNode = nodes.item(i);
                break;
            }
        }
        
        
        if(statusNode == null){
        	document = null;
            throw new Exception("Invalid XML Markup - Validate Connection - status node is empty");
        }

        if(!"true".equals(statusNode.getAttributes().getNamedItem("success").getNodeValue()))
        {
        	
        	document = null;
            String s = statusNode.getAttributes().getNamedItem("comments").getNodeValue();
            throw new Exception(s);
        }
        
        
        //Now check for the version attribute. Servers without one do not accept uploads.
        Node versionNode = statusNode.getAttributes().getNamedItem("version");
        // Versions are compared as strings: "2.0" and "2.1" set newVersion, while "1.9" does not.
        if(versionNode != null && versionNode.getNodeValue().compareTo("2.0") >= 0){
        	this.newVersion = true;
        } else {
        	
        	//uploading requires a server that reports a version
        	if(uploading && versionNode == null){
        		document = null;
        		throw new Exception("You cannot upload files to an older instance of FCWeb. Please make sure you are using v4.8.4 or higher");
        	}
        }
        
    }
    
    public boolean isUploading(){
    	return uploading;
    }

    /**
     * Posts data as given, followed by CRLF, to path resolved against baseUrl, then reads the
     * whole reply and discards it. No session key or shifting is applied, so the caller must
     * supply a form-encoded body. Returns true once the reply has been read, and false when the
     * scheme is not http, https or file. Any failure is rethrown wrapped in a new Exception.
     */
    public boolean postData(String path, String data) throws Exception {
    	try
        {
            boolean result = false;

            if(!baseUrl.endsWith("/")){
                baseUrl = baseUrl + "/";
            }

            String url = baseUrl + path;

            if (url != null && !url.equals("")) {

                if(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://"))
                {

                    URL mmappUrl = new URL(url);
                    URLConnection conn = mmappUrl.openConnection();
                    ConnectionHooks.getInstance().prepare(conn);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setDefaultUseCaches(false);
                    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("User-Agent", getUserAgent());

                    DataOutputStream postStream = new DataOutputStream(conn.getOutputStream());

                    postStream.writeBytes(data);
                    postStream.writeBytes("\r\n");
                    postStream.flush();
                    postStream.close();

                    StringBuffer b = new StringBuffer();
                    BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                    ConnectionHooks.getInstance().release(conn);
                    
                    // The reply is read to the end only to let the server finish; its content is
                    // not examined.
                    for (;;) {

                        int ch = in.read();

                        if (ch == -1) {
                            break;
                        }

                        b.append(ch);

                    }

                    in.close();

                    // Everything must have worked.
                    result = true;
           
                }


                return result;

            }
        }
        catch(Exception e)
        {
        	throw new Exception(e);
        }
        
        return false;
    }
    
    /**
     * Requests the ids of jobs ready for download, using shifted credentials and a fresh session
     * key. Returns the id attribute of each job child of result/jobstodownload, in document order.
     * An empty jobstodownload element gives an empty list; a missing element, a missing status or
     * a failed status throws. The cached settings document is not needed.
     */
    public List<String> listDownloadJobIds() throws Exception {

        if(!baseUrl.endsWith("/")){
            baseUrl = baseUrl + "/";
        }

        String url = baseUrl + "getJobsForDownloadHotFolder.do";

        URL mmappUrl = new URL(url);
        URLConnection conn = mmappUrl.openConnection();
        ConnectionHooks.getInstance().prepare(conn);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("User-Agent", getUserAgent());

        String sessionString = createSessionKey();
        String postString = "u=" + URLEncoder.encode(encodeParam(username, sessionString)) + "&p=" + URLEncoder.encode(encodeParam(password,sessionString)) + "&k=" + URLEncoder.encode(sessionString);

        DataOutputStream postStream = new DataOutputStream(conn.getOutputStream());
        postStream.writeBytes(postString);
        postStream.flush();
        postStream.close();

        // Read response
        InputStream is = conn.getInputStream();
        ConnectionHooks.getInstance().release(conn);

        StringBuffer buffer = new StringBuffer();
        byte[] _b = new byte[512];
        int _r = 0;
        while (true) {
            _r = is.read(_b);
            if (_r <= 0) {
                break;
            }
            buffer.append(new String(_b, 0, _r));
        }

        is.close();

        ConnectionHooks.getInstance().release(conn);

        String decoded = decodeResponse(buffer.toString(), sessionString);

        String response = URLDecoder.decode(decoded);

       
        Document document = XmlParser.parse(new ByteArrayInputStream(response.getBytes()));
        
        Node resultNode = null;
        
        NodeList nodes = document.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            if ( "result".equals(nodes.item(i).getNodeName()) ) {
                resultNode = nodes.item(i);
                break;
            }
        }

        if(resultNode == null){
            throw new Exception("Invalid XML Markup");
        }

        Node statusNode = null;
        
        nodes = resultNode.getChildNodes();

        for(int i = 0; i < nodes.getLength(); i++)
        {
            if("status".equals(nodes.item(i).getNodeName()))
            {
                statusNode = nodes.item(i);
                break;
            }
        }
        
        if(statusNode == null){
            throw new Exception("Invalid XML Markup");
        }

        if(!"true".equals(statusNode.getAttributes().getNamedItem("success").getNodeValue()))
        {
            String s = statusNode.getAttributes().getNamedItem("comments").getNodeValue();
            throw new Exception(s);
        }
        
        Node jobsToDownloadNode = null;
        
        nodes = resultNode.getChildNodes();

        for(int i = 0; i < nodes.getLength(); i++)
        {
            if("jobstodownload".equals(nodes.item(i).getNodeName()))
            {
                jobsToDownloadNode = nodes.item(i);
                break;
            }
        }
        
        if(jobsToDownloadNode == null){
            throw new Exception("Invalid XML Markup");
        }

        List jobIds = new ArrayList();
        
        nodes = jobsToDownloadNode.getChildNodes();
        
        for (int i = 0; i < nodes.getLength(); i++) 
        {
            if ( "job".equals(nodes.item(i).getNodeName()) ) {
                jobIds.add(nodes.item(i).getAttributes().getNamedItem("id").getNodeValue());
            }
        }
        
        return jobIds;
        
    }
    
    public String getUserAgent(){
        return this.userAgent;
    }

    /**
     * Parses the cached settings on every call, so it throws before validateConnection has
     * succeeded.
     */
    public ConnectionConfig getSettings() throws Exception{
        return parseSettings(document);
    }
    
    public boolean isNewVersion(){
    	return newVersion;
    }
    
    /**
     * Returns XmlFormField objects built from each field element under result/fields of the cached
     * settings, in the form createJob expects. A missing fields element throws rather than
     * returning an empty vector.
     */
    public Vector getFields() throws Exception {
    	
    	if(document == null)
    		throw new Exception("Files2UConnection must first be validated using validateConnection()");

        Vector fields = new Vector();
        Node resultNode = null;
        Node fieldsNode = null;
        
        NodeList nodes = document.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            if ( "result".equals(nodes.item(i).getNodeName()) ) {
                resultNode = nodes.item(i);
                break;
            }
        }

        if(resultNode == null){
            throw new Exception("Invalid XML Markup");
        }

        nodes = resultNode.getChildNodes();
        for(int i = 0; i < nodes.getLength(); i++)
        {
            if("fields".equals(nodes.item(i).getNodeName()))
            {
                fieldsNode = nodes.item(i);
                break;
            }
        }
        
        if(fieldsNode == null){
            throw new Exception("Invalid XML Markup");
        }

        nodes = fieldsNode.getChildNodes();
        for(int i = 0; i < nodes.getLength(); i++)
        {
            if("field".equals(nodes.item(i).getNodeName()))
            {
                fields.add(XmlFormField.fromNode(nodes.item(i)));
            }
        }
        
        return fields;
    }
}
