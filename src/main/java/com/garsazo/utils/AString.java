package com.garsazo.utils;

/**
 * An object of this class holds an byte array that is only accessible through the
 * method provided by the object. Methods should try to be more destructive on
 * the operand (setting the referenced data member's contents to the new value)
 * rather than constructive (creating a new data member and pointing to it the
 * operand).
 */
public class AString {
	/**
	 * The byte array passed to AString(byte[]) is kept as is, so the caller and this object share
	 * it. The in-place methods change it for both.
	 */
	private byte[] data;
	
	public AString() {
		data = new byte[0];
	}

	public static byte[] getBytes(String str){
		// Uses the platform default charset, as do the String constructors below.
		return str.getBytes();
	}
	
	public AString(String str) {
		data = str.getBytes();
	}
	
	public AString(byte[] bytes) {
		data = bytes;
	}
	
	public AString(int len){
        data = new byte[len];
    }    
	
	public AString(AString str) {
		data = new byte[str.data.length];
        System.arraycopy(str.data,0,data,0,str.data.length);
	}
	
	/**
	 * Reads the bytes as decimal digits, least significant last. For example, "123" gives 3 + 2*10
	 * + 1*100 = 123. There is no sign handling, and non-digit bytes are still offset by '0'.
	 */
	public int toInt(){
		int nr = 0;
		for(int i=0; i<data.length; i++){
			int d = data[data.length-i-1] - 48; 
			for(int j=0; j<i; j++){
				d*=10;
			}
			nr += d; 
		}
		return nr;
	}	
	
	/**
	 * Returns the length of the data array
	 * 
	 * @return the length of the byte array
	 */
	public int length() {
		return data.length;
	}

    public byte charAt(int index) {
        return data[index];
    }
    
    public void setChar(int index, byte ch) {
        data[index] = ch;
    }	

	/**
	 * Returns a regular java String object initialized with this AString string
	 * 
	 * @return java String object 
	 */
	public String getNativeString() {
		return new String(data);
	}

	/**
	 * Compares 2 AString objects
	 * 
	 * @param obj the object to be compared
	 * @return true if the 2 AString have identical components as bytes
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof AString)) {
			return false;
		}
		byte s1[] = data;
		int n = s1.length;
		byte s2[] = ((AString)obj).data;
		int m = s2.length;
		if (n != m) {
			return false;
		}
		while (n-- != 0) {
			if (s1[n] != s2[n])
				return false;
		}
	
		return true;		
	}

	/**
	 * Compares 2 byte arrays
	 *
	 * @param s1 the first byte array to be compared
	 * @param s2 the second byte array to be compared
	 * @return true if the 2 arrays have identical components
	 */
	public static boolean equals(byte s1[], byte s2[]) {
		// Lengths are compared first so the backward loop never indexes past either array.
		int n = s1.length;
		if ((n-s2.length) != 0) {
			return false;
		}
		while (n-- != 0) {
			if (s1[n] != s2[n])
				return false;
		}
		return true;		
	}


	/**
	 * Extracts a segment of this string
	 * 
	 * @param firstPos the start of the segment
	 * @param length the length of the segment
	 * @return the extracted segment as an AString object
	 */
    public AString substring(int firstPos, int length) {
        // Returns null, not a shorter segment, when the segment would run past the end.
        if((firstPos + length) > data.length) {
            return null;
        }
            

        byte[] substring = new byte[length];
        System.arraycopy(data,firstPos,substring,0,length);
        return new AString(substring);
    }

    public AString substring(int firstPos) {
        return substring(firstPos,data.length-firstPos);
    }

	/**
	 * Puts another byte array at the end of this one 
	 * 
	 * @param str the string to be appended
	 */
	public void concat(AString str) {
    	if (str == null) {
    		return;
    	}
    	byte[] result = new byte[data.length + str.data.length];
    	System.arraycopy(data,0,result,0,data.length);
    	System.arraycopy(str.data,0,result,data.length, str.data.length);
    	data = result;
	}

