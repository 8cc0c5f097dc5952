/*
 * Scans a folder, or a zip/cbz, rar/cbr or 7z/cb7 archive, into a name-sorted list of page
 * entries, counts what kinds of files it holds, and decodes one page as a downsampled bitmap. The
 * constructor runs scanFile once. scanFile picks a scanner by directory or extension and keeps the
 * opened archive in archive, so later reads come from that same object. loadImage wraps the first
 * collected entry in a PageDataSource whose type selects stream, byte-array or file delivery, then
 * hands it to decodeScaled or decodeTiffScaled; loadScaledImage then rotates, resizes or crops the
 * result. close releases a zip or rar archive when the caller is done.
 */
package my.dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import my.dialog.BitmapLoader.PageDataSource;
import my.dialog.ImageSource.ImageFrame;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;

import my.dorvitra.rar.RarEntry;
import my.dorvitra.rar.RarFile;
import my.dorvitra.tiff.TiffBitmapFactory;
import my.dorvitra.z7.Zip7Archive;
import my.dorvitra.z7.Zip7Entry;

import neo.maruglobal.R;

public class PageLoader {
	/**
	 * The scanned folder or archive; its name also prefixes each page name, as in
	 * "book.cbz#001.jpg".
	 */
	File file ;
	/**
	 * Non-negative selects page mode: only images are kept and, if the index is in range, only
	 * that one entry. Negative keeps every viewable entry and skips the per-kind tallies.
	 */
	int pageIndex ;
	/**
	 * Filled by the constructor in sorted-name order; loadImage and loadCover read only element 0.
	 */
	private ArrayList<Object> entries = new ArrayList<Object>() ;
	/**
	 * Holds AppUtils.getCharsetForLocale(), which scanFile passes to ZipFile as its entry-name
	 * encoding.
	 */
	String password ;
	/**
	 * The object scanFile returned: the directory File, a ZipFile, RarFile or Zip7Archive, or null
	 * for an unrecognised file. The page sources cast it back to read entry data.
	 */
	Object archive ;
	Context context ;
	/**
	 * 32 KiB buffer for wrapping entry streams and for copying entries to cache files.
	 */
	int bufferSize = 32*1024 ;

	/**
	 * Set once any entry at depth 0 has an archive extension; it is never reset.
	 */
	boolean hasArchiveEntry ;
	/**
	 * totalCount counts every non-directory archive entry, and every child of a folder including
	 * subfolders. The other tallies grow only in page mode at depth 0.
	 */
	int totalCount, imageCount, textCount, archiveCount, pdfCount, epubCount, musicCount, otherCount ;

