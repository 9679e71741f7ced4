/*
 * Shows the stored categories in a list and lets the user add, delete, rename and reorder them
 * through dialogs backed by DbAdapter. The database is opened in onCreate and closed in onDestroy,
 * and refreshCategory reloads the rows and copies each "category_name" into the list adapter.
 * Tapping a row stores its index in currentCategoryPos and opens a popup whose entries launch the
 * move, rename or delete actions, and all of them read the category map at that index. Each change
 * sets the shared flag MainActivity.CATEGORY_UPDATE to true and then calls refreshCategory.
 */
package com.dorvinor.andriod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.alnotro.mytodo.database.DbAdapter;

public class CategoryActivity extends ListActivity {
	public DbAdapter db;
	private static final int DIALOG_CATEGORY_PLUS_ID = 1;
	private static final int DIALOG_CATEGORY_MINUS_ID = 2;
	private static final int DIALOG_CATEGORY_RENAME_ID = 3;
	private static final int DIALOG_CATEGORY_POPUP_ID = 4;

	/**
	 * Holds the Map rows returned by db.getCategoryList(). Their order matches the rows of the
	 * list view, so currentCategoryPos indexes both.
	 */
	private List categories = new ArrayList();

	private ArrayAdapter categoryAdapter;
	private ListView listView;
	private Button plusBtn;
	/**
	 * Index of the row the dialogs act on. It is set on a row tap and moved by the add, delete, up
	 * and down actions before the list is refreshed.
	 */
	private int currentCategoryPos = 0;
	Map currentCategory;

