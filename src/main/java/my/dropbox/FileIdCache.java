/*
 * Keeps a process-wide cache of Drive ids, keyed first by a provider key and then by relative
 * path. resolveId answers from the cache or asks the given resolver, which stores what it finds.
 */
package my.dropbox;

import java.io.IOException;
import java.util.HashMap;

public class FileIdCache {

	private static HashMap<String,HashMap<String,String>> cache=new HashMap<String,HashMap<String,String>>();

	public static String resolveId (String provider, String relativePath, IdResolver resolver)
		{
			HashMap<String,String> map=cache.get(provider);
			String id;
			if (map==null) {
				map=new HashMap<String,String>();
				cache.put(provider,map);
				id=null;
			} else id=map.get(relativePath);
			// Cache misses go to the resolver; an IOException from it is swallowed and reported as
			// null.
			if (id!=null) return id;
			try {
				return resolver.resolve(map,relativePath);
			} catch (IOException ex) {}
			return null;
		}

	public static void clearCache ()
		{
			cache.clear();
		}

	public static void putId (String provider, String relativePath, String id)
		{
			HashMap<String,String> map=cache.get(provider);
			if (map==null) {
				map=new HashMap<String,String>();
				cache.put(provider,map);
			}
			map.put(relativePath,id);
		}

	interface IdResolver
		{
			public String resolve (HashMap<String,String> map, String path) throws IOException;
		}

}
