/*
 * Edits a MacroTask schedule through a form. attach builds every row once, reset copies the task
 * into the rows, isValid checks the entered text, and commit parses that text back into the task.
 * The type picked in typeSelector decides which rows apply. For the temperature type, the second
 * selector picks a time-limit kind, and that kind then takes the type's place for the date,
 * weekday and time rows. updateFields recomputes visibility, enablement and focus styling from
 * both selections, and it runs on each selection change and each edit of a temperature bound.
 * attach must run before the other methods, and setMacroStore must be called before the macro
 * lookup button is used.
 */
package ch.cec.ircontrol.macro;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.ReadingSource;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.dialogs.DatePickerDialog;
import ch.cec.ircontrol.setup.dialogs.ListSelectDialog;
import ch.cec.ircontrol.setup.dialogs.SensorPickerDialog;
import ch.cec.ircontrol.setup.dialogs.TimePickerDialog;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

public class ScheduleEditor implements EditItem {
	
	/**
	 * Task being edited; only commit writes to it, and reset only reads it.
	 */
	private MacroTask model;
	/**
	 * Supplies the macros listed by the lookup button; it is set through setMacroStore, not by the
	 * constructor.
	 */
	private Repository macroStore;
	
	private EditMode editState;
	
	private ComboBox typeSelector;				//choose one of @MacroType
	

	private TextView timeLimitLabel;			//displayed only if type=temperature is set
	private ComboBox timeLimitSelector;			//choose one of @MacroType


	private EditText macroIdField;
	private TextView dateLabel;
	private EditText dateField;
	private ImageButton dateButton;

	private ComboBox weekdaySelector;

	private TextView timeLabel;
	private EditText timeField;
	private ImageButton timeButton;


	private TextView timeToLabel;
	private EditText timeToField;
	private ImageButton timeToButton;
	private TextView sensorLabel;
	private TextView sensorField;
	private ImageButton sensorButton;
	private TextView lowerLabel;
	private TextView lowerField;
	private TextView higherLabel;
	private TextView higherField;
	private TextView pollLabel;
	private EditText pollField;
	
	
	public ScheduleEditor(MacroTask item){
		model = item;
	}