	public PageLoader(File index, int index2, Context ctx) throws IOException {
		file = index ;
		pageIndex = index2 ;
		password = AppUtils.getCharsetForLocale() ;
		context = ctx ;
		// Depth 0 is the top level. An IOException from opening an archive propagates, so no
		// loader is built.
		archive = scanFile(entries, file, 0) ;
	}
	/**
	 * Extensions are compared in lower case, so "BOOK.CBZ" matches. Any other extension returns
	 * null and leaves entries empty.
	 */
	private Object scanFile(ArrayList<Object>list, File index, int index2) throws IOException {
		if ( index.isDirectory() ) {
			scanDirectory(list, index.listFiles(), index2) ;
			return index ;
		}
		String name = index.getName().toLowerCase() ;
		if ( name.endsWith(".zip") || name.endsWith(".cbz") ) {
			ZipFile zip = new ZipFile(index, password) ;
			scanZipArchive(list, zip, index2) ;
			return zip ;
		}
		else if ( name.endsWith(".rar") || name.endsWith(".cbr") ) {
			RarFile rar = new RarFile(index.getAbsolutePath()) ;
			scanRarArchive(list, rar, index2) ;
			return rar ;
		}
		if ( name.endsWith(".7z") || name.endsWith(".cb7") ) {
			Zip7Archive z7 = new Zip7Archive(index) ;
			scan7zArchive(list, z7, index2) ;
			return z7 ;
		}
		else {
			return null ;
		}
	}
	/**
	 * The zip, rar, 7z and directory scanners share the same filter, sort and select logic; only
	 * the entry type and how entries are listed differ.
	 */
	private void scanZipArchive(ArrayList<Object>list, ZipFile zip, int index2) {
		ArrayList<ZipArchiveEntry> arry = new ArrayList<ZipArchiveEntry>() ;
		try {
			for (Enumeration<ZipArchiveEntry> en = zip.getEntries(); en.hasMoreElements();) {
				ZipArchiveEntry e = en.nextElement() ;
				String ext = AppUtils.getFileExtensionLower(e.getName()) ;
				if ( !e.isDirectory() ) {
					totalCount ++ ;
					// In page mode only image entries reach arry. Every other kind is only
					// tallied.
					if ( pageIndex >= 0 ) {
						if ( index2 == 0 ) {
							// The branches are tested in order and the first match wins, so each
							// file adds to exactly one tally.
							if ( AppUtils.isImageExt(ext) ) {
								imageCount ++ ;
								arry.add(e) ;
							}
							else if ( AppUtils.isTextExt(ext) ) {
								textCount ++ ;
							}
							else if ( AppUtils.isArchiveOrPdf(ext) ) {
								archiveCount ++ ;
							}
							else if ( "pdf".equals(ext) ) {
								pdfCount ++ ;
							}
							else if ( "epub".equals(ext) ) {
								epubCount ++ ;
							}
							else if ( AppUtils.isAudioExt(ext) ) {
								musicCount ++ ;
							}
							else {
								otherCount ++ ;
							}
						}
					}
					else {
						// && binds tighter than ||, so archive entries are kept only at depth 0,
						// while images, text and epub entries are kept at any depth.
						if ( AppUtils.isImageExt(ext) || AppUtils.isTextExt(ext) || AppUtils.isArchiveExt(ext) && index2 == 0 || "epub".equals(ext) ) {
							arry.add(e) ;
						}
					}
					if ( AppUtils.isArchiveExt(ext) && index2 == 0 ) {
						hasArchiveEntry |= true ;
					}
				}
			}
			// Entries are sorted by AppUtils.compareNames on their full path, so page numbers
			// follow that order rather than the archive's storage order.
			Collections.sort(arry, new Comparator<ZipArchiveEntry>() {
				@Override
				public int compare(ZipArchiveEntry s1, ZipArchiveEntry s2) {
					return AppUtils.compareNames(s1.getName(), s2.getName()) ;
				}
			}) ;
		}
		catch (Exception e) {}
		// With 10 images and pageIndex 2, only the third by sorted name is added. With pageIndex
		// 10, which is out of range, all 10 are added.
		if ( pageIndex >= 0 && pageIndex < arry.size() ) {
			list.add(arry.get(pageIndex)) ;
		}
		else {
			list.addAll(arry) ;
		}
	}
	private void scanRarArchive(ArrayList<Object>list, RarFile rar, int index2) {
		Iterable<RarEntry> files = rar.getEntries(null) ;
		ArrayList<RarEntry> arry = new ArrayList<RarEntry>() ;
		for (RarEntry e : files) {
			// Directory entries are skipped before counting, so they affect no tally.
			if ( !e.isDirectory() ) {
				String ext = AppUtils.getFileExtensionLower(e.getName()) ;
				totalCount ++ ;
				if ( pageIndex >= 0 ) {
					if ( index2 == 0 ) {
						if ( AppUtils.isImageExt(ext) ) {
							imageCount ++ ;
							arry.add(e) ;
						}
						else if ( AppUtils.isTextExt(ext) ) {
							textCount ++ ;
						}
						else if ( AppUtils.isArchiveOrPdf(ext) ) {
							archiveCount ++ ;
						}
						else if ( "pdf".equals(ext) ) {
							pdfCount ++ ;
						}
						else if ( "epub".equals(ext) ) {
							epubCount ++ ;
						}
						else if ( AppUtils.isAudioExt(ext) ) {
							musicCount ++ ;
						}
						else {
							otherCount ++ ;
						}
					}
				}
				else {
					if ( AppUtils.isImageExt(ext) || AppUtils.isTextExt(ext) || AppUtils.isArchiveExt(ext) && index2 == 0 || "epub".equals(ext) ) {
						arry.add(e) ;
					}
				}
				if ( AppUtils.isArchiveExt(ext) && index2 == 0 ) {
					hasArchiveEntry |= true ;
				}
			}
		}
		try {
			Collections.sort(arry, new Comparator<RarEntry>() {
				@Override
				public int compare(RarEntry s1, RarEntry s2) {
					return AppUtils.compareNames(s1.getName(), s2.getName()) ;
				}
			}) ;
		}
		catch (Exception e) {}
		if ( pageIndex >= 0 && pageIndex < arry.size() ) {
			list.add(arry.get(pageIndex)) ;
		}
		else {
			list.addAll(arry) ;
		}
	}
	/**
	 * Unlike the zip and rar scanners, this one does not test for directories, so every listed
	 * item counts toward totalCount.
	 */
	private void scan7zArchive(ArrayList<Object>list, Zip7Archive z7, int index2) {
		List<Zip7Entry> files = z7.getList() ;
		ArrayList<Zip7Entry> arry = new ArrayList<Zip7Entry>() ;
		for (Zip7Entry e : files) {
			String ext = AppUtils.getFileExtensionLower(e.getName()) ;
			totalCount ++ ;
			if ( pageIndex >= 0 ) {
				if ( index2 == 0 ) {
					if ( AppUtils.isImageExt(ext) ) {
						imageCount ++ ;
						arry.add(e) ;
					}
					else if ( AppUtils.isTextExt(ext) ) {
						textCount ++ ;
					}
					else if ( AppUtils.isArchiveOrPdf(ext) ) {
						archiveCount ++ ;
					}
					else if ( "pdf".equals(ext) ) {
						pdfCount ++ ;
					}
					else if ( "epub".equals(ext) ) {
						epubCount ++ ;
					}
					else if ( AppUtils.isAudioExt(ext) ) {
						musicCount ++ ;
					}
					else {
						otherCount ++ ;
					}
				}
			}
			else {
				if ( AppUtils.isImageExt(ext) || AppUtils.isTextExt(ext) || AppUtils.isArchiveExt(ext) && index2 == 0 || "epub".equals(ext) ) {
					arry.add(e) ;
				}
			}
			if ( AppUtils.isArchiveExt(ext) && index2 == 0 ) {
				hasArchiveEntry |= true ;
			}
		}
		try {
			Collections.sort(arry, new Comparator<Zip7Entry>() {
				@Override
				public int compare(Zip7Entry s1, Zip7Entry s2) {
					return AppUtils.compareNames(s1.getName(), s2.getName()) ;
				}
			}) ;
		}
		catch (Exception e) {}
		if ( pageIndex >= 0 && pageIndex < arry.size() ) {
			list.add(arry.get(pageIndex)) ;
			// Only the chosen page is extracted here, before loadImage asks the archive for its
			// file.
			z7.extractAll(context, Collections.singletonList(arry.get(pageIndex)), null) ;
		}
		else {
			list.addAll(arry) ;
		}
	}
	private void scanDirectory(ArrayList<Object>list, File[] files, int index2) {
		// listFiles returns null for an unreadable folder. All tallies then stay zero and entries
		// stays empty.
		if ( files == null ) {
			return ;
		}
		ArrayList<File> arry = new ArrayList<File>() ;
		for (File e : files) {
			totalCount ++ ;
			// Subfolders count as other files and are never collected.
			if ( e.isDirectory() ) {
				otherCount ++ ;
				continue ;
			}
			String ext = AppUtils.getFileExtensionLower(e.getName()) ;
			if ( pageIndex >= 0 ) {
				if ( index2 == 0 ) {
					if ( AppUtils.isImageExt(ext) ) {
						imageCount ++ ;
						arry.add(e) ;
					}
					else if ( AppUtils.isTextExt(ext) ) {
						textCount ++ ;
					}
					else if ( AppUtils.isArchiveOrPdf(ext) ) {
						archiveCount ++ ;
					}
					else if ( "pdf".equals(ext) ) {
						pdfCount ++ ;
					}
					else if ( "epub".equals(ext) ) {
						epubCount ++ ;
					}
					else if ( AppUtils.isAudioExt(ext) ) {
						musicCount ++ ;
					}
					else {
						otherCount ++ ;
					}
				}
			}
			else {
				if ( AppUtils.isImageExt(ext) || AppUtils.isTextExt(ext) || AppUtils.isArchiveExt(ext) && index2 == 0 || "epub".equals(ext) ) {
					arry.add(e) ;
				}
			}
		}
		try {
			Collections.sort(arry, new Comparator<File>() {
				@Override
				public int compare(File s1, File s2) {
					return AppUtils.compareNames(s1.getName(), s2.getName()) ;
				}
			}) ;
		}
		catch (Exception e) {}
		if ( pageIndex >= 0 && pageIndex < arry.size() ) {
			list.add(arry.get(pageIndex)) ;
		}
		else {
			list.addAll(arry) ;
		}
	}
	public int getArchiveCount() {
		return archiveCount ;
	}
	public List<Object> getEntries() {
		return entries ;
	}
	/** Closes the zip or rar file that the constructor opened. */
	public void close() {
		try {
			if ( archive instanceof ZipFile )
				((ZipFile)archive).close() ;
			else if ( archive instanceof RarFile )
				((RarFile)archive).close() ;
		}
		catch (IOException e) {}
	}
	public int getEpubCount() {
		return epubCount ;
	}
	public int getImageCount() {
		return imageCount ;
	}
	public int getMusicCount() {
		return musicCount ;
	}
	public int getOtherCount() {
		return otherCount ;
	}
	public int getPdfCount() {
		return pdfCount ;
	}
	public int getTextCount() {
		return textCount ;
	}

