package my.dialog;

class ImageRecycleViewHorizontal$ImageAdapter$BitmapLoadTask$RevealRunnable implements Runnable {
    final ImageRecycleViewHorizontal$ImageAdapter$BitmapLoadTask task;

    ImageRecycleViewHorizontal$ImageAdapter$BitmapLoadTask$RevealRunnable(ImageRecycleViewHorizontal$ImageAdapter$BitmapLoadTask task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        // Only reveal if the holder still shows this position and its thumbnail is attached, since
        // a recycled holder may belong to another item now.
        if (this.task.position == this.task.holder.getAdapterPosition() && this.task.holder.thumbnail.isAttachedToWindow()) {
            // 8 is View.GONE.
            this.task.holder.subtitleView.setVisibility(8);
            this.task.adapter.refreshHolder(this.task.holder, this.task.position, false);
        }
    }
}
