package com.dorvinor.andriod;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.alnotro.tools.Util;

public class TodoActivity extends Activity {

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; each must stay distinct.
	 */
	static final int DATE_DIALOG_ID 	  = 0;
	static final int TIME_DIALOG_ID 	  = 1;
	static final int ERROR_DIALOG_ID      = 2;
	static final int CONFIRM_DIALOG_ID    = 3;

    private boolean isCreateTodo;
    
	private EditText content;
	
	private Button confirm;
	private Button dateBtn;
	private Button timeBtn;
	private CheckBox alarm;
	/**
	 * Month is zero-based as in Calendar, so 0 is January; the display and the stored string add
	 * one.
	 */
	private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    
    private String errorMsg;
    private String confirmMsg;

    private boolean alarmUseYn;
	
	public void toastAlert(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.todo_activity);
        
        Bundle extras = getIntent().getExtras();
       
        // Whether the extras hold "content" decides create versus edit; an edit also reads
        // "alarm_time" and "id" from the same extras.
        isCreateTodo = !extras.containsKey("content");
        alarmUseYn   = true;
        
        content = (EditText) findViewById(R.id.todo_edittext_content);
        if(!isCreateTodo){
        	String todoContent = (String)extras.get("content");
        	content.setText(todoContent);
        }
        
