/*
 * Holds a reading position as a page index, a part within that page, and the total page count, and
 * converts it to and from a colon-separated string. Equality and hashing use index, part and total
 * and ignore tag.
 */
package my.dialog;

public class ContentPage {
	public int index, part;
	public Integer tag;
	public int total;

	@Override
	public ContentPage clone() {
		ContentPage that = new ContentPage();
		that.index = this.index;
		that.part = this.part;
		// Only the tag reference is copied, not the Integer object.
		that.tag = this.tag;
		that.total = this.total;
		return that;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (ContentPage.class != obj.getClass())
			return false;
		ContentPage other = (ContentPage) obj;
		if (index != other.index)
			return false;
		if (part != other.part)
			return false;
		if (total != other.total)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 31 + index;
		hash = 31 * hash + part;
		hash = 31 * hash + total;
		return hash;
	}

	public static ContentPage parse(String string, int totalParts) {
		ContentPage position = new ContentPage();
		// For "3:1", index is 3 and part is 1; for "3", part stays 0. A non-numeric field throws
		// NumberFormatException.
		String[] fields = string.split(":");
		position.index = Integer.parseInt(fields[0]);
		if (fields.length > 1)
			position.part = Integer.parseInt(fields[1]);
		position.total = totalParts;
		return position;
	}

	public static String normalizeKey(String string) {
		// Keeps only the third colon field, so "5:2:40" becomes "0:0:40"; fewer than three fields
		// throws ArrayIndexOutOfBoundsException.
		return "0:0:" + string.split(":")[2];
	}

	public String toStorageString(boolean bookmarkList) {
		// Index 3, part 1, total 10 gives "3:1:10", or "-1:0:10" for a bookmark list.
		return (!bookmarkList ? (index + ":" + part) : "-1:0") + ":" + total;
	}

	@Override
	public String toString() {
		return toStorageString(false);
	}
}
