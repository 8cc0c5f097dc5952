/*
 * Compares strings so that digit runs order by value and spaces are skipped, with behaviour
 * switched by bits of MainActivity.sortFlags. compareNatural walks both strings through nextChar,
 * which yields NUL past the end and, under flag 0x1000, remaps characters through sortTable. When
 * both sides are on digit-like characters, compareDigits decides the run.
 */
package my.dialog;

public class NaturalSort
{
	public NaturalSort()
	{
	}

	private static char sortTable[] = 
		{
		'A','B','C','D','E','F','G','H','I','J','0','1','2','3','4','5','6',
		'K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z',
		'[','\\',']','^','_','`','a','b','c','d','7','8','9',':',';','<',
		'e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t',
		'u','v','w','x','y','z','{','|','}','~','=','>','?','@'
		};

	private static char mapChar(String s, int i)
	{
	if (i >= s.length())
		return '\0';
	char c = s.charAt(i);
	if (c < '0' || c > '~')
		return c;
	// Characters from '0' to '~' are looked up by their offset from '0'; all others pass through
	// unchanged.
	return sortTable[c - '0'];
	}
	
	private static boolean isSortChar(char c)
	{
	// With 0x1000 set, the ASCII characters that count as digit-like are only those above '@' and
	// below 'K'; characters from 128 up still go to Character.isDigit.
	if ((MainActivity.sortFlags & 0x1000) != 0)
		{
		if ((c > '@') && (c < 'K'))
			return true;
		if (c < 128)
			return false;
		}
	return Character.isDigit(c);
	}
	
	// The longer run of digits wins; for equal lengths the first differing digit decides
	private static int compareDigits(String s, String t)
	{
	int i = 0;
	int j = 0;
	int result = 0;
	for (; ;)
		{
		char ch0 = nextChar(s, i);
		char ch1 = nextChar(t, j);
		if (!isSortChar(ch0) && !isSortChar(ch1))
			return result;
		if (!isSortChar(ch0))
			return -1;
		if (!isSortChar(ch1))
			return 1;
		// result keeps the first difference, but it is returned only when both runs end together.
		// Example: "12" against "9" sets -1 on '1' against '9', then the second run ends first, so
		// the answer is 1.
		if (ch0 < ch1)
			{
			if (result == 0) result = -1;
			}
		else if (ch0 > ch1)
			{
			if (result == 0) result = 1;
			}
		else if (ch0 == 0 && ch1 == 0)
			return result;
		i++;
		j++;
		}
	}

	public static int compareNatural(String s, String t)
	{
	int i = 0;
	int j = 0;
	for (; ;)
		{
		char ch0 = nextChar(s, i);
		char ch1 = nextChar(t, j);
		while (Character.isSpaceChar(ch0))
			ch0 = nextChar(s, ++i);
		while (Character.isSpaceChar(ch1))
			ch1 = nextChar(t, ++j);
		if (isSortChar(ch0) && isSortChar(ch1))
			{
			int k = compareDigits(s.substring(i), t.substring(j));
			if (k != 0) return k;
			}
		// Both at NUL means equal. A shorter string reaches NUL first and sorts lower, since NUL
		// is below every other character.
		if (ch0 == 0 && ch1 == 0)
			return 0;
		// Flag 0x100000 makes '/' sort before every other character, so "a/b" comes before "a.b".
		if ((MainActivity.sortFlags & 0x100000) != 0)
			{
			if ((ch0 == '/') && (ch1 != '/')) return -1;
			if ((ch0 != '/') && (ch1 == '/')) return 1;
			if (ch0 < ch1) return -1;
			if (ch0 > ch1) return 1;
			}
		else
			{
			if (ch0 < ch1) return -1;
			if (ch0 > ch1) return 1;
			}
		i++;
		j++;
		}
	}
	
	private static char nextChar(String s, int i)
	{
	if ((MainActivity.sortFlags & 0x1000) != 0)
		return mapChar(s, i);
	return charAtOrNul(s, i);
	}
	
	private static char charAtOrNul(String s, int i)
	{
	if (i >=s.length()) return 0;
	return s.charAt(i);
	}
	}
