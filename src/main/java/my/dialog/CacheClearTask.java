/*
 * Passed by UriPickCallback to PathUtils.confirmDelete. When run, it stores the file list's title
 * under the current directory in MainActivity.positions, then calls openFile with a null file.
 */
package my.dialog;

import java.io.File;

class CacheClearTask implements Runnable {
    final UriPickCallback owner;
    CacheClearTask(UriPickCallback owner) {
        this.owner = owner;
    }
    @Override
    public void run(){
        MainActivity.positions.put(MainActivity.currentDir, MainActivity.fileList.getTitle());
        owner.fragment.openFile((File) null);
    }
}
