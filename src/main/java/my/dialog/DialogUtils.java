/*
 * Builds and shows the confirmation and action dialogs of a file browser: long-press menus for
 * local, volume and remote files, delete, move, copy and transfer confirmations, shortcut
 * creation, server sync, owner lookup, and two text tools that split a file into parts or rewrite
 * it one sentence per line. The static entry methods count directories against plain files to pick
 * and fill a message string, pass it through AppUtils.formatParagraphs, and hand the work to
 * nested ShowAgainDialog or ChoiceDialog subclasses whose overrides run the action. Much of the
 * state is MainActivity's static fields (clipboard, fileList, pager, fileOpt flags, favorites,
 * lastDest), read and written here. Slow work runs through AppUtils background helpers or an
 * AsyncTask, and widgets are updated only through runOnUiThread or onPostExecute.
 */
package my.dialog;

import android.content.Context;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import androidx.documentfile.provider.DocumentFile;

import com.daimajia.numberprogressbar.NumberProgressBar;

import my.dropbox.DropboxFile2;
import my.dropbox.Entry;
import my.dropbox.StorageFile;
import my.dropbox.RemoteFile;
import my.dropbox.StorageConstants;

import neo.maruglobal.R;

public class DialogUtils {
   /**
    * One scratch buffer shared by every normalizeSpaces call; it is static and unsynchronized, so
    * normalizeSpaces must not run on two threads at the same time.
    */
   static StringBuilder spaceBuffer;
   // a line ending in one of these characters is kept as its own paragraph
   static final TreeSet<Character> sentenceEndChars = new TreeSet<>();
   static final TreeSet<Character> secondaryChars = new TreeSet<>();
   static final TreeSet<Character> tertiaryChars = new TreeSet<>();
   
   static {
      sentenceEndChars.addAll(Arrays.asList(new Character[] {}));
      secondaryChars.addAll(Arrays.asList(new Character[] {}));
      tertiaryChars.addAll(Arrays.asList(new Character[] {}));
      // Created once here; normalizeSpaces clears and refills it on each call instead of
      // allocating a new builder per line.
      spaceBuffer = new StringBuilder();
   }
   
   static String normalizeSpaces(String line) {
      // Reset first so the result does not start with text left over from the previous line.
      spaceBuffer.setLength(0);
      for(char c : line.toCharArray()) {
         if(c=='\u00a0'||c=='\u2002'||c=='\u2003'||c=='\u2009') { // &nbsp; &ensp; &emsp; &thinsp;
            spaceBuffer.append(' ');
         }
         else {
            spaceBuffer.append(c);
         }
      }
      return spaceBuffer.toString();
   }
   
   // inserts "-" + label + suffix before the file extension
   static String buildPartName(String name, String label, String suffix) {
      // Splits at the last dot: "story.txt" with label "part" and suffix "01" gives
      // "story-part01.txt". The name must contain a dot; with none, lastIndexOf returns -1 and
      // substring(0,-1) throws StringIndexOutOfBoundsException.
      int i1 = name.lastIndexOf('.');
      return name.substring(0,i1)+"-"+label+suffix+name.substring(i1);
   }
   
   /**
    * Only opens a waiting dialog; OwnerLookupListener does the lookup when that dialog is shown
    * and reports the result in a new dialog.
    */
   static void showOwner(final Activity activity, final RemoteFile remoteFile) {
      AppUtils.showWaitingDialog(activity, new OwnerLookupListener(remoteFile, activity));
   }
   
   static void syncWithServer(final Activity activity,
                              final RemoteFile remoteFile, File file) {
      // The sync itself runs in SyncDialog.getCurrentPath, which receives the local file and its
      // remote entry through this constructor.
      ShowAgainDialog dialog = new SyncDialog(activity,
                                              activity.getString(R.string.syncserver),
                                              activity.getString(R.string.syncserver_desc),
                                              file, remoteFile, activity);
      // getIndex is the last call on every dialog built in this class, after all setup on the
      // dialog is done.
      dialog.getIndex();
   }
   
   /**
    * Counts folders (i1) and files (i2) to choose the message: both kinds use delete11 with
    * {0}=files and {1}=folders, one folder uses delete3 plus its name, several folders delete10,
    * one file delete plus its name, several files delete9. Example: 3 files and 2 folders give
    * delete11 with {0}=3, {1}=2. An empty list shows only the selectfile2 toast.
    */
   static void deleteRemoteFiles(List<RemoteFile> list,
                                 final Activity activity, final Runnable r) {
      if(list.size()>0) {
         int i1=0;
         int i2=0;
         StringBuilder b = new StringBuilder();
         for(RemoteFile remoteFile: list) {
            if(remoteFile.isDirectory2()) i1++; else i2++;
         }
         if(i1>0) {
            if(i2>0) {
               b.append(activity.getString(R.string.delete11).replace("{0}",String.valueOf(i2)).replace("{1}",String.valueOf(i1)));
            }
            else {
               if(i1==1) {
                  b.append(activity.getString(R.string.delete3));
                  // With exactly one folder and no files the list has one element, so get(0) is
                  // that folder.
                  b.append("\n\n").append(list.get(0).name());
               }
               else {
                  b.append(activity.getString(R.string.delete10).replace("{1}",String.valueOf(i1)));
               }
            }
         }
         else {
            if(i2==1) {
               b.append(activity.getString(R.string.delete));
               b.append("\n\n").append(list.get(0).name());
            }
            else {
               b.append(activity.getString(R.string.delete9).replace("{0}",String.valueOf(i2)));
            }
         }
         // A progress bar only makes sense for more than one entry; DeleteProgressDialog also
         // wires its cancel button only when this is true.
         boolean showProgress = list.size()>1;
         ShowAgainDialog dialog = new DeleteProgressDialog(activity, activity.getString(R.string.deletefile3),
                                                           AppUtils.formatParagraphs(b.toString()),
                                                           activity,showProgress,list,r);
         dialog.markDestructive();
         dialog.getIndex();
      }
      else {
         Toast.makeText(activity,R.string.selectfile2,Toast.LENGTH_SHORT).show();
      }
   }
   
   /**
    * Same counting as deleteRemoteFiles, but for local Files; on API 19 to 22 (SDK_INT above 18
    * and below 23) a folder on a storage volume sets mayNotDelete, which swaps in the
    * maynotdeletedir strings. fullPath chooses between the absolute path and the bare name when a
    * single entry is named.
    */
   static void deleteFiles(final List<File> files,
                           final Activity activity, boolean fullPath, Runnable r) {
      if(files.size()>0) {
         int i = 0, i2 = 0;
         boolean mayNotDelete = false;
         StringBuilder b = new StringBuilder();
         for(File file: files) {
            if(file.isDirectory()) {
               i++;
               // mayNotDelete becomes true if any one selected folder meets this test, and then
               // affects the whole message.
               if(Build.VERSION.SDK_INT>18&&Build.VERSION.SDK_INT<23&&
                  PathUtils.isOnStorageVolume(file.getAbsolutePath())) {
                  mayNotDelete = true;
               }
            }
            else {
               i2++;
            }
         }
         if(i>0) {
            if(i2>0) {
               // Mixed selection: maynotdeletedir3 and delete11 take the same {0}=files and
               // {1}=folders placeholders.
               b.append(activity.getString(mayNotDelete?R.string.maynotdeletedir3:R.string.delete11).replace("{0}",String.valueOf(i2)).replace("{1}",String.valueOf(i)));
            }
            else {
               if(mayNotDelete) {
                  if(i==1) {
                     b.append(activity.getString(R.string.maynotdeletedir));
                     if(fullPath) b.append("\n\n").append(files.get(0).getAbsolutePath());
                     else b.append("\n\n").append(files.get(0).getName());
                  }
                  else {
                     b.append(activity.getString(R.string.maynotdeletedir2).replace("{1}",String.valueOf(i)));
                  }
               }
               else {
                  if(i==1) {
                     b.append(activity.getString(R.string.delete3));
                     if(fullPath) b.append("\n\n").append(files.get(0).getAbsolutePath());
                     else b.append("\n\n").append(files.get(0).getName());
                  }
                  else {
                     b.append(activity.getString(R.string.delete10).replace("{1}",String.valueOf(i)));
                  }
               }
            }
         }
         else {
            if(i2==1) {
               b.append(activity.getString(R.string.delete));
               // Same choice as the folder branches, with the condition written the other way
               // round.
               if(!fullPath) b.append("\n\n").append(files.get(0).getName());
               else b.append("\n\n").append(files.get(0).getAbsolutePath());
            }
            else {
               b.append(activity.getString(R.string.delete9).replace("{0}",String.valueOf(i2)));
            }
         }
         ShowAgainDialog dialog = new DeleteFilesDialog(activity, activity.getString(R.string.deletefile3),
                                                        AppUtils.formatParagraphs(b.toString()),
                                                        activity,files,r);
         dialog.markDestructive();
         dialog.getIndex();
      }
      else {
         Toast.makeText(activity,R.string.selectfile2,Toast.LENGTH_SHORT).show();
      }
   }
   
