/*
 * An Entry is a named item with an integer type. NamedEntry keeps the given name and reports type
 * none; NullEntry has a null name and reports type allFlags.
 */
package my.dropbox;

public interface Entry {
	
	public class NamedEntry implements Entry{

    	String name;
    	public NamedEntry(String n){
    		name=n;
    	}
		@Override
		public String name() {
			return name;
		}

		@Override
		public int type() {
			return StorageConstants.none;
		}
		
	}
	
	public class NullEntry implements Entry{
		@Override
		public String name() {
			return null;
		}

		@Override
		public int type() {
			return StorageConstants.allFlags;
		}		
	}
	
	public int type();
	public String name();
	
}
