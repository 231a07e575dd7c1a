/*
 * Fills ticket list rows from a cursor. newView inflates a row and attaches a ViewHolder of its
 * three TextViews as the view tag. bindView reads that tag back to show the dashed ticket id, the
 * first and last name joined by a space, and the seats. It marks checked-in tickets with a
 * background drawable.
 */
package com.gartatia.boxoffice;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

class TicketListAdapter extends CursorAdapter {
	public final static String TAG = "tsbo_TicketListAdapter";
	Cursor bigCursor = null;
	LayoutInflater inflater = null;
	ViewHolder holder = null;

	public TicketListAdapter(Context context, Cursor c) {
		super(context, c);
		bigCursor = c;

		if (inflater == null)
			inflater = LayoutInflater.from(context);
	}

	/**
	 * note that this contains a hard-coded value of date this ticket was
	 * checked that converts string length > 5 to boolean
	 */
	private static Boolean isCheckedIn(Cursor cur) {
		// A lastcheck of five characters or fewer, including the empty string written by
		// Contract.Ticket.uncheck, counts as not checked in; six or more counts as checked in.
		return BoxOffice.getValue(cur, "lastcheck").length() > 5;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// newView sets the tag, so this cast depends on every row having been created there.
		holder = (ViewHolder) view.getTag();
		String ticketid = BoxOffice.IDAddDash(BoxOffice.getValue(cursor, "_id"));

		holder.ticketid.setText(ticketid);

		// Both branches set the background, because a recycled row may still show the drawable
		// from an earlier checked-in ticket.
		if (isCheckedIn(cursor))
			holder.ticketid.setBackgroundResource(R.drawable.checky);
		else
			holder.ticketid.setBackgroundColor(Color.TRANSPARENT);

		holder.info.setText(BoxOffice.getValue(cursor, "fname") + " "
		        + BoxOffice.getValue(cursor, "lname"));
		holder.seats.setText(BoxOffice.getValue(cursor, "seats"));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.ticketlist_stuff, null);

		holder = new ViewHolder(v);
		v.setTag(holder);

		return v;
	}

	@Override
	public Cursor getCursor() {
		return bigCursor;
	}

	/********************************************************************************
	 * convenience object for speeding up listview.
	 *********************************************************************************/
	static class ViewHolder {
		TextView ticketid;
		TextView info;
		TextView seats;

		public ViewHolder(View v) {
			ticketid = (TextView) v.findViewById(R.id.ticketlistitem1);
			info = (TextView) v.findViewById(R.id.ticketlistitem2);
			seats = (TextView) v.findViewById(R.id.ticketlistitem3);
		}
	}
}
