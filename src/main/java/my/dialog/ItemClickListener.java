/*
 * Handles a tap on a row of StructureActivity's list, choosing by MainActivity.getFileType of the
 * row's label. Type 4 rows at depth 1 are expanded or collapsed: the nested archive is extracted
 * and listed on a background thread, then the list is rebuilt on the UI thread. Type 1 rows become
 * a position string that goes to MainActivity.instance.openFileWith after the activity finishes,
 * and type 2 rows at depth 1 open the same way. Other types only show a toast. Every branch reads
 * and writes the host activity's shared lists and maps.
 */
package my.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;

import neo.maruglobal.R;

class ItemClickListener implements AdapterView.OnItemClickListener
{
	final StructureActivity host;
	ItemClickListener (StructureActivity host)
	{
		this.host = host;
	}
	@Override
	public void onItemClick (AdapterView<?> parent, View view, int pos, final long position)
	{
		final StructureActivity.ViewHolder holder = (StructureActivity.ViewHolder)view.getTag ();
		// Rows without a holder carry no FileItem, so there is nothing to act on.
		if (holder == null)
			return;
		// Depth 0 is the header row for the archive file itself, so tapping it does nothing.
		if (holder.item.depth == 0)
			return;
		final String name = holder.nameLabel.getText ().toString ();
		switch (MainActivity.getFileType (name))
		{
			case 4:
			{
				// Depth 2 means this archive lies inside another archive; only one level of
				// nesting is expanded.
				if (holder.item.depth == 2)
				{
					Toast.makeText (host, R.string.archivewarn, Toast.LENGTH_SHORT).show ();
					break;
				}
				else if (holder.item.encrypted)
				{
					Toast.makeText (host, R.string.invalidimage5, Toast.LENGTH_SHORT).show ();
					break;
				}
	
				// toggle the archive; its contents are extracted and listed on first expand
				AppUtils.showWaitingDialog (host, new DialogInterface.OnShowListener()
					{
						@Override
						public void onShow (final DialogInterface dialog)
						{
							Boolean state = host.expandedState.get (name);
							if (state != null && state)
							{
								// Clearing expandedName keeps rebuildVisibleList from showing its
								// no-child toast for an archive being collapsed.
								host.expandedName = null;
								host.expandedState.put (name, false);
								host.rebuildVisibleList ();
								AppUtils.dismissSafely (dialog);
							}
							else
							{
								// The state is set before extraction so the rebuild shows the
								// children as soon as childrenByName holds them. If extraction
								// fails, the dialog is dismissed and the list is not rebuilt.
								host.expandedState.put (name, true);
								host.expandedName = name;
								AppUtils.executeAsync (new Runnable ()
									{
										public void run ()
										{
											Object entry = host.entryObjects.get (name);
											File fileToExtract = host.extractToCache (entry);
											if (fileToExtract != null)
											{
												host.cacheEntries (name, fileToExtract);
												host.runOnUiThread (new Runnable ()
													{
														public void run ()
														{
															// rebuildVisibleList touches the adapter, so it is
															// posted back to the UI thread.
															host.rebuildVisibleList ();
															AppUtils.dismissSafely (dialog);
														}
													});
											}
											else
											{
												AppUtils.dismissSafely (dialog);
											}
										}
									}, host);
							}
						}
					});
			}
			break;
	
			case 1:
			{
				if (MainActivity.instance == null)
					return;
				AppUtils.showWaitingDialog (host, new DialogInterface.OnShowListener()
					{
						@Override
						public void onShow (final DialogInterface dialog)
						{
							AppUtils.executeAsync (new Runnable ()
								{
									public void run ()
									{
										try {
											// count the images before the clicked one, nested archives adding their image count
											search: for (int current = 0, i = 0; i < host.allEntries.size(); i ++)
											{
												StructureActivity.FileItem fileItem = host.allEntries.get (i);
												int type2 = MainActivity.getFileType (fileItem.name);
												switch (type2)
												{
													case 4:
													{
														break;
													}
													case 1:
													{
														// Only a depth 1 image matches here; images inside
														// nested archives are found through their parent
														// below.
														if (holder.item.depth == 1 && fileItem.name.equals (holder.item.name))
														{
															final String file = "\t" + current;
															// The structure view closes first, and openFileWith
															// is posted to the UI thread because this code runs
															// in the background.
															host.finish ();
															host.runOnUiThread (new Runnable ()
																{
																	public void run ()
																	{
																		MainActivity.instance.openFileWith (host.file, file, false, false, 4, 1, false);
																	}
																});
															// Returning still runs the finally block, so the
															// waiting dialog is dismissed.
															return;
														}
														current ++;
													}
													continue search;
				
													default:
														continue search;
												}
				
												Object entry = host.entryObjects.get (fileItem.name);
												// Each archive is extracted and listed to learn its
												// image count, or, for a depth 2 tap, the tapped
												// name's position in it.
												Integer index = host.findImageIndex (entry, holder.item.depth == 2 ? holder.item.name : null);
												// null means extraction or listing failed; the walk
												// stops and no viewer opens.
												if (index == null)
												{
													host.runOnUiThread (new Runnable ()
														{
															public void run ()
															{
																Toast msg = Toast.makeText (host, R.string.cannotview, Toast.LENGTH_SHORT);
																msg.show ();
															}
														});
													break search;
												}
												else if (holder.item.depth == 2 ? index < 0 : index <= 0)
												{
													// Reached when the archive has no images: -1, or for
													// a depth 1 tap anything not above zero. Such an
													// archive takes no position in current.
													continue search;
												}
				
												// For a depth 1 tap parentName is null, so this
												// never matches and the archive only advances
												// current.
												if (fileItem.name.equals (holder.item.parentName))
												{
													final String file = "\t" + current + ":" + index;
													host.finish ();
													host.runOnUiThread (new Runnable ()
														{
															public void run ()
															{
																MainActivity.instance.openFileWith (
																	host.file, 
																	file, 
																	false, 
																	false, 
																	4, 
																	1, 
																	false);
															}
														});
													return;
												}
												current ++;
											}
										}
										finally
										{
											AppUtils.dismissSafely (dialog);
										}
									}
								}, host);
						}
					});
	
			}
			break;
	
			case 2:
			{
				if (MainActivity.instance == null)
					return;
				// Only top-level type 2 entries open; nested ones get the textwarn toast.
				if (holder.item.depth == 1)
				{
					// The locator is the entry name, then TextPageView.recordSeparator, then ",0".
					// Unlike the image case, finish and openFileWith run directly on the UI thread
					// here.
					final String file = holder.item.name + TextPageView.recordSeparator;
					host.finish ();
					MainActivity.instance.openFileWith (host.file, file + "," + 0, false, false, 4, 2, false);
					break;
				}
				Toast.makeText (host, R.string.textwarn, Toast.LENGTH_SHORT).show ();
			}
			break;
	
			case 8:
				Toast.makeText (host, R.string.pdfwarn, Toast.LENGTH_SHORT).show ();
				break;
	
			case 16:
				Toast.makeText (host, R.string.epubwarn, Toast.LENGTH_SHORT).show ();
				break;
	
			default:
			{
				Toast.makeText (host, R.string.cannotexpress, Toast.LENGTH_SHORT).show ();
			}
			break;
		}
	}
}
