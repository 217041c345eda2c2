/*
 * Feeds the search field's drop-down with saved phrases. When the field filters,
 * runQueryOnBackgroundThread gets a cursor from the database adapter, newView inflates a one-line
 * drop-down row, and bindView puts the phrase column's text into it. convertToString gives the
 * text placed in the field when a suggestion is picked.
 */
package com.zenrodor.imagesearch;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

class PhraseCursorAdapter extends CursorAdapter {

        final ImageSearch search;

        public PhraseCursorAdapter(ImageSearch search, Context context, Cursor c) {
            super(context, c);
            this.search = search;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // After onDestroy the database adapter is null and this returns null, so the drop-down
            // gets no rows.
            if (search.dbAdapter != null)
                if (getFilterQueryProvider() != null) {
                    return getFilterQueryProvider().runQuery(constraint);
                } else {
                    String phrase = (constraint != null ? constraint.toString() : null);
                    return search.dbAdapter.getMatchingPhrases(phrase);
                }
            return null;
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            return getPhrase(cursor);
        }

        public String getPhrase(Cursor cursor) {
            // Throws if the cursor has no phrase column.
            return cursor.getString(cursor.getColumnIndexOrThrow("phrase"));
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String phrase = getPhrase(cursor);
            TextView textView = (TextView)view;
            textView.setText(phrase); 
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(
                    android.R.layout.simple_dropdown_item_1line, parent, false);
            return view;
        }

}