	public void toastAlert(String msg) {
		Toast.makeText(CategoryActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * If getCategoryList throws, the stack trace is printed and the previously loaded rows are
	 * rebuilt and shown again.
	 */
	void refreshCategory() {
		try {
			categories = db.getCategoryList();
		} catch (Exception e) {
			e.printStackTrace();
		}

		categoryAdapter.clear();
		Iterator it = categories.iterator();
		while (it.hasNext()) {
			Map category = (Map) it.next();
			String categoryName = (String) category.get("category_name");
			categoryAdapter.add(categoryName);
		}
		// The selection is reapplied after every reload. For example, after a fourth category is
		// added to three, currentCategoryPos is 3, which is the new last row.
		listView.setItemChecked(currentCategoryPos, true);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if (db != null) {
			db.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_activity);

		// The database must be open before refreshCategory runs below and before any dialog
		// callback uses it. It stays open until onDestroy.
		db = new DbAdapter(this);
		db.open();

		// The adapter starts empty because refreshCategory clears and refills it.
		categoryAdapter = new ArrayAdapter(this,
				android.R.layout.simple_list_item_1, new ArrayList());
		listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(categoryAdapter);

		refreshCategory();

		plusBtn = (Button) findViewById(R.id.category_button_plus);
		plusBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Managed dialogs are cached by id, so removing the dialog first makes
				// onCreateDialog build a new one with an empty name field.
				removeDialog(DIALOG_CATEGORY_PLUS_ID);
				showDialog(DIALOG_CATEGORY_PLUS_ID);
			}
		});

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The index is recorded before the popup is shown because every popup action reads
		// categories at this position.
		currentCategoryPos = position;
		showDialog(DIALOG_CATEGORY_POPUP_ID);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CATEGORY_PLUS_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			View textEntryView = inflater.inflate(
					R.layout.category_create_dialog, null);
			dialog = new AlertDialog.Builder(CategoryActivity.this)
					.setTitle(R.string.category_create_dialog_title)
					.setView(textEntryView)
					.setPositiveButton(
							R.string.category_create_dialog_button_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The text field is looked up through the dialog that was
									// clicked, because the inflated view is local to the builder
									// call.
									Dialog curDialog = (Dialog) dialog;
									EditText editText = (EditText) curDialog
											.findViewById(R.id.category_create_dialog_edittext_categoryname);

									String categoryName = editText.getText()
											.toString();
									db.addCategory(categoryName);
									MainActivity.CATEGORY_UPDATE = true;
									// the new category is appended at the end of the list
									currentCategoryPos = categories.size();
									refreshCategory();
								}
							})
					.setNegativeButton(
							R.string.category_create_dialog_button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;

		case DIALOG_CATEGORY_MINUS_ID:
			dialog = new AlertDialog.Builder(CategoryActivity.this)
					.setMessage(R.string.category_minus_dialog_question)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The selected row is deleted by its "category_code", and the
									// selection then falls back to the first row.
									Map category = (Map) categories
											.get(currentCategoryPos);
									db.removeCategory((String) category
											.get("category_code"));
									MainActivity.CATEGORY_UPDATE = true;
									currentCategoryPos = 0;
									refreshCategory();

								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).create();

			break;

		case DIALOG_CATEGORY_RENAME_ID:
			LayoutInflater renameInflater = LayoutInflater.from(this);
			View renameTextEntryView = renameInflater.inflate(
					R.layout.category_create_dialog, null);
			// The field is prefilled with the current name. Because this dialog is removed before
			// each show, the captured map is always the row selected at that moment.
			final EditText editText = (EditText) renameTextEntryView
					.findViewById(R.id.category_create_dialog_edittext_categoryname);
			final Map<String, String> category = (Map) categories
					.get(currentCategoryPos);
			editText.setText(category.get("category_name"));

			dialog = new AlertDialog.Builder(CategoryActivity.this)
					.setTitle(R.string.category_edit_dialog_title)
					.setView(renameTextEntryView)
					.setPositiveButton(
							R.string.category_create_dialog_button_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									String categoryCode = category.get("category_code");

									String categoryName = editText.getText()
											.toString();
									// The third argument is empty here, while the move actions
									// pass "-1" or "1" in the same place.
									db.updateCategory(categoryCode,
											categoryName,"");
									MainActivity.CATEGORY_UPDATE = true;
									refreshCategory();
								}
							})
					.setNegativeButton(
							R.string.category_create_dialog_button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
			
		case DIALOG_CATEGORY_POPUP_ID:
			dialog = new CategoryDialog(this);
			break;
		}
		
		return dialog;
	}
	
    /**
     * Popup listing the actions for the selected row. A tap is matched to an action by comparing
     * the row's text with string resources.
     */
    private class CategoryDialog extends Dialog {
    	
    	public CategoryDialog(Context context) {
    		super(context);
    		this.context = context;
    	}
    	
    	private Context context;
    	
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            setContentView(R.layout.category_dialog);
            setTitle(R.string.category_dialog_name);
            
            String[] items =
            	new String[] {
            		getString(R.string.category_dialog_up),
            		getString(R.string.category_dialog_down),
            		getString(R.string.category_dialog_rename),
            		getString(R.string.category_dialog_minus)};
            final ListView dialogListView = (ListView) findViewById(R.id.category_dialog_listview);
            
            CategoryDialogAdapter categoryDialogAdapter =
            	new CategoryDialogAdapter(context,
            			R.layout.category_dialog_item,
            			items);
            
            dialogListView.setAdapter(categoryDialogAdapter);
            dialogListView.setItemsCanFocus(true);
            
        	dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		@Override
				public void onItemClick(AdapterView av,
						View view, int index, long arg) {
					Map<String, String> category = (Map) categories
							.get(currentCategoryPos);
    				// The action is chosen by label text, so the label strings must stay distinct
    				// from each other.
    				TextView tv = (TextView) view.findViewById(R.id.category_dialog_item_text);
    				String name = tv.getText().toString();
    				if(name.equals(CategoryActivity.this.getString(R.string.category_dialog_up))){
    					String categoryCode = category.get("category_code");
    					String categoryName = category.get("category_name");
    					// Moving up passes "-1", and the selection follows one row up but never
    					// below 0. From row 2 nextPos becomes 1, and at row 0 it stays 0.
    					String categoryDirect = "-1"; 
    					int nextPos = 0;
    					if(currentCategoryPos == 0) nextPos = 0;
    					else {
    						nextPos = currentCategoryPos-1;
    					}
    					
    					db.updateCategory(categoryCode,categoryName,categoryDirect);
    					MainActivity.CATEGORY_UPDATE = true;
    					currentCategoryPos = nextPos;
    					refreshCategory();
    					
    				} else if(name.equals(CategoryActivity.this.getString(R.string.category_dialog_down))){
    					String categoryCode = category.get("category_code");
    					String categoryName = category.get("category_name");
    					String categoryDirect = "1"; 
    					int nextPos = 0;
    					// Moving down passes "1", and the selection is clamped at the last index.
    					// With 5 rows, row 4 stays 4 and row 2 becomes 3.
    					if(currentCategoryPos == categories.size()-1) nextPos = currentCategoryPos;
    					else {
    						nextPos = currentCategoryPos+1;
    					}
    					
    					db.updateCategory(categoryCode,categoryName,categoryDirect);
    					MainActivity.CATEGORY_UPDATE = true;
    					currentCategoryPos = nextPos;
    					refreshCategory();
    					
    				} else if(name.equals(CategoryActivity.this.getString(R.string.category_dialog_plus))){
    					removeDialog(DIALOG_CATEGORY_PLUS_ID);
    					showDialog(DIALOG_CATEGORY_PLUS_ID);
    				} else if(name.equals(CategoryActivity.this.getString(R.string.category_dialog_minus))){
    					removeDialog(DIALOG_CATEGORY_MINUS_ID);
    					showDialog(DIALOG_CATEGORY_MINUS_ID);
    				} else if(name.equals(CategoryActivity.this.getString(R.string.category_dialog_rename))){
    					removeDialog(DIALOG_CATEGORY_RENAME_ID);
    					showDialog(DIALOG_CATEGORY_RENAME_ID);
    				}
					
					// The popup is discarded after any tap, so the next row tap builds it again.
					removeDialog(DIALOG_CATEGORY_POPUP_ID);
    				
    			}

        	});
        }
        
        @Override
        protected void onStop(){

        }
    }
    
    /**
     * Renders each popup entry from category_dialog_item, with an icon chosen by its label.
     */
    private class CategoryDialogAdapter extends ArrayAdapter {

		private Context context;
		private String[] items;

		public CategoryDialogAdapter(Context context, int textViewResourceId,
				String[] items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
		}

		/**
		 * A new row view is inflated on each call, and convertView is not reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = vi.inflate(R.layout.category_dialog_item, null);

			ImageView iv = (ImageView) v.findViewById(R.id.category_dialog_item_image);
			TextView tv = (TextView) v.findViewById(R.id.category_dialog_item_text);
			
			String name = items[position];
			tv.setText(name);
			// A label that matches none of these strings leaves the image without a background.
			if(name.equals(CategoryActivity.this.getString(R.string.category_dialog_up))){
				iv.setBackgroundResource(R.drawable.category_up);
			} else if(name.equals(CategoryActivity.this.getString(R.string.category_dialog_down))){
				iv.setBackgroundResource(R.drawable.category_down);
			} else if(name.equals(CategoryActivity.this.getString(R.string.category_dialog_plus))){
				iv.setBackgroundResource(R.drawable.category_plus);
			} else if(name.equals(CategoryActivity.this.getString(R.string.category_dialog_minus))){
				iv.setBackgroundResource(R.drawable.trash);
			} else if(name.equals(CategoryActivity.this.getString(R.string.category_dialog_rename))){
				iv.setBackgroundResource(R.drawable.category_rename);
			}
			
			return v;
		}
	}
}
