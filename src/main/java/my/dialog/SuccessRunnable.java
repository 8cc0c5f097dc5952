/*
 * Follow-up to askBeforeOpen: reads the one-element slot shared with RetryRunnable and runs the
 * IndexTask callback.
 */
package my.dialog;

    class SuccessRunnable implements Runnable {
        final RetryRunnable owner;
        final int[] out;
        SuccessRunnable(RetryRunnable owner, int[] out){
            this.owner = owner;
            this.out = out;
        }
        @Override
        public void run() {
            // Only continue when the dialog reported acceptance
            if(out[0]==FileUtils.RESULT_ACCEPT) {
                owner.owner.callback.run();
            }
        }
    }
