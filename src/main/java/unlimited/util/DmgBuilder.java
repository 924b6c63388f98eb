package unlimited.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unlimited.file.store.FileStorage;
import unlimited.file.store.FileStoreManager;
import unlimited.file.store.PropertyFile;
import unlimited.fc.client.api.CancelHandler;

/** Builds a .dmg (mountable disk image) file for the Mac OS X operating
 *  system.  Essentially this is a convenience class for copying
 *  Macintosh binary files and extended file attributes over.
 */
public class DmgBuilder {	
	/** provides a list of attributes for a file. */
	private static final FileStoreManager delegate = new FileStoreManager(new ScriptAttrSetter());
	/** 
  	 * Creates an encapsulated dmg disk image
  	 * The given file names are put into a dmg disk image. Folder structures
  	 * and resource forks are preserved. 
  	 * 
  	 * @param files the list of absolute files to include in the image
  	 * @param dmgName the name of the dmg file
  	 * @param tempPath the path to store temporary files
  	 * @param commonPath list of all files in files must start with this path
  	 * @return a files object referring to the created dmg
	 */
	public static File createDmg(List files, String dmgName, String tempPath, String commonPath)
		throws Exception 
	{
	    return createDmg(files, dmgName, tempPath, commonPath, null);
	}

    public static File createDmg(List files, String dmgName, String tempPath, String commonPath, CancelHandler handler)
            throws Exception 
    {
    	boolean dmgResult = false;
    	File dmgFile = new File(tempPath, dmgName);
    	
    	// create folder
        File dirFile = new File(tempPath, "dmgdir");
        dirFile.mkdir();
        
        File existingFile;
        String newFilename;
        String curFile;
        File newFile;
        
        // Cancellation is checked before each copy, so a cancel stops further copying but leaves
        // files already copied until the cleanup below.
        for (int i=0; i<files.size() && (handler == null || !handler.isCancelled()); i++) {
            curFile = files.get(i).toString();
            
            // copy file to tempPath/dmgdir
            existingFile = new File(curFile);
            // Every entry in files must begin with commonPath; the remainder becomes the path
            // inside dmgdir, so "/a/b/c.txt" with commonPath "/a/" lands at dmgdir/b/c.txt. A
            // shorter string throws StringIndexOutOfBoundsException.
            newFilename = curFile.substring(commonPath.length());
            newFile = new File(dirFile, newFilename);
            
            // copy file to tempPath/dmgdir/newFilename
            if (!copyResourceFork(existingFile, newFile)){
                System.out.println("Copy failed");
                deleteRecursively(dirFile);
                throw new Exception("Error copying file to temporary DMG path");
            }
            else{
                System.out.println("Copy succeeded");
            }
        }
        
        // create dmg file
        if (handler == null || !handler.isCancelled()) {
       
        	// The version check picks hdiutil -srcfolder where available; older systems fall back
        	// to building, formatting and filling an empty image by hand.
        	if (isModernMacOs())
	            dmgResult = createDmgFromFolder(dmgFile, dirFile);
	        
	        else  // OS too old to create dmg directly from a folder, use hdid instead
	            dmgResult = createDmgImage(dmgFile, dirFile);
        }

        // A cancelled run skips the exception, so the returned File may not exist or may be
        // incomplete; callers must check the handler themselves.
        if (!dmgResult && (handler == null || !handler.isCancelled())) {
            System.out.println("Dmg failed");
            deleteRecursively(dirFile);
            dmgFile.delete();
            throw new Exception("Error creating the DMG file.");
        }
        else if (handler != null && handler.isCancelled())
        	System.out.println("Dmg cancelled");
        else
            System.out.println("Dmg succeeded");
        
        // delete dmgDir
        if (!deleteRecursively(dirFile))
            System.out.println("Deleteing temp dir failed");
        else
            System.out.println("Deleteing temp dir succeeded");

        // The temp folder is deleted whether or not that succeeded; only the dmg file is left in
        // tempPath.
        return dmgFile;
    }

    
    public static String readAttribute(File file, String attrName) {
		return delegate.getProperty(file, attrName);
	}
    public static void writeAttribute(File file, String attrName, String value) {
    	delegate.setProperty(file, attrName, value);
    }
    public static boolean hasAttributes(File file) {
		return delegate.hasProperties(file);
	}
    public static void clearAttributes(File file) {
    	if (hasAttributes(file)) // loads the store, so that each key is removed below
    		for (Object key : listAttributes(file))
    			writeAttribute(file, key.toString(), null);
    	delegate.evict(file);
    }
    public static List listAttributes(File file) {
		return delegate.getKeys(file);
	}
    public static FileStoreManager getDelegate() {
    	return delegate;
    }


