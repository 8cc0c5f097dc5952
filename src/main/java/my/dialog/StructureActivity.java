/*
 * Shows the entries of an archive file as a sorted list, with one level of expandable nested
 * archives. onCreate reads the file from the intent; if the size extra differs from the local
 * length, it first syncs the file through StorageRegistry. loadInBackground then opens it with
 * listArchive, keeping the library object in archive and the top-level entries in allEntries.
 * rebuildVisibleList combines allEntries, the child lists in childrenByName and the flags in
 * expandedState into visibleEntries, which backs ItemAdapter, and the checkbox widens its type
 * filter. ItemClickListener then calls extractToCache, cacheEntries and findImageIndex, all of
 * which rely on archive being set by that first listing.
 */
package my.dialog;

import android.content.pm.ActivityInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.utils.IOUtils;
import my.dorvitra.rar.RarEntry;
import my.dorvitra.rar.RarFile;
import my.dorvitra.z7.Zip7Archive;
import my.dorvitra.z7.Zip7Entry;
import my.dropbox.RemoteFile;

import neo.maruglobal.R;

public class StructureActivity extends Activity
{
	/**
	 * One row of the tree: depth 0 is the archive file itself, 1 an entry of it, and 2 an entry of
	 * a nested archive. parentName holds the nested archive's name for depth 2 and is null
	 * otherwise.
	 */
	class FileItem
	{
		String name;
		long size;
		int depth = 1;
		boolean encrypted;
		String parentName;

		FileItem(String name, long size, int depth, String parentName, boolean encrypted)
		{
			this.name = name;
			this.size = size;
			this.depth = depth;
			this.parentName = parentName;
			this.encrypted = encrypted;
		}
		public String toString ()
		{
			return name;
		}
	}
	/**
	 * Cached row views, stored as the row's tag so recycled rows skip findViewById; item is reset
	 * on each bind and read by ItemClickListener.
	 */
	class ViewHolder
	{
		TextView nameLabel;
		TextView sizeLabel;
		ImageView icon;
		ImageView spaceLeft;
		View spaceRight;
		FileItem item;
		ViewHolder(ImageView spaceLeft, View spaceRight, ImageView icon, TextView nameLabel, TextView sizeLabel)
		{
			this.spaceLeft = spaceLeft;
			this.spaceRight = spaceRight;
			this.icon = icon;
			this.nameLabel = nameLabel;
			this.sizeLabel = sizeLabel;
		}
	};
	public class ItemAdapter extends ArrayAdapter<FileItem>
	{
		public ItemAdapter()
		{
			// visibleEntries is handed over by reference, so rebuildVisibleList only has to call
			// notifyDataSetChanged after changing it. Both marker bitmaps are decoded once here.
			super(StructureActivity.this, R.layout.structure_row, visibleEntries);
			inflater = LayoutInflater.from(StructureActivity.this);
			collapseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.collaps2);
			expandIcon = BitmapFactory.decodeResource(getResources(), R.drawable.expand2);
		};
		LayoutInflater inflater;
		Bitmap collapseIcon;
		Bitmap expandIcon;

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView nameLabel;
			TextView sizeLabel;
			ImageView icon;
			ImageView spaceLeft;
			View spaceRight;
			ViewHolder holder;
			// A recycled row already carries its holder; only new rows are inflated and tagged.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.structure_row, null);

				spaceLeft = (ImageView) convertView.findViewById(R.id.space1);
				spaceRight = convertView.findViewById(R.id.space2);
				icon = (ImageView) convertView.findViewById(R.id.icon);
				nameLabel = (TextView) convertView.findViewById(R.id.label);
				sizeLabel = (TextView) convertView.findViewById(R.id.label2);