   /**
    * mode 3 selects the move strings and any other value the copy strings. When
    * MainActivity.lastDest exists on disk and is not inside any selected item (and, for a move,
    * differs from MainActivity.currentSource), it is offered as a direct destination: s becomes
    * the neutral button text and file the destination. Example: moving /sdcard/a with lastDest
    * /sdcard/a/b gives no direct offer, because isWithinAny matches the "/sdcard/a/" prefix.
    */
   static void confirmMoveOrCopy(final List<Integer> list,
                                 final List<RemoteFile> list3, final int mode, final MainActivity activity) {
      if(list3.size()>0) {
         int i1=0;
         int i2=0;
         StringBuilder b = new StringBuilder();
         for(RemoteFile remoteFile: list3) {
            if(remoteFile.isDirectory2()) i1++; else i2++;
         }
         String s = null;
         File file = null;
         // Without a saved destination, s and file stay null and the dialog has only its normal
         // buttons.
         if(MainActivity.lastDest!=null) {
            File dest = new File(MainActivity.lastDest);
            if(dest.exists()) {
               if(mode==3) {
                  if(!dest.equals(MainActivity.currentSource)&&!isWithinAny(list3,dest)) {
                     s = activity.getString(R.string.directmove);
                     file = dest;
                  }
               }
               else if(!isWithinAny(list3,dest)) {
                  s = activity.getString(R.string.directcopy);
                  file = dest;
               }
            }
         }
         // The header gains a second line describing the direct action only when a destination was
         // found.
         String header = null;
         if(mode==3) {
            header = activity.getString(R.string.move3);
            if(file!=null) header+="\n"+activity.getString(R.string.directmove_desc);
         }
         else {
            header = activity.getString(R.string.move);
            if(file!=null) header+="\n"+activity.getString(R.string.directcopy_desc);
         }
         // The "source" label is prefixed only when a destination line will follow, so both lines
         // read as a pair.
         String src = file!=null?activity.getString(R.string.src)+" ":"";
         if(i1>0) {
            if(i2>0) {
               b.append(src);
               b.append(activity.getString(R.string.move11).replace("{0}",String.valueOf(i2)).replace("{1}",String.valueOf(i1)));
            }
            else {
               // One folder and no files means a single-element list, so the name is shown instead
               // of a count.
               if(i1==1) {
                  b.append(src);
                  b.append(list3.get(0).name());
               }
               else {
                  b.append(src);
                  b.append(activity.getString(R.string.move10).replace("{1}",String.valueOf(i1)));
               }
            }
         }
         else {
            if(i2==1) {
               b.append(src);
               b.append(list3.get(0).name());
            }
            else {
               b.append(src);
               b.append(activity.getString(R.string.move9).replace("{0}",String.valueOf(i2)));
            }
         }
         // Appends the destination path so the user sees where a direct move or copy would go.
         if(file!=null) {
            b.append("\n").append(activity.getString(R.string.dest2)).append(" ");
            b.append(file.getAbsolutePath());
         }
         // Title and confirm text follow mode (movefile6 and movefile5 for a move, movefile4 for a
         // copy); list3, mode, the positions list and the destination are kept on the dialog for
         // its overrides.
         ShowAgainDialog dialog =
            new MoveDialog(activity, mode==3?
                                     activity.getString(R.string.movefile6):activity.getString(R.string.movefile4),
                                     AppUtils.formatParagraphs(header+"\n\n"+b.toString()),
                                     activity.getString(mode==3?R.string.movefile5:R.string.movefile4),
                                     false,true,false,s,false,list3,mode,activity,list,file);
         // The neutral button, labelled with s, is shown only when a direct destination was found.
         if(s!=null) dialog.showNeutralButton();
         dialog.getIndex();
      }
      else {
         Toast.makeText(activity,R.string.selectfile2,Toast.LENGTH_SHORT).show();
      }
   }
   
   /**
    * Counts are taken from the DocumentFile list but the single name shown comes from list2, so
    * list2 must be ordered like list with a File at index 0. Messages are chosen exactly as in
    * deleteRemoteFiles; DeleteConfirmDialog deletes the DocumentFiles.
    */
   static void deleteDocuments(List<DocumentFile> list,
                               List<File> list2, final Activity activity) {
      if(list.size()>0) {
         int i1=0;
         int i2=0;
         StringBuilder b = new StringBuilder();
         for(DocumentFile record: list) {
            if(record.isDirectory()) i1++; else i2++;
         }
         if(i1>0) {
            if(i2>0) {
               b.append(activity.getString(R.string.delete11).replace("{0}",String.valueOf(i2)).replace("{1}",String.valueOf(i1)));
            }
            else {
               if(i1==1) {
                  b.append(activity.getString(R.string.delete3));
                  b.append("\n\n").append(list2.get(0).getName());
               }
               else {
                  b.append(activity.getString(R.string.delete10).replace("{1}",String.valueOf(i1)));
               }
            }
         }
         else {
            if(i2==1) {
               b.append(activity.getString(R.string.delete));
               b.append("\n\n").append(list2.get(0).getName());
            }
            else {
               b.append(activity.getString(R.string.delete9).replace("{0}",String.valueOf(i2)));
            }
         }
         ShowAgainDialog dialog = new DeleteConfirmDialog(activity, activity.getString(R.string.deletefile3),
                                                          AppUtils.formatParagraphs(b.toString()),
                                                          activity, list);
         dialog.markDestructive();
         dialog.getIndex();
      }
      else {
         Toast.makeText(activity,R.string.selectfile2,Toast.LENGTH_SHORT).show();
      }
   }
   
   /**
    * Like confirmMoveOrCopy, but MainActivity.lastDest is offered whenever it exists, with no
    * current-source or containment check. The header is built into msg before the placeholders are
    * replaced, so replace runs over the header as well. For a single plain file with a direct
    * destination, a checkbox asking whether to open the file after the copy is added.
    */
   static void confirmTransfer(final List<Integer> list,
                               final List<RemoteFile> list3, final MainActivity activity, final int mode, Runnable r) {
      if(list3.size()>0) {
         int i1=0;
         int i2=0;
         for(RemoteFile remoteFile: list3) {
            if(remoteFile.isDirectory2()) i1++; else i2++;
         }
         String s = null;
         File file = null;
         if(MainActivity.lastDest!=null) {
            file = new File(MainActivity.lastDest);
            // If the saved path no longer exists, file is set back to null so all later checks
            // only need to test file.
            if(file.exists()) {
               s = activity.getString(mode==3?R.string.directmove:R.string.directcopy);
            }
            else {
               file = null;
            }
         }
         String header = activity.getString(mode==3?R.string.move3:R.string.move)+"\n\n";
         if(file!=null) header+=activity.getString(R.string.src)+" ";
         String msg;
         if(i1>0) {
            if(i2>0) {
               // Both kinds selected: {0} gets the file count and {1} the folder count, as in the
               // delete messages.
               msg = (header+activity.getString(R.string.move11)).replace("{0}",String.valueOf(i2)).replace("{1}",String.valueOf(i1));
            }
            else if(i1==1) {
               msg = header+list3.get(0).name();
            }
            else {
               msg = (header+activity.getString(R.string.move10)).replace("{1}",String.valueOf(i1));
            }
         }
         else if(i2!=1) {
            msg = (header+activity.getString(R.string.move9)).replace("{0}",String.valueOf(i2));
         }
         else {
            msg = header+list3.get(0).name();
         }
         // The destination line is added only when a direct target exists, matching the src label
         // added to the header.
         if(file!=null) {
            msg = msg+"\n"+activity.getString(R.string.dest2)+" "+file.getAbsolutePath();
         }
         // a single file can be opened right after the transfer
         boolean openAfter = list3.size()==1&&!list3.get(0).isDirectory2();
         // Title and confirm text are both movefile5 for a move and movefile4 otherwise; the
         // seventh argument is true only when the checkbox will be shown.
         ShowAgainDialog dialog =
            new MoveFilesDialog(activity, mode==3?activity.getString(R.string.movefile5):activity.getString(R.string.movefile4),
                                AppUtils.formatParagraphs(msg),
                                mode==3?activity.getString(R.string.movefile5):activity.getString(R.string.movefile4),
                                false,true,s!=null&&openAfter,s,false,list3,mode,activity,list,file);
         if(s!=null) {
            dialog.showNeutralButton();
            if(openAfter) {
               // The checkbox starts checked when bit 18 of fileOpt2 (value 262144) is set;
               // MoveFilesDialog.getUri writes that bit back after a direct transfer.
               dialog.setContent(activity.getString(R.string.copythanopen),(MainActivity.fileOpt2&(1<<18))!=0);
            }
         }
         dialog.getIndex();
      }
      else {
         Toast.makeText(activity,R.string.selectfile2,Toast.LENGTH_SHORT).show();
      }
   }
   
   /**
    * The label in the prompt is the storage volume's label for the path, or the absolute path when
    * there is none. On a valid name the shortcut is appended to MainActivity.favorites, settings
    * are saved and the file list is reset.
    */
   static void addShortcut(final MainActivity activity,
                           final File file) {
      String label = StorageRegistry.getVolumeLabel(activity, file.getAbsolutePath());
      if(label==null) label = file.getAbsolutePath();
      RenameDialog dialog = new RenameDialog(activity,activity.getString(R.string.shortcut_add2),
                       activity.getString(R.string.shortcut_add).replace("{0}",label),null,
                       activity.getString(R.string.shortcut_name),file.getName()) {
         @Override public void onNameResult(String val) {
            // favorites is newline-separated, one "name\tpath" entry per line; the first entry
            // starts the string and later ones are added after a "\n". Example:
            // "Docs\t/sdcard/Docs" then "Music\t/sdcard/Music".
            MainActivity.favorites = (MainActivity.favorites==null?"":MainActivity.favorites+"\n")+val+"\t"+file.getAbsolutePath();
            MainActivity.saveSettings(activity);
            ListHost list = MainActivity.fileList;
            if(list!=null) list.reset();
            Toast.makeText(activity,R.string.shortcut_added,Toast.LENGTH_SHORT).show();
         }
      };
      // Rejects a name equal to the home entry's text or to any existing shortcut name, showing
      // invalidname4 in the given TextView.
      dialog.setValidator(new RenameDialog.NameValidator() {
         @Override public boolean validate(TextView tv, String name) {
            // Both checks run only when favorites is set; with no shortcuts stored yet, any name
            // passes, including the home text.
            if(MainActivity.favorites!=null&&name!=null) {
               if(name.equals(activity.getString(R.string.gohome))) {
                  tv.setText(R.string.invalidname4);
                  return false;
               }
               for(String entry : MainActivity.favorites.split("\n")) {
                  // Each entry is split at its first tab, which every entry written by
                  // onNameResult has; an entry without a tab would make substring throw.
                  if(name.equals(entry.substring(0,entry.indexOf('\t')))) {
                     tv.setText(R.string.invalidname4);
                     return false;
                  }
               }
            }
            return true;
         }
      });
      dialog.show();
   }
   
