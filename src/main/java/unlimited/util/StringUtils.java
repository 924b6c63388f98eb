/*
 * Static helpers for turning byte counts, rates, durations and clock times into text, for padding,
 * truncating, splitting and replacing strings, and for checking e-mail addresses and '*' wildcard
 * patterns. The size and rate formatters choose a 1024-based unit through unitFor and share one
 * NumberFormat, setting its grouping and fraction digits before each use. sizeInLargestUnit and
 * unitSuffix test the same thresholds in the same order, so their results belong together.
 */
package unlimited.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * StringUtils : utilites for manipulating Strings 
 *
 */
public class StringUtils {
	public static final String TERABIT_UNIT="Tb";
	public static final String GIGABYTE_UNIT="GB";
	public static final String MEGABYTE_UNIT="MB";
	public static final String PETABYTE_UNIT="PB";
	public static final String BIT_UNIT="b";
	public static final String BYTES_UNIT="Bytes";
	public static final String EXABYTE_UNIT="EB";
	public static final String GIGABIT_UNIT="Gb";
	public static final String KILOBYTE_UNIT="KB";
	public static final String MEGABIT_UNIT="Mb";
	public static final String PETABIT_UNIT="Pb";
	public static final String TERABYTE_UNIT="TB";
	public static final String EXABIT_UNIT="Eb";
	public static final String KILOBIT_UNIT="Kb";
	
	/**
	 * Shared by formatRate and formatSize; each call sets grouping off and its own digit limits
	 * before formatting.
	 */
	private static NumberFormat numberFormat=NumberFormat.getInstance();	
	
	/**
	 * Each UnitSize pairs a label with the divisor for that unit; the bit units use the same
	 * 1024-based divisors as the byte units.
	 */
	private static UnitSize byteUnit = new UnitSize(BYTES_UNIT,1);
	private static UnitSize kiloByteUnit = new UnitSize(KILOBYTE_UNIT,1024);
	private static UnitSize megaByteUnit = new UnitSize(MEGABYTE_UNIT,1048576);
	private static UnitSize gigaByteUnit = new UnitSize(GIGABYTE_UNIT,1073741824);
	private static UnitSize teraByteUnit = new UnitSize(TERABYTE_UNIT,1024l*1024l*1024l*1024l);
	private static UnitSize petaByteUnit = new UnitSize(PETABYTE_UNIT,1024l*1024l*1024l*1024l*1024l);
	private static UnitSize exaByteUnit = new UnitSize(EXABYTE_UNIT,1024l*1024l*1024l*1024l*1024l*1024l);
	
	
	private static UnitSize bitUnit = new UnitSize(BIT_UNIT,1);
	private static UnitSize kiloBitUnit = new UnitSize(KILOBIT_UNIT,1024);
	private static UnitSize megaBitUnit = new UnitSize(MEGABIT_UNIT,1048576);
	private static UnitSize gigaBitUnit = new UnitSize(GIGABIT_UNIT,1073741824);
	private static UnitSize teraBitUnit = new UnitSize(TERABIT_UNIT,1024l*1024l*1024l*1024l);
	private static UnitSize petaBitUnit = new UnitSize(PETABIT_UNIT,1024l*1024l*1024l*1024l*1024l);
	private static UnitSize exaBitUnit = new UnitSize(EXABIT_UNIT,1024l*1024l*1024l*1024l*1024l*1024l);
	
	
	
	
	
	private static UnitSize unitFor(long size) {
		return unitFor(size,false);
	}
	
	/**
	 * Positive sizes are negated so that one chain of "greater than minus threshold" tests covers
	 * both signs, and Long.MIN_VALUE never needs negating. Example: 1536 becomes -1536, which
	 * fails the first test and passes the second, so the unit is KB.
	 */
	private static UnitSize unitFor(long size,boolean bits) {
		if (size>0)
			size=-size;
        if (size > -1024 )
            return bits?bitUnit:byteUnit;
        else if (size > -1048576 )
            return bits?kiloBitUnit:kiloByteUnit;
        else if (size > -1073741824 )
            return bits?megaBitUnit:megaByteUnit;
        else if (size > -1024l*1024l*1024l*1024l)
            return bits?gigaBitUnit:gigaByteUnit;
        else if (size > -1024l*1024l*1024l*1024l*1024l)
            return bits?teraBitUnit:teraByteUnit;
        else if (size > -1024l*1024l*1024l*1024l*1024l*1024l)
            return bits?petaBitUnit:petaByteUnit;
        else 
            return bits?exaBitUnit:exaByteUnit;
	}
	