	public static void copyAttributes(File source, File dest) throws IOException {
		delegate.export(source, dest);
	}
    
    /** Run the given command and return the output as a vector of strings,
      * with each string being a line of output from the command.
      */
    public static Vector<String> runCommand(Vector command) {
        Vector<String> returnVector = new Vector<String>();
        String[] cmd = new String[command.size()];
        for(int i=0; i < command.size(); i++) {
            cmd[i] = (String)command.get(i);
        }

        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(cmd);
            InputStream stdout = proc.getInputStream();
            InputStream stderr = proc.getErrorStream();
            BufferedReader stdoutBr = new BufferedReader(new InputStreamReader(stdout));
            BufferedReader stderrBr = new BufferedReader(new InputStreamReader(stderr));

            String line;
            while ((line = stdoutBr.readLine()) != null) {
                returnVector.add(line);
            }

            // Standard output is read fully before standard error; a command that writes a lot to
            // stderr first can block while this loop waits on stdout.
            line = "";
            String tempLine;
            while ((tempLine = stderrBr.readLine()) != null) {
                line += tempLine + " ";
            }

            // exitValue is read without waitFor, so it throws if the process is still running;
            // that exception and a non-zero exit are both swallowed below, so the caller only ever
            // sees the collected stdout lines.
            if (proc.exitValue() != 0)
                throw new Exception(line);

        } catch(Exception e) {
            //if a non-zero exit status was returned, don't do anything here
            //  there may not even be an error!
        } finally {
            try {
                if (proc != null) {
                    proc.getErrorStream().close();
                }
            } catch(Exception e) {};

            try {
                if (proc != null) {
                    proc.getInputStream().close();
                }
            } catch(Exception e) {};

            try {
                if (proc != null) {
                    proc.getOutputStream().close();
                }
            } catch(Exception e) {};
        }