   /**
    * Two passes: the source text is first read with TextFileSource and rewritten as UTF-8 lines
    * joined by '\n' into a temporary cache file, then that file is read back and its lines are
    * spread over parts output files named with the divide label and "01", "02" and so on.
    * prepareFile returns the first part on success and null when stopped or on any exception.
    */
   static void divideFile(final MainActivity activity,
                          final File file, final int parts) {
      final File parent = file.getParentFile();
      // The first part is always "01", so its File is built here and reused both in the message
      // and as prepareFile's result.
      final File firstPart = new File(parent,buildPartName(file.getName(),activity.getString(R.string.divide),"01"));
      String msg = null;
      // In multi-window mode (API 24 and up) only the short description is shown, leaving out the
      // origin and destination lines.
      if(Build.VERSION.SDK_INT>23&&activity.isInMultiWindowMode()) {
         msg = activity.getString(R.string.divide_file_desc);
      }
      else {
         msg = activity.getString(R.string.divide_file_desc)+"\n\n"+activity.getString(R.string.origin)+" "+file.getName()+"\n"+activity.getString(R.string.dest)+" ";
         // The destination summary covers only 2, 5 and 10 parts, the counts the divide menus
         // offer; any other value leaves the text ending at the dest label.
         if(parts==2) msg+=firstPart.getName()+",~02.txt";
         else if(parts==5) msg+=firstPart.getName()+",~02.txt,...,~05.txt";
         else if(parts==10) msg+=firstPart.getName()+",~02.txt,...,~10.txt";
      }
      ProgressDialogHelper pdh = new ProgressDialogHelper(activity,activity.getString(R.string.divide_file),AppUtils.formatParagraphs(msg));
      pdh.setListener(new ProgressFileTask() {
         boolean stopped;
         @Override public void stop() { stopped = true; }
         @Override public File prepareFile(final NumberProgressBar p,
                                           final TextView tv, final CheckBox c) {
            try {
               // File length is capped at Integer.MAX_VALUE (2147483647) so it fits the int
               // progress maximum.
               int totalSizeInt = (int)Math.min(0x7fffffff,file.length());
               // remove parts left from an earlier division
               for(int i=1;i<11;i++) {
                  File file2 = new File(parent,buildPartName(file.getName(),activity.getString(R.string.divide),""+i));
                  if(file2.exists()&&file2.isFile()) file2.delete();
                  file2 = new File(parent,buildPartName(file.getName(),activity.getString(R.string.divide),i<10?"0"+i:"10"));
                  if(file2.exists()&&file2.isFile()) file2.delete();
               }
               // Widgets are changed only through runOnUiThread; the checkbox is disabled while
               // the division runs.
               activity.runOnUiThread(new Runnable() { @Override public void run() {
                  tv.setText(activity.getString(R.string.pause));
                  c.setEnabled(false);
                  p.setProgress(0);
                  p.setMax(100);
               }});
               long u1 = System.currentTimeMillis();
               final Charset cs = Charset.forName("UTF-8");
               // One ProgressUpdater is reused: its fields are set and the same object is posted
               // again. In this first pass currentValue stays 0, so the bar shows 0 while the text
               // is converted.
               ProgressUpdater u = new ProgressUpdater();
               u.progressBar=p;
               u.maxValue=totalSizeInt;
               final TextFileSource source = new TextFileSource(file);
               source.selectEntry(null);
               source.init();
               // convert the text to UTF-8 in a temporary file first
               File tempFile = new File(activity.getCacheDir(),String.valueOf(SystemClock.uptimeMillis()));
               FileOutputStream out1 = new FileOutputStream(tempFile);
               BufferedOutputStream o1 = new BufferedOutputStream(out1,1024*256);
               boolean firstLine = true;
               for(;;) {
                  String str = source.readLine();
                  if(str==null) break;
                  byte[] bytes = str.getBytes(cs);
                  // A newline is written before every line except the first, so the converted text
                  // has no trailing newline added.
                  if(firstLine) {
                     o1.write(bytes,0,bytes.length);
                     firstLine = false;
                  }
                  else {
                     o1.write('\n');
                     o1.write(bytes,0,bytes.length);
                  }
                  long u2 = System.currentTimeMillis();
                  // Progress is posted at most every 100 ms to avoid flooding the UI thread.
                  if((u2-u1)>100) {
                     u.currentValue=0;
                     activity.runOnUiThread(u);
                     u1=u2;
                  }
               }
               o1.flush(); o1.close();
               // read the converted text again to divide it
               int convertedSize = (int)Math.min(0x7fffffff,tempFile.length());
               int eachSize = (int)Math.min(0x7fffffff,tempFile.length()/parts);
               TextFileSource converted = new TextFileSource(tempFile);
               converted.selectEntry("UTF-8");
               converted.init();
               // The progress bar is rescaled to the converted size before the second pass.
               u.maxValue=convertedSize;
               u.currentValue=0;
               activity.runOnUiThread(u);
               FileOutputStream out2 = new FileOutputStream(firstPart);
               BufferedOutputStream o2 = new BufferedOutputStream(out2,1024*256);
               firstLine = true;
               int limit = eachSize;
               int part = 1;
               int written = 0;
               for(;;) {
                  String str = converted.readLine();
                  if(str==null) break;
                  // Stopping is checked only in this second pass; the temporary file and any parts
                  // already written stay on disk, and null is returned.
                  if(stopped) {
                     activity.runOnUiThread(new Runnable() { @Override public void run() {
                        tv.setText(activity.getString(R.string.closefile));
                        c.setEnabled(true);
                     }});
                     o2.flush(); o2.close();
                     return null;
                  }
                  byte[] bytes = str.getBytes(cs);
                  if(firstLine) {
                     o2.write(new byte[] {});
                     o2.write(bytes,0,bytes.length);
                     written+=bytes.length;
                     firstLine = false;
                  }
                  else {
                     o2.write('\n');
                     o2.write(bytes,0,bytes.length);
                     // The +1 counts the newline, so written follows the byte offset in the
                     // converted file.
                     written+=bytes.length+1;
                  }
                  long u2 = System.currentTimeMillis();
                  if((u2-u1)>100) {
                     u.currentValue=written;
                     activity.runOnUiThread(u);
                     u1=u2;
                  }
                  // Ends as soon as every byte of the converted file has been written, without
                  // waiting for readLine to return null.
                  if(convertedSize==written) break;
                  // part<parts keeps the last part open until the end, so the remainder never
                  // spills into an extra file; a new part starts with firstLine set, so the
                  // newline between two parts is not written.
                  if(written>=limit&&part<parts) {
                     o2.flush(); o2.close();
                     limit+=eachSize;
                     part++;
                     // Parts 1 to 9 get a leading zero and part 10 is written as "10", so names
                     // sort in order.
                     File nextPart = new File(parent,buildPartName(file.getName(),activity.getString(R.string.divide),part>9?String.valueOf(part):"0"+part));
                     FileOutputStream out3 = new FileOutputStream(nextPart);
                     o2 = new BufferedOutputStream(out3,1024*256);
                     firstLine = true;
                  }
               }
               o2.flush(); o2.close();
               converted.close();
               tempFile.delete();
               // The original is deleted only after a complete division and only if the user
               // ticked the checkbox.
               if(c.isChecked()) file.delete();
               activity.runOnUiThread(new Runnable() { @Override public void run() {
                  tv.setText(activity.getString(R.string.openfile));
                  c.setEnabled(true);
                  p.setProgress(100);
               }});
               return firstPart;
            }
            catch(Exception e) {
               activity.runOnUiThread(new Runnable() { @Override public void run() {
                  tv.setText(activity.getString(R.string.closefile));
                  c.setEnabled(true);
               }});
               return null;
            }
         }
      });
      pdh.show();
   }
   
   /**
    * On page 0 with the 4 flag of MainActivity.fileOpt set, the press only starts selection mode
    * for the row (once, guarded by selectionStarted). Otherwise the file on page 0 or page 2 is
    * wrapped as a StorageFile and confirmMoveOrCopy is called with one position; other pages do
    * nothing. ExtendedFileMenu passes mode 3 for move and 2 for copy.
    */
   static void moveOrCopySingle(MainActivity activity,
                                File file, int position, int mode, View view) {
      int currentItem = MainActivity.pager.getCurrentItem();
      StorageFile localFile;
      if(currentItem==0) {
         if((MainActivity.fileOpt&4)!=0) {
            // selectionStarted keeps applyView from running again while selection mode is already
            // active.
            if(!MainActivity.selectionStarted&&MainActivity.fileList!=null) {
               MainActivity.selectionStarted = true;
               MainActivity.fileList.applyView(position,view,mode);
            }
            return;
         }
         localFile = new StorageFile(file);
      }
      else if(currentItem==2) {
         localFile = new StorageFile(file);
      }
      else {
         return;
      }
      confirmMoveOrCopy(Collections.singletonList(position),
                        Collections.singletonList((RemoteFile)localFile),mode,activity);
   }
   
   /**
    * Uses the same selection-mode flag check as moveOrCopySingle but with no page check; otherwise
    * the RemoteFile for the path is looked up and deleted through the normal confirmation.
    */
   static void deleteSingleRemote(MainActivity activity,
                                  File file, int position, View view) {
      if((MainActivity.fileOpt&4)!=0) {
         if(!MainActivity.selectionStarted&&MainActivity.fileList!=null) {
            MainActivity.selectionStarted = true;
            MainActivity.fileList.applyView(position,view,0);
         }
      }
      else {
         RemoteFile remoteFile = StorageRegistry.findRemoteFile(activity,file.getAbsolutePath(),file.isDirectory());
         deleteRemoteFiles(Collections.singletonList(remoteFile),activity,null);
      }
   }
   