        ////////////////////////////////////////////////
        // alarm time
        ////////////////////////////////////////////////
        dateBtn = (Button) findViewById(R.id.todo_button_date);
        dateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DATE_DIALOG_ID);
            }
        });
        
        timeBtn = (Button) findViewById(R.id.todo_button_time);
        timeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(TIME_DIALOG_ID);
            }
        });

        // get the current date and time
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);

        alarm = (CheckBox) findViewById(R.id.todo_checkbox_alarm);
        if(!alarmUseYn){
        	alarm.setChecked(false);
        	alarm.setEnabled(false);
        	disableAlarm();
        	alarm.setText(getString(R.string.todo_checkbox_alarm_diable));
        }else{
            // When the checkbox starts unchecked, the date and time buttons are hidden until it is
            // checked.
            if(!alarm.isChecked()){
            	disableAlarm();
            }        	
        }
        
        alarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
				if(!alarmUseYn){
					toastAlert(getString(R.string.todo_alarm_msg2));
				}else{
					if(isChecked){enableAlarm();}
					else{disableAlarm();}
				}
			}
        });

		String alarmTime = "";
        if(!isCreateTodo){
        	alarmTime = extras.getString("alarm_time");
		}
		if(alarmTime != null && !"".equals(alarmTime) && !isCreateTodo){
			alarm.setChecked(true);
	       	updateAlarmDisplay(alarmTime);
		}else{
			// Otherwise the buttons show the current date and time taken above.
			updateDateDisplay();
			updateTimeDisplay();
		}
		
		////////////////////////////////////////////////
		// confirm
		////////////////////////////////////////////////
        confirm  = (Button) findViewById(R.id.todo_button_confirm);
        confirm.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		// validate
        		String todoContent = content.getText().toString();
        		// Empty text is rejected with the error dialog and the activity stays open.
        		if("".equals(todoContent)){
                    showError(getString(R.string.todo_alert_content));
                    content.setFocusable(true);
        		}else{
        			Bundle bundle = new Bundle();
        			bundle.putString("content", todoContent);
        			
        			// alarm time
        			if(alarm.isChecked()){
        				StringBuffer sb = new StringBuffer();
        				// Each part is padded to a fixed width so the string sorts like time, e.g.
        				// month field 2 becomes "03" and 9:05 becomes "0905".
        				sb.append(Util.LPAD(""+mYear, 4, '0'));
        				sb.append(Util.LPAD(""+(mMonth+1), 2, '0'));
        				sb.append(Util.LPAD(""+mDay, 2, '0'));
        				sb.append(Util.LPAD(""+mHour, 2, '0')); 
        				sb.append(Util.LPAD(""+mMinute, 2, '0'));
        				String alarmTime = sb.toString();

        				// The fields come from the local Calendar, so the alarm is compared with the local clock.
        				String currentDate = new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date());
        				// Both strings share the yyyyMMddHHmm layout, so string order matches time
        				// order; an alarm equal to or earlier than the current minute is rejected
        				// and return keeps the screen open.
        				if(alarmTime.compareTo(currentDate) <= 0){
                            showError(getString(R.string.todo_alarm_msg1));
                            return;
                        }
        				
        				bundle.putString("alarm_time", alarmTime); // return string time		
        				
        			}else{
        				// An empty string signals that the alarm is off.
        				bundle.putString("alarm_time", ""); // return disable alarm		
        			}
        			
        			if(!isCreateTodo){
	   					String id = (String)getIntent().getExtras().get("id");
        				bundle.putString("id", id); // if edit record, this is sended		
               		}
	   				// The delete flag tells the caller this is a save; the confirm dialog's Yes
	   				// path sends true instead.
	   				bundle.putBoolean("delete", false);
	   				
	   				Intent mIntent = new Intent();
    		    	mIntent.putExtras(bundle);
    				setResult(RESULT_OK, mIntent);
        			finish();
        		}
        	}
        });
    }
    
    void showError(String msg){
    	this.errorMsg = msg;
    	// Managed dialogs are cached after their first creation, so removing it first makes
    	// onCreateDialog build a new one with the current message.
    	removeDialog(ERROR_DIALOG_ID);
        showDialog(ERROR_DIALOG_ID);
    }

    /**
     * Same rebuild pattern as showError; the dialog's Yes button ends the activity with a delete
     * result.
     */
    void showConfirm(String msg){
    	this.confirmMsg = msg;
    	removeDialog(CONFIRM_DIALOG_ID);
        showDialog(CONFIRM_DIALOG_ID);
    }
    
    void disableAlarm(){
    	this.dateBtn.setVisibility(View.INVISIBLE);
    	this.timeBtn.setVisibility(View.INVISIBLE);
    }

    void enableAlarm(){
    	this.dateBtn.setVisibility(View.VISIBLE);
    	this.timeBtn.setVisibility(View.VISIBLE);
    }
    
    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                	// The picker gives a zero-based month, matching mMonth.
                	mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateDateDisplay();
                }
            };
            
     // the callback received when the user "sets" the time in the dialog
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker tp, int h, int m) {
                mHour = h;
                mMinute = m;
                updateTimeDisplay();
            }
        };
	            
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this,
                        mDateSetListener,
                        mYear, mMonth, mDay);
        case TIME_DIALOG_ID:
            return new TimePickerDialog(this,
                        mTimeSetListener,
                        mHour, mMinute, false);
        case ERROR_DIALOG_ID:
        	return new AlertDialog.Builder(this)
			.setMessage(errorMsg)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				// Pressing the button only dismisses the dialog.
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			.create();

        	
        case CONFIRM_DIALOG_ID:
        	return new AlertDialog.Builder(this)
			   .setMessage(confirmMsg)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
  	   				  // The id comes from the launching intent, so this path works only when an
  	   				  // "id" extra was passed.
  	   				  String _id = (String)getIntent().getExtras().get("id");
	   				
	  					Bundle bundle = new Bundle();
		          		bundle.putBoolean("delete", true);
		          		bundle.putString("id", _id);

		          		Intent mIntent = new Intent();
		    		    mIntent.putExtras(bundle);
		          		setResult(RESULT_OK, mIntent);
		          		finish();    			           	 
			           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       }).create();
        } 
        // Ids with no case get no dialog.
        return null;
    }

    private void updateDateDisplay() {
        dateBtn.setText(
            new StringBuilder().append(mYear).append("-")
            		.append(Util.LPAD(""+(mMonth + 1), 2, '0')).append("-")
            		.append(Util.LPAD(""+mDay, 2, '0'))
            );
    }

    private void updateTimeDisplay() {
        timeBtn.setText(
            new StringBuilder().append(Util.LPAD(""+mHour, 2, '0')).append(":")
            		.append(Util.LPAD(""+mMinute, 2, '0'))
            );
    }
    
    /**
     * Expects at least twelve characters in yyyyMMddHHmm form; the month is stored minus one to
     * match Calendar. A parse failure is swallowed, so fields set before it keep the new values
     * and the rest keep the current time, while the buttons still show the raw substrings.
     */
    private void updateAlarmDisplay(String alarmTime) {
    	String year   = alarmTime.substring(0, 4);
    	String month  = alarmTime.substring(4, 6);
    	String day    = alarmTime.substring(6, 8);
    	String hour   = alarmTime.substring(8, 10);
    	String min    = alarmTime.substring(10, 12);

    	try{
    		mYear   = Integer.parseInt(year);
    		mMonth  = Integer.parseInt(month)-1;
    		mDay    = Integer.parseInt(day);
    		mHour   = Integer.parseInt(hour);
    		mMinute = Integer.parseInt(min);
		} catch(Exception e){
		}
    	
        dateBtn.setText(
            new StringBuilder().append(year).append("-")
            		.append(month).append("-")
            		.append(day)
            );
        timeBtn.setText(
            new StringBuilder().append(hour).append(":")
            		.append(min)
            );
    }
    
}