	/**
	 * Derives currentSub as the main type, or as the time-limit kind when the type is temperature.
	 * Example: temperature with limit weekday gives currentSub weekday, so the weekday selector is
	 * enabled and the time row reads "Time from". Disabled date, weekday and time inputs are
	 * emptied, so values left from another type do not reach isValid or commit.
	 */
	private void updateFields(FormBuilder form){
		
		
		MacroType type  = (MacroType) this.typeSelector.getSelectedItem();
		MacroType timeLimit  = (MacroType) this.timeLimitSelector.getSelectedItem();
		MacroType currentSub = type;
		
		if(MacroType.temperature.equals(type)) currentSub = timeLimit;
		
		boolean isOnlyTemperatureLimits = MacroType.temperature.equals(type);
		timeLimitLabel.setVisibility(isOnlyTemperatureLimits ? View.VISIBLE : View.INVISIBLE);
		timeLimitSelector.setVisibility(MacroType.temperature.equals(type) ? View.VISIBLE : View.INVISIBLE);
		form.setFocusStyle(timeLimitSelector, MacroType.temperature.equals(type));
		
		
		
		// For monthday the date field becomes a typed number and its picker is hidden; for date it
		// stays non-editable and is filled only through the picker.
		dateLabel.setText(MacroType.monthday.equals(currentSub) ? "Day of Month" : "Date");
		dateField.setEnabled(MacroType.date.equals(currentSub) || MacroType.monthday.equals(currentSub));
		form.setFocusStyle(dateField, MacroType.date.equals(currentSub) || MacroType.monthday.equals(currentSub));
		form.applyInputType(dateField, MacroType.monthday.equals(currentSub) ? InputKind.number : InputKind.noteditable);
		
		dateButton.setVisibility(MacroType.monthday.equals(currentSub) ? View.INVISIBLE : View.VISIBLE);
		
		dateButton.setEnabled(MacroType.date.equals(currentSub));
		if(!dateField.isEnabled()) dateField.setText("");
		
		weekdaySelector.setEnabled(MacroType.weekday.equals(currentSub));
		form.setFocusStyle(weekdaySelector, MacroType.weekday.equals(currentSub));
		// A null weekday is what isValid rejects for weekday schedules, so switching away and back
		// forces a new choice.
		if(!weekdaySelector.isEnabled()) weekdaySelector.setSelectedItem(null);
		
		timeLabel.setText(MacroType.temperature.equals(type) ? "Time from" : "Time");
		// Time fields are disabled only when the applicable kind is empty, i.e. for the temperature
		// type without a time limit.
		timeField.setEnabled(!MacroType.empty.equals(currentSub));
		form.setFocusStyle(timeField, !MacroType.empty.equals(currentSub));
		timeButton.setEnabled(!MacroType.empty.equals(currentSub));
		
		
		timeToLabel.setVisibility(MacroType.temperature.equals(type) ? View.VISIBLE : View.INVISIBLE);
		timeToField.setVisibility(MacroType.temperature.equals(type) ? View.VISIBLE : View.INVISIBLE);
		// The end-time row follows timeLimit itself rather than currentSub, and it is visible only
		// for the temperature type.
		timeToField.setEnabled(!MacroType.empty.equals(timeLimit));
		form.setFocusStyle(timeToField, !MacroType.empty.equals(timeLimit));
		timeToButton.setVisibility(MacroType.temperature.equals(type) ? View.VISIBLE : View.INVISIBLE);
		timeToButton.setEnabled(!MacroType.empty.equals(timeLimit));
		
		lowerLabel.setVisibility(MacroType.temperature.equals(type) ? View.VISIBLE : View.INVISIBLE);
		lowerField.setVisibility(MacroType.temperature.equals(type) ? View.VISIBLE : View.INVISIBLE);
		
		higherLabel.setVisibility(MacroType.temperature.equals(type) ? View.VISIBLE : View.INVISIBLE);
		higherField.setVisibility(MacroType.temperature.equals(type) ? View.VISIBLE : View.INVISIBLE);

		// Both bounds are highlighted while both are empty, since isValid needs at least one. If
		// exactly one is filled, that filled field keeps the highlight and the other loses it; if
		// both are filled, neither is highlighted.
		if(MacroType.temperature.equals(type)){
			if(lowerField.getText().length() == 0 && higherField.getText().length() == 0 ){
				form.setFocusStyle(lowerField, true);
				form.setFocusStyle(higherField, true);
			}
			else {
				if(lowerField.getText().length() != 0){
					if(higherField.getText().length() == 0)
						form.setFocusStyle(lowerField, true);
					else form.setFocusStyle(lowerField, false);
					form.setFocusStyle(higherField, false);
				}
				else {
					form.setFocusStyle(lowerField, false);
					form.setFocusStyle(higherField, true);
				}
			}
		}
		
		pollLabel.setVisibility(MacroType.temperature.equals(type) ? View.VISIBLE : View.INVISIBLE);
		pollField.setVisibility(MacroType.temperature.equals(type) ? View.VISIBLE : View.INVISIBLE);
		form.setFocusStyle(pollField, MacroType.temperature.equals(type));
		
		sensorLabel.setVisibility(MacroType.temperature.equals(type) ? View.VISIBLE : View.INVISIBLE);
		sensorField.setVisibility(MacroType.temperature.equals(type) ? View.VISIBLE : View.INVISIBLE);
		sensorButton.setVisibility(MacroType.temperature.equals(type) ? View.VISIBLE : View.INVISIBLE);

		if(!timeField.isEnabled() && timeField.getText().length() > 0) timeField.setText("");
		if(!timeToField.isEnabled() && timeToField.getText().length() > 0) timeToField.setText("");
		if(!lowerField.isEnabled() && lowerField.getText().length() > 0) lowerField.setText("");
		if(!higherField.isEnabled() && higherField.getText().length() > 0) higherField.setText("");
		if(!pollField.isEnabled() && pollField.getText().length() > 0) pollField.setText("");
		if(!sensorField.isEnabled()) sensorField.setText("");
		
		return;		
	}
	



