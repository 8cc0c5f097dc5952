/*
 * Holds shared integer constants for storage kinds, error codes, flag bits and timeouts, plus
 * helpers that classify a type mask or a URL char array by fixed leading characters. The record
 * and unit separators are single control characters used to pack several fields into one stored
 * string, as AddSmbActivity does for host, user and password.
 */
package my.dropbox;

public class StorageConstants {
    
    /**
     * Kind values are single bits that are combined in one int and tested with masks, as
     * isRemoteType does. Some names share a value, for example kindDefault and kindLocal are both
     * 1.
     */
    public static int kindDefault=1;
    public static int kindLocal=1;
    public static int kindFolder=2;
    public static int kindShare=4;
    /**
     * AddSmbActivity.checkConnection compares these two codes against the low 16 bits of a
     * connection status.
     */
    public static int errorSmbV1=8;
    public static int errorAnonymous=16;
    public static int kindHidden=32;
    public static int kindLink=64;
    public static int kindNetwork=256;
    public static int kindRemote=256;
    public static int kindCache=512;
    public static int kindSecure=1024;
    public static int kindEncrypted=2048;
    public static int typeRemote=4096;
    public static int kindCloud=8192;
    public static int kindArchive=16384;
    public static int kindWebdav=32768;

	public static int none = 0;
	public static int flagCompressed=0x10;
	public static int flagReadOnly=0x08000000;
	public static int flagSystem = 0x10000000;
    public static int flagTemp = 0x20000000;
    
	public static int flagLocked = 0x40000000;
	public static int flagBuffered = 0x40000000;
    /**
     * 0x80000000 is the sign bit, so flagSign is negative as an int and allFlags equals -1.
     */
    public static int flagSign = 0x80000000;
    public static int allFlags = 0xFFFFFFFF;
	public static boolean isRemoteType(int t){
		// True when any of the WebDAV, secure or encrypted bits is set. For example, t = 1024 | 4
		// gives true and t = 256 gives false.
		return (t & StorageConstants.kindWebdav) != 0 || (t & StorageConstants.kindSecure) != 0 || (t & StorageConstants.kindEncrypted) != 0;
	}
	
	
	
	public static int timeoutConnect = 3000;
	public static int timeoutRead = 5000;
	public static int timeoutSocket = 5000;
	public static int delayShort = 300;
	
	
	
	public static boolean isDropboxUrl(char[] u){
		 // Each check compares fixed positions of the array after a length guard that keeps those
		 // indexes in range. Index 2 is not compared here or in isSmbUrl, so any character may sit
		 // there.
		 if(u.length<6)
			 return false;
		 return (u[0]=='d'&&u[1]=='b'&&u[3]==':'&&u[4]=='/'&&u[5]=='/');
	 }
	 
	 public static boolean isGdriveUrl(char[] u){
		 // The seven-character checks compare indexes 0 to 2 and 4 to 6, and skip index 3.
		 if(u.length<7)
			 return false;
		 return (u[0]=='g'&&u[1]=='d'&&u[2]=='r'&&u[4]==':'&&u[5]=='/'&&u[6]=='/');
	 }
	 
	 public static boolean isSmbUrl(char[] u){
		 if(u.length<6)
			 return false;
		 return (u[0]=='m'&&u[1]=='s'&&u[3]==':'&&u[4]=='/'&&u[5]=='/');
	 }
	 
	 public static boolean isOneDriveUrl(char[] u){
		 if(u.length<7)
			 return false;
		 return (u[0]=='o'&&u[1]=='d'&&u[2]=='r'&&u[4]==':'&&u[5]=='/'&&u[6]=='/');
	 }
	 
	 
	 
	 
	 public static boolean isRemoteUrl(char[] u){
		 // True when any one of the four prefix checks matches.
		 return isGdriveUrl(u) || isSmbUrl(u) || isDropboxUrl(u) || isOneDriveUrl(u);
	 }
	 
	 /**
	  * Characters 30 and 31 are not special in regular expressions, so String.split treats them as
	  * literal delimiters.
	  */
	 public static final String recordSeparator = String.valueOf((char)30);
	 public static final String unitSeparator = String.valueOf((char)31);
}