    /**
     * Example: sizeKb 2048 gives 2097152 bits, unitFor picks Mb, and 2097152/1048576 prints as "2
     * Mbps" with minDig 0.
     */
    public static String formatRate(long sizeKb,int minDig,int maxDig) {
        // convert to bits
    	long sizeBits=1024*sizeKb;
    	numberFormat.setGroupingUsed(false);
    	numberFormat.setMinimumFractionDigits(minDig);
    	numberFormat.setMaximumFractionDigits(maxDig);
    	UnitSize unit=unitFor(sizeBits,true);
        return  numberFormat.format((double)sizeBits/unit.multiplier)+" "+unit.label+"ps";
    }
    
    
	public static String formatRate(double sizeKb,int minDig,int maxDig) {
		double sizeBits=1024*sizeKb;
		numberFormat.setGroupingUsed(false);
		numberFormat.setMinimumFractionDigits(minDig);
		numberFormat.setMaximumFractionDigits(maxDig);
	    	// The value is cut to a long only to choose the unit; the division keeps the fraction,
	    	// so 0.5 becomes 512 bits, shown as "512 bps".
	    	UnitSize unit=unitFor((long)sizeBits,true);
		return  numberFormat.format(sizeBits/unit.multiplier)+" "+unit.label+"ps";
	}
	
	/**
	 * Example: formatSize(1536,0,1) divides by the KB multiplier and returns "1.5 KB".
	 */
	public static String formatSize(long size,int minDig,int maxDig) {
		numberFormat.setGroupingUsed(false);
		numberFormat.setMinimumFractionDigits(minDig);
		numberFormat.setMaximumFractionDigits(maxDig);
	    	UnitSize unit=unitFor(size);
		return  numberFormat.format((double)size/unit.multiplier)+" "+unit.label;
	}

	public static long toBytes(long size,String unit) {
		// Bytes accepts "Bytes", "byte" or "B", ignoring case; KB, MB and GB follow. Any other
		// unit string, "TB" included, is treated as terabytes, so toBytes(2,"xyz") returns
		// 2*1024^4.
		if (unit.equalsIgnoreCase(BYTES_UNIT) || unit.equalsIgnoreCase("byte") || unit.equalsIgnoreCase("B"))
			return size;
		if (unit.equalsIgnoreCase(KILOBYTE_UNIT))
			return size*1024l;
		if (unit.equalsIgnoreCase(MEGABYTE_UNIT))
			return size*1024l*1024l;
		if (unit.equalsIgnoreCase(GIGABYTE_UNIT))
			return size*1024l*1024l*1024l;
		return size*1024l*1024l*1024l*1024l;

	}

	public static String formatSizeOneDecimal(long size) {
		return formatSize(size,0,1);
	}
	
    /**
     * The width is a minimum: zeroPad(7,2) gives "07", while zeroPad(123,2) stays "123".
     */
    public static String zeroPad(int toPad,int width) {
        String result=""+toPad;
        while (result.length()<width)  
            result="0"+result;
        return result;
    }

    public static String zeroString(int len) {
        String result="";
        for (int i=0;i<len;i++)
            result=result+"0";
        return result;
    }

    public static String padLeftSpaces(String stringToPad,int len) {
        while (stringToPad.length()<len)  
            stringToPad=" "+stringToPad;
        return stringToPad;
    }

    public static String formatClock(long time) {
        // Hours do not wrap at 24: 90061000 ms gives "25:01:01".
        int secs=(int)(time/1000);
        int mins=secs/60;
        secs=secs%60;
        int hrs=mins/60;
        mins=mins%60;
        return zeroPad(hrs,2)+":"+zeroPad(mins,2)+":"+zeroPad(secs,2);   
    }
    public static String formatDateTime(long time) {
        // Output includes the era and the time zone; a new formatter is made on every call.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z");
        return sdf.format(new Date(time));
    }
	