   /**
    * Page 0 honours the selection-mode flag like the methods above, page 2 deletes directly, and
    * any other page does nothing; the single file goes through deleteFiles with no completion
    * runnable.
    */
   static void deleteSingle(MainActivity activity,
                            File file, int position, View view, boolean fullPath) {
      int currentItem = MainActivity.pager.getCurrentItem();
      if(currentItem==0) {
         if((MainActivity.fileOpt&4)!=0) {
            if(!MainActivity.selectionStarted&&MainActivity.fileList!=null) {
               MainActivity.selectionStarted = true;
               MainActivity.fileList.applyView(position,view,0);
            }
            return;
         }
      }
      else if(currentItem!=2) {
         return;
      }
      deleteFiles(Collections.singletonList(file),activity,fullPath,null);
   }
   
   /**
    * Builds the menu for a file with a remote entry. Positions are fixed: folders have delete, add
    * shortcut and sync; archives have delete, show structure and sync; other files use their own
    * menu with delete and sync. A show-owner item is appended last only for remote types, so it
    * never moves the other positions.
    */
   static void showRemoteMenu(final MainActivity activity,
                              final RemoteFile remoteFile, final File file, final int position, final View view) {
      String ext = AppUtils.getFileExtensionLower(file.getName());
      final boolean directory = file.isDirectory();
      String[] items;
      if(directory) {
         items = StorageConstants.isRemoteType(remoteFile.type())?
            new String[] { activity.getString(R.string.delete_folder), activity.getString(R.string.shortcut_add2),activity.getString(R.string.syncserver),activity.getString(R.string.showowner) }:
            new String[] { activity.getString(R.string.delete_folder),activity.getString(R.string.shortcut_add2),activity.getString(R.string.syncserver) };
      }
      else {
         // Non-archive files get a shorter menu handled by their own listener, because they have
         // no structure item and their positions differ.
         if(!AppUtils.isArchiveExt(ext)) {
            String[] fileItems = StorageConstants.isRemoteType(remoteFile.type())?
               new String[] { activity.getString(R.string.deletefile), activity.getString(R.string.syncserver),activity.getString(R.string.showowner) }:
               new String[] { activity.getString(R.string.deletefile), activity.getString(R.string.syncserver) };
            new ChoiceDialog(activity,activity.getString(R.string.selectact),fileItems,-1) {@Override public void onItemSelected() {
               // In this menu, position 2 is show owner and 1 is sync; any other position,
               // including 0, deletes.
               if(selectedPosition==2) {
                  showOwner(activity, remoteFile);
               }
               else if(selectedPosition==1) {
                  syncWithServer(activity, remoteFile, file);
               }
               else deleteSingleRemote(activity,file,position,view);
            }}.show();
            return;
         }
         items = StorageConstants.isRemoteType(remoteFile.type())?
            new String[] { activity.getString(R.string.deletefile), activity.getString(R.string.showstructure), activity.getString(R.string.syncserver),activity.getString(R.string.showowner) }:
            new String[] { activity.getString(R.string.deletefile), activity.getString(R.string.showstructure), activity.getString(R.string.syncserver)};
      }
      new ChoiceDialog(activity,activity.getString(R.string.selectact),items,-1) {@Override public void onItemSelected() {
         // Position 3 exists only when the owner item was added, so it is never chosen for
         // non-remote types.
         if(selectedPosition==3) {
            showOwner(activity, remoteFile);
         }
         else if(selectedPosition==2) {
            syncWithServer(activity, remoteFile, file);
         }
         else if(selectedPosition==1) {
            // Position 1 means add shortcut for folders and show structure for archives, matching
            // the item lists above.
            if(directory) {
               addShortcut(activity,file);
            }
            else {
               Intent intent = new Intent(activity,StructureActivity.class);
               intent.putExtra("file",file);
               // This menu also passes the remote size to StructureActivity; the local menus do
               // not.
               intent.putExtra("size",remoteFile.size());
               intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
               intent.putExtra("width",activity.getWindow().getDecorView().getWidth());
               activity.startActivity(intent);
            }
         }
         else deleteSingleRemote(activity,file,position,view);
      }}.show();
   }
   