				holder = new ViewHolder(spaceLeft, spaceRight, icon, nameLabel, sizeLabel);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
				spaceLeft = holder.spaceLeft;
				spaceRight = holder.spaceRight;
				icon = holder.icon;
				nameLabel = holder.nameLabel;
				sizeLabel = holder.sizeLabel;
			}
			// The _w selector is chosen when bits 8 to 15 of showLast equal 1; the same test later
			// turns the text black.
			convertView.setBackgroundResource((MainActivity.showLast & 0xff00) == 0x100 ? R.drawable.dialog_list_selector_w : R.drawable.dialog_list_selector);
			FileItem item = visibleEntries.get(position);
			if (item == null)
				return convertView;
			holder.item = item;

			nameLabel.setText(item.name);
			sizeLabel.setText(AppUtils.formatSize(item.size));

			setIconFor(icon, item.name);

			int itemColor = 0;
			int iconAlpha = 0;
			// Deeper rows are dimmer: alpha 255, 191 (0xbf) and 153 (0x99) for depth 0, 1 and
			// deeper, with the same alpha used for both text and icon.
			switch (item.depth) {
			case 0:
				spaceLeft.setVisibility(View.GONE);
				spaceRight.setVisibility(View.GONE);
				itemColor = 0xffffffff;
				iconAlpha = 255;
				break;
			case 1:
				spaceRight.setVisibility(View.GONE);
				// archives get an expand/collapse marker
				if (MainActivity.getFileType(item.name) == 4)
				{
					spaceLeft.setVisibility(View.VISIBLE);
					Boolean expandState = expandedState.get(item.name);
					// An archive with no state yet shows the collapse bitmap.
					spaceLeft.setImageBitmap((expandState == null || ! expandState) ? collapseIcon : expandIcon);
				}
				else
				{
					spaceLeft.setVisibility(View.INVISIBLE);
				}
				itemColor = 0xbfffffff;
				iconAlpha = 191;
				break;
			default:
				spaceLeft.setVisibility(View.INVISIBLE);
				spaceRight.setVisibility(View.VISIBLE);
				itemColor = 0x99ffffff;
				iconAlpha = 153;
				break;
			}
			// Masking with 0xff000000 keeps the alpha and zeroes the color, so 0xbfffffff becomes
			// 0xbf000000, which is black at the same transparency.
			if ((MainActivity.showLast & 0xff00) == 0x100)
				itemColor &= 0xff000000;
			else
				itemColor &= 0xffffffff;
			nameLabel.setTextColor(itemColor);
			sizeLabel.setTextColor(itemColor);
			icon.setImageAlpha(iconAlpha);
			return convertView;
		}
	}

	ViewGroup adBox = null;
	AdBanner adHelper = null;
	ListView listView;
	File file;
	ItemAdapter adapter;
	/**
	 * Library object of the top-level archive, set by listArchive; extractToCache casts it to
	 * ZipFile, RarFile or Zip7Archive according to the entry's type.
	 */
	Object archive;
	/**
	 * Top-level entries at depth 1, filled and sorted once on the background thread.
	 */
	final ArrayList<FileItem> allEntries = new ArrayList<FileItem>();
	/**
	 * Rebuilt from scratch on every rebuildVisibleList.
	 */
	final ArrayList<FileItem> visibleEntries = new ArrayList<FileItem>();
	/**
	 * Library entry objects of top-level entries whose names have an archive extension, keyed by
	 * name; a duplicate name keeps the last entry.
	 */
	final HashMap<String, Object> entryObjects = new HashMap<String, Object>();
	/**
	 * Sorted depth 2 entries of each nested archive that has been listed, keyed by the nested
	 * archive's name.
	 */
	final HashMap<String, ArrayList<FileItem>> childrenByName = new HashMap<String, ArrayList<FileItem>>();
	final HashMap<String, Boolean> expandedState = new HashMap<String, Boolean>();
	/**
	 * The archive most recently expanded; rebuildVisibleList clears it after warning once that
	 * nothing shows under it.
	 */
	String expandedName;
	boolean versioned;
	CheckBox allExtCheck;

	/**
	 * Scans the newline-separated records of MainActivity.lastFiles for the one whose first tab
	 * field names this file. A "v2:" or "v3:" prefix is stripped before splitting, and on the
	 * matching record it sets versioned. file must already be set.
	 */
	void restoreState ()
	{
		String allStates = MainActivity.lastFiles;
		if (allStates != null && allStates.length() > 0)
		{
			String[] states = allStates.split("\n");
			for (int i = 0; i < states.length; i++)
			{
				String state = states[i];
				String fileName;
				String data[];
				if (state.startsWith("v2:") || state.startsWith("v3:"))
				{
					data = state.substring(3).split("\t");
				}
				else
				{
					data = state.split("\t");
				}
				fileName = data[0];
				File file2 = new File(fileName);
				// File.equals compares path names, so the same file under another path string is
				// skipped.
				if (! file.equals(file2))
					continue;
				String fileName2 = data[3];
				versioned = state.startsWith("v2:") || state.startsWith("v3:");
				if (! versioned && data.length > 4)
					fileName = data[4];
				String[] pp = data[1].split("/");
				int currentPage = Integer.parseInt(pp[0].split(":")[0]);
			}
		}
	}

	/**
	 * Picks one of two icon sets by the same showLast test as the row background. Within the set,
	 * the first match among archive, pdf, text, epub and image extensions wins, with a fallback
	 * icon for the rest.
	 */
	void setIconFor (ImageView icon, String title)
	{
		String ext = AppUtils.getFileExtensionLower (title);
		Bitmap iconBitmap = null;
		if ((MainActivity.showLast & 0xff00) == 0x100)
		{
			if (AppUtils.isArchiveExt (ext))
				iconBitmap = BitmapIcons.getZipIcon (this);
			else if ("pdf".equals (ext))
				iconBitmap = BitmapIcons.getPdfIcon (this);
			else if (AppUtils.isTextExt (ext))
				iconBitmap = BitmapIcons.getTextIcon (this);
			else if ("epub".equals (ext))
				iconBitmap = BitmapIcons.getEpubIcon (this);
			else if (AppUtils.isImageExt (ext))
				iconBitmap = BitmapIcons.getImageIcon (this);
			else
				iconBitmap = BitmapIcons.getUknIcon (this);
		}
		else
		{
			if (AppUtils.isArchiveExt (ext))
				iconBitmap = IconBitmaps.getIconUknC (this);
			else if ("pdf".equals (ext))
				iconBitmap = IconBitmaps.getIconPdf (this);
			else if (AppUtils.isTextExt (ext))
				iconBitmap = IconBitmaps.getIconEpubC (this);
			else if ("epub".equals (ext))
				iconBitmap = IconBitmaps.getIconEpub (this);
			else if (AppUtils.isImageExt (ext))
				iconBitmap = IconBitmaps.getIconImage (this);
			else
				iconBitmap = IconBitmaps.getBigComp (this);
		}
		icon.setImageBitmap (iconBitmap);
	}

	/**
	 * An exception from the comparator is swallowed, leaving the list in no guaranteed order.
	 */
	void sortEntries (ArrayList<FileItem> list)
	{
		try
		{
			Collections.sort (list, new Comparator<FileItem>()
				{
					@Override
					public int compare (FileItem lhs, FileItem rhs)
					{
						return AppUtils.compareNames (lhs.name, rhs.name);
					}
				});
		}
		catch (Exception e)
		{
		}
	}

	// Index of fileToFind among the images of a nested archive, else the image count; -1 if none, null on failure
	Integer findImageIndex (Object objEntry, String fileToFind)
	{
		// The nested archive is extracted and listed at depth 1, so entryObjects is left alone.
		// Example: sorted entries 01.jpg, 02.jpg and notes.txt give 1 for "02.jpg", 2 for null or
		// a name not found, and -1 when no entry has an image extension.
		File fileToExtract = extractToCache (objEntry);
		if (fileToExtract == null)
			return null;
		ArrayList<FileItem> newEntries = new ArrayList<FileItem>();
		try
		{
			listArchive (newEntries, fileToExtract, 1, null);
		}
		catch (Exception e)
		{
			return null;
		}
		// An unrecognised cache file extension also ends here, since listArchive then adds
		// nothing.
		if (newEntries.size() == 0)
			return -1;
		sortEntries (newEntries);
		int imageCount = 0;
		for (FileItem newEntry : newEntries)
		{
			String fileName = newEntry.name;
			String ext = AppUtils.getFileExtensionLower (fileName);
			if (AppUtils.isImageExt (ext))
			{
				if (fileToFind != null && fileName.equals (fileToFind))
					return imageCount;
				imageCount ++;
			}
		}
		if (imageCount > 0)
			return imageCount;
		return -1;
	}

	private void addZipEntries (
		ArrayList<FileItem> newEntries, 
		ZipFile archive, 
		int depth, 
		String name)
	{
		// Directories are skipped. Each file becomes a FileItem one level deeper than depth, with
		// name as its parent and encrypted read from the general-purpose bit flag. Only while
		// listing the top-level archive are archive-named entries kept in entryObjects for later
		// extraction.
		Enumeration <ZipArchiveEntry> entries = archive.getEntries ();
		while (entries.hasMoreElements ())
		{
			ZipArchiveEntry entry = entries.nextElement ();
			if (entry.isDirectory())
				continue;
			newEntries.add (new FileItem (entry.getName (), entry.getSize (), depth+1, name, entry.getGeneralPurposeBit ().usesEncryption ()));
			if (depth == 0 && AppUtils.isArchiveExt (AppUtils.getFileExtensionLower (entry.getName ())))
				entryObjects.put (entry.getName (), entry);
		}
	}

	private void addRarEntries (ArrayList<FileItem> newEntries, RarFile archive, int depth, String name)
	{
		// Same rules as the zip case, with encryption read from the RAR entry.
		for (RarEntry entry : archive.getEntries (null))
		{
			if (entry.isDirectory())
				continue;
			newEntries.add (new FileItem (entry.getName (), entry.getSize (), depth+1, name, entry.isEncrypted ()));
			if (depth == 0 && AppUtils.isArchiveExt (AppUtils.getFileExtensionLower (entry.getName ())))
				entryObjects.put (entry.getName (), entry);
		}
	}

	private void addZip7Entries (ArrayList<FileItem> newEntries, Zip7Archive archive, int depth, String name)
	{
		// Entries are added without a directory check and are always marked not encrypted.
		for (Zip7Entry entry : archive.getList())
		{
			newEntries.add (new FileItem (entry.getName (), entry.getSize (), depth+1, name, false));
			if (depth == 0 && AppUtils.isArchiveExt (AppUtils.getFileExtensionLower (entry.getName ())))
				entryObjects.put (entry.getName (), entry);
		}
	}

	private Object listArchive (ArrayList<FileItem> newEntries, File file, int depth, String name)
		throws IOException
	{
		// A missing file, like an unrecognised extension below, returns null and leaves newEntries
		// unchanged.
		if (! file.exists ())
			return null;
		String fileName = file.getName ().toLowerCase ();
		// Zip entry names are decoded with the locale's charset.
		String charset = AppUtils.getCharsetForLocale ();
		if (fileName.endsWith (".zip") || fileName.endsWith (".cbz"))
		{
			ZipFile archive = new ZipFile (file, charset);
			addZipEntries (newEntries, archive, depth, name);
			// The opened archive is returned so that entries can be extracted from it later.
			return archive;
		}
		else if (fileName.endsWith (".rar") || fileName.endsWith (".cbr"))
		{
			RarFile archive = new RarFile (file.getAbsolutePath ());
			addRarEntries (newEntries, archive, depth, name);
			return archive;
		}
		else if (fileName.endsWith (".7z") || fileName.endsWith (".cb7"))
		{
			Zip7Archive archive = new Zip7Archive(file);
			addZip7Entries (newEntries, archive, depth, name);
			return archive;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Lists the extracted nested archive as depth 2 children of name and stores them sorted. An
	 * empty listing or any exception stores nothing, so rebuildVisibleList shows no children and
	 * gives no no-child toast.
	 */
	void cacheEntries (String name, File fileToExtract)
	{
		try
		{
			ArrayList<FileItem> newEntries = new ArrayList<FileItem> ();
			listArchive (newEntries, fileToExtract, 1, name);
			if (newEntries.size() == 0)
				return;
			sortEntries (newEntries);
			childrenByName.put (name, newEntries);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Touches the adapter and shows toasts, so it runs on the UI thread; the header row for the
	 * archive file itself always comes first.
	 */
	final void rebuildVisibleList ()
	{
		visibleEntries.clear();
		visibleEntries.add (new FileItem (file.getName (), file.length (), 0, null, false));
		allEntries: for (FileItem fileItem : allEntries)
		{
			int type = MainActivity.getFileType (fileItem.name);
			// Unless the checkbox is checked, only top-level entries of types 1, 4, 2 and 16 are
			// kept, and only children of types 1, 4 and 2.
			if (! allExtCheck.isChecked())
			{
				switch (type)
				{
					case 1:
					case 4:
					case 2:
					case 16:
						break;
					default:
						continue allEntries;
				}
			}
			visibleEntries.add (fileItem);
			if (type == 4)
			{
				try
				{
					ArrayList<FileItem> children = childrenByName.get (fileItem.name);
					if (children == null)
						continue;
					Boolean expandState = expandedState.get (fileItem.name);
					boolean hasChild = false;
					// hasChild records whether any child passes the filter, even while collapsed;
					// children are added only when the archive is expanded.
					children: for (FileItem child : children)
					{
						int type2 = MainActivity.getFileType (child.name);
						if (! allExtCheck.isChecked())
						{
							switch (type2)
							{
								case 1:
								case 4:
								case 2:
									break;
								default:
									continue children;
							}
						}
						if (expandState != null && expandState)
							visibleEntries.add (child);
						hasChild = true;
					}
					// Warns once when the archive just expanded shows nothing, then clears
					// expandedName so later rebuilds stay silent.
					if (! hasChild && fileItem.name.equals (expandedName) && expandState != null && expandState)
					{
						expandedName = null;
						Toast.makeText (this, R.string.nochild, Toast.LENGTH_SHORT).show ();
					}
				}
				catch (Exception e)
				{
					Toast.makeText (this, R.string.invalidzip, Toast.LENGTH_SHORT).show ();
				}
			}
		}
		adapter.notifyDataSetChanged ();
	}

	/**
	 * Returns the cache copy of a top-level entry, extracting only when needed. A zip entry is
	 * rewritten when missing or when its length differs from the entry size. A RAR entry is
	 * handled the same way, after deleting whatever holds the path. A 7z entry is always passed to
	 * extractAll. Any exception deletes the partial file and yields null, as does an object of
	 * none of these types.
	 */
	File extractToCache (Object objEntry)
	{
		File fileToExtract = null;
		try {
			if (objEntry instanceof ZipArchiveEntry)
			{
				ZipArchiveEntry entry = (ZipArchiveEntry)objEntry;
				fileToExtract = AppUtils.getCacheFileIn (file, entry.getName (), this);
				if (! fileToExtract.exists () || fileToExtract.length () != entry.getSize ())
				{
					OutputStream os = new FileOutputStream (fileToExtract);
					InputStream is = new BufferedInputStream (((ZipFile)archive).getInputStream (entry), 512*1024);
					IOUtils.copy (is, os, 512 * 1024);
					os.flush ();
					os.close ();
					is.close ();
				}
			}
			else if (objEntry instanceof RarEntry)
			{
				RarEntry fileHeader = (RarEntry)objEntry;
				fileToExtract = AppUtils.getCacheFileIn (file, fileHeader.getName (), this);
				if (! fileToExtract.exists ())
				{
					((RarFile)archive).extract (fileHeader.getName (), fileToExtract, null);
				}
				else if (fileToExtract.isFile () && fileToExtract.length () == fileHeader.getSize ())
				{
					;
				}
				else
				{
					AppUtils.deleteRecursively (fileToExtract);
					((RarFile)archive).extract (fileHeader.getName (), fileToExtract, null);
				}
			}
			else if (objEntry instanceof Zip7Entry)
			{
				Zip7Entry zE = (Zip7Entry)objEntry;
				Zip7Archive archive2 = (Zip7Archive)archive;
				fileToExtract = archive2.getFile(zE, this);
				archive2.extractAll(this, Collections.singletonList(zE), null);
			}
		}
		catch (Exception e)
		{
			if (fileToExtract != null && fileToExtract.exists ())
				fileToExtract.delete ();
			return null;
		}
		return fileToExtract;
	}

	/**
	 * Lists the top-level archive behind a waiting dialog. The first runnable fills allEntries and
	 * archive, and the second rebuilds the list and dismisses the dialog even when rebuilding
	 * throws.
	 */
	private void loadInBackground()
	{
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow (final DialogInterface dialog)
				{
					AppUtils.runInBackground(new Runnable()
						{
							@Override
							public void run ()
							{
								try
								{
									archive = listArchive (allEntries, file, 0, null);
									if (allEntries.size() == 0)
									{
										return;
									}
									sortEntries (allEntries);
								}
								catch (Exception e)
								{
									return;
								}
							}
						}, new Runnable()
						{
							@Override
							public void run ()
							{
								try
								{
									rebuildVisibleList();
								}
								finally
								{
									AppUtils.dismissSafely (dialog);
								}
							}
						}, StructureActivity.this);
				}
			});
	}

	/**
	 * Opens the help page in an external viewer.
	 */
	public void goHelp (View v)
	{
		Intent webIntent = new Intent (
			Intent.ACTION_VIEW, 
			Uri.parse ("https://help.example/structure"));
		webIntent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity (webIntent);
	}
	@Override
	@SuppressLint("NewApi")
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		// Window flags are set before setContentView.
		if (MainActivity.fullScreen > 0)
			getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		AppUtils.applyTheme (this, false);
		setContentView (R.layout.structure);
		allExtCheck = (CheckBox) findViewById (R.id.allext);
		// Bit 0x8000 of fileOpt holds the checkbox state that onPause saves.
		if ((MainActivity.fileOpt & 0x8000) != 0)
			allExtCheck.setChecked (true);
		allExtCheck.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
				{
					// Each toggle rebuilds the list with the new filter behind a waiting dialog.
					AppUtils.showWaitingDialog (StructureActivity.this, new DialogInterface.OnShowListener()
						{
							@Override
							public void onShow (DialogInterface dialog)
							{
								rebuildVisibleList();
								AppUtils.dismissSafely (dialog);
							}
						});
				}
			});

		listView = (ListView) findViewById (R.id.list);
		listView.setOnItemClickListener (new ItemClickListener(this));
		adBox = (ViewGroup) findViewById (R.id.adbox);

		if (MainActivity.adMode == 1)
			adBox.setVisibility (ViewGroup.VISIBLE);

		// file must be set before restoreState and before any listing.
		file = (File) getIntent ().getSerializableExtra ("file");
		restoreState ();

		// The adapter must exist before loadInBackground, since rebuildVisibleList notifies it.
		adapter = new ItemAdapter ();
		listView.setAdapter (adapter);

		long fileSize = getIntent ().getLongExtra ("size", 0);
		// A size extra of zero or less, or a matching local length, means the local copy is listed
		// at once. Otherwise the file is synced first and listed only if the sync reports
		// statusOk.
		if (fileSize <= 0 || file.length () == fileSize)
		{
			loadInBackground();
		}
		else
		{
			// local copy is incomplete: fetch it before listing
			RemoteFile remoteFile = StorageRegistry.findRemoteFile (StructureActivity.this, file.getAbsolutePath (), false);
			// A one-element array lets the sync store its status for the callback to read.
			final int status[] = new int[1];
			StorageRegistry.syncRemoteFile (StructureActivity.this, remoteFile, file, status, new Runnable ()
				{
					public void run ()
					{
						ProgressHelper.dismissAll ();
						if (status[0] != StorageRegistry.statusOk)
							return;
						loadInBackground ();
					}
				}, false);
		}
	}

	@Override
	public void onDestroy ()
	{
		super.onDestroy();
		// Stops the banner if losing focus has not already done so.
		if (adHelper != null)
		{
			adHelper.stop ();
			adHelper = null;
		}
	}

	@Override
	public void onPause ()
	{
		super.onPause();
		// remember the "all extensions" checkbox
		MainActivity.fileOpt &= ~0x8000;
		if (allExtCheck.isChecked ())
			MainActivity.fileOpt |= 0x8000;
		MainActivity.saveSettings (this);
	}

	@Override
	@SuppressLint("NewApi")
	public void onResume ()
	{
		super.onResume();
		try
		{
			// A fixed orientation from the settings is applied directly; the sensor setting calls
			// AppUtils.lockOrientation instead. Any exception is sent as an error mail.
			if (MainActivity.orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
				setRequestedOrientation (MainActivity.orientation);
			else
				AppUtils.lockOrientation (this);
			AppUtils.setBrightnessSetting (getWindow (), MainActivity.brightness);
		}
		catch (Exception e)
		{
			AppUtils.sendErrorMail (this, AppUtils.stackTraceToString(e), R.string.errormail_title);
		}
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		// The banner runs only while the window has focus; on focus loss it is stopped and
		// released.
		if (hasFocus)
		{
			startAd ();
		}
		else
		{
			if (adHelper != null)
			{
				adHelper.stop ();
				adHelper = null;
			}
		}
	}

	public void startAd ()
	{
		// Any running banner is stopped before a new one is obtained, which happens only when
		// adMode is 1; the new banner is hidden straight away.
		if (adHelper != null)
		{
			adHelper.stop ();
		}
		if (MainActivity.adMode == 1)
		{
			adHelper = AdBanner.obtainSized (adBox, this);
			adHelper.hide ();
		}
	}
}