    public static String formatDuration(long time) {
        int ms=(int)(time%1000);
        int secs=(int)(time/1000);
        int mins=secs/60;
        secs=secs%60;
        int hrs=mins/60;
        mins=mins%60;
        // Shows only the units from the largest non-zero one down: 3725000 ms gives "1 hour 2 min
        // 5 sec", and anything under 1000 ms gives "< 1 sec".
        if (hrs>0) 
            return hrs+" hour "+mins+" min "+secs+" sec";
        if (mins>0)
            return mins+" min "+secs+" sec";
        if (secs>0)
            return secs+" sec";
        else 
            return "< 1 sec";        
    }

	public static String formatKilobytes(long size) {
    	// Integer division rounds down, and a result of zero is shown as 1, so 500 bytes gives "1
    	// KB". DecimalFormat adds the locale's grouping, so 2048000 gives "2,000 KB" where the
    	// separator is a comma.
    	size=size/1024;
    	if (size==0) 
    		size=1;
    	DecimalFormat df=new DecimalFormat();
    	return df.format(size)+" KB";
	        
    }
    public static String formatMegabytes(long size) {
    	// Divides by 1024 and then by 1000, rounding down each time: 5000000 gives 4882 and then
    	// 4, shown as "4 MB".
    	size=size/1024/1000;
    	if (size==0) 
    		size=1;
    	DecimalFormat df=new DecimalFormat();
    	return df.format(size)+" MB";
    }    
    public static String formatKilobytes(String size) {
    	String s="";
    	try {
    		// Returns an empty string when the text is not a valid long.
    		s=formatKilobytes(Long.parseLong(size));
    	} catch (Exception e)  { }
    	return s;
	        
    }
    public static String formatMegabytes(String size) {
    	String s="";
    	try {
    		s=formatMegabytes(Long.parseLong(size));
    	} catch (Exception e)  { }
    	return s;
    }    

	public static String getExtension(String fileName) {
		// The extension keeps its leading dot: "a.tar.gz" gives ".gz", and a name with no dot
		// gives "".
		String extensions[]=splitExtension(fileName);
		return extensions[extensions.length-1];
	}//end getExtension

	public static String[] splitExtension(String fileName) {
        int extPos=fileName.lastIndexOf(".");
        if (extPos==-1)
        {
        	String base=fileName;
            return new String[]{base,""};
        }
        String base=fileName.substring(0,extPos);
        // Only the last dot splits the name: "a.tar.gz" becomes {"a.tar", ".gz"}.
        String ext=fileName.substring(extPos);
        return new String[]{base,ext};
	}//end splitExtension

	public static String[] splitTokens(String tokens,String delim) {
		// Every character in delim is a separator on its own, and empty tokens between separators
		// are skipped.
		StringTokenizer st=new StringTokenizer(tokens,delim);
		String[] items=new String[st.countTokens()];
		int i=0;
		while (st.hasMoreTokens())
			items[i++]=st.nextToken();
		return items;
	}//end splitTokens


    public static String truncateMiddle(String str,int maxLen,int startCut) {
    	if (str ==null) return str;
    	int len=str.length();
    	if (len>maxLen) {
    		// Keeps the first maxLen-startCut-3 characters, then "...", then the last startCut
    		// characters, so the result is exactly maxLen long: "abcdefghij" with maxLen 8 and
    		// startCut 2 gives "abc...ij". maxLen must be at least startCut+3.
    		str=str.substring(0,maxLen-startCut-"...".length())+
    		"..."+str.substring(len-startCut,len);
    	}
    	return str;
    }
    public static String truncate(String str,int maxLen) {
        // With startCut 0, this keeps the first maxLen-3 characters and adds "..." at the end.
        return truncateMiddle(str,maxLen,0);
    }

    public static String replaceAll(String str,String patt,String repl) {
        int idx=0;
        int delta=patt.length()-repl.length();
        while ((idx=str.indexOf(patt,idx))!=-1) {
            String head="";
            if (idx>0)
                head=str.substring(0,idx);
            head+=repl;
            str=head+str.substring(idx+patt.length(),str.length());
            // This equals idx+repl.length(), so the search restarts just after the inserted text
            // and never rescans the replacement: replaceAll("a%db","%d","12") gives "a12b".
            idx=idx+patt.length()-delta;
        }
        return str;
    }
    
