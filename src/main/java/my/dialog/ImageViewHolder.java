/*
 * Keeps a list row's layout together with its thumbnail and two text views, so they can be set
 * directly when the row is bound.
 */
package my.dialog;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ImageViewHolder extends RecyclerView.ViewHolder
{
	public ImageView thumbnail;
	public TextView titleView;
	public TextView subtitleView;

	public ImageViewHolder(RelativeLayout configView,ImageView thumbnail,TextView titleView,TextView pathView)
	{
		super(configView);
		this.thumbnail=thumbnail;
		this.titleView=titleView;
		// The pathView argument is stored as subtitleView.
		this.subtitleView=pathView;
	}
}
