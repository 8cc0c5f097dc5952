package my.dialog;

/**
 * Shows a directory entry; ClickHandler runs it through AppUtils.executeAsync.
 */
class ReloadAction implements Runnable {
    final ClickHandler handler;

    ReloadAction(ClickHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        this.handler.adapter.fragment.showItem(this.handler.remote, true, false, true);
    }
}
