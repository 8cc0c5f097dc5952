/*
 * Runs on the UI thread with the index found by IndexTask. An index of 0 runs the callback at once
 * with no prompt. A positive index calls askBeforeOpen with a one-element result slot, preset to
 * RESULT_PRESET when the task's flag is set. SuccessRunnable reads that slot later.
 */
package my.dialog;

    class RetryRunnable implements Runnable {
        final int index;
        final IndexTask owner;
        RetryRunnable(IndexTask owner, int index){
            this.owner = owner;
            this.index = index;
        }
        @Override
        public void run() {
            if(index > 0){
                int[] out = new int[1];
                if(owner.flag){
                    out[0] = FileUtils.RESULT_PRESET;
                }
                FileUtils.askBeforeOpen(owner.activity, owner.remote, owner.file, out, new SuccessRunnable(this,out), false);
            }else{
                owner.callback.run();
            }
        }
    }
