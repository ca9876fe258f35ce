/*
 * Binds ListItem objects to rows inflated from the row layout, filling in a title, a sub-string
 * and an icon, and highlights the current renderer's row. getView reuses a recycled row when the
 * list supplies one and keeps a ViewWrapper in the row's tag, so each row's child views are looked
 * up only once. setCurrentUdn only stores the value; the highlight moves when the rows are next
 * bound.
 */
package com.lorrenex.nscreendoc.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrenex.nscreendoc.R;
import com.ht.dmc.devices.ListItem;
import com.ht.dmc.devices.RendererDevice;

import java.util.ArrayList;

/**
 * Rows of any ListItem. Only the renderer list sets currentUdn, and its items must be
 * RendererDevices, because getView casts them to one for the highlight.
 */
public class DeviceAdapter extends ArrayAdapter<ListItem>
{

	/**
	 * 
	 * Device List Adapter
	 */

	private LayoutInflater layoutInflater;
	/**
	 * A null value means no row is highlighted.
	 */
	private String currentUdn = null;

	public DeviceAdapter(Context context, int textViewResourceId, ArrayList<ListItem> list, Handler handler)
	{

		super(context, textViewResourceId, list);

		/*
		 * layoutInflater to inflate the rows of the list
		 */
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * Holds the wrapper of the row being bound; it is reassigned on every getView call, so it is
	 * meaningful only within that call.
	 */
	private ViewWrapper normalWrapper;

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;

		if (row == null)
		{

			// A new row gets a wrapper stored in its tag, so a later recycle can fetch the wrapper
			// instead of building a new one.
			row = layoutInflater.inflate(R.layout.row, null);
			normalWrapper = new ViewWrapper(row);
			row.setTag(normalWrapper);

		}
		else
		{
			normalWrapper = (ViewWrapper) row.getTag();
		}
		// Every row is put in the container form: icon and sub-string visible, with the title
		// aligned left and centered vertically.
		normalWrapper.setToContainer();
		normalWrapper.getTitle().setText(getItem(position).getTitle());
		normalWrapper.getClazz().setText(getItem(position).getSubString());

		normalWrapper.getImgType().setImageDrawable(
				getItem(position).getBitmap(getContext()));

		// Only the row whose UDN matches currentUdn is highlighted. The others are reset
		// explicitly, because recycled rows keep their old background. With a null currentUdn, no
		// row is highlighted and the item is not cast.
		if (this.getCurrentUdn() != null)
		{
			RendererDevice temp = (RendererDevice) getItem(position);
			if (temp.getUdn().equals(this.getCurrentUdn())){
				normalWrapper.setSelected();
			}
			else{
				normalWrapper.setNormal();
			}
		}
		else{
			normalWrapper.setNormal();
		}

		return row;
	}

	public String getCurrentUdn()
	{
		return currentUdn;
	}

	public void setCurrentUdn(String currentUdn)
	{
		this.currentUdn = currentUdn;
	}

	private class ViewWrapper
	{

		private View base;
		private ImageView img_class = null;
		private TextView txt_title = null;
		private TextView txt_clazz = null;
		private LinearLayout.LayoutParams normalParams = null;
		private LinearLayout.LayoutParams paddingParms = null;

		public ViewWrapper(View base)
		{
			this.base = base;
		}

		public void setNormal()
		{

			base.setBackgroundColor(Color.TRANSPARENT);
		}
		public void setSelected()
		{

			// A fixed, fully opaque color marks the current renderer; setNormal resets the row to
			// transparent.
			base.setBackgroundColor(0xff87cefa);
		}
		/**
		 * Built once per wrapper and then reused; setToMore uses it to center the title.
		 */
		private LinearLayout.LayoutParams getPaddingParams()
		{
			if (paddingParms == null)
			{
				paddingParms = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				paddingParms.gravity = Gravity.CENTER;

			}
			return paddingParms;
		}

		private LinearLayout.LayoutParams getNormalParams()
		{
			if (normalParams == null)
			{
				normalParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT);
				normalParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			}
			return normalParams;
		}

		private void TitleAlignLeft()
		{

			getTitle().setLayoutParams(getNormalParams());
		}

		private void setToContainer()
		{
			getImgType().setVisibility(View.VISIBLE);
			getClazz().setVisibility(View.VISIBLE);
			TitleAlignLeft();
		}

		/**
		 * Works like setToContainer but hides the sub-string line.
		 */
		private void setToItem()
		{
			getImgType().setVisibility(View.VISIBLE);
			getClazz().setVisibility(View.GONE);
			TitleAlignLeft();
		}

		/**
		 * Hides both the icon and the sub-string and centers the title on its own.
		 */
		private void setToMore()
		{
			getClazz().setVisibility(View.GONE);
			getImgType().setVisibility(View.GONE);

			getTitle().setLayoutParams(getPaddingParams());
		}

		/**
		 * Each getter looks up its child view on first use and keeps it, so later calls on a
		 * recycled row skip findViewById; the title, sub-string and icon map to the filename,
		 * filesize and ImageView01 ids.
		 */
		private TextView getTitle()
		{
			if (txt_title == null)
			{
				txt_title = (TextView) base.findViewById(R.id.filename);
			}

			return txt_title;
		}

		private TextView getClazz()
		{
			if (txt_clazz == null)
			{
				txt_clazz = (TextView) base.findViewById(R.id.filesize);
			}

			return txt_clazz;
		}

		private ImageView getImgType()
		{

			if (img_class == null)
			{
				img_class = (ImageView) base.findViewById(R.id.ImageView01);
			}

			return img_class;
		}
	}

}