	public static String replaceAllChecked(String input, String pattern,String replace) {
		// Gives the same replacement result as replaceAll but rejects null or empty arguments.
		// When nothing matches, the input string itself is returned.
		if (input == null || pattern == null || pattern.length() == 0 || replace == null)
			throw new IllegalArgumentException("null or empty String");
		int s = 0;
		int e = 0;
		StringBuffer result = null;
		while ((e = input.indexOf(pattern, s)) >= 0) {
			if (result == null)
				result = new StringBuffer();
			result.append(input.substring(s, e));
			result.append(replace);
			s = e + pattern.length();
		}
		if (result != null) {
			result.append(input.substring(s));
			input = new String(result);
		}
		return input;
	}

    public static boolean isEmail(String email){
         Pattern p = Pattern.compile("^[^@]+@([-\\w]+\\.)+[A-Za-z]{2,4}$");
         Matcher m = p.matcher(email);
         return m.matches();
    }

    // looser check: an '@' and a later '.', no spaces, no leading or trailing '@' or '.'
    public static boolean isPlausibleEmail(String email) {
        return email.trim().length()!=0 && !email.startsWith("@") && email.indexOf("@")!=-1 && !email.endsWith("@")
            && !email.startsWith(".") && email.indexOf(".")!=-1 && !email.endsWith(".") && email.indexOf(" ")==-1
            && email.lastIndexOf("@")<=email.lastIndexOf(".");
    }

	public static String joinWithComma(String[] items) {
		if (items==null)
			return "";
		StringBuffer sb=new StringBuffer();
		for (int i=0;i<items.length;i++) {
			// Null entries are appended as the text "null"; items are separated by a comma with no
			// space.
			sb.append(items[i]);
			if(i+1<items.length)
                sb.append(",");
		}
		return new String(sb);
	}

	public static Vector split(String line, String sep, boolean treatAsLiteral) {
		Vector v = new Vector();
		// Without treatAsLiteral, each character of sep is a separator; with it, the whole sep
		// string is the separator.
		if (!treatAsLiteral) {
			StringTokenizer st = new StringTokenizer(line, sep);
			while (st.hasMoreTokens()) {
				String item = st.nextToken();
				v.addElement(item);
			}
		} else {
			int from = 0;
			int position = 0;
			int len = line.length();
			while (from < len) {
				position = line.indexOf(sep, from);
				if (position < 0) {
					v.addElement(line.substring(from));
					from = len;
					break;
				}
				v.addElement(line.substring(from, position));
				// Example: "a,,b" with literal "," first gives "a", "", "b"; the blank entry is
				// removed below. A trailing separator adds no empty entry.
				from = position + sep.length();
			}//end while (from<line.length())
		}//end else
		//remove blank entries because StringTokenizer does this, overall....
		for (int i = 0; i < v.size(); i++)
			if (v.elementAt(i).toString().trim().equals("")) {
				v.removeElementAt(i);
				// Steps back so that the element moved into the freed slot is checked too.
				i--;
			}
		return v;
	}

	/**
	 * Matches a string to a pattern containing '*' wildcards
	 */
	public static boolean wildcardMatch(String field,String pattern) {
		// The text between the stars forms the terms. With one term, the cases below check prefix,
		// suffix, contains or equality. With more, the first term is checked with a recursive
		// query, each middle term must occur in what is left after the earlier term's first
		// occurrence, and the last term must end that remainder unless the pattern ends with '*'.
		// Example: "a*c" against "abc" matches "a*", leaving "bc", which ends with "c", so the
		// result is true.
		boolean ret=true;
		StringTokenizer st=new StringTokenizer(pattern,"*");
		int numtokens=st.countTokens();
		// An empty pattern, or one made only of stars, matches any field.
		if (numtokens==0)
			return true;
		else if (numtokens>=2) { 
			boolean starFirst=pattern.startsWith("*");
			boolean starLast=pattern.endsWith("*");
			String nextTerm=st.nextToken();
			String query=(starFirst?"*":"")+nextTerm+"*";
			if (wildcardMatch(field,query)) { 
				ret=true;
			} else {
				ret=false;
			}
			
			// more than 1 token
			if (field.indexOf(nextTerm)!=-1) {
				String restOfField=
					field.substring(field.indexOf(nextTerm)+nextTerm.length());
				//tokencount-1 because we're now skipping thru the next term
				for (int i=1;i<numtokens-1;i++) {
					String newterm=st.nextToken();
					query="*"+newterm+"*";
					if (ret && wildcardMatch(restOfField,query)) {
						ret=true;
					} else {
						ret=false;
					}
					//non terminal terms cant be null
					if (restOfField.indexOf(newterm)==-1) {
						return ret;
					}
					restOfField=
						restOfField.substring(restOfField.indexOf(newterm)+newterm.length());
				}
				//last one
				String newterm=st.nextToken();
				query="*"+newterm+(starLast?"*":"");
				if (ret && wildcardMatch(restOfField,query))
					return true;
				else
					return false;
			} else {
				return ret;
			}	
		} else { // numtokens<=1
			if (pattern.startsWith("*") && pattern.endsWith("*")) {
				return field.indexOf(pattern.substring(1,pattern.length()-1))!=-1;
			} else if (pattern.startsWith("*")) {
				return field.endsWith(pattern.substring(1,pattern.length()));
			} else if (pattern.endsWith("*")) {
				return field.startsWith(pattern.substring(0,pattern.length()-1));
			} else {
				// With a single term and no leading or trailing '*', the pattern has no '*' at
				// all, so an exact match is required.
				if (pattern.indexOf("*")==-1) { //no wildcards
					return field.equals(pattern);
				} 
			} 	
		}
		return false;
		
	}	
	
