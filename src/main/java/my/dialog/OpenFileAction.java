/*
 * Opens the clicked row's local file through the activity; ClickHandler hands it on as the
 * follow-up action.
 */
package my.dialog;

class OpenFileAction implements Runnable {
    final ClickHandler handler;

    OpenFileAction(ClickHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        this.handler.adapter.fragment.activity.openFile(this.handler.file, null, false, false);
    }
}