        return returnVector;
    }
    
    /** 
     * Deletes all files and subdirectories under dir, and dir itself.
     * Returns true if all deletions were successful.
     * If a deletion fails, the method keeps deleting the rest
     * and returns false.
     * 
     * @param dir the directory to delete
     */
	private static boolean deleteRecursively(File dir) {
		boolean result = true;
		
        // A plain file goes straight to delete; for a directory, children go first because delete
        // fails on a non-empty directory.
        if (dir.isDirectory()) {
            // list returns null if the directory cannot be read, which would throw here.
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
            	if (!deleteRecursively(new File(dir, children[i])))
            		result = false;
            }
        }

        if (!dir.delete()) {
        	result = false;
        }
        
        return result;
	}
	
	/**
	 * Copies the files and resource fork of a file
	 * 
	 * @param srcFile the file to copy
	 * @param destFile the destination for the file
	 */
	private static boolean copyResourceFork(File srcFile, File destFile) {
	    Vector command = new Vector();
	    command.add("ditto");
	    command.add("-rsrcFork");
	    command.add(srcFile.getAbsolutePath());
	    command.add(destFile.getAbsolutePath());

	    return runCommandSucceeds(command);
	}
	
	/** 
	 *  Runs a system command and waits for it to finish, outputing stderr
	 *  and stdout to nowhere (which could cause bad stuff to happen).
     * 
     *  Returns true if successfull.
	 */
	private static boolean runCommandSucceeds(Vector command) {
		boolean result = false;
	    String[] cmd = new String[command.size()];
	    for(int i=0; i < command.size(); i++) {
	        cmd[i] = (String)command.get(i);
	    }

	    Process proc = null;
	    try {
			proc = Runtime.getRuntime().exec(cmd);
			
			int status;
			try {
				// Output is never read, so a command that fills its pipe buffer can block and
				// waitFor never returns.
				status = proc.waitFor();
                // This was successful if it returns with a status of zero
                result = (status == 0);
			} catch (InterruptedException e) {
                // An interrupt counts as failure; the interrupt flag is not restored.
                result = false;
            }
	    } catch(IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            if (proc != null) {
	                proc.getErrorStream().close();
	            }
	        } catch(Exception e) {}

	        try {
	            if (proc != null) {
	                proc.getInputStream().close();
	            }
	        } catch(Exception e) {}

	        try {
	            if (proc != null) {
	                proc.getOutputStream().close();
	            }
	        } catch(Exception e) {}
	    }
	    return result;
	}
	
	/**
	 * Runs a system command, outputting stderr to nowhere
	 * (which could cause bad stuff to happen) and outputting stdout
     * to the function's return value.
     *
     * Returns the system command's standard output
	 */
	private static String runCommandOutput(Vector command) {
	    String[] cmd = new String[command.size()];
	    for(int i=0; i < command.size(); i++) {
	        cmd[i] = (String)command.get(i);
	    }

	    String outputBuf = "";
	    Process proc = null;
	    try {
	        proc = Runtime.getRuntime().exec(cmd);
	        InputStream stdout = proc.getInputStream();
	        BufferedReader stdoutBr = new BufferedReader(new InputStreamReader(stdout));

	        String line;
	        while ((line = stdoutBr.readLine()) != null) {
	        	// Every line, including the last, is followed by "\n"; an empty result means the
	        	// command printed nothing or failed to start.
	        	outputBuf += line + "\n";
	        }
	    } catch(Exception e) {
	        System.out.println("Error");
	    } finally {
	        try {
	            if (proc != null) {
	                proc.getErrorStream().close();
	            }
	        } catch(Exception e) {}

	        try {
	            if (proc != null) {
	                proc.getInputStream().close();
	            }
	        } catch(Exception e) {}

	        try {
	            if (proc != null) {
	                proc.getOutputStream().close();
	            }
	        } catch(Exception e) {}
	    }
	    return outputBuf;
	}
	
	/**
     * @return The disk usage of a directory and all its files, in the
     *         blocks reported by du -s
     */
    private static long getDiskUsage(File dir) {
    	Vector command = new Vector();

        command.add("/usr/bin/du");
        command.add("-s");
        command.add(dir.getAbsolutePath());

        String[] cmd = new String[command.size()];
        for(int i=0; i < command.size(); i++) {
            cmd[i] = (String)command.get(i);
        }

        Process proc = null;
        long result = 0;
        try {
            proc = Runtime.getRuntime().exec(cmd);
            InputStream stdout = proc.getInputStream();
            BufferedReader stdoutBr = new BufferedReader(new InputStreamReader(stdout));
            // du -s prints "<blocks>\t<path>", so the first token is the size; with no output
            // readLine returns null and the result stays 0.
            String line = stdoutBr.readLine();

            StringTokenizer tok = new StringTokenizer(line);
            // The unit is du's default block size, used by createDmgImage as a sector count.
            result = Long.parseLong(tok.nextToken());
        } catch(Exception e) {
            System.out.println("Error getting size");
        } finally {
            try {
                if (proc != null) {
                    proc.getErrorStream().close();
                }
            } catch(Exception e) {}

            try {
                if (proc != null) {
                    proc.getInputStream().close();
                }
            } catch(Exception e) {}

            try {
                if (proc != null) {
                    proc.getOutputStream().close();
                }
            } catch(Exception e) {}
        }

        return result;
    }
	

	private static boolean isModernMacOs() {
		String osVersion = System.getProperty("os.version");

	    // compare major and minor numerically, so that e.g. 10.10 counts as newer than 10.3
	    String[] parts = osVersion.split("\\.");
	    try {
	    	int major = Integer.parseInt(parts[0]);
	    	int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
	    	return major > 10 || (major == 10 && minor >= 3);
	    } catch (NumberFormatException e) {
	    	// Versions with non-numeric parts fall back to plain string order against "10.3.0".
	    	return (osVersion.compareTo("10.3.0") >= 0);
	    }
	}
	/** 
	 * Creates a dmg image from an existing folder.
	 * Supported on Mac OS 10.3 and higher
	 */
	private static boolean createDmgFromFolder(File dmgFile, File dirFile) {
	    // write dmg
	    Vector command = new Vector();
	    command.add("hdiutil");
	    command.add("create");
	
	    // -ov overwrites a dmg of the same name left by an earlier run.
	    command.add("-ov");
	    command.add("-srcfolder");
	    command.add(dirFile.getAbsolutePath());
	
	    command.add(dmgFile.getAbsolutePath());
	
	    return runCommandSucceeds(command);
	}	

	/** 
	 * Creates a dmg image from an existing folder.
	 * Supported on Mac OS 10.2 and earlier, but may not always work.
	 */
	private static boolean createDmgImage(File dmgFile, File dirFile) {
        // create image, 10% larger than the folder plus 1024 sectors
        long dmgSizeSectors = (int)(getDiskUsage(dirFile)*1.1);
        dmgSizeSectors += 1024;
        // minimum size is 9216 sectors
        if (dmgSizeSectors < 9216)
            dmgSizeSectors = 9216;

        Vector command2 = new Vector();
        command2.add("hdiutil");
        command2.add("create");

        command2.add(dmgFile.getAbsolutePath());

        command2.add("-ov");
        command2.add("-sectors");
        command2.add("" + dmgSizeSectors);

        if (!runCommandSucceeds(command2)) {
            System.out.println("Error creating the empty DMG");
            return false;
        } else
            System.out.println("Created the empty DMG");

        // attach image without mounting it

        Vector command4 = new Vector();
        command4.add("hdid");
        command4.add("-nomount");
        command4.add(dmgFile.getAbsolutePath());
        String mountResult = runCommandOutput(command4);
        // Empty output means hdid failed to attach the image.
        if (mountResult.equals(""))
            return false;

        // newfs_hfs -v "filename" /dev/diskXsY
        StringTokenizer mountStrTok = new StringTokenizer(mountResult);
        
        // The volume name is the dmg name without its extension; a name with no "." makes
        // lastIndexOf return -1 and substring throw.
        String dmgVolName = dmgFile.getName().substring(0,dmgFile.getName().lastIndexOf("."));
        // hdid prints the whole-disk device first; after three more tokens comes the partition
        // that newfs_hfs formats. The token count depends on that output layout.
        String device = mountStrTok.nextToken(); // whole disk device, ejected below
        mountStrTok.nextToken();
        mountStrTok.nextToken();
        mountStrTok.nextToken();
        String partition = mountStrTok.nextToken(); // partition to format
        
        Vector command5 = new Vector();
        command5.add("/sbin/newfs_hfs");
        command5.add("-v");
        command5.add(dmgVolName);
        command5.add(partition);
                    
        if (!runCommandSucceeds(command5)) {
            System.out.println("Error creating HFS partition");
            return false;
        }

        // hdiutil eject
        Vector command6 = new Vector();
        command6.add("hdiutil");
        command6.add("eject");
        // The image must be detached and attached again so the newly formatted volume is mounted
        // under /Volumes.
        command6.add(device);
        if (!runCommandSucceeds(command6)) {
            System.out.println("Error creating HFS partition");
            return false;
        }

        // mount image
        Vector command7 = new Vector();
        command7.add("hdid");
        command7.add(dmgFile.getAbsolutePath());
        String mountResult2 = runCommandOutput(command7);

        // copy files to dmg
        if (mountResult2.equals(""))
            return false;
        StringTokenizer mountStrTok2 = new StringTokenizer(mountResult2);
        
        dmgVolName = dmgFile.getName().substring(0,dmgFile.getName().lastIndexOf("."));
        // After mounting, only the first device token is kept; the rest are skipped.
        device = mountStrTok2.nextToken(); // whole disk device, ejected below
        mountStrTok2.nextToken();
        mountStrTok2.nextToken();
        mountStrTok2.nextToken();
        mountStrTok2.nextToken();

        // The mount point is assumed to be /Volumes/ plus the volume name given to newfs_hfs.
        File toDmgDir = new File("/Volumes/" + dmgVolName);
        
        if (!copyResourceFork(dirFile, toDmgDir)) {
            System.out.println("Error copying");
            
            // hdiutil eject
            Vector command8 = new Vector();
            command8.add("hdiutil");
            command8.add("eject");
            command8.add(device);

            // The device is ejected on both paths so the image is not left attached; the eject
            // result is not checked.
            runCommandSucceeds(command8);            
            return false;                        
        }
        else {
            // hdiutil eject
            Vector command9 = new Vector();
            command9.add("hdiutil");
            command9.add("eject");
            command9.add(device);
            runCommandSucceeds(command9);
        }

        // compress image

        // hdiutil convert tempPath/filename.dmg -format UDZO -imagekey zlib-level=9 -o tempPath/compressed.dmg
        File dmgTmp = new File(dmgFile.getParentFile(), "compressed.dmg");
        Vector command10 = new Vector();
        command10.add("hdiutil");
        command10.add("convert");
        command10.add(dmgFile.getAbsolutePath());
        command10.add("-format");
        command10.add("UDZO");
        command10.add("-imagekey");
        command10.add("zlib-level=9");
        command10.add("-o");
        command10.add(dmgTmp.getAbsolutePath());
        // The conversion result is ignored; if it fails the mv below fails on a missing
        // compressed.dmg.
        runCommandSucceeds(command10);

        // now move name back to temppath/filename.dmg
        String oldDmgPath = dmgFile.getAbsolutePath();
        // The uncompressed image is removed first so mv can put the compressed one at the original
        // path.
        if (!dmgFile.delete())
            System.out.println("Couldn't delete old dmg");
        Vector command11 = new Vector();
        command11.add("mv");
        command11.add(dmgTmp.getAbsolutePath());
        command11.add(oldDmgPath);
        if (!runCommandSucceeds(command11)) {
            System.out.println("Couldn't rename tmp dmg back to real dmg");
        	return false;
        }

        return true;
	}

	
	public static void saveAttributes(File dataFile, File attrFile) throws FileNotFoundException, IOException {	
		delegate.importProperties(dataFile, attrFile);
	}



	public static class ScriptAttrSetter implements FileStorage { 	
		protected File createScriptFile() throws IOException {
			final File scriptFile = new File(
					SCRIPT_NAME);
			if (!scriptFile.exists()) {
				scriptFile.createNewFile();
			}
			// The script is written and run in the working directory, so that directory must be
			// writable and the file executable.
			scriptFile.setExecutable(true);
			scriptFile.setWritable(true);
			scriptFile.setReadable(true);
				
			return scriptFile;
		}
	
		private PrintWriter openScriptWriter(File f) throws IOException {
			PrintWriter writer = new PrintWriter(new FileOutputStream(f, false));
			writer.println("#!/bin/bash");
			return writer;
		}
		
		private static String extractValue(String s
				) {

			String trimmed = s.trim();

			// Attribute names ending in ":" and blank lines pass unchanged; every other line is
			// taken as a hex dump row.
			if (isAttributeHeader(trimmed) || trimmed.isEmpty()) {
				return trimmed;
			} else {
				// value line of a hex dump: drop the leading offset column
				// and the trailing text column
				return trimmed.substring(8, trimmed.length() - 20).trim();
			}
		}
		
		public static void parseAttributes(Vector<String> dumpedAttributeList, Properties props) {

			String lastKey = null;
			final StringBuilder keyValueBuilder = new StringBuilder();
			for (final String line : dumpedAttributeList) {
				String value = extractValue(line);
			
				if (!value.isEmpty()) {
					// A line ending in ":" starts a new key; the value gathered for the previous
					// key is stored first.
					if (value.endsWith(":")) {
						if (lastKey != null) {
							props.setProperty(lastKey, keyValueBuilder.toString().trim());
							keyValueBuilder.setLength(0);
						}
						lastKey = value.substring(0, value.length() - 1);
					} else {
						// Each hex row is appended as it is, without its whitespace.
						keyValueBuilder.append(value.replaceAll("\\s", ""));
					}
				} 
			}
	
				
			// The final key is stored here because no later header flushes it; a key with no value
			// rows is never stored.
			if (keyValueBuilder.length()>0) {
				props.setProperty(lastKey, keyValueBuilder.toString());
			}
		}
		
		@Override
		public Vector<String> listKeysCommand(String filepath) {

			Vector<String> dumpCommand = new Vector<String>();
			dumpCommand.add("xattr");
			dumpCommand.add(filepath);

			return dumpCommand;
		}
		
		@Override
		public Vector<String> readValueCommand(String filepath, String key){
			Vector<String> command = new Vector<String>();
			command.add("xattr");
			command.add("-px");
			command.add(key);
			command.add(filepath);

			return command;
		}
		
		private String valueKeyName(String key) {
			return new StringBuilder(key).append(".value").toString();
		}
		
		/** Wraps a value in single quotes for safe use in a bash command line. */
		private static String shellQuote(String value) {
			// Inside single quotes only a quote needs escaping: it closes the quote, adds \' and
			// reopens, so it's becomes 'it'\''s'.
			return "'" + value.replace("'", "'\\''") + "'";
		}
		
		@Override
		public Vector<String> writeValueCommand(String key, String value, String filepath){
			Vector<String> command = new Vector<String>();
			
			 String encodedName = valueKeyName(key);
		
				PrintWriter writer;
				try {
					// The value is written to "<key>.value" in the working directory, and that
					// file is read back by the script command below.
					writer = new PrintWriter(new FileOutputStream(encodedName, false));

					writer.print(value);
					writer.flush();
					writer.close();
		
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			
				
			// The resource fork is rebuilt from the hex by xxd into the file's ..namedfork/rsrc,
			// not set through xattr.
			if (key.equals("com.apple.ResourceFork")) {
				command.add("xxd");
				command.add("-r");
				command.add("-p");
				command.add(shellQuote(encodedName));
				// ">" and "$(cat ...)" only work in bash, so these commands are meant for
				// runViaScript; passed straight to exec they reach the tool as literal arguments.
				command.add(">");
				command.add(shellQuote(filepath + "/..namedfork/rsrc"));							
			} else {
				command.add("xattr");
				command.add("-wx");
				command.add(shellQuote(key));
				command.add("\"$(cat " + shellQuote(encodedName) + ")\"");
				command.add(shellQuote(filepath));	
			}
			return command;
		}
		
		@Override
		public Vector<String> execute(Vector<String> line) {

			if (line!=null && !line.isEmpty())
				return runCommand(line);
			else
				return null;
		}
		
		@Override
		public void saveAll(HashMap<String, PropertyFile> allProperties) {
			Vector<Vector<String>> commands = new Vector<Vector<String>>();
			// Keys are copied to an array first so the map is not iterated while the stores may
			// change.
			for (String id : allProperties.keySet().toArray(new String[allProperties.size()])){
				PropertyFile fileProperty = allProperties.get(id);
				
				PropertyFile store = delegate.getStore(fileProperty);
				
				Vector<Vector<String>> keyCommands = store.collectValues(fileProperty.copyProperties());
				boolean modified = (keyCommands.size()>0);
				// A store counts as modified only when it produced commands; those commands are
				// all run together in executeAll.
				store.setModified(modified); //If there are key commands, this entry is modified
				if (modified)
					commands.addAll(keyCommands);
			}
			executeAll(commands);
		}
		
		
		private static boolean isLongLine(String line) {
			// Header lines are short; a line with 22 or more space-separated fields is taken as a
			// hex row even if it ends in ":".
			return (line.split(" ").length >= 22);
		}
		public static boolean isAttributeHeader(String value) {
			boolean valueIsSeparator = !value.isEmpty() && !isLongLine(value);
			valueIsSeparator = valueIsSeparator && (value.endsWith(":"));
			return valueIsSeparator;
		}
		@Override
		public void importValues(Vector<String> dump, Properties prop) {

			parseAttributes(dump, prop);
		}
	
		@Override
		public Vector<String> removeValueCommand(String key, String filepath){
			Vector<String> command = new Vector<String>();
	

			command.add("xattr");
			command.add("-d");
			command.add(key);
			command.add(filepath);
			
			return command;
		}
		
		
		@Override
		public Vector<String> executeAll(Vector<Vector<String>> keyCommands){
			Vector<String> outValues;
			
			try {
				//TODO: Errors in this don't trigger exceptions
				 outValues = runViaScript(keyCommands);
			} catch (IOException e) {
				// If the script cannot be written, each command is run on its own through exec,
				// where shell syntax is not interpreted.
				outValues = runInParallel(keyCommands);
			}		
		
			return outValues;
		}
		
		
		protected Vector<String> runInParallel(Vector<Vector<String>> keyCommands
				) {
			final Vector<String> outValues = new Vector<String>();
			// Up to ten commands run at once; outValues is a Vector so concurrent addAll calls are
			// synchronized.
			ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(10);
			for (final Vector<String> commands : keyCommands) {
				class TmpCommands implements Runnable{
					public void run() {
						// addAll throws if execute returns null for an empty command.
						outValues.addAll(execute(commands));
					}
				}
			    executor.execute(new TmpCommands()); 

			}
			
			try {
				executor.shutdown();
				// Waits until every queued command has finished.
				executor.awaitTermination(10, TimeUnit.DAYS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return outValues;
		}
		
		
		protected Vector<String> runViaScript(Vector<Vector<String>> keyCommands
				) throws IOException {
			File scriptFile = createScriptFile();
			PrintWriter scriptWriter = openScriptWriter(scriptFile);
			for (Vector<String> command : keyCommands) {
				scriptWriter.println(joinCommand(command));
			}
			scriptWriter.flush();
			scriptWriter.close();
			
			Vector<String> xAttrScript = new Vector<String>();
			// The script is run as "./name", so it is found relative to the working directory.
			xAttrScript.add(new StringBuilder("./").append(scriptFile.getName()).toString());
			
			Vector<String> outValues = execute(xAttrScript);
		
			scriptFile.delete();
			return outValues;
		}
		
		
		private String joinCommand(Vector<String> command) {
			Iterator<String> strIt = command.iterator();
			String combined = "";
			while (strIt.hasNext()) {
				// Parts are joined with spaces; arguments that need it were already quoted in
				// writeValueCommand.
				combined += strIt.next() + " ";
			}
			return combined;
		}
		public static final String SCRIPT_NAME = "extendedFileAttributeSetter.sh";
		
	}//End of class ScriptAttrSetter
} //End of class DmgBuilder