	public static String[] splitArguments(String argline) {
		ArrayList args_array=new ArrayList();
		// Splits on single spaces, so two spaces in a row give an empty argument. A word starting
		// with a quote is joined with the following words until one ends with a quote, and the
		// quotes are removed: run "my file" x gives run, my file and x. An unclosed quote takes in
		// the rest of the line.
		String[] args=argline.split(" ");
		for (int i=0;i<args.length;i++) {
			if (args[i].startsWith("\"")) {
				String patch=args[i].substring(1);
				if (!patch.endsWith("\"")) {
					for (i=i+1;i<args.length;i++) {
						if (args[i].endsWith("\"")) {
							patch+=" "+args[i].substring(0,args[i].length()-1);
							break;
						} else {
							patch+=" "+args[i];
						}
					}
				} else {
					patch=patch.substring(0,patch.length()-1);
				}
				args_array.add(patch);
			} else {
				args_array.add(args[i]);
			}
		}
		String[] sargs=new String[args_array.size()];
		for (int i=0;i<args_array.size();i++)
			sargs[i]=args_array.get(i).toString();
		return sargs;
	}

	public static long sizeInLargestUnit(long size) {
		long divisor=1;
		// Picks the largest unit, up to TB, that divides the size exactly: 3145728 gives 3 (MB),
		// 2048 gives 2 (KB), and 1536 stays 1536 (Bytes).
		if (size<1024 || size%1024!=0) {
			divisor= 1l;
		} else if (size<1024l*1024l || size%(1024l*1024l)!=0) {
			divisor= 1024l;
		} else if (size<1024l*1024l*1024l || size%(1024l*1024l*1024l)!=0) {
			divisor= 1024*1024;
		} else if (size<1024l*1024l*1024l*1024l || size%(1024l*1024l*1024l*1024l)!=0) {
			divisor= 1024l*1024l*1024l;
		} else {
			divisor= 1024l*1024l*1024l*1024l;
		}
		return size/divisor;
	}

	/**
	 * Returns the unit matching sizeInLargestUnit for the same size.
	 */
	public static String unitSuffix(long size) {
		// The strings returned are the same as the BYTES_UNIT, KILOBYTE_UNIT, MEGABYTE_UNIT,
		// GIGABYTE_UNIT and TERABYTE_UNIT constants.
		if (size<1024 || size%1024!=0) {
			return "Bytes";
		} else if (size<1024l*1024l || size%(1024l*1024l)!=0) {
			return "KB";
		} else if (size<1024l*1024l*1024l || size%(1024l*1024l*1024l)!=0) {
			return "MB";
		} else if (size<1024l*1024l*1024l*1024l || size%(1024l*1024l*1024l*1024l)!=0) {
			return "GB";
		} else {
			return "TB";
		}
	}
	
	/**
	 * The formatters read label and multiplier directly when building their output.
	 */
	private static class UnitSize {
		String label;
		long multiplier;
		UnitSize(String label,long multiplier) {
			this.label=label;
			this.multiplier=multiplier;
		}
	}

    
}
