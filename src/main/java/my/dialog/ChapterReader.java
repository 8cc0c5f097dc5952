/*
 * Opens an EPUB file with epublib and presents its spine as a sequence of chapters through
 * ArchiveEntrySource. openItem loads each chapter. XHTML is parsed with Jsoup, elements matched by
 * collected stylesheet selectors are removed, and the body is flattened by HtmlSpanner and
 * extractText into plain text that readLine serves line by line. Bitmap resources are decoded
 * instead by getPage. The fields mode, state, chapterIndex, currentItem and lineReader are shared
 * state rewritten together by openItem, showError and the navigation methods. moveChapter only
 * moves the index and clears state, so a later init reopens the chapter. When a chapter cannot be
 * shown, getPage draws a text page from the book title and authors.
 */
package my.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Spanned;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import neo.maruglobal.R;
import my.dialog.BitmapLoader.PageDataSource;
import my.dialog.ImageSource.ImageFrame;
import net.nightwhistler.htmlspanner.HtmlSpanner;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.service.MediatypeService;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ChapterReader implements ArchiveEntrySource {
	/* EPub reader
	 */
	public static String placeholder="\uFFFC";
	/**
	 * Marker that HtmlSpanner leaves in the spanned text, followed by the decimal image index;
	 * appendPlaceholder reads the digits and looks the index up in imageMap.
	 */
	static char placeholderChar=placeholder.charAt(0);
	Book book;
	File file;
	EpubReader parser=new EpubReader();
	Resource currentItem;
	/**
	 * Returned by getCount, so callers learn from it whether to read text lines or request a page
	 * image.
	 */
	int mode=1; // 0:EMPTY 1:IMAGE 2:TEXT
	/**
	 * 0 means the chapter is not loaded, 1 means it is opened and unread, and 2 means readLine or
	 * getPage has started consuming it; init reloads the chapter unless this is 1.
	 */
	int state;
	Paint paint=new Paint();
	/**
	 * Counts non-null lines returned by readLine; getIndex reports it minus one.
	 */
	int lineCount; int chapterIndex=0;
	Reader reader; LineNumberReader lineReader;
	String title,subtitle;
	/**
	 * textWidthLimit is the shorter screen side minus 20dp; it is the wrap width for
	 * drawWrappedLines and the target width for fitTextSize.
	 */
	int screenWidth,screenHeight,textWidthLimit,strokeWidth;
	int titleSize,subtitleSize,textColor; String suppressText;
	/**
	 * Filled by HtmlSpanner.fromHtml with image index to href pairs and cleared each time an XHTML
	 * chapter is opened, so openStream only resolves images of the current chapter.
	 */
	final HashMap<Integer,String> imageMap=new HashMap<Integer,String>();
	Context context;

	public ChapterReader(File file,Context context,int textColor) throws IOException {
		this.file=file; this.context=context;
		InputStream is=new FileInputStream(file);
		book=parser.readEpub(is);
		is.close();
		strokeWidth=AppUtils.dpToPx(context,1);
		paint.setStrokeWidth(strokeWidth);
		suppressText=context.getString(R.string.surpressimage);
		Display display=((WindowManager)(context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
		screenWidth=display.getWidth(); screenHeight=display.getHeight();
		textWidthLimit=Math.min(screenWidth,screenHeight)-AppUtils.dpToPx(context,20);
		title=book.getTitle();
		if (title==null) title=file.getName();
		List<nl.siegmann.epublib.domain.Author> authors=book.getMetadata().getAuthors();
		if (authors!=null&&authors.size()>0) {
			StringBuilder text=new StringBuilder();
			for (nl.siegmann.epublib.domain.Author author:authors) text.append('\n').append(author.toString());
			// Authors are joined with a leading newline each; substring(1) drops the first one,
			// giving one author per line.
			subtitle=text.substring(1);
		}
		int maxTitleSize=AppUtils.dpToPx(context,26); paint.setTextSize(maxTitleSize);
		// Example: with a 300px limit, a title line measuring 400px gives a fit of 0.75, and one
		// measuring 500px (0.6) is clamped to 0.75. The subtitle is also measured while the paint
		// is still at 26dp, and the ratio is then applied to 18dp.
		titleSize=(int)(maxTitleSize*fitTextSize(title,0.75f));
		if (subtitle!=null) subtitleSize=(int)(AppUtils.dpToPx(context,18)*fitTextSize(subtitle,0.75f));
		this.textColor=textColor;
		init();
	}
	/**
	 * Draws each line horizontally centred at baseline y, advancing 1.5 text sizes per line, and
	 * returns the next baseline so the caller can continue below it. Lines wider than
	 * textWidthLimit are refilled word by word. Exceptions end drawing silently at the current y.
	 */
	private float drawWrappedLines(Canvas canvas,LineNumberReader reader,float y,int textSize,int w) {
		String line;
		try {
			while ((line=reader.readLine())!=null) {
				float lineWidth=paint.measureText(line);
				if (lineWidth>textWidthLimit) { //단어별 줄바꿈
					String[] words=line.split(" ");
					StringBuilder buffer=new StringBuilder();
					for (String word:words) {
						// The buffer keeps a leading space before each word, hence the
						// substring(1) calls when drawing it.
						lineWidth=paint.measureText((buffer.toString())+" "+word);
						if (lineWidth>textWidthLimit) {
							if (buffer.length()>0) {
								lineWidth=paint.measureText(buffer.substring(1));
								canvas.drawText(buffer.substring(1),(w-lineWidth)/2,y,paint);
								buffer.setLength(0);
							} else { // 너무 긴 단어
								// A single word wider than the limit is drawn from the left edge
								// on its own line and is not added to the buffer.
								canvas.drawText(word,0,y,paint); y+=textSize*3/2; continue;
							}
							y+=textSize*3/2;
						}
						buffer.append(' ').append(word);
					}
					if (buffer.length()>0) {
						// lineWidth still holds the last measurement taken in the loop, which
						// includes the buffer's leading space.
						canvas.drawText(buffer.substring(1),(w-lineWidth)/2,y,paint);
						buffer.setLength(0); y+=textSize*3/2;
					}
				} else {
					canvas.drawText(line,(w-lineWidth)/2,y,paint); y+=textSize*3/2;
				}
			}
		} catch(Exception ex) {}
		return y;
	}
	/**
	 * Returns the smallest ratio of textWidthLimit to any line's width at the paint's current
	 * size, capped at 1 and floored at limit; the loop stops once the floor is reached. Empty text
	 * returns 1.
	 */
	private float fitTextSize(String text,float limit) {
		LineNumberReader reader=new LineNumberReader(new StringReader(text));
		float fit=1f; String line;
		try {
			while ((line=reader.readLine())!=null) {
				fit=Math.min(fit,textWidthLimit/paint.measureText(line));
				if (fit<=limit) {
					fit=limit; break;
				}
			}
		} catch(Exception ex) {}
		return fit;
	}

	private int appendPlaceholder(Spanned spanned,StringBuilder builder,int i) {
		StringBuilder buffer=new StringBuilder();
		for (;i+1<spanned.length();) {
			char ch=spanned.charAt(i+1);
			if (Character.isDigit(ch)) {
				buffer.append(ch); ++i;
			}
			else break;
		}
		int imageIndex=Integer.parseInt(buffer.toString()); String src=imageMap.get(imageIndex);
		// The else binds to the inner if. A known image is written as placeholder plus index when
		// bit 0x8000 of fileOpt2 is set and as suppressText otherwise; an unknown index writes
		// nothing.
		if (src!=null) if ((MainActivity.fileOpt2&0x8000)!=0) builder.append(placeholderChar).append(imageIndex);
		else builder.append(suppressText);
		return i;
	}
	/**
	 * Flattens the spanned body to plain text. Whitespace and control characters are kept only
	 * after the first visible character, so leading blank space is dropped. Returns an empty
	 * string when nothing visible was found.
	 */
	private String extractText(Spanned spanned) {
		int length=spanned.length();
		StringBuilder builder=new StringBuilder();
		// 들여쓰기 공백 등 불필요한 동일 공백들을 단순 제거
		boolean visible=false;
		for (int i=0;i<length;i++) {
			char ch=spanned.charAt(i);
			// U+2000 to U+200A, U+202F and U+205F become plain spaces, while the zero-width,
			// directional and invisible-operator ranges in the next branch are dropped entirely.
			if (ch>=0x2000&&ch<0x200B || ch==0x202F || ch==0x205F) {
				if (visible) builder.append(' '); // 기타 공백 정리
			} else if ((ch>0x200A&&ch<0x2010) || (ch>0x2029&&ch<0x202F) || (ch>0x205F&&ch<0x2070) || (ch==0xFEFF)) {
				; // 무시
			} else if (ch==0x2028 || ch==0x2029) {
				if (visible) builder.append('\n'); // 줄/문단 구분자를 줄바꿈으로
			} else if (ch<=' ') {
				if (visible) builder.append(ch);
			} else if (ch==placeholderChar) {
				i=appendPlaceholder(spanned,builder,i); visible=true;
			} else {
				builder.append(ch); visible=true;
			}
		}
		if (!visible) return ""; length=builder.length();
		while (builder.charAt(length-1)<=' ') --length;
		return builder.substring(0,length);
	}
	
	/**
	 * Parses the file separately from any reader instance and decodes its cover image scaled to
	 * the screen. Unless bit 0x400000 of fileOpt is set, the image is cropped to the screen
	 * aspect. A missing or empty cover, or any exception, yields an empty ImageFrame.
	 */
	static public ImageFrame buildCover(File file,int screenWidth,int screenHeight,Context context) {
		EpubReader parser=new EpubReader();
		try {
			InputStream is=new FileInputStream(file); Book book=parser.readEpub(is); is.close();
			Resource item=book.getCoverImage();
			// available() of zero treats an empty cover stream as no cover.
			if (item!=null&&item.getInputStream().available()!=0) {
				ImageFrame frame=PageLoader.decodeScaled(new PageDataSource() {
					@Override
					public Object get() {
						try {
							return item.getInputStream();
						} catch (Exception e) {}
						return null;
					}
					@Override
					public int getType() {
						return 0;
					}
					@Override
					public String getName() {
						return file.getName()+"#cover";
					}
					@Override
					public void clear() {
					}
					@Override
					public int size() {
						return (int)item.getSize();
					}
					@Override
					public String getExtension() {
						return "";
					}				
				},screenWidth,screenHeight);
				frame.tag=context.getString(R.string.title)+":"+book.getTitle();
				if ((MainActivity.fileOpt&0x400000)==0) ImageEnhancer.cropToAspect(frame,screenWidth,screenHeight);
				return frame;
			}
		} catch (Exception ex) {}
		return new ImageFrame();
	}
	/**
	 * Draws into a transparent square bitmap whose side is the shorter screen side, starting one
	 * third down; with minSize 1080, the first baseline is at 360. center selects the fitted title
	 * size instead of 14dp. Any exception, such as a failed allocation, returns an empty frame.
	 */
	private ImageFrame renderText(String title,String subtitle,boolean center) {
		try {
			int minSize=Math.min(screenWidth,screenHeight);
			Bitmap bitmap=Bitmap.createBitmap(minSize,minSize,Bitmap.Config.ARGB_8888); Canvas canvas=new Canvas(bitmap);
			canvas.drawColor(0);
			paint.setColor(textColor);
			int textSize;
			if (center) {
				textSize=titleSize; paint.setTextSize(titleSize);
			} else {
				textSize=AppUtils.dpToPx(context,14); paint.setTextSize(textSize);
			}
			float y=minSize/3;
			y=drawWrappedLines(canvas,new LineNumberReader(new StringReader(title)),y,textSize,minSize);
			if (subtitle!=null) {
				// A divider is drawn at the baseline after the title, and the subtitle starts two
				// text sizes below it.
				canvas.drawLine(minSize/4,y,minSize*3/4,y,paint);
				paint.setTextSize(subtitleSize);
				y=drawWrappedLines(canvas,new LineNumberReader(new StringReader(subtitle)),y+textSize*2,subtitleSize,minSize);
			}
			return new ImageFrame(bitmap,60,bitmap.getWidth(),bitmap.getHeight(),null);
		} catch(Exception ex) {
			return new ImageFrame();
		}
	}
	/**
	 * Walks the sibling chain from e, removing matched elements with their whole subtree and
	 * descending into unmatched ones. The next sibling is fetched first because remove detaches e
	 * from the chain.
	 */
	private void filterTree(Element e,CssSelectorCollector.SelectorMatcher matcher) {
		while (e!=null) {
			Element sibling=e.nextElementSibling();
			if (matcher.matches(e)) {
				e.remove();
			} else {
				Element c=e.children().first();
				if (c!=null) filterTree(c,matcher);
			}
			e=sibling;
		}
	}
	/**
	 * Appends entries in pre-order as "depth\ttitle\thref". Entries without a resource or href are
	 * skipped, and nesting deeper than 5 is ignored.
	 */
	private void collectToc(ArrayList<String> collection,List<TOCReference> toc,int depth) {
		if (toc==null||toc.size()==0||depth>5) return;
		for (TOCReference entry:toc) {
			Resource item=entry.getResource();
			if (item==null) continue;
			String itemId=item.getHref();
			if (itemId==null) continue;
			StringBuilder label=new StringBuilder();
			label.append(depth).append('\t').append(entry.getTitle()).append('\t').append(itemId);
			collection.add(label.toString()); collectToc(collection,entry.getChildren(),depth+1);
		}
	}
	/**
	 * init false only probes whether the item can be shown, leaving the reader fields alone. level
	 * stops the recursion when an XHTML page that holds only an image is redirected to that image.
	 * lineCount and state are reset even on a probe. Media types other than XHTML and bitmap
	 * return false.
	 */
	private boolean openItem(Resource item,boolean init,int level) {
		lineCount=0; state=0;
		if (level>5||item==null) return false;
		try {
			if (MediatypeService.XHTML.equals(item.getMediaType())) {
				imageMap.clear();
				Document htmlDoc=Jsoup.parse(item.getInputStream(),item.getInputEncoding(),".");
				Element body=htmlDoc.body();
				// On chapter 0, showError returns false, so callers fall back to the cover image.
				if (body==null) return showError(" ");
				TreeSet<String> ids=new TreeSet<String>(),id2s=new TreeSet<String>(),id3s=new TreeSet<String>();
				Element head=htmlDoc.head();
				if (head!=null) CssSelectorCollector.collectStylesheetSelectors(head,book.getResources(),ids,id2s,id3s);
				CssSelectorCollector.SelectorMatcher matcher=new CssSelectorCollector.SelectorMatcher(ids,id2s,id3s);
				Element first=body.children().first();
				if (first!=null) filterTree(first,matcher); String text=extractText(new HtmlSpanner().fromHtml(body,imageMap));
				if (text.length()==0) return showError(" ");
				// A chapter whose whole text is the first image, shown either suppressed or as
				// placeholder plus "0", is opened as that image so it is shown as a page.
				if (text.equals(suppressText)||text.equals(placeholder+'0')) {
					Resource image=book.getResources().getByHref(imageMap.get(0));
					if (image!=null) return openItem(image,init,level+1);
					return showError(context.getString(R.string.image_err));
				}
				if (init) {
					// StringReader supports reset(), which hasEntry and containsEntry use to
					// rewind the same chapter without reparsing.
					mode=2; reader=new StringReader(text); lineReader=new LineNumberReader(reader); state=1;
				}
				return true;
			} else if (MediatypeService.isBitmapImage(item.getMediaType())) {
				if (init) {
					mode=1; currentItem=item; lineReader=null;
					state=1;
				}
				return true;
			} else if (init) {
				mode=0; currentItem=null; lineReader=null;
			}
		} catch (IOException ex) {}
		return false;
	}
	/**
	 * Example: with a spine of 3 at index 2, moving forward returns false and nothing changes.
	 */
	private boolean moveChapter(boolean forward) {
		int next;
		if (forward&&chapterIndex+1<book.getSpine().size()) next=chapterIndex+1;
		else if (chapterIndex>0&&!forward) next=chapterIndex-1;
		else return false;
		state=0; chapterIndex=next;
		return true;
	}
	/**
	 * currentItem is null outside image mode, so text and empty chapters render as a text page.
	 * The image is decoded into a square box the size of the shorter screen side and falls back to
	 * text if decoding yields no bitmap.
	 */
	private ImageFrame renderPage(String title,String subtitle,boolean center) {
		if (currentItem==null) return renderText(title,subtitle,center);
		int minSize=Math.min(screenWidth,screenHeight);
		ImageFrame frame=PageLoader.decodeScaled(new PageDataSource() {
			@Override
			public Object get() {
				try {
					return currentItem.getInputStream();
				} catch (Exception e) {}
				return null;
			}
			@Override
			public int getType() {
				return 0;
			}
			@Override
			public String getName() {
				return currentItem.getId();
			}
			@Override
			public void clear() {
			}
			@Override
			public int size() {
				return (int)currentItem.getSize();
			}
			@Override
			public String getExtension() {
				return "";
			}			
		},minSize,minSize);
		if (frame==null||frame.bitmap==null) return renderText(title,subtitle,center);
		return frame;
	}
	/**
	 * Turns the message into a one-line text chapter, except on chapter 0, where false lets the
	 * caller show the cover instead.
	 */
	private boolean showError(String message) {
		if (chapterIndex==0) return false;
		mode=2; reader=new StringReader(message); lineReader=new LineNumberReader(reader); state=1;
		return true;
	}

	@Override
	public void init() {
		if (state==1) return;
		if (book!=null&&!openItem(book.getSpine().getResource(chapterIndex),true,0)) {
			if (chapterIndex==0) {
				// mode is forced to 1 so getPage is used. When a cover exists, openItem makes it
				// currentItem.
				mode=1; Resource coverItem=book.getCoverImage();
				if (coverItem!=null) openItem(coverItem,true,0);
			}
		}
	}
	@Override
	public int getCount() {
		// Returns the mode rather than a count: 0 empty, 1 image page, 2 text.
		return mode;
	}
	@Override
	public boolean next() {
		return moveChapter(true);
	}
	@Override
	public boolean previous() {
		return moveChapter(false);
	}
	@Override
	public int getPosition() {
		return 0;
	}
	@Override
	public Uri getUri() {
		return Uri.fromFile(file);
	}
	@Override
	public String getName() {
		return file.getName();
	}
	@Override
	public String getCurrentPath() {
		// The chapter index as a decimal string, which containsEntry parses back.
		return String.valueOf(chapterIndex);
	}
	@Override
	public String getCharset() {
		return "UTF-8";
	}
	@Override
	public List<String> listEntries() {
		ArrayList<String> collection=new ArrayList<String>();
		if (book!=null) collectToc(collection,book.getTableOfContents().getTocReferences(),0);
		return collection;
	}
	/**
	 * Finds the spine item whose href equals path. A different chapter is reopened, falling back
	 * to the cover on chapter 0. The current chapter is rewound and marked ready again.
	 */
	@Override
	public boolean hasEntry(String path) {
		int oldIndex=chapterIndex;
		Spine spine=book.getSpine();
		for (int i=0;i<spine.size();i++) {
			Resource item=spine.getResource(i);
			if (!item.getHref().equals(path)) continue;
			if (i!=oldIndex) {
				chapterIndex=i; if (!openItem(item,true,0)&&chapterIndex==0) openItem(book.getCoverImage(),true,0);
			} else {
				if (lineReader!=null) try {
					reader.reset(); lineReader=new LineNumberReader(reader);
				} catch (Exception ex) {}
				state=1;
			}
			return true;
		}
		return false;
	}
	@Override
	public int getIndex() {
		// The number of the last line read, or -1 before any line.
		return lineCount-1;
	}
	@Override
	public byte[] readBytes() {
		return null;
	}
	@Override
	public void close() {
	}
	@Override
	public String readLine() throws IOException {
		// Marking the chapter as consumed makes a later init reopen it from the start.
		state=2;
		if (lineReader==null) return null;
		String line=lineReader.readLine();
		if (line!=null) ++lineCount;
		return line;
	}
	@Override
	public void selectEntry(String path) {
	}
	/**
	 * An unparsable path selects chapter 0. A negative index clears the reader and returns false.
	 * The current index rewinds the text instead of reparsing.
	 */
	@Override
	public boolean containsEntry(String path) {
		int oldIndex=chapterIndex;
		try {
			chapterIndex=java.lang.Integer.parseInt(path);
		} catch (Exception ex) {
			chapterIndex=0;
		}
		if (chapterIndex>=0) {
			if (oldIndex!=chapterIndex) { //page move
				if (!openItem(book.getSpine().getResource(chapterIndex),true,0)) {
					if (chapterIndex==0) return openItem(book.getCoverImage(),true,0);
					return false;
				}
			} else {
				if (lineReader!=null) try {
					reader.reset(); lineReader=new LineNumberReader(reader);
				} catch (Exception ex) {}
				state=1;
			}
			return true;
		}
		state=0; mode=0; lineReader=null; currentItem=null;
		return false;
	}
	@Override
	public ImageFrame getPage() {
		// Chapter 0 shows the book title and authors as a centred title page. Other chapters show
		// the image error text if no image can be decoded.
		state=2; String title,subtitle; boolean center;
		if (chapterIndex==0) {
			title=this.title; subtitle=this.subtitle; center=true;
		} else {
			title=context.getString(R.string.image_err); subtitle=null; center=false;
		}
		return renderPage(title,subtitle,center);
	}
	public void setTextColor(int textcolor) {
		if (this.textColor==textcolor) return;
		textColor=textcolor;
	}
	@Override
	public float computeScale(float chapterProgressPercent) {
		int count=book.getSpine().size();
		if (count==0) return 0;
		int scale=(int)((chapterIndex*1000+chapterProgressPercent*10)/count);
		return scale/10.0f;
	}
	
	/**
	 * Resolves an image index from the current chapter through imageMap. An unknown index or any
	 * failure, including a missing resource, returns null.
	 */
	InputStream openStream(int imageIndex) {
		String itemId=imageMap.get(imageIndex);
		if (itemId!=null) {
			try {
				return book.getResources().getByHref(itemId).getInputStream();
			} catch(Exception ex) {
			}
		}
		return null;
	}
	/**
	 * Lists every spine item as "-\tchapter label(#i):title\thref". The label replaces "{0}" with
	 * the 1-based number, which keeps the tab layout of the table-of-contents entries with "-" in
	 * the depth slot.
	 */
	public List<String> buildChapterList() {
		Spine spine=book.getSpine(); ArrayList<String> list=new ArrayList<String>();
		String chapterString=context.getString(R.string.chapter);
		for (int i=0;i<spine.size();i++) {
			Resource item=spine.getResource(i);
			if (item==null) continue;
			String itemId=item.getHref(); if (itemId==null) continue;
			String label=item.getTitle();
			StringBuilder buffer=new StringBuilder();
			buffer.append("-\t").append(chapterString.replace("{0}",String.valueOf(i+1)))
			.append("(#").append(i).append(")");
			if (label!=null) buffer.append(":").append(label);
			buffer.append('\t').append(itemId);
			list.add(buffer.toString());
		}
		return list;
	}
}