   /**
    * For plain files the prompt gains the extadding text. On success, recent-file records in the
    * app's shared preferences are updated and, unless page 2 is showing, the list is reloaded in
    * the background; a failed rename shows renameerror.
    */
   static void renameFile(final MainActivity activity,
                          final StorageFile localFile) {
      String desc = activity.getString(R.string.renamefile_desc);
      String msg = localFile.isFile()?desc+activity.getString(R.string.extadding):desc;
      // Read before the rename so it describes the entry as it was when the dialog opened.
      final boolean directory = localFile.isDirectory2();
      new RenameDialog(activity, activity.getString(R.string.renamefile), msg, localFile) {
         @Override public void onFileResult(File file) {
            if(localFile.rename(file.getName())) {
               RenameDialog.updateRecentFiles(activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE),localFile,file,directory);
               if(MainActivity.pager.getCurrentItem()!=2) {
                  AppUtils.executeAsync(new Runnable() { @Override public void run() {
                     activity.reloadList();
                  }},activity);
               }
            }
            else {
               new ShowAgainDialog(activity,activity.getString(R.string.warning),activity.getString(R.string.renameerror),false,false).getIndex();
            }
         }
      }.show();
   }
   
   /**
    * Finds the first entry named name in the listing of dir and copies size and last-modified time
    * from remoteFile to it. Entries are cast to DropboxFile2, so the listing must hold that type;
    * with no match nothing changes.
    */
   static void updateFileMeta(RemoteFile remoteFile, File dir,
                              String name, Activity activity) {
      List<RemoteFile> list = StorageRegistry.listFiles(dir, activity);
      if(!list.isEmpty()) {
         for(Entry entry: list) {
            if(entry.name().equals(name)) {
               DropboxFile2 target = (DropboxFile2)entry;
               target.setSize(remoteFile.size());
               target.setLastModified2(remoteFile.getLastModified());
               break;
            }
         }
      }
   }
   
   /**
    * True when file is one of the items or lies below one: with an item /a/b, both /a/b and /a/b/c
    * match, but /a/bc does not, because of the "/" added before the prefix test.
    */
   static boolean isWithinAny(List<RemoteFile> list, File file) {
      String path = file.getAbsolutePath();
      for(RemoteFile remoteFile: list) {
         if(path.equals(remoteFile.getAbsolutePath())||path.startsWith(remoteFile.getAbsolutePath()+"/")) return true;
      }
      return false;
   }
   
   /**
    * Writes a copy next to the original named with the reorganize2 label and an empty suffix
    * ("book.txt" becomes "book-label.txt", with label standing for that text). Lines are joined
    * into running text and each complete sentence found by the locale's BreakIterator is written
    * on its own line, keeping at most two line breaks in a row. The first checkbox adds a space
    * after each joined line; the second deletes the original after success.
    */
   static void reorganizeFile(final MainActivity activity, final File file) {
      final File target = new File(file.getParentFile(),buildPartName(file.getName(),activity.getString(R.string.reorganize2),""));
      String msg = null;
      if(Build.VERSION.SDK_INT>23&&activity.isInMultiWindowMode()) {
         msg = activity.getString(R.string.reorganize_file_desc);
      }
      else {
         msg = activity.getString(R.string.reorganize_file_desc)+"\n\n"+activity.getString(R.string.origin)+" "+file.getName()+"\n"+activity.getString(R.string.dest)+" "+target.getName();
      }
      TrimDialogController controller =
         new TrimDialogController(activity,activity.getString(R.string.sentence),
                                  AppUtils.formatParagraphs(msg));
      // The worker's runTrim does the whole rewrite and returns the new file, or null when stopped
      // or on error.
      controller.setWorker(new TrimDialogController.TrimWorker() {
         boolean stopped;
         @Override public void stop() { stopped = true; }
         @Override public String getFileName() {
            return activity.getString(R.string.modopen);
         }
         @Override public File runTrim(final NumberProgressBar p,
                                       final TextView tv, final CheckBox c, final CheckBox c1) {
            try {
               // Capped at Integer.MAX_VALUE; it is the progress maximum, while written counts
               // UTF-8 output bytes, so the bar may not track exactly for other source encodings.
               int totalSizeInt = (int)Math.min(0x7fffffff,file.length());
               final TextFileSource source = new TextFileSource(file);
               source.selectEntry(null);
               source.init();
               activity.runOnUiThread(new Runnable() { @Override public void run() {
                  tv.setText(activity.getString(R.string.pause));
                  c1.setEnabled(false);
                  c.setEnabled(false);
                  p.setProgress(0);
                  p.setMax(100);
               }});
               BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(target),1024*256);
               long u1 = System.currentTimeMillis();
               final Charset cs = Charset.forName("UTF-8");
               if(totalSizeInt>0) {
                  out.write(new byte[] {});
               }
               // Progress is posted at most every 100 ms, as in divideFile, with written as the
               // current value.
               ProgressUpdater u = new ProgressUpdater();
               u.progressBar=p;
               u.maxValue=totalSizeInt;
               BreakIterator si = BreakIterator.getSentenceInstance(AppUtils.getAppLocale());
               StringBuilder b = new StringBuilder();
               // Read once before the loop; ticking the box later does not change a run already
               // under way.
               boolean addSpace = c.isChecked();
               String prevLine = null;
               int blankLines = 0;
               int written = 0;
               int newlines = 0;
               // firstSentence and newlines track what has already been written, so line breaks
               // can be limited across sentence boundaries.
               boolean firstSentence = true;
               // Set when a sentence starts with a quote but does not end with one, so the next
               // sentence ending in a quote is treated as its closing half.
               boolean openQuote = false;
               for(;;) {
                  String str = source.readLine();
                  if(str==null) break;
                  if(stopped) {
                     activity.runOnUiThread(new Runnable() { @Override public void run() {
                        tv.setText(activity.getString(R.string.closefile));
                        c1.setEnabled(true);
                        c.setEnabled(true);
                     }});
                     out.flush(); out.close();
                     return null;
                  }
                  // Normalized before the empty-length test, so a line of only special spaces does
                  // not count as blank here.
                  str = normalizeSpaces(str);
                  // join lines into running text
                  if(str.length()==0) {
                     // At most two "\n" are added per run of blank lines: three blank lines in a
                     // row add two.
                     if(blankLines<2) b.append("\n");
                     blankLines++;
                  }
                  else {
                     if(prevLine!=null) {
                        String ln = prevLine.trim();
                        // When the previous line ended with one of sentenceEndChars, a line break
                        // is forced before this line and the run counter starts at 1.
                        if(ln.length()>0&&sentenceEndChars.contains(ln.charAt(ln.length()-1))) {
                           b.append('\n');
                           blankLines=1;
                        }
                        else blankLines=0;
                     }
                     else blankLines = 0;
                     b.append(str);
                     // Without the space, joined lines run together: "foo" and "bar" become
                     // "foobar" instead of "foo bar ".
                     if(addSpace) b.append(' ');
                  }
                  // write out every complete sentence
                  for(;;) {
                     // The text is set again on each pass because sentences were cut off the front
                     // of b. A result of DONE (-1), 0 or the whole length means at most one
                     // sentence is left, which may still be incomplete, so it waits for more
                     // input.
                     si.setText(b.toString());
                     int k = si.next();
                     if(k<=0||k==b.length()) break;
                     char startChar = b.charAt(0);
                     char endChar = b.charAt(k-1);
                     // A sentence that does not end in a quote but starts with one opens a quote.
                     if(endChar!='"'&&endChar!='\'') {
                        if(startChar=='"'||startChar=='\'') openQuote = true;
                     }
                     else {
                        // With a quote open, the cut moves back one character only when two quote
                        // characters end the sentence, leaving the last one for the next sentence.
                        if(openQuote) {
                           if(k>1) {
                              char beforeEnd = b.charAt(k-2);
                              if(beforeEnd=='"'||beforeEnd=='\'') k--;
                           }
                        }
                        else {
                           // With no quote open, a closing quote is moved to the next sentence: a
                           // sentence ending in Yes.' is cut as Yes. and the quote stays at the
                           // front of b.
                           k--;
                        }
                        openQuote = false;
                     }
                     String sentence = b.substring(0,k);
                     byte[] ty = sentence.getBytes(cs);
                     // The written sentence is removed from the buffer, so the iterator always
                     // restarts at the next sentence.
                     b.delete(0,k);
                     if(!firstSentence) {
                        // Fewer than two breaks pending: a separating '\n' is written unless the
                        // sentence already starts with one, and the count is updated from how the
                        // sentence ends.
                        if(newlines<2) {
                           if(sentence.charAt(0)!='\n') {
                              out.write('\n'); newlines++; written++;
                           }
                           out.write(ty,0,ty.length);
                           // A bare "\n" sentence adds to the run; otherwise the count is 1 if the
                           // sentence ends with a break, else 0.
                           newlines = sentence.equals("\n")?newlines+1:endsWithNewline(sentence)?1:0;
                           written+=ty.length;
                        }
                        else if(sentence.charAt(0)!='\n') {
                           // Two breaks already written and the sentence does not start with one:
                           // it is written as is, with no extra break.
                           out.write(ty,0,ty.length);
                           written+=ty.length;
                           newlines = endsWithNewline(sentence)?1:0;
                        }
                        // two line breaks already written: skip the leading one
                        else if(ty.length>1) {
                           // The leading '\n' is dropped so no third break appears; a sentence
                           // that is only "\n" is skipped entirely.
                           out.write(ty,1,ty.length-1);
                           written+=ty.length-1;
                           newlines = endsWithNewline(sentence)?1:0;
                        }
                     }
                     else {
                        out.write(ty,0,ty.length);
                        written+=ty.length;
                        firstSentence = false;
                        // The first sentence is written with no break before it; the count starts
                        // at 1, or 2 when it ends with a break, so the next sentence gets at most
                        // one separator.
                        newlines = sentence.equals("\n")||endsWithNewline(sentence)?2:1;
                     }
                     long u2 = System.currentTimeMillis();
                     if((u2-u1)>100) {
                        u.currentValue=written;
                        activity.runOnUiThread(u);
                        u1=u2;
                     }
                  }
                  prevLine = str;
               }
               // Whatever remains, the last sentence, is written straight after the previous
               // output without a separating newline.
               if(b.length()>0) {
                  byte[] ty = b.toString().getBytes(cs);
                  out.write(ty,0,ty.length);
               }
               out.flush(); out.close();
               source.close();
               // The original is deleted only after the copy is complete and only when the second
               // checkbox is ticked.
               if(c1.isChecked()) file.delete();
               activity.runOnUiThread(new Runnable() { @Override public void run() {
                  tv.setText(activity.getString(R.string.openfile));
                  c1.setEnabled(true);
                  c.setEnabled(true);
                  p.setProgress(100);
               }});
               return target;
            }
            catch(Exception e) {
               activity.runOnUiThread(new Runnable() { @Override public void run() {
                  tv.setText(activity.getString(R.string.closefile));
                  c1.setEnabled(true);
                  c.setEnabled(true);
               }});
               return null;
            }
         }
      });
      controller.show();
   }
   
   /**
    * On a storage volume, folders get a two-item menu (delete, add shortcut) and files are deleted
    * right away through deleteOnVolume; paths off any volume use showFileMenu.
    */
   static void showStorageMenu(final MainActivity activity,
                               final File file, final int position, final View view) {
      if(PathUtils.isOnStorageVolume(file.getAbsolutePath())) {
         if(file.isDirectory()) {
            new ChoiceDialog(activity,activity.getString(R.string.selectact),
                             new String[] { activity.getString(R.string.delete_folder),activity.getString(R.string.shortcut_add2) },-1) {@Override public void onItemSelected() {
               // Position 1 adds a shortcut; any other position, including 0, deletes.
               if(selectedPosition==1) {
                  addShortcut(activity,file);
               }
               else {
                  deleteOnVolume(activity,file,position,view);
               }
            }}.show();
         }
         else {
            deleteOnVolume(activity,file,position,view);
         }
      }
      else {
         showFileMenu(activity,file,position,view);
      }
   }
   
   // on a removable volume (API 23+) a delete first asks for write access to the volume's tree
   static void deleteOnVolume(MainActivity activity, File file, int position, View view) {
      if(Build.VERSION.SDK_INT>22&&MainActivity.fileList instanceof FilesystemFragmentV21&&
         PathUtils.requestWritableAccess(file,activity,new UriPickCallback((FilesystemFragmentV21)MainActivity.fileList,0,file,position,view))>0) return;
      deleteSingle(activity,file,position,view,false);
   }
   
   /**
    * The long-press menu of a file-list row: a storage's local copy gets the remote menu, a
    * removable volume the storage menu, any other file the menu with move and copy.
    */
   static void handleFileLongPress(final MainActivity activity,
                                   final File file, final int position, final View view) {
      // Paths that needsGrant reports go to the remote menu, using the RemoteFile found for the
      // path; when none is found, no menu is shown.
      if(StorageRegistry.needsGrant(activity,file.getAbsolutePath())) {
         RemoteFile remoteFile = StorageRegistry.findRemoteFile(activity,file.getAbsolutePath(),file.isDirectory());
         if(remoteFile!=null) showRemoteMenu(activity,remoteFile,file,position,view);
      }
      else if(PathUtils.isOnStorageVolume(file.getAbsolutePath())) {
         showStorageMenu(activity,file,position,view);
      }
      else {
         showFileMenuWithMove(activity,file,position,view);
      }
   }
   
   /**
    * val must not be empty, because charAt(-1) would throw; every caller passes a sentence of at
    * least one character.
    */
   static boolean endsWithNewline(String val) {
      return val.charAt(val.length()-1)=='\n';
   }
   
   /**
    * Text files with a non-empty extension get the text menu. Other entries get delete and rename,
    * plus add shortcut for folders or show structure for archives, both at position 2.
    */
   static void showFileMenu(final MainActivity activity,
                            final File file, final int position, final View view) {
      String ext = AppUtils.getFileExtensionLower(file.getName());
      if(AppUtils.isTextExt(ext)&&(!"".equals(ext))) {
         showTextFileMenu(activity,file,position,view);
      }
      else {
         final boolean directory = file.isDirectory();
         String[] items = directory?
            new String[] { activity.getString(R.string.delete_folder),activity.getString(R.string.renamefile),activity.getString(R.string.shortcut_add2)}:
            AppUtils.isArchiveExt(ext)?
            new String[] { activity.getString(R.string.deletefile),activity.getString(R.string.renamefile), activity.getString(R.string.showstructure)}:
            new String[] { activity.getString(R.string.deletefile),activity.getString(R.string.renamefile)};
         new ChoiceDialog(activity,activity.getString(R.string.selectact),items,-1) {@Override public void onItemSelected() {
            // Position 1 renames and 2 is shortcut or structure; any other position, including 0,
            // deletes without the full path.
            if(selectedPosition==1) {
               renameFile(activity,new StorageFile(file));
            }
            else if(selectedPosition==2) {
               if(directory) {
                  addShortcut(activity,file);
               }
               else {
                  Intent intent = new Intent(activity,StructureActivity.class);
                  intent.putExtra("file",file);
                  intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                  intent.putExtra("width",activity.getWindow().getDecorView().getWidth());
                  activity.startActivity(intent);
               }
            }
            else deleteSingle(activity,file,position,view,false);
         }}.show();
      }
   }
   
   /**
    * Identical to showFileMenu except that text files get the menu that also offers move and copy.
    */
   static void showFileMenuWithMove(final MainActivity activity,
                                    final File file, final int position, final View view) {
      String ext = AppUtils.getFileExtensionLower(file.getName());
      if(AppUtils.isTextExt(ext)&&(!"".equals(ext))) {
         showTextFileMenuWithMove(activity,file,position,view);
      }
      else {
         final boolean directory = file.isDirectory();
         String[] items = directory?
            new String[] { activity.getString(R.string.delete_folder),activity.getString(R.string.renamefile),activity.getString(R.string.shortcut_add2) }:
            AppUtils.isArchiveExt(ext)?
            new String[] { activity.getString(R.string.deletefile),activity.getString(R.string.renamefile),activity.getString(R.string.showstructure) }:
            new String[] { activity.getString(R.string.deletefile),activity.getString(R.string.renamefile) };
         new ChoiceDialog(activity,activity.getString(R.string.selectact),items,-1) {@Override public void onItemSelected() {
            if(selectedPosition==1) {
               renameFile(activity,new StorageFile(file));
            }
            else if(selectedPosition==2) {
               if(directory) {
                  addShortcut(activity,file);
               }
               else {
                  Intent intent = new Intent(activity,StructureActivity.class);
                  intent.putExtra("file",file);
                  intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                  intent.putExtra("width",activity.getWindow().getDecorView().getWidth());
                  activity.startActivity(intent);
               }
            }
            else deleteSingle(activity,file,position,view,false);
         }}.show();
      }
   }
   
   /**
    * Item order must match FileMenu's switch: 0 delete, 1 rename, 2 divide, 3 sentence rewrite, 4
    * edit text.
    */
   static void showTextFileMenu(MainActivity activity,
                                File file, int position, View view) {
      String[] items = new String[] { activity.getString(R.string.deletefile), activity.getString(R.string.renamefile),activity.getString(R.string.divide_file),activity.getString(R.string.sentence),activity.getString(R.string.edittext)};
      new FileMenu(activity,activity.getString(R.string.selectact),items,-1,activity,file,position,view).show();
   }
   
   /**
    * Item order must match ExtendedFileMenu's switch: 0 delete, 1 rename, 2 move, 3 copy, 4
    * divide, 5 sentence rewrite, 6 edit text.
    */
   static void showTextFileMenuWithMove(MainActivity activity,
                                        File file, int position, View view) {
      String[] items = new String[] { activity.getString(R.string.deletefile), activity.getString(R.string.renamefile),activity.getString(R.string.movefile6),activity.getString(R.string.movefile4),activity.getString(R.string.divide_file),activity.getString(R.string.sentence),activity.getString(R.string.edittext)};
      new ExtendedFileMenu(activity,activity.getString(R.string.selectact),items,-1,activity,file,position,view).show();
   }
   
   /**
    * Listener for the waiting dialog opened by showOwner. When that dialog is shown, one runnable
    * fetches remoteFile.getMimeType() and dismisses the waiting dialog; a second runnable, given
    * to runInBackground with it, shows showowner_error when the value is null or showowner_desc
    * with the name in {0} and the value in {1}.
    */
   static final class OwnerLookupListener
      implements DialogInterface.OnShowListener {
      final RemoteFile remoteFile;
      final Activity activity;
      String[] ownerHolder;
      OwnerLookupListener(RemoteFile remoteFile,
                          Activity activity) {
         this.remoteFile=remoteFile;
         this.activity=activity;
         // A one-element array so both anonymous runnables can share the fetched value.
         ownerHolder = new String[1];
      }
      @Override public void onShow(final DialogInterface d) {
         AppUtils.runInBackground(new Runnable() {@Override public void run() {
            ownerHolder[0]=remoteFile.getMimeType();
            AppUtils.dismissSafely(d);
         }},
         new Runnable() {@Override public void run() {
            ShowAgainDialog dialog = ownerHolder[0]==null?new ShowAgainDialog(activity,activity.getString(R.string.showowner),
                       activity.getString(R.string.showowner_error).replace("{0}",remoteFile.name()),
                       false,false):
                       new ShowAgainDialog(activity,activity.getString(R.string.showowner),
                       AppUtils.formatParagraphs(activity.getString(R.string.showowner_desc).replace("{0}",remoteFile.name()).replace("{1}",ownerHolder[0])),
                       false,false);
            dialog.getIndex();
         }},activity);
      }
   }
   
   /**
    * getCurrentPath runs the sync only for types above StorageConstants.flagCompressed; for other
    * types it does nothing. Folders use copyInBackground with an inline result handler; single
    * files use syncRemoteFile with SyncResultRunnable.
    */
   static final class SyncDialog
      extends ShowAgainDialog {
      final File file;
      final RemoteFile remoteFile;
      final Activity activity;
      SyncDialog(Activity activity_,
                 CharSequence title, CharSequence msg,
                 File file_, RemoteFile remoteFile_, Activity that) {
         super(activity_, title, msg);
         file=file_;
         remoteFile=remoteFile_;
         activity=that;
      }
      @Override public void getCurrentPath() {
         if(file.isDirectory()) {
            if(remoteFile.type()>StorageConstants.flagCompressed) {
               // The one-element array receives the result code that the completion runnable
               // reads.
               final int[] result = new int[1];
               StorageRegistry.copyInBackground(activity,remoteFile,file,result,new Runnable() {
                  @Override public void run() {
                     if(result[0]==StorageRegistry.RESULT_SUCCESS) {
                        Toast.makeText(activity,R.string.syncserver_ok,Toast.LENGTH_SHORT).show();
                     }
                     else if(result[0]!=StorageRegistry.RESULT_CANCELLED) {
                        Toast.makeText(activity,R.string.syncserver_fail,Toast.LENGTH_SHORT).show();
                     }
                  }});
            }
         }
         else if(remoteFile.type()>StorageConstants.flagCompressed) {
            final int[] result = new int[1];
            StorageRegistry.syncRemoteFile(activity,remoteFile,file,result,new SyncResultRunnable(this, result),false);
         }
      }
   }
   
   /**
    * Completion step for a single-file sync. It closes progress dialogs, refreshes the cached size
    * and date of image files through updateFileMeta, then reports success, failure or, for a
    * cancel, nothing.
    */
   static final class SyncResultRunnable implements Runnable {
      final SyncDialog dialog;
      final int[] outcome;
      SyncResultRunnable(SyncDialog d, int[] result) {
         dialog = d;
         outcome=result;
      }
      @Override public void run() {
         ProgressHelper.dismissAll();
         String name = dialog.file.getName();
         if(AppUtils.isImageExt(AppUtils.getFileExtensionLower(name))) {
            updateFileMeta(dialog.remoteFile,dialog.file.getParentFile(),name,dialog.activity);
         }
         if(outcome[0]==StorageRegistry.RESULT_SUCCESS) {
            Toast.makeText(dialog.activity,R.string.syncserver_ok,Toast.LENGTH_SHORT).show();
         }
         else if(outcome[0]!=StorageRegistry.RESULT_CANCELLED) {
            Toast.makeText(dialog.activity,R.string.syncserver_fail,Toast.LENGTH_SHORT).show();
         }
      }
   }
   
   /**
    * Deletes the DocumentFiles in records after confirmation. getCurrentPath opens a waiting
    * dialog whose listener runs CountDeletable, which deletes and counts, and then
    * ReportDeleteResult, which dismisses the dialog and reports.
    */
   static final class DeleteConfirmDialog
      extends ShowAgainDialog {
      final Activity activity;
      final List records;
      DeleteConfirmDialog(Activity activity_, CharSequence title,
                          CharSequence msg,
                          Activity that, List records_) {
         super(activity_, title, msg);
         activity=that;
         records=records_;
      }
      @Override public void getCurrentPath() {
         AppUtils.showWaitingDialog(activity, new DeleteCountListener(this));
      }
      static final class DeleteCountListener
         implements DialogInterface.OnShowListener {
         final DeleteConfirmDialog owner;
         /**
          * Shared by the delete runnable, which increments it, and the report runnable, which
          * reads it.
          */
         int deletedCount;
         DeleteCountListener(DeleteConfirmDialog d) {
            owner=d;
            deletedCount=0;
         }
         @Override public void onShow(final DialogInterface d) {
            AppUtils.runInBackground(new CountDeletable(this),new ReportDeleteResult(this,d),owner.activity);
         }
         
         static final class CountDeletable implements Runnable {
            final DeleteCountListener listener;
            CountDeletable(DeleteCountListener l) {
               listener = l;
            }
            @SuppressWarnings("unchecked")
            @Override public void run() {
               for(DocumentFile record: (List<DocumentFile>)listener.owner.records)
                  if(record.delete()) listener.deletedCount++;
            }
         }
         static final class ReportDeleteResult implements Runnable {
            final DeleteCountListener listener;
            final DialogInterface dialog;
            ReportDeleteResult(DeleteCountListener listener_, DialogInterface dialog_) {
               listener = listener_; dialog = dialog_;
            }
            @Override public void run() {
               AppUtils.dismissSafely(dialog);
               // No deletions show notdeleted, a partial result shows notdeleted2, and a full
               // result shows no toast.
               if(listener.deletedCount==0) {
                  Toast.makeText(listener.owner.activity,R.string.notdeleted,Toast.LENGTH_SHORT).show();
               }
               else if(listener.deletedCount!=listener.owner.records.size()) {
                  Toast.makeText(listener.owner.activity,R.string.notdeleted2,Toast.LENGTH_SHORT).show();
               }
               // On page 0 of MainActivity, the list title is saved for the current directory
               // before the list is reopened and selection mode ends.
               if((listener.owner.activity instanceof MainActivity)&&(MainActivity.pager.getCurrentItem()==0)) {
                  MainActivity.positions.put(MainActivity.currentDir,MainActivity.fileList.getTitle());
                  MainActivity.fileList.openFile(null);
                  ((MainActivity)listener.owner.activity).endActionMode();
               }
            }
         }
      }
   }
   
   /**
    * Text-file menu without move or copy; positions follow the items built in showTextFileMenu,
    * and any unmatched position, including 0, deletes.
    */
   static final class FileMenu
      extends ChoiceDialog {
      final MainActivity activity;
      final File file;
      final int position;
      final View view;
      FileMenu(Activity that, String title,
               String[] items, int selectedPosition_,
               MainActivity activity_, File file_, int i,
               View view_) {
         super(that, title, items, selectedPosition_);
         activity=activity_;
         file=file_;
         position=i;
         view=view_;
      }
      @Override public void onItemSelected() {
         switch(selectedPosition) {
         case 4:
            activity.openFileWith(file,null,false,false,2,4,false);
            break;
         case 3:
            reorganizeFile(activity,file);
            break;
         case 2:
            // Second menu for the part count; its positions are mapped to 2, 5 or 10 parts by
            // DivideMenu.
            String[] items = new String[] { activity.getString(R.string.divide2), activity.getString(R.string.divide5), activity.getString(R.string.divide10)};
            new DivideMenu(this,activity,activity.getString(R.string.divide_file),items,-1).show();
            break;
         case 1:
            renameFile(activity,new StorageFile(file));
            break;
         default:
            deleteSingle(activity,file,position,view,false);
         }
      }
      /**
       * Position 2 divides into 10 parts, 1 into 5, and any other position into 2.
       */
      static final class DivideMenu
         extends ChoiceDialog {
         private final FileMenu menu;
         DivideMenu(FileMenu m, Activity that,
                    String title, String[] items, int selectedPosition_) {
            super(that,title,items,selectedPosition_);
            menu=m;
         }
         @Override public void onItemSelected() {
            switch(this.selectedPosition) {
            case 2: divideFile(menu.activity,menu.file,10); break;
            case 1: divideFile(menu.activity,menu.file,5); break;
            default: divideFile(menu.activity,menu.file,2);
            }
         }
      }
   }
   
   /**
    * Text-file menu with move and copy: position 2 calls moveOrCopySingle with mode 3 (move) and 3
    * with mode 2 (copy); the rest mirrors FileMenu with the later items shifted by two.
    */
   static final class ExtendedFileMenu
      extends ChoiceDialog {
      final MainActivity activity;
      final File file;
      final int position;
      final View view;
      ExtendedFileMenu(Activity that, String title,
                       String[] items, int selectedPosition_,
                       MainActivity activity_, File file_, int i,
                       View view_) {
         super(that, title, items, selectedPosition_);
         activity=activity_;
         file=file_;
         position=i;
         view=view_;
      }
      @Override public void onItemSelected() {
         switch(selectedPosition) {
         case 6:
            activity.openFileWith(file,null,false,false,2,4,false);
            break;
         case 5:
            reorganizeFile(activity,file);
            break;
         case 4:
            String[] items = new String[] { activity.getString(R.string.divide2),
                                            activity.getString(R.string.divide5),
                                            activity.getString(R.string.divide10) };
            new ExtendedDivideMenu(this,activity,activity.getString(R.string.divide_file),items,-1).show();
            break;
         case 2:
            DialogUtils.moveOrCopySingle(activity,file,position,3,view);
            break;
         case 3:
            DialogUtils.moveOrCopySingle(activity,file,position,2,view);
            break;
         case 1:
            renameFile(activity,new StorageFile(file));
            break;
         default:
            deleteSingle(activity,file,position,view,false);
         }
      }
      /**
       * Same part-count mapping as DivideMenu: 2 gives 10 parts, 1 gives 5, others 2.
       */
      static final class ExtendedDivideMenu
         extends ChoiceDialog {
         private final ExtendedFileMenu menu;
         ExtendedDivideMenu(ExtendedFileMenu m, Activity that,
                            String title, String[] items, int selectedPosition_) {
            super(that,title,items,selectedPosition_);
            menu=m;
         }
         @Override public void onItemSelected() {
            switch(this.selectedPosition) {
            case 2: divideFile(menu.activity,menu.file,10); break;
            case 1: divideFile(menu.activity,menu.file,5); break;
            default:
               divideFile(menu.activity,menu.file,2);
            }
         }
      }
   }
   
   /**
    * Posted to the UI thread with fields set beforehand; run converts them to a percentage.
    */
   static final class ProgressUpdater implements Runnable {
      NumberProgressBar progressBar;
      int maxValue;
      int currentValue;
      @Override public void run() {
         if(maxValue>0) {
            // The long multiplication avoids int overflow: 30,000,000 of 60,000,000 gives
            // 3,000,000,000 before division, beyond int range, and yields 50. With maxValue 0 the
            // bar is left unchanged.
            progressBar.setProgress((int)(100l* currentValue/maxValue));
         }
      }
   }
   
   /**
    * Confirmation built by confirmTransfer. getUri starts a direct transfer to file when noClicked
    * is set and a destination exists, and afterwards MoveFilesRunnable opens the destination.
    * getCurrentPath puts the selection on the clipboard for a later paste and, in move mode,
    * restores the list selection on page 0 or refreshes page 2.
    */
   static final class MoveFilesDialog
      extends ShowAgainDialog {
      final List items;
      final int mode;
      final MainActivity activity;
      final List selectedPositions;
      final File file;
      MoveFilesDialog(Activity that, CharSequence title, CharSequence msg,
                      CharSequence yesTxt, boolean my1,
                      boolean my2, boolean my3,
                      CharSequence neutralTxt, boolean my4,
                      List items_, int mode_,
                      MainActivity activity_,
                      List selectedPositions_,
                      File f) {
         super(that, title, msg, yesTxt, my1,
               my2, my3,
               neutralTxt, my4);
         items = items_;
         mode=mode_;
         activity=activity_;
         selectedPositions=selectedPositions_;
         file=f;
      }
      @Override public void getUri() {
         if(noClicked&&file!=null) {
            // The clipboard is cleared during the direct transfer and filled with the selection
            // only in MoveFilesRunnable.
            MainActivity.clipboard = null;
            activity.endActionMode();
            boolean openAfter = items.size()==1&&!isChecked();
            // Bit 18 (262144) is set when one item is transferred and isChecked() is false, and
            // cleared otherwise; it is saved so confirmTransfer can preset the checkbox next time.
            MainActivity.fileOpt2=openAfter?(MainActivity.fileOpt2|(1<<18)):(MainActivity.fileOpt2&~(1<<18));
            MainActivity.saveSettings(activity);
            PathUtils.startTransfer(activity,new MainActivity.FileSelection(items,mode),file,false,openAfter,
                                  new MoveFilesRunnable(this));
         }
      }
      /**
       * Runs when the direct transfer finishes: it puts the transferred selection on the
       * clipboard, ends selection mode and opens the destination in the file list.
       */
      static final class MoveFilesRunnable implements Runnable {
         final MoveFilesDialog dialog;
         MoveFilesRunnable(MoveFilesDialog dialog_) {
            dialog=dialog_;
         }
         @Override public void run() {
            MainActivity.clipboard = new MainActivity.FileSelection(dialog.items,dialog.mode);
            dialog.activity.endActionMode();
            MainActivity.fileList.openFile(dialog.file);
         }
      }
      @Override public void getCurrentPath() {
         MainActivity.clipboard = new MainActivity.FileSelection(items,mode);
         Toast.makeText(activity,mode==3?R.string.moved:R.string.copied,Toast.LENGTH_SHORT).show();
         activity.endActionMode();
         if(mode==3) {
            if(MainActivity.pager.getCurrentItem()==0) {
               MainActivity.fileList.setSelection(selectedPositions);
            }
            else if(MainActivity.pager.getCurrentItem()==2) {
               MainActivity.fileFragment.refresh();
            }
         }
      }
   }
   
   /**
    * Confirmation built by deleteFiles. getUri only runs the completion runnable; getCurrentPath
    * deletes under a waiting dialog through DeleteFilesTask, whose result step reports on the UI
    * thread, updates whichever page is showing and then runs the completion runnable.
    */
   static final class DeleteFilesDialog
      extends ShowAgainDialog {
      final Activity activity;
      final List files;
      final Runnable onDone;
      DeleteFilesDialog(Activity that, CharSequence title, CharSequence msg,
                        Activity activity_,
                        List files_,
                        Runnable r) {
         super(that, title, msg);
         activity=activity_;
         files=files_;
         onDone=r;
      }
      @Override public void getUri() {
         if(onDone!=null) onDone.run();
      }
      @Override public void getCurrentPath() {
         AppUtils.runWithWaitingDialog(activity, new DeleteFilesTask(this));
      }
      static final class DeleteFilesTask implements Runnable {
         final DeleteFilesDialog dialog;
         DeleteFilesTask(DeleteFilesDialog q) {
            dialog=q;
         }
         @Override public void run() {
            // The list returned by removeBookmarksFor is used as the set of deleted files in the
            // result step.
            final List<File> deleted = AppUtils.removeBookmarksFor(dialog.files,dialog.activity);
            dialog.activity.runOnUiThread(new DeleteFilesResult(this,deleted));
         }
         static final class DeleteFilesResult implements Runnable {
            final DeleteFilesTask task;
            final List deleted;
            DeleteFilesResult(DeleteFilesTask t, List deleted_) {
               task = t; deleted = deleted_;
            }
            @SuppressWarnings("unchecked")
            @Override public void run() {
               int i = 0;
               for(File file : (List<File>)task.dialog.files) {
                  // File.equals compares paths, so only entries returned in the deleted list
                  // count.
                  if(deleted.contains(file)) i++;
               }
               // No deletions show notdeleted and stop there; a partial result shows notdeleted2
               // and still refreshes the lists.
               if(i==0) {
                  Toast.makeText(task.dialog.activity,R.string.notdeleted,Toast.LENGTH_SHORT).show();
               }
               else {
                  if(i!=task.dialog.files.size()) {
                     Toast.makeText(task.dialog.activity,R.string.notdeleted2,Toast.LENGTH_SHORT).show();
                  }
                  MainActivity.filesChanged=true;
                  if(task.dialog.activity instanceof MainActivity) {
                     if(MainActivity.pager.getCurrentItem()==0) {
                        // On page 0 the deleted files are dropped from the list items and the list
                        // is reopened; on page 2 the fragment is given the deleted list and
                        // refreshed.
                        AppUtils.removeFileRefs(MainActivity.fileList.getItems(),deleted);
                        MainActivity.positions.put(MainActivity.currentDir, MainActivity.fileList.getTitle());
                        MainActivity.fileList.openFile(null);
                        ((MainActivity)task.dialog.activity).endActionMode();
                     }
                     else if(MainActivity.pager.getCurrentItem()==2) {
                        MainActivity.fileFragment.setFiles(deleted);
                        MainActivity.fileFragment.setEnabledState(true);
                        MainActivity.fileFragment.refresh();
                     }
                  }
               }
               // Runs after every outcome, including when nothing was deleted.
               if(task.dialog.onDone!=null) task.dialog.onDone.run();
            }
         }
      }
   }
   
   /**
    * Confirmation built by confirmMoveOrCopy. Unlike MoveFilesDialog, getUri always clears the
    * clipboard and ends selection mode, and starts a direct transfer only when noClicked is set
    * and a destination exists, never opening the result; getCurrentPath behaves as in
    * MoveFilesDialog.
    */
   static final class MoveDialog
      extends ShowAgainDialog {
      final List items;
      final int mode;
      final MainActivity activity;
      final List selectedPositions;
      final File file;
      MoveDialog(Activity that, final CharSequence title, final CharSequence msg,
                 final CharSequence yesTxt, boolean my1,
                 boolean my2, boolean my3,
                 final CharSequence neutralTxt, boolean my4,
                 final List items_,
                 final int mode_, final MainActivity activity_,
                 List selectedPositions_,
                 File f) {
         super(that, title, msg, yesTxt, my1,
               my2, my3,
               neutralTxt, my4);
         items = items_;
         mode=mode_;
         activity=activity_;
         selectedPositions=selectedPositions_;
         file=f;
      }
      @Override public void getUri() {
         MainActivity.clipboard = null;
         activity.endActionMode();
         if(noClicked&&file!=null)
         PathUtils.startTransfer(activity,new MainActivity.FileSelection(items,mode),file,false,false,
                               new MoveDoneRunnable(this));
      }
      /**
       * Runs after the direct transfer: it puts the selection back on the clipboard, ends
       * selection mode and opens the destination in the file list.
       */
      static final class MoveDoneRunnable implements Runnable {
         final MoveDialog dialog;
         MoveDoneRunnable(MoveDialog dialog_) {
            dialog=dialog_;
         }
         @Override public void run() {
            MainActivity.clipboard = new MainActivity.FileSelection(dialog.items,dialog.mode);
            dialog.activity.endActionMode();
            MainActivity.fileList.openFile(dialog.file);
         }
      }
      @Override public void getCurrentPath() {
         MainActivity.clipboard = new MainActivity.FileSelection(items,mode);
         Toast.makeText(activity,mode==3?R.string.moved:R.string.copied,Toast.LENGTH_SHORT).show();
         activity.endActionMode();
         if(mode==3) {
            if(MainActivity.pager.getCurrentItem()==0) {
               MainActivity.fileList.setSelection(selectedPositions);
            }
            else if(MainActivity.pager.getCurrentItem()==2) {
               MainActivity.fileFragment.refresh();
            }
         }
      }
   }
   
   /**
    * Confirmation built by deleteRemoteFiles. getCurrentPath opens a progress dialog, with layout
    * deleting2 for fewer than two items and deleting otherwise, whose listener starts
    * DeleteAsyncTask; onDone runs as soon as showDialogWithLayout returns, independent of how far
    * the deletion has got.
    */
   static final class DeleteProgressDialog extends ShowAgainDialog {
      final Activity activity;
      final boolean showProgress;
      final List files;
      final Runnable onDone;
      DeleteProgressDialog(Activity activity_,
                           CharSequence title, CharSequence msg,
                           Activity that, boolean showProgress_,
                           List files_,
                           Runnable r) {
         super(activity_, title, msg);
         activity=that;
         showProgress=showProgress_;
         files=files_;
         onDone=r;
      }
      @Override public void getUri() {
         if(onDone!=null) onDone.run();
      }
      @Override public void getCurrentPath() {
         AppUtils.showDialogWithLayout(activity, new DeleteProgressListener(this),
                                       files.size()<2?R.layout.deleting2:R.layout.deleting);
         if(onDone!=null) onDone.run();
      }
      static final class DeleteProgressListener
         implements DialogInterface.OnShowListener {
         final DeleteProgressDialog owner;
         DeleteProgressListener(DeleteProgressDialog d) {
            owner=d;
         }
         @Override public void onShow(final DialogInterface d) {
            Dialog dialog = (Dialog)d;
            final NumberProgressBar progressBar = (NumberProgressBar) dialog.findViewById(R.id.prog);
            final TextView descView = (TextView) dialog.findViewById(R.id.desc);
            final Button cancelButton = (Button) dialog.findViewById(R.id.cnl);
            // One-element array shared by the cancel button's listener and the background loop,
            // which reads it after each item.
            final int[] cancelState = new int[1];
            final List deleted = new ArrayList();
            final List deletedFiles = new ArrayList();
            // With a single item the bar maximum and the cancel listener are not set, matching the
            // layout chosen for fewer than two items.
            if(owner.showProgress) {
               progressBar.setMax(owner.files.size());
               cancelButton.setOnClickListener(new CancelClickListener(cancelState));
            }
            // The empty argument array is ignored; doInBackground walks owner.files instead.
            new DeleteAsyncTask(this, deleted, cancelState,
                                deletedFiles, descView,
                                progressBar, dialog)
            .execute(new RemoteFile[0]);
         }
         @SuppressWarnings("unchecked")
         static final class DeleteAsyncTask extends AsyncTask<RemoteFile, Integer, Integer> {
            String label = "";
            final DeleteProgressListener listener;
            final List deleted;
            final int[] cancelState;
            final List deletedFiles;
            final TextView descView;
            final NumberProgressBar progressBar;
            final Dialog dialog;
            DeleteAsyncTask(DeleteProgressListener l, List deleted_,
                            int[] cancelState_, List deletedFiles_,
                            TextView t,
                            NumberProgressBar p, Dialog d) {
               listener = l;
               deleted=deleted_;
               cancelState=cancelState_;
               deletedFiles=deletedFiles_;
               descView=t;
               progressBar=p;
               dialog=d;
            }
            /**
             * Cache entries are removed with deleteCacheEntry and report their name as the label;
             * types above flagCompressed are deleted on the server. In both cases the local copy
             * is deleted recursively after success and progress is published. Entries of any other
             * type are skipped without progress. The result is always RESULT_SUCCESS.
             */
            @Override protected Integer doInBackground(final RemoteFile... files) {
               int i = 0;
               for(RemoteFile remote: (List<RemoteFile>)listener.owner.files) {
                  if(remote.type()==StorageConstants.kindCache) {
                     if(StorageRegistry.deleteCacheEntry(remote)) {
                        deleted.add(remote);
                        AppUtils.deleteRecursively(remote.toLocalFile(listener.owner.activity));
                     }
                     label = remote.name();
                     publishProgress(++i);
                     // Cancel is checked only after an item is finished, so the item in progress
                     // is always completed.
                     if(cancelState[0]==StorageRegistry.RESULT_CANCELLED) break;
                  }
                  else if(remote.type()>StorageConstants.flagCompressed) {
                     if(remote.delete()) {
                        deleted.add(remote);
                        AppUtils.deleteRecursively(remote.toLocalFile(listener.owner.activity));
                     }
                     publishProgress(++i);
                     if(cancelState[0]==StorageRegistry.RESULT_CANCELLED) break;
                  }
               }
               // For every deleted entry, bookmarks and the read mark of its local path are
               // removed, and the local File is collected for page 2's refresh.
               SharedPreferences state = listener.owner.activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
               for(RemoteFile remote: (List<RemoteFile>)deleted) {
                  File local = remote.toLocalFile(listener.owner.activity);
                  MainActivity.removeBookmarks(state,local.getAbsolutePath(),remote.isDirectory2());
                  ReadStateManager.unmarkRead(local.getAbsolutePath(),true);
                  deletedFiles.add(local);
               }
               return StorageRegistry.RESULT_SUCCESS;
            }
            @Override protected void onPostExecute(final Integer result) {
               // Toasts follow the same rule as the other deletes: none deleted, some deleted, or
               // all deleted with no toast.
               if(deleted.size()==0) {
                  Toast.makeText(listener.owner.activity,R.string.notdeleted,Toast.LENGTH_SHORT).show();
               }
               else {
                  if(deleted.size()!=listener.owner.files.size()) {
                     Toast.makeText(listener.owner.activity,R.string.notdeleted2,Toast.LENGTH_SHORT).show();
                  }
                  if(MainActivity.pager.getCurrentItem()==0) {
                     StorageRegistry.removeFileEntries(MainActivity.fileList.getItems(),deleted);
                     MainActivity.positions.put(MainActivity.currentSource, MainActivity.fileList.getTitle());
                     // On page 0 the progress dialog is handed to ProgressHelper instead of being
                     // dismissed here, and the early return skips the dismiss below.
                     ProgressHelper.setReadingDialog(dialog);
                     MainActivity.fileList.openFile(null);
                     ((MainActivity)listener.owner.activity).endActionMode();
                     return;
                  }
                  if(MainActivity.pager.getCurrentItem()==2) {
                     MainActivity.fileFragment.setFiles(deletedFiles);
                     MainActivity.fileFragment.setEnabledState(true);
                     MainActivity.fileFragment.refresh();
                     // Set only on the page-2 path; page 0 and the nothing-deleted case leave
                     // filesChanged as it is.
                     MainActivity.filesChanged = true;
                  }
               }
               AppUtils.dismissSafely(dialog);
            }
            /**
             * The label is only updated for cache entries, so other types show the last cache name
             * or stay empty; nothing changes without a progress display.
             */
            @Override protected void onProgressUpdate(final Integer... values) {
               if(listener.owner.showProgress) {
                  descView.setText(label);
                  progressBar.setProgress(values[0]);
               }
            }
         }
         /**
          * Only records the cancel request; the background loop stops after the item it is working
          * on.
          */
         static final class CancelClickListener
            implements View.OnClickListener {
            final int[] cancelState;
            CancelClickListener(int[] i1) { cancelState=i1; }
            @Override public void onClick(View v) {
               cancelState[0] = StorageRegistry.RESULT_CANCELLED;
            }
         }
      }
   }
}