    public int indexOf(final AString s, int pos) {

    	// Also stops early when fewer bytes remain after pos than the pattern holds. An empty
    	// pattern matches at pos.
    	if (data.length - pos < s.data.length) {
			return -1;
		}
		
    	// One past the last possible start. For example, length 5 and a pattern of 2 try starts
    	// 0..3.
    	int dif = data.length - s.data.length + 1;
    nextPos:
    	for (int i=pos; i<dif; ++i) {
            for (int j=0; j<s.data.length; ++j) {
            	if (data[i+j] != s.data[j]) {
            		continue nextPos;
            	}
            }
            return i;
        }
        return -1;
    }
    
    public int indexOf(AString s) {
    	return indexOf(s, 0);
    }

    public int indexOf(char c) {
    	AString s = new AString(""+c);
    	return indexOf(s);
    }    

    public int lastIndexOf(AString str, int fromIndex) {
        return -1; 
    }

	/**
	 * Works in place, from pos to the end.
	 */
	public void replace(byte charFrom, byte charTo, int pos) {
        for (int i=pos; i<data.length; ++i) {
            if (data[i] == charFrom) {
                data[i] = charTo;
            }
        }
    }

	/**
	 * The k-th match is replaced by replace[k], and a null entry deletes that match. Matching
	 * stops after replace.length matches, and the rest is copied unchanged. For example, "a-b-c"
	 * with find "-" and {"+", null} gives "a+bc". The input array is returned untouched when
	 * nothing matches.
	 */
	public static byte[] replace(byte ret[], byte find[], byte replace[][]) {
		if (ret == null || find == null || replace == null || find.length == 0 || replace.length == 0) {
			return ret;
		}
		
		int len = 0;
		// At most ret.length/find.length non-overlapping matches can occur.
		int retIndices[] = new int[ret.length/find.length+1]; // don't know before hand how many times it's found
		int nrfind = 0;
		
		int retP = 0;
		for (int i=0; i<ret.length;) {
		    if (ret[i] == find[len]) {
		        len++;
		    } else {
		        // restart the match one byte after where it began
		        i -= len;
		        retP -= len;
		        len = 0;
		    }
		    if (len == find.length) {
		        retP -= len;
		        // Stored as the output offset where replacement k begins. Once the loop ends, retP
		        // holds the output length.
		        retIndices[nrfind] = retP + 1;
		        if (replace[nrfind] != null) {
		        	retP += replace[nrfind].length;
		        }
		        len = 0;
		        nrfind++;
		        
		        if (nrfind == replace.length) {
		        	retP += ret.length - i;
		        	break;
		        }
		    }
		    i++;
		    retP++;
		}
		
		byte newret[] = ret;
		if (nrfind > 0) {
		    newret = new byte[retP];
			retP = 0;
			int i = 0;
			for (int k=0; k<nrfind; ++k) {
				if (retP < retIndices[k]) {
					len = retIndices[k] - retP;
					System.arraycopy(ret,i,newret,retP,len);
					i += len;
					retP = retIndices[k];
				}
				if (replace[k] != null) {
					System.arraycopy(replace[k],0,newret,retP,replace[k].length);
					retP += replace[k].length;
				}
				i += find.length;
			}
			if (retP < newret.length) {
				System.arraycopy(ret,i,newret,retP,newret.length - retP);
			}
		}
		
		return newret;
	}

    /**
     * Replaces every non-overlapping match with r. For example, "aXXb" with "XX" to "Y" stores
     * index 1 and builds "aYb" of length 3.
     */
    public void replace(final AString f, final AString r) {
        byte find[] = f.data;
        byte replace[] = r.data;
        
        if (find == null || replace == null || find.length == 0) {
            return;
        }
        
        int len = 0;
	    int indeces[] = new int[data.length/find.length+1]; // don't know before hand how many times it's found
	    int nrfind = 0;
	    
	    for (int i=0; i<data.length; ++i) {
	        if (data[i] == find[len]) {
	            len++;
	        } else {
	            // restart the match one byte after where it began
	            i -= len;
	            len = 0;
	        }
	        if (len == find.length) {
	            // Output start of this match, shifted by the length change of the earlier matches.
	            indeces[nrfind] = i - len+1 - nrfind*(find.length-replace.length);
	            len = 0;
	            nrfind++;
	        }
	    }
	    
	    byte ret[] = data;
	    if (nrfind > 0) {
		    ret = new byte[data.length - nrfind*(find.length-replace.length)];
		    // This sentinel keeps k from running past the recorded matches. The +1 in the array
		    // size leaves room for it.
		    indeces[nrfind] = ret.length;
		    int k = 0;
            for (int i=0; i<ret.length; ++i) {
    		    while (i - indeces[k] == replace.length) {
    		        k++;
    		    }
    		    if (i - indeces[k] < replace.length && i - indeces[k] >= 0) {
    		        ret[i] = replace[i - indeces[k]];
    		    } else {
    		        ret[i] = data[i + k*(find.length - replace.length)];
    		    }
    	    }
    	}
	    data = ret;
    }
    
