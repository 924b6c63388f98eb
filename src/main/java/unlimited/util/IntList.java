/*
 * Stores ints as boxed Integer objects in a raw ArrayList. Every method except toString is
 * synchronized on the instance, so each single call runs under the list's lock.
 */
package unlimited.util;

import java.util.ArrayList;

public class IntList  {
    ArrayList values=null;
    
    public IntList() {
        values=new ArrayList();
    }
    /**
     * Fills the list with zeros, so get and setAt work at once for any index below size.
     */
    public IntList(int size) {
        values=new ArrayList(size);
        for (int i=0;i<size;i++)
            values.add(new Integer(0));
    }
    public synchronized void clear() {
        values.clear();
    }
    public synchronized void add(int value) {
        values.add(new Integer(value));
    }
    /**
     * Writing past the end first pads with zeros: with size 2, setAt(4,7) adds three zeros and
     * then sets index 4, giving [a,b,0,0,7].
     */
    public synchronized void setAt(int index,int value) {
        if (index<size())
            values.set(index,new Integer(value));
        else {
            while (index>=size())
                add(0);
            values.set(index,new Integer(value));
        }        
    }
    public synchronized int removeAt(int index) {
        return ((Integer)values.remove(index)).intValue();
    }
    /**
     * Joins the values with no separator, so [1,23] becomes "123".
     */
    public synchronized String concatValues() {
        String value="";
        for (int i=0;i<values.size();i++) {
            value+=values.get(i);
        }
        return value;
    }
    public synchronized int size() {
        return values.size();
    }
    public synchronized int get(int index) {
        return ((Integer)values.get(index)).intValue();
    }
    public synchronized int[] toArray() {
        int[] ret=new int[values.size()];
        for (int i=0;i<values.size();i++) {
            ret[i]=((Integer)values.get(i)).intValue();
        }
        return ret;
    }
    /**
     * Puts a comma after every value, the last one included: [1,23] gives "1,23,".
     */
    public String toString() {
        String value="";
        for (int i=0;i<values.size();i++) {
            value+=values.get(i)+",";
        }
        return value;
    }    
}