	/**
	 * Decodes in two passes. The first pass reads only the bounds. The second pass decodes with a
	 * sample size of 1 to 4, chosen so the image fits reqWidth by reqHeight. When the second pass
	 * throws an Exception, it retries once with an explicit config. Every exit releases the source
	 * data, and an empty ImageFrame means failure.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	static ImageFrame decodeScaled(PageDataSource src, int reqWidth, int reqHeight) {
		BitmapFactory.Options opt = new BitmapFactory.Options() ;
		int type = src.getType() ;		// 0 = Stream, 1 = Byte[], 3 = File
		Object dat = src.get() ;
		// A source that cannot produce data, for example after a failed extraction, yields an
		// empty frame.
		if ( dat == null ) {
			return new ImageFrame() ;
		}
		try {
			opt.inJustDecodeBounds = true ;
			if ( type == 0 ) {
				InputStream in = (InputStream) dat ;
				BitmapFactory.decodeStream(in, null, opt) ;
				// The bounds pass consumes the stream, so the decode pass must obtain a fresh one
				// from src.get().
				in.close() ;
			}
			else if ( type == 3 ) {
				InputStream in = new FileInputStream((File)dat) ;
				BitmapFactory.decodeStream(in, null, opt) ;
				in.close() ;
			}
			else if ( type == 1 ) {
				BitmapFactory.decodeByteArray((byte[]) dat, 0, src.size(), opt) ;
			}
			else {
				return new ImageFrame() ;
			}
		}
		catch (Exception e) {
			src.clear() ;
			return new ImageFrame() ;
		}
		
		// An image more than four times longer on one side than the other keeps scale 4. For
		// example, 1000x5000 fails the aspect test and is sampled at 4.
		int scale = 4 ;
		int ow = opt.outWidth, oh = opt.outHeight ;
		if ( ow <= 4*oh && oh <= 4*ow )
		{
			// For 2000x3000 and a 1000x1000 request, scaleW is 2.0 and scaleH is 3.0, so the
			// ceiling is 3, which stays within the 1 to 4 range.
			float scaleW = ow * 1f/reqWidth, scaleH = oh * 1f/reqHeight ;
			scale = (int) Math.ceil(Math.max(scaleW, scaleH)) ;
			scale = Math.min(4, Math.max(1, scale)) ;
		}
		opt.inSampleSize = scale ;
		// Read before decoding, because the retry path below picks inPreferredConfig from this
		// code.
		int cfg = BitmapLoader.getConfigCode(opt) ;
		int origWidth = opt.outWidth, origHeight = opt.outHeight ;
		ImageFrame frame = null ;
		try {
			opt.inJustDecodeBounds = false ;
			Bitmap bitmap = null ;
			if ( type == 0 ) {
				// For zip sources, each get() call opens a new stream on the entry, so the stream
				// closed after the bounds pass is not reused.
				InputStream in = (InputStream) src.get() ;
				bitmap = BitmapFactory.decodeStream(in, null, opt) ;
				in.close() ;
			}
			else if ( type == 3 ) {
				InputStream in = new FileInputStream((File)dat) ;
				bitmap = BitmapFactory.decodeStream(in, null, opt) ;
				in.close() ;
			}
			else {
				bitmap = BitmapFactory.decodeByteArray((byte[]) dat, 0, src.size(), opt) ;
			}
			// A null bitmap leaves frame null, which becomes an empty frame after the data is
			// released.
			if ( bitmap != null ) {
				frame = new ImageFrame(bitmap, cfg, origWidth, origHeight, src.getName()) ;
			}
		}
		catch (Exception e) {
			// decode once more with an explicitly chosen config
			try {
				// Clears any reuse bitmap so the retry decodes into fresh memory.
				opt.inBitmap = null ;
				// Code 30, or a platform below Android M, leaves the default config. Otherwise
				// code 20 asks for ARGB_8888 and any other code asks for RGB_565.
				if ( cfg == 30 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				opt.inPreferredConfig = null ;
				else {
					opt.inPreferredConfig = cfg == 20 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565 ;
				}
				opt.inSampleSize = scale ;
				Bitmap bitmap = null ;
				if ( src.getType() == 0 ) {
					InputStream in = (InputStream) src.get() ;
					bitmap = BitmapFactory.decodeStream(in, null, opt) ;
					in.close() ;
				}
				else if ( src.getType() == 3 ) {
					InputStream in = new FileInputStream((File)src.get()) ;
					bitmap = BitmapFactory.decodeStream(in, null, opt) ;
					in.close() ;
				}
				else {
					bitmap = BitmapFactory.decodeByteArray((byte[]) dat, 0, src.size(), opt) ;
				}
				if ( bitmap == null ) {
					return new ImageFrame() ;
				}
				// The finally block below still runs before this return, so the data is released
				// on success too.
				ImageFrame retried = new ImageFrame(bitmap, cfg, origWidth, origHeight, src.getName()) ;
				return retried ;
			}
			catch (Exception e2) {}
			finally {
				// Byte arrays are handed to BitmapLoader.softRefs as soft references instead of
				// being cleared; other source types are cleared.
				if ( type == 1 ) { BitmapLoader.softRefs.add(new SoftReference<Object>(dat)) ; }
				else src.clear() ;
			}
			return new ImageFrame() ;
		}
		catch (Throwable e) {
			// Reached for Errors such as OutOfMemoryError, which the Exception handler above does
			// not catch.
			if ( type == 1 ) { BitmapLoader.softRefs.add(new SoftReference<Object>(dat)) ; }
			else src.clear() ;
			return new ImageFrame() ;
		}
		if ( type == 1 ) { BitmapLoader.softRefs.add(new SoftReference<Object>(dat)) ; }
		else src.clear() ;
		if ( frame == null ) {
			return new ImageFrame() ;
		}
		return frame ;
	}
	/**
	 * TIFF variant of decodeScaled. It needs a File source, decodes with TiffBitmapFactory in
	 * RGB_565 into a bitmap supplied by BitmapLoader, and reports out-of-memory as a
	 * dimensions-only frame.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	static ImageFrame decodeTiffScaled(PageDataSource ps, int reqWidth, int reqHeight) {
		// The ZIP and RAR sources report type 3 for tif/tiff, and 7z sources always do, so get()
		// returns a File here.
		File full = (File) ps.get() ;
		if ( full == null ) {
			return new ImageFrame() ;
		}
		TiffBitmapFactory.Options opt = new TiffBitmapFactory.Options() ;
		try {
			opt.inJustDecodeBounds = true ;
			TiffBitmapFactory.decodeFile(full, opt) ;
		}
		catch (Exception e) {
			ps.clear() ;
			return new ImageFrame() ;
		}
		int scale = 4 ;
		int ow = opt.outWidth, oh = opt.outHeight ;
		if ( ow <= 4*oh && oh <= 4*ow )
		{
			float scaleW = ow * 1f/reqWidth, scaleH = oh * 1f/reqHeight ;
			scale = (int) Math.ceil(Math.max(scaleW, scaleH)) ;
			scale = Math.min(4, Math.max(1, scale)) ;
			// Unlike decodeScaled, a computed 3 becomes 4, so the sample size here is 1, 2 or 4.
			if ( scale == 3 )	scale = 4 ;
		}
		int origWidth = opt.outWidth, origHeight = opt.outHeight ;
		try {
			opt.inSampleSize = scale ;
			opt.inJustDecodeBounds = false ;
			opt.inPreferredConfig = TiffBitmapFactory.ImageConfig.RGB_565 ;
			// If the decoder did not draw into the supplied bitmap, it is handed back to
			// BitmapLoader.
			opt.inBitmap = BitmapLoader.allocBitmap(origWidth, origHeight, scale) ;
			Bitmap bitmap = TiffBitmapFactory.decodeFile(full, opt) ;
			// A supplied bitmap that the decoder did not use goes back to BitmapLoader with code
			// 70.
			if ( opt.inBitmap != null && opt.inBitmap != bitmap ) BitmapLoader.recycleBitmap(opt.inBitmap, 70) ;
			// 70 marks an RGB_565 result, 60 any other config, and 99 a null bitmap.
			int cfg = bitmap != null ? bitmap.getConfig() == Bitmap.Config.RGB_565 ? 70 : 60 : 99 ;
			ImageFrame frame = new ImageFrame(bitmap, cfg, origWidth, origHeight, ps.getName()) ;
			return frame ;
		}
		catch (Exception e) {}
		catch (OutOfMemoryError e) {
			// Out of memory still returns the original size and name, flagged with quality 5 and
			// no bitmap.
			ImageFrame frame = new ImageFrame(origWidth, origHeight, ps.getName()) ;
			frame.quality = 5 ;
			return frame ;
		}
		finally {
			// Runs on every exit from the try, including the two returns above.
			ps.clear() ;
		}
		return new ImageFrame() ;
	}
	/**
	 * Builds a summary such as "<image label>:12 PDF:2" from the non-zero tallies, in fixed order.
	 * Labels come from string resources, except PDF and EPub.
	 */
	String describeContents(Context c) {
		StringBuilder sb = new StringBuilder() ;
		if ( getImageCount() > 0 ) {
			sb.append(' ').append(c.getString(R.string.image)).append(':').append(getImageCount()) ;
		}
		if ( getTextCount() > 0 ) {
			sb.append(' ').append(c.getString(R.string.text)).append(':').append(getTextCount()) ;
		}
		if ( getArchiveCount() > 0 ) {
			sb.append(' ').append(c.getString(R.string.archive)).append(':').append(getArchiveCount()) ;
		}
		if ( getPdfCount() > 0 ) {
			sb.append(" PDF:").append(getPdfCount()) ;
		}
		if ( getEpubCount() > 0 ) {
			sb.append(" EPub:").append(getEpubCount()) ;
		}
		if ( getMusicCount() > 0 ) {
			sb.append(' ').append(c.getString(R.string.music)).append(':').append(getMusicCount()) ;
		}
		if ( getOtherCount() > 0 ) {
			sb.append(' ').append(c.getString(R.string.etc)).append(':').append(getOtherCount()) ;
		}
		// Each part starts with a space, so the first space is dropped. If every tally is zero,
		// the result is null rather than an empty string.
		if ( sb.length() > 0 )
			return sb.substring(1) ;
		else
			return null ;
	}
	/**
	 * Decodes only entries.get(0), which in page mode is the selected page. Folder entries are
	 * Files and match none of the archive branches, so they fall through to an empty frame.
	 */
	ImageFrame loadImage(int reqWidth, int reqHeight) {
		if ( entries.size() > 0 ) {
			Object obj = entries.get(0) ;
			if ( obj instanceof ZipArchiveEntry ) {
				final ZipArchiveEntry entry = (ZipArchiveEntry) obj ;
				final String ext = AppUtils.getFileExtensionLower(entry.getName()) ;
				PageDataSource ps = new PageDataSource() {
					// Cache file for this entry, reused across get() calls.
					File full ;
					@Override
					public String getName() {
						return file.getName() + '#' + entry.getName() ;
					}
					@Override
					public String getExtension() {
						return ext ;
					}
					@Override
					public Object get() {
						try {
							if ( getType() == 3 ) {
								// A cache file is reused only when its length equals the entry's
								// declared size; otherwise the entry is extracted again.
								if ( full != null && full.isFile() && full.length() == entry.getSize() ) {
									return full ;
								}
								full = AppUtils.getCacheFileIn(file, entry.getName(), context) ;
								FileOutputStream fos = new FileOutputStream(full) ;
								// The source stream is not closed here; only the output is closed.
								IOUtils.copy(((ZipFile)archive).getInputStream(entry), fos, bufferSize) ;
								IOUtils.closeQuietly(fos) ;
								return full ;
							}
							else {
								// Non-TIFF entries are streamed. Each call returns a new buffered
								// stream, which decodeScaled's two passes depend on.
								return new BufferedInputStream(((ZipFile)archive).getInputStream(entry), bufferSize) ;
							}
						}
						catch (Exception e) {}
						return null ;
					}
					@Override
					public int getType() {
						// TIFF goes through a cache file because decodeTiffScaled reads a File.
						// Everything else is a stream, type 0.
						return "tif".equals(ext) || "tiff".equals(ext) ? 3 : 0 ;
					}
					// Does nothing, so an extracted cache file is left on disk for later reuse.
					@Override
					public void clear() {
					}
					@Override
					public int size() {
						return Math.max(0, (int) entry.getSize()) ;
					}
				} ;
				ImageFrame frame ;
				if ( "tif".equals(ext) || "tiff".equals(ext) ) {
					frame = decodeTiffScaled(ps, reqWidth, reqHeight) ;
				}
				else {
					frame = decodeScaled(ps, reqWidth, reqHeight) ;
					// JPEG orientation is stored in frame.sequence, which loadScaledImage uses to
					// pick rotate or resize.
					if ( ImageEnhancer.isJpegFile(frame.path) ) {
						frame.sequence = ImageEnhancer.readOrientation(ps) ;
					}
				}
				return frame ;
			}
			if ( obj instanceof RarEntry ) {
				final RarEntry entry = (RarEntry) obj ;
				final String ext = AppUtils.getFileExtensionLower(entry.getName()) ;
				PageDataSource ps = new PageDataSource() {
					File full ;
					@Override
					public String getName() {
						return file.getName() + '#' + entry.getName() ;
					}
					@Override
					public String getExtension() {
						return ext ;
					}
					@Override
					public Object get() {
						try {
							if ( getType() == 3 ) {
								if ( full != null && full.isFile() && full.length() == entry.getSize() ) {
									return full ;
								}
								full = AppUtils.getCacheFileIn(file, entry.getName(), context) ;
								((RarFile)archive).extract(entry.getName(), full, null) ;
								return full ;
							}
							else {
								// Smaller entries are read whole into a buffer from
								// BitmapLoader.allocBytes, sized to the entry's declared length.
								byte[] buf = BitmapLoader.allocBytes((int) entry.getSize()) ;
								((RarFile)archive).getBytes(entry.getName(), buf) ;
								return buf ;
							}
						}
						catch (Exception e) {}
						return null ;
					}
					@Override
					public int getType() {
						// 512*1024 is 524288 bytes. A 600 KB JPEG is extracted to a cache file
						// (type 3), while a 300 KB one is read into memory (type 1).
						return entry.getSize() > 512*1024 || "tif".equals(ext) || "tiff".equals(ext) ? 3 : 1 ;
					}
					@Override
					public void clear() {
					}
					@Override
					public int size() {
						return Math.max(0, (int) entry.getSize()) ;
					}
				} ;
				ImageFrame frame ;
				if ( "tif".equals(ext) || "tiff".equals(ext) ) {
					frame = decodeTiffScaled(ps, reqWidth, reqHeight) ;
				}
				else {
					frame = decodeScaled(ps, reqWidth, reqHeight) ;
					if ( ImageEnhancer.isJpegFile(frame.path) ) {
						frame.sequence = ImageEnhancer.readOrientation(ps) ;
					}
				}
				return frame ;
			}
			if ( obj instanceof Zip7Entry ) {
				final Zip7Entry entry = (Zip7Entry) obj ;
				final String ext = AppUtils.getFileExtensionLower(entry.getName()) ;
				PageDataSource ps = new PageDataSource() {
					@Override
					public String getName() {
						return file.getName() + '#' + entry.getName() ;
					}
					@Override
					public String getExtension() {
						return ext ;
					}
					@Override
					public Object get() {
						try  {
							// 7z pages are always read as files from the archive. Any failure
							// gives null, and decode then returns an empty frame.
							return ((Zip7Archive)archive).getFile(entry, context) ;
						}
						catch (Exception e) {}
						return null ;
					}
					@Override
					public int getType() {
						return 3 ;
					}
					@Override
					public void clear() {
					}
					@Override
					public int size() {
						return Math.max(0, (int) entry.getSize()) ;
					}
				} ;
				ImageFrame frame ;
				if ( "tif".equals(ext) || "tiff".equals(ext) ) {
					frame = decodeTiffScaled(ps, reqWidth, reqHeight) ;
				}
				else {
					frame = decodeScaled(ps, reqWidth, reqHeight) ;
					if ( ImageEnhancer.isJpegFile(frame.path) ) {
						frame.sequence = ImageEnhancer.readOrientation(ps) ;
					}
				}
				return frame ;
			}
		}
		// Reached for an empty list or for an entry that is not a zip, rar or 7z entry.
		ImageFrame frame = new ImageFrame() ;
		return frame ;
	}
	/**
	 * Loads the first page, then adjusts it depending on bit 0x400000 of MainActivity.fileOpt and
	 * on the orientation in frame.sequence.
	 */
	public ImageFrame loadScaledImage(int reqWidth, int reqHeight) {
		ImageFrame frame = loadImage(reqWidth, reqHeight) ;
		// When the bit is clear, oriented JPEGs are resized to fit; when it is set, they are
		// rotated by the degrees for their orientation.
		if ( frame.sequence > 1 ) {
			if ( (MainActivity.fileOpt & 0x400000) == 0 ) {
				ImageEnhancer.resizeToFit(frame, reqWidth, reqHeight) ;
			}
			else
				ImageEnhancer.rotate(frame, ImageEnhancer.getRotationDegrees(frame.sequence)) ;
		}
		else {
			// Frames with a sequence of 1 or less are cropped to the requested aspect only while
			// the bit is clear; otherwise they are returned unchanged.
			if ( (MainActivity.fileOpt & 0x400000) == 0 ) {
				ImageEnhancer.cropToAspect(frame, reqWidth, reqHeight) ;
			}
		}
		return frame ;
	}
	/**
	 * Decodes the first collected entry through BitmapLoader.loadFileBitmap. A failed load gives
	 * an empty frame.
	 */
	public ImageFrame loadCover(int reqWidth, int reqHeight) {
		if ( entries.size() > 0 ) {
			// Expects a File, as scanDirectory produces.
			File cover = (File) entries.get(0) ;
			try {
				return BitmapLoader.loadFileBitmap(cover, reqWidth, reqHeight, false) ;
			}
			catch (Exception e) {}
		}
		return new ImageFrame() ;
	}

}