    /**
     * Trims only ASCII spaces. A string made only of spaces becomes empty.
     */
    public void trim() {
    	if (data.length == 0) {
    		return;
    	}
        int strLen = data.length;  
        int i;
        int start = 0;
        int nb = 0;
        int end = 0;
        for (i=0; i<strLen; ++i) {
			if (data[i] != ' ') {
				break;
			}
			nb++;
        }
        start = i;
        if (start == strLen) {
            data = new byte[0];
            return;
        }
        // Stops at start, so a lone non-space byte is not counted twice in nb.
        for (i=strLen-1; i>start; i--) {
			if (data[i] != ' ') {
				break;
			}
			nb++;
        }
        end = i;
        byte rez[] = new byte[strLen - nb];
        System.arraycopy(data,start,rez,0,end - start + 1);
        data = rez;
    }
	
    /**
     * Latin-1 letters are included. 0xd7 is skipped because it is the multiplication sign.
     */
    public static boolean isUpperCase(byte c) {
    	char ch = (char)(c & 0xff);
    	return (ch >= 'A' && ch <= 'Z') ||
			   (ch >= 0xc0 && ch <= 0xd6) ||
			   (ch >= 0xd8 && ch <= 0xdd);
    }
	
    public static boolean isLowerCase(byte c) {
    	char ch = (char)(c & 0xff);
    	// 0xf7, the division sign, is skipped.
    	return (ch >= 'a' && ch <= 'z') ||
			   (ch >= 0xe0 && ch <= 0xf6) ||
			   (ch >= 0xf8 && ch <= 0xff);
    }
	
    public static byte toUpperCase(byte c) {
    	char ch = (char)(c & 0xff);
    	if (isLowerCase(c) && ch != 0xff) { // 0xff has no upper case in Latin-1
    		if (ch >= 'a' && ch <= 'z') {
				return (byte)(ch - 'a' + 'A');
			} else {
				// The Latin-1 lower and upper letter blocks are 0x20 apart, just like ASCII.
				return (byte)(ch - 0xe0 + 0xc0);
    		}
    	}
    	return c;
    }
	
    public static byte toLowerCase(byte c) {
    	char ch = (char)(c & 0xff);
    	if (isUpperCase(c)) {
    		if (ch >= 'A' && ch <= 'Z') {
				return (byte)(ch - 'A' + 'a');
			} else {
				return (byte)(ch - 0xc0 + 0xe0);
    		}
    	}
    	return c;
    }
	
	
    /**
     * Only unaccented a, e, i, o and u count, even after lowercasing.
     */
    public static boolean isVowel(byte c) {
        c = toLowerCase(c);
        if (c!='a' && c!='e' && c!='i' && c!='o' && c!='u') {
            return false;
        }
        return true;
    }
    
    /**
     * ASCII letters only, unlike isUpperCase and isLowerCase.
     */
    public static boolean isAlpha(byte c) {
        return  (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public static boolean isDigit(byte c) {
        return c >= '0' && c <= '9';
    }
	
    public void toUpperCase() {
    	// Starts at -1 because the index is pre-incremented, so it visits 0..length-1 in place.
    	for (int i=-1; ++i<data.length; ) {
    		data[i] = toUpperCase(data[i]);
    	}
    }
    
    public void toLowerCase() {
    	for (int i=-1; ++i<data.length; ) {
    		data[i] = toLowerCase(data[i]);
    	}
    }
    
	public String toString() {
		return new String(data);
	}
}