	@Override
	public void attach(final FormBuilder form) {
		/**
		 * first row: macro type
		 */
		form.addSimpleLabel("Schedule type");
		typeSelector = form.addComboBoxInline();

		// The main type list comes from getAvailable, while the time-limit list below uses
		// getBasic.
		typeSelector.setInput(MacroType.getAvailable());
		form.setFocusStyle(typeSelector, true);
		
		
		form.nextRow();
		// Each type change reruns updateFields on the same form, so the dependent rows follow the
		// selection.
		typeSelector.addSelectionListener(new ComboBox.SelectionListener() {
		
			@Override
			public void onSelectionChanged(Object item, int index) {
				updateFields(form);
			}
		});
		

		
		/**
		 * Time limitation, only shown when the temperature type is selected.
		 */
		timeLimitLabel = form.addSimpleLabel("Time Limitation");
		timeLimitSelector = form.addComboBoxInline();
		timeLimitSelector.setInput(MacroType.getBasic());
		form.setFocusStyle(typeSelector, true);
		form.nextRow();
		// Hidden here and shown by updateFields only while the temperature type is selected.
		timeLimitLabel.setVisibility(View.INVISIBLE);
		timeLimitSelector.setVisibility(View.INVISIBLE);
		timeLimitSelector.addSelectionListener(new ComboBox.SelectionListener() {
			@Override
			public void onSelectionChanged(Object item, int index) {
				updateFields(form);
			}
		});
		


		
		/*
		 * Second Slot: Macro ID
		 */
		form.addSimpleLabel("Macro ID");
		macroIdField = form.addTextEdit("");
		ImageButton btnSelMacro = form.addLupeInline();
		form.setFocusStyle(macroIdField, true);
		form.nextRow();
		

		
		// Opens a list of the repository's macros, and OK copies the chosen entry's toString into
		// the ID field. The dialog is shown before its items are added.
		btnSelMacro.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View view) {
				Activity a = IRControlApplication.getCurrentActivity();
				
				ListSelectDialog d = new ListSelectDialog(a, "Select Macro", ScreenLayout.applyScale(400), ScreenLayout.applyScale(135)){
	
				@Override
				public void onOkClicked(){
					macroIdField.setText(this.getSelectedValue().toString());
					super.onOkClicked();
				}

	
				
			};
			d.show();
			
			
			Macro[] macros = macroStore.getMacros();
			Arrays.sort(macros, new Comparator<Macro>() {

				@Override
				public int compare(Macro lhs, Macro rhs) {
					// Compares lower-cased IDs, so for example "Amp" sorts before "bass" whatever
					// the case of each.
					return lhs.getId().toLowerCase().compareTo(rhs.getId().toLowerCase());
				}
				
				
			});
			
			d.addItems(macros);
			
			}
			
		});
		
		
		
		
		/*
		 * third slot: date, weekday and time selectors
		 */
			
			
			dateLabel = form.addSimpleLabel("Date");			//will later be changed to "Day of Month"
			dateField = form.addEditText(InputKind.noteditable);
			dateButton = form.addLupeInline();
			
			// OK writes the picked date in the device's short date format. isValid and commit
			// parse the field with that same format, so text made by the picker reads back.
			dateButton.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View view) {
					
					Activity a = IRControlApplication.getCurrentActivity();
					
					DatePickerDialog d = new DatePickerDialog(a, ScreenLayout.applyScale(300), ScreenLayout.applyScale(100)){
						
						@Override 
						public void onOkClicked(){
							super.onOkClicked();
							Date date = this.getDate();
							
							java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(MainActivity.getAppContext()); 
							dateField.setText(dateFormat.format(date));
							
						}
						
						
						
					};
					
					d.show();
					
					// Presets the picker from the field's current text. An empty or unparsable
					// field is only logged, and the picker keeps its own starting date.
					try{
						java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(MainActivity.getAppContext()); 
						Date currentDate = dateFormat.parse(dateField.getText().toString());
						d.setDate(currentDate);
					}
					
					catch(Exception e){
						Log.logThrowable("Error while processing initial date on date dialog", LogCategory.OTHER, e);
					}
				}
			});

			
			
			
			form.nextRow();
			form.addSimpleLabel("Weekday");
			weekdaySelector = form.addComboBoxInline();
			form.nextRow();

			// The weekday choices are the Weekday constants in declaration order.
			weekdaySelector.setInput(Weekday.values());
			
				
			timeLabel = form.addSimpleLabel("Time");
			timeField = form.addEditText(InputKind.noteditable);
			timeButton = form.addLupeInline();
			
			
			// OK writes a 24-hour "HH:mm" string such as "07:05". Reopening reads it back by
			// position, so the field must keep that five-character shape.
			timeButton.setOnClickListener(new ThrottledClickListener() {
	
				@Override
				public void onThrottledClick(View view) {
					Activity a = IRControlApplication.getCurrentActivity();
					TimePickerDialog d = new TimePickerDialog(a, ScreenLayout.applyScale(460), ScreenLayout.applyScale(170)){
						@Override public void onOkClicked() {
							super.onOkClicked();
							Date date = this.getTime();
							SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
							timeField.setText(dateFormat.format(date));
					
						}
					};
					d.show();
					// For "07:05", substring(0, 2) gives 7 and substring(3) gives 5, which
					// preselects 7:05 in the picker.
					if(timeField.getText().length() > 0) d.setSelectedTime(Integer.parseInt(timeField.getText().toString().substring(0, 2)), Integer.parseInt(timeField.getText().toString().substring(3)));
				}
			});
			
			
			
			
			form.nextRow();
			timeToLabel = form.addSimpleLabel("Time to");
			timeToField = form.addEditText(InputKind.noteditable);
			timeToButton = form.addLupeInline();
			
			
			// Works like the start-time button, but for timeToField, which holds the end of a
			// temperature time limitation.
			timeToButton.setOnClickListener(new ThrottledClickListener() {
	
				@Override
				public void onThrottledClick(View view) {
					Activity a = IRControlApplication.getCurrentActivity();
					TimePickerDialog d = new TimePickerDialog(a, ScreenLayout.applyScale(460), ScreenLayout.applyScale(170)){
						@Override public void onOkClicked() {
							super.onOkClicked();
							Date date = this.getTime();
							SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
							timeToField.setText(dateFormat.format(date));
					
						}
					};
					d.show();
					if(timeToField.getText().length() > 0) d.setSelectedTime(Integer.parseInt(timeToField.getText().toString().substring(0, 2)), Integer.parseInt(timeToField.getText().toString().substring(3)));
				}
				
			});
			form.nextRow();
			
			// Hidden until updateFields sees the temperature type.
			timeToLabel.setVisibility(View.INVISIBLE);
			timeToField.setVisibility(View.INVISIBLE);
			timeToButton.setVisibility(View.INVISIBLE);
			

		sensorLabel = form.addSimpleLabel("Temperature Sensor");
		sensorField = form.addEditText(InputKind.id);
		sensorButton = form.addLupeInline();
		
		// Offers only gateways from DeviceStore that implement ReadingSource and report isActive.
		// OK stores the chosen gateway's ID in the sensor field.
		sensorButton.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View view) {
			
			
				Activity a = IRControlApplication.getCurrentActivity();
				
				SensorPickerDialog d = new SensorPickerDialog(a, "Select Temperature Sensor"){
				@Override public void onOkClicked(){
					super.onOkClicked();
					BaseGateway2 gateway = getSelectedValue();
					sensorField.setText(gateway.getId());
		
				}		
				};
				
				d.show();
				
				
				
				
				DeviceStore store = DeviceStore.getInstance();
				ArrayList<BaseGateway2> filteredList = new ArrayList<BaseGateway2>();
				for (BaseGateway2 gateway : store.getGateways()) {
					if((gateway instanceof ReadingSource) && (((ReadingSource) gateway).isActive())) {
						filteredList.add(gateway);
					}
				}
				d.addItems(filteredList.toArray(new BaseGateway2[filteredList.size()]));
			}
		});
			

		
		

		
		
		
		form.nextRow();
		lowerLabel = form.addSimpleLabel("Temperature lower than");
		lowerField = form.addEditText(InputKind.floatnumber);
		form.nextRow();
		// Editing either bound reruns updateFields, so the highlight of the two bound fields
		// tracks which of them is filled.
		lowerField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updateFields(form);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		higherLabel = form.addSimpleLabel("Temperature higher than");
		higherField = form.addEditText(InputKind.floatnumber);
		higherField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateFields(form);	
			}
		});

		
		form.nextRow();
		
		lowerLabel.setVisibility(View.INVISIBLE);
		lowerField.setVisibility(View.INVISIBLE);
		higherLabel.setVisibility(View.INVISIBLE);
		higherField.setVisibility(View.INVISIBLE);
		
		
		
		// Interval in minutes; commit passes it to setInterval.
		pollLabel = form.addSimpleLabel("Poll Intervall (minutes)");
		pollField = form.addEditText(InputKind.number);
		
		form.nextRow();
		
		pollLabel.setVisibility(View.INVISIBLE);
		pollField.setVisibility(View.INVISIBLE);
		
		
		
	}

	
	/**
	 * Must be called before the macro lookup button is clicked, since its handler reads
	 * macroStore.
	 */
	public void setMacroStore(Repository macroStore) {
		this.macroStore = macroStore;
	}


	/**
	 * Returns false at the first failed rule. Any exception thrown inside the try block also
	 * yields false, so the parse calls whose results are discarded serve only as format checks.
	 */
	@Override
	public boolean isValid() {
		
		if(macroIdField.length() == 0) return false;
		
		
		try{
			// A start time is required unless the type is temperature with an empty time limit,
			// and it must be exactly five characters long, as in "07:05".
			if(!MacroType.temperature.equals(typeSelector.getSelectedItem()) || !MacroType.empty.equals(timeLimitSelector.getSelectedItem())){
				if(this.timeField.getText().length() != 5) return false;
				
				int h = Integer.parseInt(timeField.getText().toString().substring(0, 2));
				int m = Integer.parseInt(timeField.getText().toString().substring(3, 4));
				
				if(h < 0 || h > 24 || m < 0 || m > 60) return false;
			}
	
			// For the date type, the text must parse with the device date format; a failure throws
			// and ends in the catch below.
			if(MacroType.date.equals(typeSelector.getSelectedItem())){
				android.text.format.DateFormat.getDateFormat(MainActivity.getAppContext()).parse(dateField.getText().toString());
			}
			
			else if(MacroType.daily.equals(typeSelector.getSelectedItem())){
				// daily schedules need no further check
			}
			else if(MacroType.weekday.equals(typeSelector.getSelectedItem())){
				if(this.weekdaySelector.getSelectedItem() == null) return false;
			}
			else if(MacroType.monthday.equals(typeSelector.getSelectedItem())){
				// Example: "31" passes, "0" and "32" fail, and "x" throws, so the result is false.
				if(dateField.length() == 0) return false;
				int dom = Integer.parseInt(dateField.getText().toString());
				if(dom < 1 || dom > 31) return false;
			}
			else if(MacroType.temperature.equals(typeSelector.getSelectedItem())){
				// A time limitation needs its end time, which commit reads as HH:mm.
				if(!MacroType.empty.equals(timeLimitSelector.getSelectedItem()) && this.timeToField.getText().length() != 5) return false;
				// The time-limit kind gets the same checks as the matching plain types, reading
				// the shared weekday and date inputs.
				if(MacroType.empty.equals(timeLimitSelector.getSelectedItem())){
					// no time limitation to check
				}
				else if(MacroType.daily.equals(timeLimitSelector.getSelectedItem())){
					// daily limitation needs no further check
				}
				else if(MacroType.weekday.equals(timeLimitSelector.getSelectedItem())){
					if(this.weekdaySelector.getSelectedItem() == null) return false;
				}
				else if(MacroType.date.equals(timeLimitSelector.getSelectedItem())){
					android.text.format.DateFormat.getDateFormat(MainActivity.getAppContext()).parse(dateField.getText().toString());
				}
				
				// At least one of the two temperature bounds must be given, plus a poll interval
				// and a sensor. Bounds and interval that commit cannot parse throw here.
				if((lowerField.length() == 0) && (higherField.length() == 0)) return false;
				if(lowerField.length() > 0) Float.parseFloat(lowerField.getText().toString());
				if(higherField.length() > 0) Float.parseFloat(higherField.getText().toString());
				if(pollField.getText().length() == 0) return false;
				Integer.parseInt(pollField.getText().toString());
				if(sensorField.length() == 0) return false;
			}
		}
		catch(Exception e){
			return false;
		}
		return true;
	}


	/**
	 * Fills the views from the model, using the same currentSub rule as updateFields. Views whose
	 * branch is not taken keep whatever they already held.
	 */
	@Override
	public void reset() {
		typeSelector.setSelectedItem(model.getType());


		macroIdField.setText(model.getMacro());

		
		MacroType currentSub = model.getType();
		
		if(MacroType.temperature.equals(currentSub)) currentSub = model.getTimeLimit();
		
		Date date = null;
		if(model != null && model.getStartTime() != null) {
			// The start time is stored as epoch milliseconds and turned back into a Date for
			// formatting.
			date = new Date(model.getStartTime());
		}
		
		
		if(MacroType.date.equals(currentSub)){
		/**
		 * when date is selected: the date as mandatory setting (plus time).
		 */
			
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(MainActivity.getAppContext()); 
			// date comes from getStartTime and is null when the model has none; formatting it here
			// would then throw.
			this.dateField.setText(dateFormat.format(date));
			
			// The date goes to the date field, and only the hour and minute of the same instant go
			// to the time field.
			SimpleDateFormat time = new SimpleDateFormat("HH:mm");
			String sTime = time.format(date);
			timeField.setText(sTime);
			
		}
		else if(MacroType.daily.equals(currentSub)){
			SimpleDateFormat time = new SimpleDateFormat("HH:mm");
			String sTime = time.format(date);
			timeField.setText(sTime);
		}
		else if(MacroType.weekday.equals(currentSub)){
			weekdaySelector.setSelectedItem(model.getWeekday());
			SimpleDateFormat time = new SimpleDateFormat("HH:mm");
			String sTime = time.format(date);
			timeField.setText(sTime);
		}
		else if(MacroType.monthday.equals(currentSub)){
			// The day of month is shown as a plain integer, matching the number input that
			// updateFields sets for monthday.
			dateField.setText(Integer.toString(model.getDayOfMonth()));
			SimpleDateFormat time = new SimpleDateFormat("HH:mm");
			String sTime = time.format(date);
			timeField.setText(sTime);
		}
		



		// For temperature, the interval is always written. The end time, the bounds and the
		// gateway are written only when present, so otherwise those fields keep their current
		// text.
		if(MacroType.temperature.equals(model.getType())){
			timeLimitSelector.setSelectedItem(model.getTimeLimit());
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			if(model.getTimeTo() != null) timeToField.setText(timeFormat.format(model.getTimeTo()));
			
			if(model.getTempLow() != null) lowerField.setText(Float.toString(model.getTempLow()));
			if(model.getTempHigh() != null) higherField.setText(Float.toString(model.getTempHigh()));
			
			pollField.setText(Integer.toString(model.getInterval()));
			if(model.getGateway() != null) sensorField.setText(model.getGateway());
		}


	}
	

	@Override
	public void commit() {
		// The macro ID is written before the try block, so it is stored even if a later parse
		// fails.
		model.setMacro(macroIdField.getText().toString());
		try{
			// Everything in this block runs in order, and an exception is logged and skips the
			// remaining steps, while setters already called stay applied.
			model.setType((MacroType) typeSelector.getSelectedItem());
			
			MacroType currentSub = (MacroType) this.typeSelector.getSelectedItem();
			
			// commit uses the same currentSub rule, so for temperature the start time goes to
			// startTime and the end time to timeTo.
			if(MacroType.temperature.equals(currentSub)) currentSub = (MacroType) this.timeLimitSelector.getSelectedItem();
			
			
			// For the date kind, the parsed day is kept, its hour and minute come from timeField,
			// and seconds are zeroed. Example: a date plus "07:05" stores that day at 07:05:00 as
			// epoch milliseconds.
			if(MacroType.date.equals(currentSub)){
	
				Date date = android.text.format.DateFormat.getDateFormat(MainActivity.getAppContext()).parse(dateField.getText().toString());
				Calendar cal = GregorianCalendar.getInstance();
				cal.setTime(date);
				
				int h = Integer.parseInt(timeField.getText().toString().substring(0, 2));
				int m = Integer.parseInt(timeField.getText().toString().substring(3)); 
				
				cal.set(Calendar.HOUR_OF_DAY, h);
				cal.set(Calendar.MINUTE, m);
				cal.set(Calendar.SECOND, 0);
				model.setStartTime(cal.getTimeInMillis());
			}
			else if(MacroType.daily.equals(currentSub)){
				
				// The daily, weekday and monthday branches start the calendar at the current
				// moment, so the stored start is today's date at the entered hour and minute.
				Date date = new Date();
				Calendar cal = GregorianCalendar.getInstance();
				
				int h = Integer.parseInt(timeField.getText().toString().substring(0, 2));
				int m = Integer.parseInt(timeField.getText().toString().substring(3)); 
				
				cal.set(Calendar.HOUR_OF_DAY, h);
				cal.set(Calendar.MINUTE, m);
				cal.set(Calendar.SECOND, 0);
				model.setStartTime(cal.getTimeInMillis());
			}
			else if(MacroType.weekday.equals(currentSub)){
				// The selected weekday is stored alongside the start time; it may be null only if
				// isValid was not consulted.
				model.setWeekday((Weekday) this.weekdaySelector.getSelectedItem());
				
				Date date = new Date();
				Calendar cal = GregorianCalendar.getInstance();
				
				int h = Integer.parseInt(timeField.getText().toString().substring(0, 2));
				int m = Integer.parseInt(timeField.getText().toString().substring(3)); 
				
				cal.set(Calendar.HOUR_OF_DAY, h);
				cal.set(Calendar.MINUTE, m);
				cal.set(Calendar.SECOND, 0);
				model.setStartTime(cal.getTimeInMillis());
			}
			else if(MacroType.monthday.equals(currentSub)){
				// The day number is stored as typed, e.g. "15" becomes 15; its 1 to 31 range is
				// enforced only by isValid.
				model.setDayOfMonth(Integer.parseInt(dateField.getText().toString()));
			
				Date date = new Date();
				Calendar cal = GregorianCalendar.getInstance();
				
				int h = Integer.parseInt(timeField.getText().toString().substring(0, 2));
				int m = Integer.parseInt(timeField.getText().toString().substring(3)); 
				
				cal.set(Calendar.HOUR_OF_DAY, h);
				cal.set(Calendar.MINUTE, m);
				cal.set(Calendar.SECOND, 0);
				model.setStartTime(cal.getTimeInMillis());
			}
		
			// This second pass runs only for temperature. It builds the end time from timeToField
			// in the same way, using the date in dateField for the date kind.
			if(MacroType.temperature.equals(typeSelector.getSelectedItem())){
				
				model.setTimeLimit((MacroType) this.timeLimitSelector.getSelectedItem());
	
				if(MacroType.date.equals(currentSub)){
					
					Date date = android.text.format.DateFormat.getDateFormat(IRControlApplication.getInstance().getApplicationContext()).parse(dateField.getText().toString());
					Calendar cal = GregorianCalendar.getInstance();
					cal.setTime(date);
				
					int h = Integer.parseInt(timeToField.getText().toString().substring(0, 2));
					int m = Integer.parseInt(timeToField.getText().toString().substring(3)); 
	
					cal.set(Calendar.HOUR_OF_DAY, h);
					cal.set(Calendar.MINUTE, m);
					cal.set(Calendar.SECOND, 0);
					model.setTimeTo(cal.getTimeInMillis());
				}
				else if(MacroType.daily.equals(currentSub)){
					
					Calendar cal = GregorianCalendar.getInstance();
										
					int h = Integer.parseInt(timeToField.getText().toString().substring(0, 2));
					int m = Integer.parseInt(timeToField.getText().toString().substring(3)); 
	
					cal.set(Calendar.HOUR_OF_DAY, h);
					cal.set(Calendar.MINUTE, m);
					cal.set(Calendar.SECOND, 0);
					model.setTimeTo(cal.getTimeInMillis());
				}
				else if(MacroType.weekday.equals(currentSub)){
					this.model.setWeekday((Weekday) this.weekdaySelector.getSelectedItem());

					Calendar cal = GregorianCalendar.getInstance();
										
					int h = Integer.parseInt(timeToField.getText().toString().substring(0, 2));
					int m = Integer.parseInt(timeToField.getText().toString().substring(3)); 
	
					cal.set(Calendar.HOUR_OF_DAY, h);
					cal.set(Calendar.MINUTE, m);
					cal.set(Calendar.SECOND, 0);
					this.model.setTimeTo(cal.getTimeInMillis());
				}
				else if(MacroType.empty.equals(this.timeLimitSelector.getSelectedItem())){
					this.model.setTimeTo(null);
					this.model.setStartTime(null);
				}

	
				// An empty bound is stored as null, so the task can hold only one side of the
				// temperature range.
				if(this.lowerField != null && this.lowerField.length() > 0) this.model.setTempLow(Float.parseFloat(this.lowerField.getText().toString()));
				else this.model.setTempLow(null);
				if(this.higherField != null && this.higherField.length() > 0) this.model.setTempHigh(Float.parseFloat(this.higherField.getText().toString()));
				else this.model.setTempHigh(null);

				// An empty poll field leaves the model's previous interval unchanged rather than
				// clearing it.
				if(this.pollField != null && this.pollField.length() > 0) this.model.setInterval(Integer.parseInt(this.pollField.getText().toString()));
			
				// An empty sensor field clears the gateway to null.
				if(this.sensorField.length() > 0) model.setGateway(sensorField.getText().toString());
				else model.setGateway(null);
				
			}
	}catch(Exception e){
		Log.logThrowable("Error while parsing date", LogCategory.OTHER, e);
	}


	
	
		
		
	}


	@Override
	public EditMode getEditState() {
		
		return editState;
	}


	@Override
	public Object getModel() {
		return model;
	}


	@Override
	public void setEditState(EditMode state) {
		editState = state;
	}
	

}
