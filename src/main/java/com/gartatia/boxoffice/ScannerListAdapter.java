/*
 * Binds Blotter rows to list items: newView inflates the item layout and tags it with a ViewHolder
 * for its three text views, and bindView fills those from the row's type, subtype and description
 * columns and colours the row by whether its subtype is one of the three error subtypes. The
 * activity passes in new cursors through changeCursor as its loader delivers them.
 */
package com.gartatia.boxoffice;

import android.content.Context;
import android.database.Cursor;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.gartatia.boxoffice.data.Contract;

/**
 * A list adapter for scanner log (blotter) entries
 */
class ScannerListAdapter extends CursorAdapter {

	public static final String TAG = "tsbo_ScannerListAdapter";
	Cursor cursor = null;
	LayoutInflater inflater = null;
	ViewHolder holder = null;

	public ScannerListAdapter(Context context, Cursor c) {
		super(context, c);
		// Keeps the constructor's cursor in its own field, which getCursor returns.
		cursor = c;
		if (inflater == null) {
			inflater = LayoutInflater.from(context);
		}
	}

	/**
	 * Defines if a log item represents some sort of error.
	 * Error log items display with the error background color.
	 */
	static Boolean isLogError(Cursor ticketCur) {

		boolean returnVal;
		// Compares the current row's subtype with error, scanerror and posterror; the cursor must
		// already sit on the row.
		if (BoxOffice.getValue(ticketCur, "subtype").equals(Contract.Blotter.subtypes[Contract.Blotter._error])
				|| BoxOffice.getValue(ticketCur, "subtype").equals(Contract.Blotter.subtypes[Contract.Blotter._scanerror])
				|| BoxOffice.getValue(ticketCur, "subtype").equals(Contract.Blotter.subtypes[Contract.Blotter._posterror])) {

			returnVal = true;
		} else {
			returnVal = false;
		}
		return returnVal;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Relies on the holder that newView stored as the view's tag.
		holder = (ViewHolder) view.getTag();

		if (cursor != null)
		{
			try {

				holder.type.setText(BoxOffice.getValue(cursor, "type"));
				holder.subtype.setText(BoxOffice.getValue(cursor, "subtype"));
				if (isLogError(cursor)) {
					view.setBackgroundColor(BoxOffice.theResources.getColor(R.color.scanlist_error));
				} else {
					view.setBackgroundColor(BoxOffice.theResources.getColor(R.color.scanlist_okay));
				}
				holder.description.setText(BoxOffice.getValue(cursor, "description"));
				// Web URLs in the description become tappable links.
				Linkify.addLinks(holder.description, Linkify.WEB_URLS);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		//view will be inflated
		View view = inflater.inflate(R.layout.scannerlist_item, null);

		//create viewholder
		holder = new ViewHolder(view);

		//set tag for viewholder
		view.setTag(holder);
		//return the view
		return view;
	}

	@Override
	public Cursor getCursor() {
		// Returns the cursor stored in the constructor.
		return cursor;
	}


	/**
	 * A simple class that stores references to the three item views.
	 */
	static class ViewHolder {

		TextView type;
		TextView subtype;
		TextView description;

		public ViewHolder(View base) {
			this.type = (TextView) base.findViewById(R.id.item1);
			this.subtype = (TextView) base.findViewById(R.id.item2);
			this.description = (TextView) base.findViewById(R.id.item3);

		}
	}

}
